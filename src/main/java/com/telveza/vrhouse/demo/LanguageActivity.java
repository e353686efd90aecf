/*
 * Picks the app language when none is stored yet. If VRHouse already reports a locale, the
 * activity forwards to SplashActivity and closes before any layout is set. Otherwise it shows a
 * single-choice dialog that cannot be cancelled. Confirming the dialog maps the choice to a Locale
 * and a Region, saves the region name and the locale, and calls VRHouse.login.
 */
package com.telveza.vrhouse.demo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.telveza.vrhouse.capture.VRHouse;
import com.telveza.vrhouse.capture.utils.Region;
import com.telveza.vrhouse.capture.utils.SPUtil;

import java.util.Locale;

public class LanguageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Locale locale = VRHouse.getLocale(this);
        // A non-null locale means a language was chosen earlier, so the dialog is skipped.
        if (locale != null) {
            Intent intent = new Intent(LanguageActivity.this, SplashActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        setContentView(R.layout.activity_language);
        showDialog();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate and wraps the base context in the stored locale, so resources
        // resolve in that language. With no locale, the system context is used unchanged.
        Locale locale = VRHouse.getLocale(newBase);
        Context context;
        if (locale != null) {
            context = VRHouse.getLanguageContext(newBase, locale);
        } else {
            context = newBase;
        }
        super.attachBaseContext(context);
    }

    protected void showDialog() {
        final String[] availableLanguage = {"English", "简体中文", "日本語"};
        // A one-element array lets the anonymous listeners record the choice while the local
        // reference stays final.
        final String[] language = {null};
        new AlertDialog.Builder(this)
                .setTitle("Language Settings")
                .setSingleChoiceItems(availableLanguage, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        language[0] = availableLanguage[which];
                    }
                }).setPositiveButton("OK/确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog pre-selects index 0, but its listener fires only on a tap, so
                // confirming without a tap falls back to English.
                if (language[0] == null) {
                    language[0] = availableLanguage[0];
                }
                Locale locale;
                if (language[0].equals("English")) {
                    locale = Locale.ENGLISH;
                    Region.setCurrentRegion(Region.EUROPE);
                } else if (language[0].equals("日本語")) {
                    locale = Locale.JAPANESE;
                    Region.setCurrentRegion(Region.JAPAN);
                } else {
                    locale = Locale.SIMPLIFIED_CHINESE;
                    Region.setCurrentRegion(Region.CHINA);
                }
                // The region name is saved after setCurrentRegion, so the stored name matches the
                // choice just made.
                SPUtil.putString("region", Region.getCurrentRegionName());
                VRHouse.setLocale(getBaseContext(), locale);
                VRHouse.login(LanguageActivity.this);
            }
        }).setCancelable(false).create().show();
    }
}
