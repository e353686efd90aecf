package com.telveza.vrhouse.capture.slr;

import com.telveza.vrhouse.capture.ExtraConstants;
import com.telveza.vrhouse.capture.JavaScriptAPI;

public class SLRDelegateRetry extends SLRDelegate {
    public SLRDelegateRetry(SLRActivity activity) {
        super(activity);
    }

    @Override
    protected void onUpdateWebView() {
        // Sends a newly created panorama rather than mPanoImage, always in the continue mode.
        JavaScriptAPI.getInstance().capturePano(mHouseId, createPanoImage(), ExtraConstants.MODE_CONTINUE);
    }

    @Override
    protected int getCurrentMode() {
        return ExtraConstants.MODE_RETRY;
    }
}
