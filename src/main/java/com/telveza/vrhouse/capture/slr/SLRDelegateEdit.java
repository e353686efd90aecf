/*
 * Edit-mode delegate. It reports an edit cancel to the JavaScript API instead of sending a
 * capture, marks the session as editing, and reports the edit mode.
 */
package com.telveza.vrhouse.capture.slr;

import com.telveza.vrhouse.capture.ExtraConstants;
import com.telveza.vrhouse.capture.JavaScriptAPI;

public class SLRDelegateEdit extends SLRDelegate {
    public SLRDelegateEdit(SLRActivity activity) {
        super(activity);
    }

    @Override
    protected void onUpdateWebView() {
        JavaScriptAPI.getInstance().onCaptureEditCancelCallback();
    }

    @Override
    protected boolean editMode() {
        return true;
    }

    @Override
    protected int getCurrentMode() {
        return ExtraConstants.MODE_EDIT;
    }
}
