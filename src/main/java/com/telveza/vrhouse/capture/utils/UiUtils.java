/*
 * Hides an activity's status and navigation bars, using window flags or system UI visibility flags
 * depending on the Android version.
 */
package com.telveza.vrhouse.capture.utils;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

public class UiUtils {

    // Hide the status bar and the navigation bar.
    public static void hideStatusBarAndToolBar(Activity activity){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // Passing the same value as the mask turns on both flags and leaves the other window
            // flags unchanged.
            activity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION |
                            WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION |
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            // IMMERSIVE keeps the bars hidden while the user interacts, instead of clearing them
            // on the first touch.
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }
}
