/*
 * Capture for each room after the first. The room name is reset on create, and the add button
 * opens ImageNameFragment until a name is set. onOKImageName stores the trimmed name in
 * s_roomNames and swaps the shutter image. Cancel does not leave directly: it opens
 * FinishImageFragment, whose confirm stops StepTracker, tells the JavaScript layer capture is done
 * and finishes the activity.
 */
package com.telveza.vrhouse.capture;

import android.support.v4.app.FragmentManager;
import android.widget.ImageButton;

import com.telveza.vrhouse.capture.model.RoadSign;

public class TakePhotoDelegateContinue extends TakePhotoDelegate implements FinishImageFragment.OnFragmentInteractionListener,
        ImageNameFragment.OnFragmentInteractionListener {
    public TakePhotoDelegateContinue(TakePhotoActivity mActivity) {
        super(mActivity);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if(this.panoImage != null) {
            this.panoImage.Name = null;
        }
    }

    @Override
    public void onCameraOpened() {
        super.onCameraOpened();
    }

    @Override
    public void onBtnAddClicked() {
        // A name of only spaces is trimmed to empty in onOKImageName, so the next press asks
        // again.
        if(panoImage.Name == null || panoImage.Name.isEmpty()) {
            FragmentManager fm = mActivity.getSupportFragmentManager();
            ImageNameFragment dialogFragment = ImageNameFragment.newInstance();

            dialogFragment.show(fm, "");
        } else {
            // Incremented before takePhoto so the shot reaches onPictureTaken as shot 1.
            imageCount++;
            mActivity.takePhoto();
        }
    }

    private Long lastShowPromptTime = null;

    @Override
    protected void onUpdateUI() {
        super.onUpdateUI();
    }

    @Override
    public void onFinishImageConfirm() {
        StepTracker.stop();
        JavaScriptAPI.getInstance().onCaptureDoneCallback();
        mActivity.finish();
    }

    @Override
    public void onFinishImageCancel() {

    }

    @Override
    public void onBtnCancelClicked(){
        FragmentManager fm = mActivity.getSupportFragmentManager();
        FinishImageFragment finishFragment = FinishImageFragment.newInstance();
        finishFragment.show(fm, "");
    }

    @Override
    public void onOKImageName(String name) {
        this.panoImage.Name = name.trim();
        s_roomNames.put(this.panoImage.ID, this.panoImage.Name);

        ImageButton button = (ImageButton)mActivity.findViewById(R.id.take_picture);
        button.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.btn_take_photo));
    }

    @Override
    public void onCancelImageName() {

    }

    @Override
    protected void onNextActivity() {
        // Runs after the last shot, before CircleDetectActivity starts.
        RoadSign.newRoadSign(panoImage.ID);
    }
}
