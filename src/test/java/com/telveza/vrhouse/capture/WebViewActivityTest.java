/*
 * Drives WebViewActivity opened with the login extra under Robolectric: back-key handling on the
 * login page, the location permission request and its denial dialog, and the dialogs shown for
 * Wi-Fi events posted on the default EventBus. Every test opens the activity through openLogin,
 * which stores the controller so close() can tear it down after the test. A test that never calls
 * openLogin leaves the controller null, and close() then throws a NullPointerException.
 */
package com.telveza.vrhouse.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.TextView;

import com.telveza.vrhouse.capture.eventbus.WebViewEvents;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    /**
     * Set by openLogin; close() pauses, stops and destroys it after every test.
     */
    private ActivityController<WebViewActivity> controller;

    private WebViewActivity openLogin() {
        // The login extra opens the activity on its login page; setup runs create, start and
        // resume.
        Intent intent = new Intent().putExtra("login", true);
        controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        return controller.get();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    /**
     * Requires the latest dialog to be showing and returns the text of its dialog_remind_text
     * view.
     */
    private static String shownDialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.dialog_remind_text)).getText().toString();
    }

    @Test
    public void backKeyToastsOnLoginPageAndLeavesOnSecondPress() {
        WebViewActivity activity = openLogin();
        WebView webView = activity.findViewById(R.id.webview);

        // With the capture route in the URL hash, a back press shows no toast.
        webView.loadUrl("file:///android_asset/WebView/index.html#capture");
        activity.onBackPressed();
        assertNull(ShadowToast.getLatestToast());

        webView.loadUrl("file:///android_asset/WebView/index.html#login");
        // The SystemClock is set to the wall-clock time before the first press, so that press is
        // recorded at the current time and the second press falls within the 2 s window.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The toast shows the btnReturn text, centred on screen.
        assertEquals(activity.getString(R.string.btnReturn), ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());

        // A second press within 2 s goes home and ends the process.
        SecurityManager previous = System.getSecurityManager();
        // Allows every permission check but turns System.exit into a SecurityException carrying
        // the exit status, so the test sees the exit instead of the process ending.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            activity.onBackPressed();
            fail("no exit");
        } catch (SecurityException exit) {
            // The activity exits with status 0.
            assertEquals("exit 0", exit.getMessage());
        } finally {
            // The previous security manager is restored even if the assertion fails.
            System.setSecurityManager(previous);
        }
        // The home screen intent is started before the exit.
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void deniedLocationPermissionShowsDialogThatAsksAgain() {
        // Setup alone requests fine location, so the request is already recorded when the test
        // starts.
        WebViewActivity activity = openLogin();
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));

        // An interrupted request answers with empty arrays: nothing was denied.
        activity.onRequestPermissionsResult(200, new String[0], new int[0]);
        // Empty result arrays count as nothing denied, so no dialog is shown.
        assertNull(ShadowDialog.getLatestDialog());

        // Request code 200 is the one the activity answers; a denied fine location permission
        // brings up the reminder dialog.
        activity.onRequestPermissionsResult(200, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.locationPermissionDenied), shownDialogText());
        // The system's answer ends the request in flight.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        // The dialog's second button dismisses it and requests the permission again with code 200.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_remind_2).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(200, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void wifiEventsShowTheirDialogs() {
        // The activity receives these events while it is resumed.
        WebViewActivity activity = openLogin();

        // Event names are matched as given, spelling included.
        EventBus.getDefault().post(new WebViewEvents("scaningWifi"));
        assertEquals(activity.getString(R.string.scanWifi), shownDialogText());

        EventBus.getDefault().post(new WebViewEvents("scanWifiTimeout"));
        assertEquals(activity.getString(R.string.scanWifiTimeout), shownDialogText());
        // Its second button opens the system settings for a manual switch.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_remind_2).performClick();
        // Settings are opened for a result, so the activity hears when the user comes back.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        EventBus.getDefault().post(new WebViewEvents("matchNetFail"));
        // Each event replaces the shown dialog with its own text.
        assertEquals(activity.getString(R.string.connectInternetFail), shownDialogText());

        EventBus.getDefault().post(new WebViewEvents("matchSuccess"));
        assertEquals(activity.getString(R.string.connectInternet), shownDialogText());
        // Runs the short delayed tasks posted after the success dialog before close() tears the
        // activity down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
}
