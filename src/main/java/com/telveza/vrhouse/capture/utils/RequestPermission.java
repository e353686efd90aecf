/*
 * Static helpers for runtime permissions. Before Android M every permission counts as granted and
 * requesting is skipped. From M on, the check asks the activity, and the request shows the system
 * prompt, whose answer reaches the activity's onRequestPermissionsResult with the given request
 * code.
 */
package com.telveza.vrhouse.capture.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

public class RequestPermission {
    private RequestPermission(){};
    private static final String FRAGMENT_DIALOG = "dialog";
    public static boolean isPermissionGranted(Activity activity, String permission) {
        // Short-circuiting keeps checkSelfPermission, an API 23 method on Activity, from running
        // on older versions.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
    public static void requestPermission(AppCompatActivity activity, String permission, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.e("cap log", "requestPermission: not granted");
            Log.e("cap log", "requestPermission:  request 权限");
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }
}
