/*
 * Works out the app's display language and builds contexts whose resources load in a chosen
 * locale. The language comes from the locale VRHouse keeps for the application, or the device
 * default when that is null.
 */
package com.telveza.vrhouse.capture.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import com.telveza.vrhouse.capture.VRCaptureApplication;
import com.telveza.vrhouse.capture.VRHouse;

import java.util.Locale;

public class LanguageUtil {

    /**
     * The language the page is shown in: the chosen locale's language, else the system's.
     */
    public static String getCurrentLanguage() {
        Locale locale = VRHouse.getLocale(VRCaptureApplication.getInstance());
        // Only the language code is returned, so a chosen zh_CN locale yields "zh" and loses the
        // country.
        return (locale != null ? locale : Locale.getDefault()).getLanguage();
    }

    /**
     * A context whose resources load in the given locale.
     */
    public static ContextWrapper wrap(Context context, Locale locale) {
        // Copying the configuration leaves the original context's settings untouched.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return new ContextWrapper(context.createConfigurationContext(configuration));
    }
}
