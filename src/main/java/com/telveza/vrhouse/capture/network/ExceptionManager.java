/*
 * All web API errors pass through one method: token-related ApiExceptions are also broadcast on
 * the default EventBus, and every error is handed back unchanged for the caller to pass on.
 */
package com.telveza.vrhouse.capture.network;

import com.telveza.vrhouse.capture.ExtraConstants;
import com.telveza.vrhouse.capture.eventbus.WebViewEvents;

import org.greenrobot.eventbus.EventBus;

/**
 * Every web API error passes here. A token error is posted as the WebViewEvents of its code
 * ("401": the token expired, "4011": the long token too), which WebViewActivity handles.
 */
public class ExceptionManager {

    public static Throwable handleException(Throwable e) {
        if (e instanceof ApiException) {
            String code = ((ApiException) e).getCode();
            if (ExtraConstants.TOKEN_ERROR_CODE.equals(code) || ExtraConstants.TOKEN_DEATH_CODE.equals(code)) {
                // Posted as an event and still returned, so the caller's own error path runs as
                // well.
                EventBus.getDefault().post(new WebViewEvents(code));
            }
        }
        return e;
    }
}
