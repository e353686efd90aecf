/*
 * Robolectric tests of the launch path through SplashActivity, GuideActivity, LanguageActivity and
 * the login WebViewActivity. A first launch goes from splash to guide to language; the language
 * choice leads to login; a later launch with saved settings goes from splash straight to login.
 * Each test builds one activity at a time and hands it the intent the previous one started. The
 * idle helper stands in for the app's delays by advancing the main looper's fake clock.
 */
package com.telveza.vrhouse.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.RelativeLayout;

import com.telveza.vrhouse.capture.CrashHandler;
import com.telveza.vrhouse.capture.VRHouse;
import com.telveza.vrhouse.capture.WebViewActivity;
import com.telveza.vrhouse.capture.utils.Region;
import com.telveza.vrhouse.capture.utils.SPUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Read when JUnit creates the instance for each test, before any activity runs, so it is the
     * handler in place before the app installs its CrashHandler.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restoreCrashHandler() {
        // The later-launch test makes the app replace the process-wide handler, and restoring the
        // old one here keeps that change out of other tests.
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    private static void idle(long millis) {
        // Runs every main-looper task due within millis of fake time; idle(0) runs only what is
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void firstLaunchShowsSplashThenGuideThenLanguage() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(3000);
        // At 3000 ms the splash has started nothing and by 3100 ms it has, so its delay lies
        // between the two.
        assertNull(shadowOf(splash).getNextStartedActivity());
        idle(100);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, next).setup().get();
        ViewPager pager = guide.findViewById(R.id.vp_guide);
        View start = guide.findViewById(R.id.start_btn);
        View redDot = guide.findViewById(R.id.iv_red);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(View.GONE, start.getVisibility());
        pager.setCurrentItem(1, false);
        // The red dot's left margin at page 1 is taken as the dot spacing d, and at page 2 the
        // margin must be 2d, for example 40 and then 80 pixels.
        int dotSpacing = ((RelativeLayout.LayoutParams) redDot.getLayoutParams()).leftMargin;
        assertTrue(dotSpacing > 0);
        assertEquals(View.GONE, start.getVisibility());
        pager.setCurrentItem(2, false);
        assertEquals(2 * dotSpacing, ((RelativeLayout.LayoutParams) redDot.getLayoutParams()).leftMargin);
        // The start button shows only on the last of the three pages.
        assertEquals(View.VISIBLE, start.getVisibility());

        start.performClick();
        assertEquals(LanguageActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void languageChoiceStoresLocaleAndRegionAndOpensLogin() {
        LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The item at index 2 is picked before the positive button is pressed, and the assertions
        // below show that it stands for Japanese.
        shadowOf(dialog.getListView()).performItemClick(2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the button click posted without moving the clock.
        idle(0);

        Context context = RuntimeEnvironment.getApplication();
        assertEquals(Locale.JAPANESE, VRHouse.getLocale(context));
        // The region is kept as the string "Japan" under the key "region" in SPUtil.
        assertEquals("Japan", SPUtil.getString("region"));
        Intent login = shadowOf(language).getNextStartedActivity();
        assertTrue(login.getBooleanExtra("login", false));

        // Set to CHINA first so the next assertions prove the web screen takes the region from the
        // stored choice and does not keep what it finds.
        Region.setCurrentRegion(Region.CHINA);
        ActivityController<WebViewActivity> webController = Robolectric.buildActivity(WebViewActivity.class, login).setup();
        WebViewActivity web = webController.get();
        // userId is empty in this fresh environment, and language=ja follows the stored Japanese
        // locale.
        assertEquals("file:///android_asset/WebView/index.html?userId=&language=ja",
                shadowOf(web.<android.webkit.WebView>findViewById(com.telveza.vrhouse.capture.R.id.webview)).getLastLoadedUrl());
        assertEquals(Region.JAPAN, Region.getCurrentRegion());
        // The capture module's string resolves to Japanese, so the chosen locale also reaches
        // resource lookup.
        assertEquals("もう一度押すと終了します", web.getString(com.telveza.vrhouse.capture.R.string.btnReturn));
        webController.pause().stop().destroy();

        // The choice holds: the language screen passes straight on to the splash.
        LanguageActivity again = Robolectric.buildActivity(LanguageActivity.class).setup().get();
        assertEquals(SplashActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void laterLaunchStartsCrashHandlerAndLocationThenLogin() {
        Application app = RuntimeEnvironment.getApplication();
        // Marks the app as used before, which makes the splash skip the guide.
        SPUtil.putBoolean("isFirstUse", false);
        VRHouse.setLocale(app, Locale.SIMPLIFIED_CHINESE);
        // Granted up front; the test then expects exactly one location listener to be registered
        // during launch.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(3100);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("login", false));
        // The splash installs CrashHandler's handler as the default for all threads, and
        // restoreCrashHandler undoes this after the test.
        assertSame(CrashHandler.getUncaughtExceptionHandler(), Thread.getDefaultUncaughtExceptionHandler());
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Exactly one: a second registration of location updates would make this 2.
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());
        // The locale set before launch, SIMPLIFIED_CHINESE, reads back as zh_CN after the splash
        // has run.
        assertEquals(new Locale("zh", "CN"), VRHouse.getLocale(app));
    }
}
