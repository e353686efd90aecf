package com.telveza.vrhouse.capture;

import android.app.Application;

/**
 * The capture library's Application: gives the library's static helpers an app-wide context.
 */
public class VRCaptureApplication extends Application {
    private static VRCaptureApplication instance;

    public static VRCaptureApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
