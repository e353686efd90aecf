/*
 * Delegate for the first shot of a series. The image name comes from the room text, and after the
 * capture a road sign keyed by the image ID is created and step counting begins.
 */
package com.telveza.vrhouse.capture.ThetaS;

import com.telveza.vrhouse.capture.StepTracker;
import com.telveza.vrhouse.capture.model.RoadSign;

public class ThetaDelegateFirst extends ThetaDelegate
{
    public ThetaDelegateFirst(ThetaActivity activity)
    {
        super(activity);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        if (panoImage != null)
            panoImage.Name = null;
    }

    @Override
    public void onOKImageName(String s){
        panoImage.Name = s.trim();
    }

    ///第一次拍摄照片完成后，新建RoadSign并开始计步
    @Override
    protected void onFinished()
    {//occur at takePhoto()
        RoadSign.newRoadSign(panoImage.ID);
        StepTracker.start();
    }
}
