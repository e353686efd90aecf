/*
 * Delegate for retrying a shot; it differs from the base only in sending the retry-cancel callback
 * when the user cancels.
 */
package com.telveza.vrhouse.capture.ThetaS;

import com.telveza.vrhouse.capture.JavaScriptAPI;

public class ThetaDelegateRetry extends ThetaDelegate
{
    public ThetaDelegateRetry(ThetaActivity activity)
    {
        super(activity);
    }

    @Override
    protected void onUpdateWebView()  {
        JavaScriptAPI.getInstance().onCaptureRetryCancelCallback();
    }
}
