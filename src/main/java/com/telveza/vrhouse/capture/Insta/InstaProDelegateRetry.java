/*
 * Delegate for retrying a capture; it differs from the base only by telling the web layer about a
 * cancel.
 */
package com.telveza.vrhouse.capture.Insta;

import com.telveza.vrhouse.capture.JavaScriptAPI;

public class InstaProDelegateRetry extends InstaProDelegate {

    public InstaProDelegateRetry(InstaProActivity activity) {
        super(activity);
    }

    @Override
    protected void onUpdateWebView() {
        JavaScriptAPI.getInstance().onCaptureRetryCancelCallback();
    }
}
