/*
 * First room of a capture. onCreate clears the room names, hides and disables cancel, and resets
 * the name. onCameraOpened hides the cross and guide lines until onOKImageName stores a trimmed
 * name and shows them. After the last shot, a road sign is made for the room and StepTracker
 * starts; TakePhotoDelegateContinue stops it on finish.
 */
package com.telveza.vrhouse.capture;

import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.telveza.vrhouse.capture.model.RoadSign;

/**
 * First room of a capture: asks for a room name before photos can be taken.
 */
public class TakePhotoDelegateFirst extends TakePhotoDelegate implements ImageNameFragment.OnFragmentInteractionListener{
    public TakePhotoDelegateFirst(TakePhotoActivity m) {
        super(m);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if(this.panoImage != null) {
            this.panoImage.Name = null;
        }
        // With cancel hidden and disabled, the first room can only be left by completing it.
        Button b = (Button)mActivity.findViewById(R.id.cancel);
        if(b != null) {
            b.setVisibility(View.INVISIBLE);
            b.setEnabled(false);
        }

        // A new capture starts here, so names from an earlier capture are dropped.
        s_roomNames.clear();
    }

    @Override
    public void onCameraOpened() {
        super.onCameraOpened();
        // hide the guides until the room is named
        if(this.panoImage.Name == null || this.panoImage.Name.isEmpty()) {
            cross.setVisibility(View.INVISIBLE);
            verticalLine.setVisibility(View.INVISIBLE);
            horizentalLine.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBtnAddClicked() {
        if(panoImage.Name == null || panoImage.Name.isEmpty()) {
            FragmentManager fm = mActivity.getSupportFragmentManager();
            ImageNameFragment dialogFragment = ImageNameFragment.newInstance();
            dialogFragment.show(fm, "");
        } else {
            imageCount++;
            mActivity.takePhoto();
        }
    }

    @Override
    public void onOKImageName(String name) {
        this.panoImage.Name = name.trim();
        s_roomNames.put(this.panoImage.ID, this.panoImage.Name);

        ImageButton button = (ImageButton)mActivity.findViewById(R.id.take_picture);
        button.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.btn_take_photo));

        // Guides come back once a name exists, so automatic shots can be lined up.
        cross.setVisibility(View.VISIBLE);
        verticalLine.setVisibility(View.VISIBLE);
        horizentalLine.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCancelImageName() {

    }

    @Override
    protected void onNextActivity() {
        RoadSign.newRoadSign(panoImage.ID);
        StepTracker.start();
    }
}
