/*
 * First-capture delegate. After base setup it clears any panorama name and the room name list.
 * Each finished shot creates a road sign for the panorama's ID and starts step tracking.
 */
package com.telveza.vrhouse.capture.slr;

import com.telveza.vrhouse.capture.ExtraConstants;
import com.telveza.vrhouse.capture.StepTracker;
import com.telveza.vrhouse.capture.model.RoadSign;

public class SLRDelegateFirst extends SLRDelegate {
    public SLRDelegateFirst(SLRActivity activity) {
        super(activity);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The panorama may still be null after base setup, so its name is cleared only when one
        // exists.
        if (mPanoImage != null) {
            mPanoImage.Name = null;
        }
        mRoomNames.clear();
    }

    @Override
    protected void onFinished() {
        RoadSign.newRoadSign(mPanoImage.ID);
        // Tracking starts after the road sign is created. The continue delegate's finish
        // confirmation stops it.
        StepTracker.start();
    }

    @Override
    protected int getCurrentMode() {
        return ExtraConstants.MODE_FIRST;
    }
}
