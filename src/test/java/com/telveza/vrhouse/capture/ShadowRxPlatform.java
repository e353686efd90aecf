/*
 * A Robolectric shadow that answers RxJava's API-level lookup with Build.VERSION.SDK_INT, so that
 * RxJava does not load Build through the system class loader.
 */
package com.telveza.vrhouse.capture;

import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * RxJava asks the system class loader for android.os.Build, which under Robolectric is the
 * uninstrumented class and fails to load: here it gets the API level from the phone's Build.
 * Applied to every test and the start by robolectric.properties.
 */
@Implements(className = "rx.internal.util.PlatformDependent", isInAndroidSdk = false)
public class ShadowRxPlatform {

    @Implementation
    protected static int resolveAndroidApiVersion() {
        // Build here is the class seen by the test, so the value follows the SDK level Robolectric
        // runs.
        return Build.VERSION.SDK_INT;
    }
}
