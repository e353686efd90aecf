/*
 * Edit variant: cancel first sends the edit-cancel callback to the JavaScript layer, and the
 * shutter button shows the take-photo image right after base setup.
 */
package com.telveza.vrhouse.capture;

import android.widget.ImageButton;

/**
 * Edit mode: the photos are passed on with EditMode set.
 */
public class TakePhotoDelegateEdit extends TakePhotoDelegate {
    public TakePhotoDelegateEdit(TakePhotoActivity m) {
        super(m);
    }

    @Override
    protected void onUpdateWebView() {
        JavaScriptAPI.getInstance().onCaptureEditCancelCallback();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ImageButton button = (ImageButton)mActivity.findViewById(R.id.take_picture);
        button.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.btn_take_photo));
    }

    @Override
    protected boolean editMode() {
        return true;
    }
}
