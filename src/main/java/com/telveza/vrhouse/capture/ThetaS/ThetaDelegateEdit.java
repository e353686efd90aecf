/*
 * Delegate for re-shooting an existing image: takePhoto sends the edit-done callback, and
 * cancelling sends the edit-cancel callback.
 */
package com.telveza.vrhouse.capture.ThetaS;

import com.telveza.vrhouse.capture.JavaScriptAPI;

public class ThetaDelegateEdit extends ThetaDelegate
{
    @Override
    protected void onUpdateWebView()  {
        JavaScriptAPI.getInstance().onCaptureEditCancelCallback();
    }

    public ThetaDelegateEdit(ThetaActivity activity)
    {
        super(activity);
    }

    @Override
    protected boolean editMode()
    {
        return true;
    }
}
