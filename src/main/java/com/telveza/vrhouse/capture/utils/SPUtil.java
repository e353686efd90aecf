/*
 * Reads and writes string and boolean settings in one private preferences file named "vrhouse".
 * The file is fetched from the application instance on every call.
 */
package com.telveza.vrhouse.capture.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.telveza.vrhouse.capture.VRCaptureApplication;

/**
 * App-wide preferences, reached without a Context through VRCaptureApplication.
 */
public class SPUtil {
    private static final String FILE_NAME = "vrhouse";

    private static SharedPreferences preferences() {
        return VRCaptureApplication.getInstance().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Never null: a missing value comes back as "".
     */
    public static String getString(String key) {
        return preferences().getString(key, "");
    }

    public static void putString(String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so an
        // immediate getString already sees the new value.
        preferences().edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }
}
