/*
 * Delegate for the first shot of a sequence: it clears any incoming name and stores the room name
 * on the image.
 */
package com.telveza.vrhouse.capture.Insta;

import com.telveza.vrhouse.capture.StepTracker;
import com.telveza.vrhouse.capture.model.RoadSign;

public class InstaProDelegateFirst extends InstaProDelegate {

    public InstaProDelegateFirst(InstaProActivity activity) {
        super(activity);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        if (panoImage != null) {
            panoImage.Name = null;
        }
    }

    @Override
    public void onOKImageName(String imageName)
    {
        panoImage.Name = imageName.trim();
    }

    @Override
    protected void onFinished() {
        RoadSign.newRoadSign(panoImage.ID);
        StepTracker.start();
    }
}
