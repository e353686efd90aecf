/*
 * Delegate for re-shooting an existing image: it reports the result as an edit and tells the web
 * layer on cancel.
 */
package com.telveza.vrhouse.capture.Insta;

import com.telveza.vrhouse.capture.JavaScriptAPI;

public class InstaProDelegateEdit extends InstaProDelegate {

    public InstaProDelegateEdit(InstaProActivity activity) {
        super(activity);
    }

    protected boolean editMode()
    {
        return true;
    }

    @Override
    protected void onUpdateWebView()
    {
        JavaScriptAPI.getInstance().onCaptureEditCancelCallback();
    }
}
