/*
 * Retry variant: the same capture flow, but cancel first sends the retry-cancel callback to the
 * JavaScript layer, and the shutter button shows the take-photo image after base setup.
 */
package com.telveza.vrhouse.capture;

import android.widget.ImageButton;

/**
 * Retry mode.
 */
public class TakePhotoDelegateRetry extends TakePhotoDelegate {
    public TakePhotoDelegateRetry(TakePhotoActivity m) {
        super(m);
    }

    @Override
    protected void onUpdateWebView() {
        JavaScriptAPI.getInstance().onCaptureRetryCancelCallback();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ImageButton button = (ImageButton)mActivity.findViewById(R.id.take_picture);
        button.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.btn_take_photo));
    }
}
