/*
 * Base for the app's activities. Each subclass decides through isInitEventBus whether it is
 * registered with the default EventBus in onCreate and unregistered in onDestroy. Every activity's
 * base context is replaced by a language context when VRHouse reports a locale.
 * autoRequestPermission asks, on API 23 and later, for fine location and Wi-Fi state change
 * permissions that are not yet granted, each with its own request code.
 */
package com.telveza.vrhouse.capture.utils;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.telveza.vrhouse.capture.ExtraConstants;
import com.telveza.vrhouse.capture.VRHouse;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isInitEventBus())
            EventBus.getDefault().register(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        Locale locale = VRHouse.getLocale(newBase);

        // A null locale keeps the system-provided context, so the device language applies.
        if (locale != null)
            newBase = VRHouse.getLanguageContext(newBase, locale);

        super.attachBaseContext(newBase);
    }

    public void autoRequestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!RequestPermission.isPermissionGranted(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                RequestPermission.requestPermission(this, Manifest.permission.ACCESS_FINE_LOCATION,
                        ExtraConstants.REQUEST_LOCATION_CODE);
            }

            if (!RequestPermission.isPermissionGranted(this, Manifest.permission.CHANGE_WIFI_STATE)) {
                RequestPermission.requestPermission(this, Manifest.permission.CHANGE_WIFI_STATE,
                        ExtraConstants.REQUEST_WIFI_CODE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (isInitEventBus())
            EventBus.getDefault().unregister(this);
    }

    /**
     * Must give the same answer in onCreate and onDestroy, or the register and unregister calls
     * will not pair up.
     */
    protected abstract boolean isInitEventBus();
}
