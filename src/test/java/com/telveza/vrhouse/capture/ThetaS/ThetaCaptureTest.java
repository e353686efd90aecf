package com.telveza.vrhouse.capture.ThetaS;

import static com.telveza.vrhouse.capture.ThetaS.CameraRig.find;
import static com.telveza.vrhouse.capture.ThetaS.CameraRig.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiConfiguration;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.telveza.vrhouse.capture.ExtraConstants;
import com.telveza.vrhouse.capture.Insta.InstaProActivity;
import com.telveza.vrhouse.capture.JavaScriptAPI;
import com.telveza.vrhouse.capture.R;
import com.telveza.vrhouse.capture.WebViewActivity;
import com.telveza.vrhouse.capture.model.PanoramaImage;
import com.telveza.vrhouse.capture.utils.CameraType;
import com.telveza.vrhouse.capture.utils.HousePath;
import com.telveza.vrhouse.capture.widget.CostDialog;
import com.telveza.vrhouse.demo.LanguageActivity;
import com.telveza.vrhouse.stubs.WebApiServer;
import com.telveza.vrhouse.stubs.OscCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ThetaCaptureTest {
    /**
     * The camera's Wi-Fi name; joining it puts the phone on the camera's network.
     */
    private static final String THETA = "THETAYL00105377.OSC";
    private CameraRig rig;
    private WebViewActivity web;
    private String houseId;

    @Before
    public void setUp() throws IOException {
        rig = new CameraRig();
        rig.startCamera("RICOH THETA S", 1, 2);
        HousePath.init(rig.app);
        // nanoTime makes each test's house id different, so house files written by one test are
        // not read by another.
        houseId = "House_" + System.nanoTime();
        // This screen stays open; the capture screens report back through its WebView, which
        // page() reads.
        web = rig.start(WebViewActivity.class, new Intent(rig.app, WebViewActivity.class).putExtra(ExtraConstants.HOUSE_ID, houseId));
    }

    @After
    public void tearDown() {
        rig.close();
    }

    private String page() {
        // Only the last script is kept, so each call shows the latest callback only.
        return shadowOf((WebView) web.findViewById(R.id.webview)).getLastEvaluatedJavascript();
    }

    private ThetaActivity open(int mode) {
        // Starts the Theta screen directly with the house and mode, without the page's bridge
        // call.
        Intent intent = new Intent(web, ThetaActivity.class);
        intent.putExtra(ExtraConstants.HOUSE_ID, houseId);
        intent.putExtra(ExtraConstants.MODE_KEY, mode);
        return rig.start(ThetaActivity.class, intent);
    }

    /** A house already shot on "Floor 2", for the continue, retry and edit screens. */
    private void writeHouse() throws IOException {
        // The file goes where HousePath keeps this house's panorama data, so screens opened in
        // continue, retry or edit mode find one floor with one room and one picture.
        try (FileWriter out = new FileWriter(HousePath.getPanoramaDataPath(houseId))) {
            out.write("{\"ID\":\"" + houseId + "\",\"Floors\":[{\"Name\":\"Floor 2\",\"Rooms\":[{\"Name\":\"Attic\","
                    + "\"PanoramaImages\":[{\"ID\":\"a\",\"FileName\":\"a.jpg\"}]}]}]}");
        }
    }

    private static void type(Dialog dialog, String text) {
        // Fills the first text field in the dialog's view tree and confirms it.
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** Dialog buttons answer through the main looper. */
    private static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        // Without this idle the click's answer is still queued and the following assertions see
        // the old state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses the item in the latest list dialog and confirms it. */
    private static void pick(String item) {
        press(tap(item), DialogInterface.BUTTON_POSITIVE);
    }

    /** Taps the item in the latest list dialog. */
    private static AlertDialog tap(String item) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        // Every item equal to the text gets clicked, and the dialog is returned still open for the
        // caller to confirm or cancel.
        for (int i = 0; i < items.getCount(); i++) {
            if (item.equals(items.getItem(i))) {
                dialog.getListView().performItemClick(null, i, i);
            }
        }
        return dialog;
    }

    /** Chooses the language on the language screen and opens the login page it leads to. */
    private WebViewActivity chooseLanguage(String language) {
        LanguageActivity screen = rig.start(LanguageActivity.class, new Intent(rig.app, LanguageActivity.class));
        pick(language);
        // The intent the language screen tried to start is started for real, so the page screen
        // opens in the chosen language.
        return rig.start(WebViewActivity.class, shadowOf(screen).getNextStartedActivity());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean previewShows(ThetaActivity theta) {
        return theta.mPreview.getDrawable() != null;
    }

    @Test
    public void chosenLanguageReadsInTheDialogs() throws IOException {
        // 简体中文: an upload from the camera's Wi-Fi first scans for a network with Internet access;
        // none of those in range is saved.
        shadowOf(rig.wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("HomeNet", "", "", -40, 2412)));
        chooseLanguage("简体中文");
        rig.joinWifi(THETA);
        // The callback names are passed as strings; they are the page functions the app calls back
        // by name.
        JavaScriptAPI.getInstance().uploadHouse(houseId, "false", "onProgress", "onDone", "onFailed");
        assertEquals("正在扫描 Wi-Fi 网络…", text(ShadowDialog.getLatestDialog(), R.id.dialog_remind_text));
        // 100 ms of looper time lets the scan finish and the dialog's text change from scanning to
        // no Internet.
        rig.idle(100);
        assertEquals("无法连接互联网，请在设置中选择网络。", text(ShadowDialog.getLatestDialog(), R.id.dialog_remind_text));

        // Chosen afresh, as on a new install: 日本語. On the home Wi-Fi the upload asks with the balance.
        PreferenceManager.getDefaultSharedPreferences(rig.app).edit().remove("locale").commit();
        WebViewActivity ja = chooseLanguage("日本語");
        WebApiServer server = new WebApiServer(3600_000, 3600_000);
        // The 3 given to this user is the balance that the cost dialog below shows as 3 uploads
        // left.
        server.addUser("ann", "secret", 3);
        // Points the app at the stub server's address before logging in.
        System.setProperty("vrhouse.webapi", server.start());
        rig.joinWifi("HomeNet");
        JavaScriptAPI api = JavaScriptAPI.getInstance();
        api.login("ann", "secret", "onLogin");
        // Login runs off the main thread, so the test waits until the page has been called back
        // with the user name.
        until(() -> "onLogin(null,\"ann\")".equals(shadowOf((WebView) ja.findViewById(R.id.webview)).getLastEvaluatedJavascript()));
        api.uploadHouse(houseId, "false", "onProgress", "onDone", "onFailed");
        // The cost dialog appears only after the balance comes back from the server.
        until(() -> ShadowDialog.getLatestDialog() instanceof CostDialog);
        assertEquals("アカウントの残りアップロード回数は3回です。この物件を今すぐアップロードしますか？",
                text(ShadowDialog.getLatestDialog(), R.id.dialog_cost_text));
        server.stop();

        // The Theta screen, off the camera's Wi-Fi, looks for it and finds none.
        CameraType.setCurrentCameraType(2);
        api.capturePano(houseId, new PanoramaImage(), ExtraConstants.MODE_FIRST);
        ThetaActivity theta = rig.start(ThetaActivity.class, shadowOf(ja).getNextStartedActivity());
        // The phone is still on HomeNet, so the screen first says it is connecting and then, after
        // 100 ms, that it could not join the camera's Wi-Fi.
        assertEquals("カメラに接続しています…", text(theta.noTouchDialog, R.id.dialog_remind_text));
        rig.idle(100);
        assertEquals("カメラのWi-Fiに接続できませんでした。設定で選択してください。", text(theta.twoTouchDialog, R.id.dialog_remind_text));
    }

    @Test
    public void livePreviewAndBatteryLevel() {
        rig.joinWifi(THETA);
        ThetaActivity theta = open(ExtraConstants.MODE_FIRST);
        until(() -> previewShows(theta) && text(theta, R.id.theta_battery).equals("Battery 90%"));
        assertEquals(OscCamera.PREVIEW_WIDTH, ((BitmapDrawable) theta.mPreview.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void firstCaptureFromTheBridgeGoesToTheHouse() {
        rig.joinWifi(THETA);
        CameraType.setCurrentCameraType(2);
        PanoramaImage pano = new PanoramaImage();
        pano.ID = "pano-1";
        pano.FileName = "pano-1.jpg";
        JavaScriptAPI.getInstance().capturePano(houseId, pano, ExtraConstants.MODE_FIRST);
        ThetaActivity theta = rig.start(ThetaActivity.class, shadowOf(web).getNextStartedActivity());
        until(() -> previewShows(theta));

        // Renaming the room before the shot gives the "Attic" name that the callback below must
        // carry.
        theta.findViewById(R.id.theta_rename_bottom).performClick();
        type(ShadowDialog.getLatestDialog(), "Attic");
        theta.findViewById(R.id.theta_start_shoot).performClick();
        // The countdown starts at 5 as soon as the shoot button is pressed.
        assertEquals("5", text(theta, R.id.theta_counter_tv));
        rig.countDownHeldStill();
        until(theta::isFinishing);

        // More than 10,000 bytes means a real picture was downloaded from the camera; the
        // thumbnail only needs to exist.
        assertTrue(new File(HousePath.getPanoramaImagesPath(houseId) + "pano-1.jpg").length() > 10_000);
        assertTrue(new File(HousePath.getThumbnailImagesPath(houseId) + "pano-1.jpg").length() > 0);
        assertEquals(1, rig.camera.pictureCount());
        String call = page();
        // The page is called with the picture's data, the floor name "Floor 1" and 0.
        assertTrue(call, call.startsWith("onCaptureCallback({") && call.endsWith("},\"Floor 1\",0)"));
        assertTrue(call, call.contains("\"Name\":\"Attic\"") && call.contains("\"IsFishEyeImage\":false") && call.contains("\"RoadSigns\":["));
        // The heading is read from the callback text because it is embedded as a number and not as
        // an object.
        Matcher heading = Pattern.compile("\"Heading\":([-0-9.E]+)").matcher(call);
        assertTrue(call, heading.find());
        // The magnetic readings sent during the countdown have to produce a heading other than 0.
        assertNotEquals(0f, Float.parseFloat(heading.group(1)), 0.01f);
        // Finishing the capture brings the page screen back to the front.
        assertEquals(WebViewActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void phoneTurnedDuringTheCountdownIsAskedToBeStill() {
        rig.joinWifi(THETA);
        ThetaActivity theta = open(ExtraConstants.MODE_FIRST);
        until(() -> previewShows(theta));
        theta.findViewById(R.id.theta_start_shoot).performClick();
        // Turning at 1 rad/s about the upright axis during the countdown must stop the shot.
        rig.countDownTurning(1f);
        assertTrue(theta.noTouchDialog != null && theta.noTouchDialog.isShowing());
        // No picture was taken on the camera.
        assertEquals(0, rig.camera.pictureCount());
    }

    @Test
    public void continueFinishedFromItsDialog() throws IOException {
        writeHouse();
        rig.joinWifi(THETA);
        ThetaActivity theta = open(ExtraConstants.MODE_CONTINUE);
        // The saved house's floor is shown at once, before the camera answers.
        assertEquals("Floor 2", text(theta, R.id.theta_add_floor_tv));
        until(() -> previewShows(theta));
        theta.findViewById(R.id.theta_back).performClick();
        assertTrue(theta.twoTouchDialog.isShowing());
        // Back in continue mode asks whether to finish rather than leaving at once.
        assertEquals(theta.getString(R.string.finish_image_desc), text(theta.twoTouchDialog, R.id.dialog_remind_text));
        theta.twoTouchDialog.findViewById(R.id.dialog_remind_2).performClick();
        // The finish button reports to the page through its own callback and closes the screen.
        assertEquals("onCaptureDoneCallback()", page());
        assertTrue(theta.isFinishing());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void retryAndEditCancelledThroughTheirCallbacks() throws IOException {
        writeHouse();
        rig.joinWifi(THETA);
        // Both modes use the same house and open one after the other; page() then holds the cancel
        // callback of the mode just closed.
        for (int mode : new int[]{ExtraConstants.MODE_RETRY, ExtraConstants.MODE_EDIT}) {
            ThetaActivity theta = open(mode);
            theta.findViewById(R.id.theta_back).performClick();
            assertTrue(theta.isFinishing());
            assertEquals(mode == ExtraConstants.MODE_RETRY ? "onCaptureRetryCancelCallback()" : "onCaptureEditCancelCallback()", page());
        }
    }

    @Test
    public void floorAndRoomPickedAndAdded() {
        rig.joinWifi(THETA);
        ThetaActivity theta = open(ExtraConstants.MODE_FIRST);
        assertEquals("Floor 1", text(theta, R.id.theta_add_floor_tv));
        assertEquals("Living room", text(theta, R.id.theta_add_room_tv));

        theta.findViewById(R.id.theta_add_floor).performClick();
        // The neutral button of the floor list leads to the dialog for a new floor name.
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEUTRAL);
        type(ShadowDialog.getLatestDialog(), "Basement");
        assertEquals("Basement", text(theta, R.id.theta_add_floor_tv));
        theta.findViewById(R.id.theta_add_floor).performClick();
        pick("Floor 1");
        assertEquals("Floor 1", text(theta, R.id.theta_add_floor_tv));

        // A tap in a cancelled dialog does not carry over: confirming the next one untouched
        // keeps the floor shown.
        theta.findViewById(R.id.theta_add_floor).performClick();
        // Tapping "Basement" and then cancelling must leave the floor unchanged. The next dialog
        // is confirmed untouched and must still keep "Floor 1".
        press(tap("Basement"), DialogInterface.BUTTON_NEGATIVE);
        theta.findViewById(R.id.theta_add_floor).performClick();
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Floor 1", text(theta, R.id.theta_add_floor_tv));

        theta.findViewById(R.id.theta_add_room).performClick();
        pick("Kitchen");
        assertEquals("Kitchen", text(theta, R.id.theta_add_room_tv));
        theta.findViewById(R.id.theta_add_room).performClick();
        press(tap("Living room"), DialogInterface.BUTTON_NEGATIVE);
        theta.findViewById(R.id.theta_add_room).performClick();
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Kitchen", text(theta, R.id.theta_add_room_tv));
        // The room button at the bottom ends the screen once floor and room are chosen.
        theta.findViewById(R.id.theta_room_bottom).performClick();
        assertTrue(theta.isFinishing());
    }

    @Test
    public void offTheCameraWifiScansAndSwitches() {
        rig.joinWifi("HomeNet");
        WifiConfiguration saved = new WifiConfiguration();
        // WifiConfiguration keeps SSIDs in double quotes, so the saved camera network is written
        // that way.
        saved.SSID = "\"" + THETA + "\"";
        rig.wifi.addNetwork(saved);
        // The camera's network is both saved and in range, so the screen can switch to it on its
        // own.
        shadowOf(rig.wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("HomeNet", "", "", -40, 2412),
                ShadowScanResult.newInstance(THETA, "", "", -50, 2437)));
        ThetaActivity theta = open(ExtraConstants.MODE_FIRST);
        assertTrue(theta.noTouchDialog.isShowing());
        // While it switches, the screen shows the connect text in the dialog that cannot be
        // dismissed.
        assertEquals(theta.getString(R.string.connectCamera), text(theta.noTouchDialog, R.id.dialog_remind_text));

        rig.idle(100);
        // Joining the camera's Wi-Fi lets the preview start, after which the connect dialog must
        // be gone.
        rig.joinWifi(THETA);
        until(() -> previewShows(theta));
        assertFalse(theta.noTouchDialog.isShowing());
    }

    @Test
    public void noCameraInRangeOffersTheSettingsAndHandsOverToTheInstaPro() {
        rig.joinWifi("HomeNet");
        // Only HomeNet is in range and the camera's network is not saved, so after 100 ms the
        // screen offers the settings.
        shadowOf(rig.wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("HomeNet", "", "", -40, 2412)));
        ThetaActivity theta = open(ExtraConstants.MODE_FIRST);
        rig.idle(100);
        assertTrue(theta.twoTouchDialog.isShowing());
        assertEquals(theta.getString(R.string.connectCameraFailTheta), text(theta.twoTouchDialog, R.id.dialog_remind_text));
        theta.twoTouchDialog.findViewById(R.id.dialog_remind_2).performClick();
        // The settings button starts the Wi-Fi settings for a result, which the test answers
        // below.
        Intent settings = shadowOf(theta).getNextStartedActivityForResult().intent;

        // Coming back from settings on an Insta360 Pro network hands the house and mode over to
        // the Insta Pro screen, even with RESULT_CANCELED.
        rig.joinWifi("Insta360 Pro_A1B2C3");
        shadowOf(theta).receiveResult(settings, Activity.RESULT_CANCELED, null);
        Intent next = shadowOf(theta).getNextStartedActivity();
        assertEquals(InstaProActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(houseId, next.getStringExtra(ExtraConstants.HOUSE_ID));
        assertEquals(ExtraConstants.MODE_FIRST, next.getIntExtra(ExtraConstants.MODE_KEY, -1));
    }

    @Test
    public void cameraThatStopsAnsweringIsReported() {
        rig.joinWifi(THETA);
        ThetaActivity theta = open(ExtraConstants.MODE_FIRST);
        until(() -> previewShows(theta));
        rig.camera.stop();
        theta.findViewById(R.id.theta_start_shoot).performClick();
        rig.countDownHeldStill();
        until(() -> text(theta, R.id.theta_message).equals(theta.getString(R.string.takePhotoFail)));
        assertFalse(theta.isFinishing());

        // The camera's failure reaches its callback on the main thread, as its answers do.
        Thread[] failedOn = new Thread[1];
        // A new manager is called directly with no options, only to see on which thread the
        // failure is delivered.
        new ThetaCameraManager(theta).takePhoto(null, new ThetaCameraManager.HttpCallback<HttpURLConnection>() {
            @Override
            public void callback(HttpURLConnection data) {
            }

            @Override
            public void onException(Exception ex) {
                failedOn[0] = Thread.currentThread();
            }
        });
        until(() -> failedOn[0] != null);
        // Failures come back on the main looper's thread, the same as answers.
        assertEquals(Looper.getMainLooper().getThread(), failedOn[0]);

        theta.findViewById(R.id.theta_back).performClick();
        assertTrue(theta.isFinishing());
    }

    @Test
    public void countdownEndingWithoutAShotLeavesTheScreenFree() {
        rig.joinWifi(THETA);
        ThetaActivity theta = open(ExtraConstants.MODE_FIRST);
        until(() -> previewShows(theta));
        // No sensor reading comes, so the phone is never found still and no shot is taken.
        theta.findViewById(R.id.theta_start_shoot).performClick();
        // 16.5 s of looper time passes with no sensor reading, enough for the countdown and
        // whatever waiting follows it to run out.
        rig.idle(6000 + 10_500);
        // The one-button dialog is left showing, but back still closes the screen.
        assertTrue(theta.oneTouchDialog.isShowing());
        assertEquals(0, rig.camera.pictureCount());
        theta.findViewById(R.id.theta_back).performClick();
        assertTrue(theta.isFinishing());
    }

    @Test
    public void instaProFirstCaptureOnItsNetwork() throws IOException {
        rig.camera.stop();
        rig.startCamera("Insta360 Pro", 2);
        rig.joinWifi("Insta360 Pro_A1B2C3");
        PanoramaImage pano = new PanoramaImage();
        pano.ID = "pro-1";
        pano.FileName = "pro-1.jpg";
        Intent intent = new Intent(web, InstaProActivity.class);
        intent.putExtra(ExtraConstants.HOUSE_ID, houseId);
        intent.putExtra(ExtraConstants.PANO_IMAGE, pano);
        InstaProActivity pro = rig.start(InstaProActivity.class, intent);
        // The Insta Pro screen is ready once a preview frame and a battery text ending in "%" have
        // arrived.
        until(() -> pro.mPreview.getDrawable() != null && pro.mTVBattery.getText().toString().endsWith("%"));
        assertEquals(pro.getString(R.string.already_connect_insta360), pro.mTvState.getText().toString());

        pro.findViewById(R.id.theta_start_shoot).performClick();
        rig.countDownHeldStill();
        until(pro::isFinishing);
        assertTrue(new File(HousePath.getPanoramaImagesPath(houseId) + "pro-1.jpg").length() > 10_000);
        assertTrue(new File(HousePath.getThumbnailImagesPath(houseId) + "pro-1.jpg").length() > 0);
        // The first object passed to onCaptureCallback is taken, up to the first "},{", and parsed
        // back into a PanoramaImage. No name was typed, so the room defaults to "Living room".
        PanoramaImage sent = JSON.parseObject(page().substring("onCaptureCallback(".length(), page().indexOf("},{") + 1), PanoramaImage.class);
        assertEquals("pro-1", sent.ID);
        assertEquals("Living room", sent.Name);
    }
}
