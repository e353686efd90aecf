/*
 * Carries one event string; getEvent returns an empty string instead of null, so callers need no
 * null check.
 */
package com.telveza.vrhouse.capture.eventbus;

import android.text.TextUtils;

public class WebViewEvents {
    private String event;

    public WebViewEvents(String _event) {
        this.event = _event;
    }
    public String getEvent(){
        return TextUtils.isEmpty(this.event) ? "" : this.event;
    }
}
