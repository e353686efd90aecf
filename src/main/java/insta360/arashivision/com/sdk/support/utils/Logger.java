/*
 * Thin wrapper over android.util.Log that fixes one tag per logger and forwards each message at
 * verbose, debug, info or error level.
 */
package insta360.arashivision.com.sdk.support.utils;

import android.util.Log;

/**
 * Tagged logging for the support layer; the tag is the class's simple name.
 */
public class Logger {
    private final String mTag;

    private Logger(String tag) {
        mTag = tag;
    }

    public static Logger getLogger(Class<?> clazz) {
        // getSimpleName is empty for an anonymous class, which would give an empty tag.
        return new Logger(clazz.getSimpleName());
    }

    public void v(String message) {
        Log.v(mTag, message);
    }

    public void d(String message) {
        Log.d(mTag, message);
    }

    public void i(String message) {
        Log.i(mTag, message);
    }

    public void e(String message) {
        Log.e(mTag, message);
    }
}
