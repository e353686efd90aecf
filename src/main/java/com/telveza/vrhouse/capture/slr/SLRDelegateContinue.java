/*
 * Continue-mode delegate. It adds a finish button that opens the finish dialog. Confirming the
 * dialog stops step tracking, reports capture done to the JavaScript API and closes the activity.
 * Naming an image hides the finish button. A finished shot creates a road sign for the panorama's
 * ID, and the web view is updated in retry or continue mode depending on whether the panorama has
 * a name.
 */
package com.telveza.vrhouse.capture.slr;

import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;

import com.telveza.vrhouse.capture.ExtraConstants;
import com.telveza.vrhouse.capture.FinishImageFragment;
import com.telveza.vrhouse.capture.JavaScriptAPI;
import com.telveza.vrhouse.capture.R;
import com.telveza.vrhouse.capture.StepTracker;
import com.telveza.vrhouse.capture.model.RoadSign;

public class SLRDelegateContinue extends SLRDelegate implements FinishImageFragment.OnFragmentInteractionListener {
    public SLRDelegateContinue(SLRActivity activity) {
        super(activity);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        final Button finishBtn = (Button) mActivity.findViewById(R.id.slrFinish);
        finishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = mActivity.getSupportFragmentManager();
                FinishImageFragment fiFragment = FinishImageFragment.newInstance();
                fiFragment.show(fm, "");
            }
        });
        // onCreate is called from SLRActivity.onCreate on the UI thread, so this runs at once.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                finishBtn.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onOKImageName(String name) {
        // The base handling runs first. Once a name is accepted, the finish button is removed from
        // the layout, not just hidden.
        super.onOKImageName(name);

        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                mActivity.findViewById(R.id.slrFinish).setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onFinishImageConfirm() {
        // Stops step tracking (started by the first-mode delegate) before the JavaScript side is
        // told capture is done and the screen closes.
        StepTracker.stop();
        JavaScriptAPI.getInstance().onCaptureDoneCallback();
        mActivity.finish();
    }

    @Override
    protected void onFinished() {
        // Reads mPanoImage.ID with no null check, so a panorama must exist when a shot finishes.
        RoadSign.newRoadSign(mPanoImage.ID);
    }

    @Override
    protected void onUpdateWebView() {
        // The retry mode is sent for a named panorama. A null or empty name sends the continue mode.
        int mode = ExtraConstants.MODE_RETRY;
        if (mPanoImage.Name == null || mPanoImage.Name.isEmpty()) {
            mode = ExtraConstants.MODE_CONTINUE;
        }
        JavaScriptAPI.getInstance().capturePano(mHouseId, mPanoImage, mode);
    }

    @Override
    protected int getCurrentMode() {
        return ExtraConstants.MODE_CONTINUE;
    }

    @Override
    public void onFinishImageCancel() {

    }
}
