/*
 * Delegate for adding more spaces to a capture sequence: it clears any incoming name, stores the
 * room name on the image, and on cancel asks whether the whole capture is done.
 */
package com.telveza.vrhouse.capture.Insta;

import com.telveza.vrhouse.capture.JavaScriptAPI;
import com.telveza.vrhouse.capture.R;
import com.telveza.vrhouse.capture.StepTracker;
import com.telveza.vrhouse.capture.widget.RemindDialog;

public class InstaProDelegateContinue extends InstaProDelegate {

    public InstaProDelegateContinue(InstaProActivity activity) {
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
    public void onCancel()
    {
        stopPreview();

        // Choice 1 tells the web layer the capture is done, stops step tracking and closes; any
        // other choice rechecks the network, which restarts the preview that was just stopped if
        // the camera's Wi-Fi is still connected.
        _activity.showTwoTouchDialog(_activity.getStringResource(R.string.finish_image_desc), new RemindDialog.Callback() {
            @Override
            public void callback(RemindDialog dialog, int which) {

                if(which == 1){
                    JavaScriptAPI.getInstance().onCaptureDoneCallback();
                    StepTracker.stop();
                    _activity.finish();
                }else{
                    checkNetworkStateOnTheta();
                }

            }
        });
    }
}
