/*
 * Delegate for later shots in a series. It clears any name that came with the image and stores the
 * trimmed room name instead. Cancelling asks whether to finish the whole series or keep shooting.
 */
package com.telveza.vrhouse.capture.ThetaS;

import com.telveza.vrhouse.capture.JavaScriptAPI;
import com.telveza.vrhouse.capture.R;
import com.telveza.vrhouse.capture.StepTracker;
import com.telveza.vrhouse.capture.widget.RemindDialog;

public class ThetaDelegateContinue extends ThetaDelegate
{

    public ThetaDelegateContinue(ThetaActivity activity)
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

    /**
     * Cancelling never calls onUpdateWebView. Button 1 sends the done callback, stops step
     * tracking and closes; any other button rechecks the network, which restarts the preview or a
     * scan.
     */
    @Override
    public void onCancel() {
        stopPreview();
        _activity.showTwoTouchDialog(_activity.getStringResource(R.string.finish_image_desc), new RemindDialog.Callback() {
            @Override
            public void callback(RemindDialog dialog, int index) {
                if (index == 1) {//正常完成路景拍摄
                    JavaScriptAPI.getInstance().onCaptureDoneCallback();
                    StepTracker.stop();
                    _activity.finish();
                } else {//继续拍摄
                    checkNetworkStateOnTheta();
                }
            }
        });
    }

    @Override
    public void onOKImageName(String s){
        panoImage.Name = s.trim();
    }

}
