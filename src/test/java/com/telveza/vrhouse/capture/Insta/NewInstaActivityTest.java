/*
 * Drives NewInstaActivity, and the InstaProActivity and ThetaActivity screens around it, under
 * Robolectric with native graphics against an OscCamera server on a loopback port. The static
 * block fixes that port in the camera host properties before any screen reads them, and each test
 * that needs a camera starts one there. start builds and records every activity so that tearDown
 * can destroy unfinished ones before stopping the camera, and until from CameraRig polls each
 * asynchronous step. shootHeldStill plays the countdown and the gyroscope samples a shot needs,
 * after which tests check status text, dialogs, files and page callbacks.
 */
package com.telveza.vrhouse.capture.Insta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.telveza.vrhouse.capture.ThetaS.CameraRig.freePort;
import static com.telveza.vrhouse.capture.ThetaS.CameraRig.until;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telveza.vrhouse.capture.JavaScriptAPI;
import com.telveza.vrhouse.capture.R;
import com.telveza.vrhouse.capture.SensorLisener;
import com.telveza.vrhouse.capture.ThetaS.ThetaActivity;
import com.telveza.vrhouse.capture.WebViewActivity;
import com.telveza.vrhouse.capture.model.PanoramaImage;
import com.telveza.vrhouse.capture.utils.HousePath;
import com.telveza.vrhouse.stubs.OscCamera;

import insta360.arashivision.com.sdk.support.camera.One2Camera;
import insta360.arashivision.com.sdk.support.preview.CapturePlayerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The Insta360 ONE screen with the camera stand-in on 127.0.0.1: its HTTP API takes the shots and
 * the SDK stand-in's camera link opens to the same port. Bitmaps are real: the pictures are
 * decoded, scaled and written as JPEG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewInstaActivityTest {
    /** The managers read the camera's address once, so every test's camera gets this port. */
    private static final int PORT = freePort();

    static {
        // All four properties name the same port, and the one2 link takes address and port
        // separately.
        System.setProperty("vrhouse.insta.host", "127.0.0.1:" + PORT);
        System.setProperty("vrhouse.theta.host", "127.0.0.1:" + PORT);
        System.setProperty("vrhouse.one2.ip", "127.0.0.1");
        System.setProperty("vrhouse.one2.port", "" + PORT);
    }

    private final List<ActivityController<?>> started = new ArrayList<>();
    private OscCamera camera;

    /** The phone has a gyroscope; the sensor listener is a singleton and forgets the last test's. */
    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(SensorLisener.class, "s_instance", null);
        // Registering a gyroscope gives getDefaultSensor a sensor, which shootHeldStill feeds
        // events to.
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : started) {
            // Skips activities a test has already destroyed, so their lifecycle is not driven
            // twice.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        // Null in tests that expect no camera to answer.
        if (camera != null) {
            camera.stop();
        }
    }

    @Test
    public void cameraOpensAndPreviewPlaysAfterReady() throws IOException {
        camera = new OscCamera(PORT, "Insta360 ONE");
        // An empty intent carries no house or panorama extras.
        NewInstaActivity activity = start(NewInstaActivity.class, new Intent());
        CapturePlayerView player = activity.findViewById(R.id.insta_preview_player);

        until(() -> !player.isSourceNull());
        assertEquals(One2Camera.CameraStatus.READY, One2Camera.getInstance().getCameraStatus());
        assertEquals(One2Camera.PreviewStatus.OPENED, One2Camera.getInstance().getPreviewStatus());
        assertEquals(One2Camera.getUSBStreamName(), player.getUrl());
        // The gyro guide turns its phone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // A positive rotation shows that the animation has started.
        assertTrue(((ImageView) activity.findViewById(R.id.gyro_phone)).getRotation() > 0);
    }

    @Test
    public void cameraFailingToOpenIsReportedToTheUser() {
        // No camera answers on the port.
        NewInstaActivity activity = start(NewInstaActivity.class, new Intent());

        // With no camera on the port, the failure shows as the one-button dialog, and the player
        // never gets a source.
        until(() -> activity.oneTouchDialog != null && activity.oneTouchDialog.isShowing());
        TextView text = activity.oneTouchDialog.findViewById(R.id.dialog_remind_text);
        assertEquals(activity.getString(R.string.insta_open_failed), text.getText().toString());
        assertTrue(((CapturePlayerView) activity.findViewById(R.id.insta_preview_player)).isSourceNull());
    }

    @Test
    public void cameraClosedOnLeaving() throws IOException {
        camera = new OscCamera(PORT, "Insta360 ONE");
        NewInstaActivity activity = start(NewInstaActivity.class, new Intent());
        CapturePlayerView player = activity.findViewById(R.id.insta_preview_player);
        until(() -> !player.isSourceNull());

        activity.findViewById(R.id.insta_back).performClick();
        // The back button only finishes the activity. The camera and preview are expected closed
        // once the controller has also taken it through destroy.
        started.get(0).pause().stop().destroy();

        assertTrue(activity.isFinishing());
        assertEquals(One2Camera.CameraStatus.ABSENT, One2Camera.getInstance().getCameraStatus());
        assertEquals(One2Camera.PreviewStatus.CLOSED, One2Camera.getInstance().getPreviewStatus());
        assertTrue(player.isSourceNull());
    }

    @Test
    public void continueFinishedFromItsDialog() throws IOException {
        // The page must be up first so the bridge has a WebView to call. House h1 is stored with
        // no floors.
        WebView page = webPage();
        File house = new File(HousePath.getPanoramaDataPath("h1"));
        house.getParentFile().mkdirs();
        Files.write(house.toPath(), "{\"Floors\":[]}".getBytes());
        NewInstaActivity activity = start(NewInstaActivity.class,
                new Intent().putExtra("TakePhotoMode", 1).putExtra("houseId", "h1"));

        // The first click only opens the two-button dialog. Its second button confirms, and the
        // idle runs the posted page call.
        activity.findViewById(R.id.insta_room_bottom).performClick();
        assertFalse(activity.isFinishing());
        activity.twoTouchDialog.findViewById(R.id.dialog_remind_2).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals("onCaptureDoneCallback()", shadowOf(page).getLastEvaluatedJavascript());
    }

    /** A camera switched off before the shot: the user is told, and may shoot again or leave. */
    @Test
    public void cameraThatStopsAnsweringIsReportedAndLetsTheUserLeave() throws IOException {
        camera = new OscCamera(PORT, "Insta360 ONE");
        NewInstaActivity activity = start(NewInstaActivity.class, new Intent());
        until(() -> !((CapturePlayerView) activity.findViewById(R.id.insta_preview_player)).isSourceNull());
        // Stopped after the preview is up, so only the shot's request goes unanswered.
        camera.stop();

        shootHeldStill(activity);
        String failed = activity.getString(R.string.takePhotoFail);
        // Polls until the status line shows the take-photo failure text, and the back button must
        // still finish the screen afterwards.
        until(() -> failed.equals(activity.mTvState.getText().toString()));
        activity.findViewById(R.id.insta_back).performClick();
        assertTrue(activity.isFinishing());
    }

    /** A shot the camera is still processing is asked about again later, without holding the screen. */
    @Test
    public void shotStillProcessingLeavesTheScreenFree() throws Exception {
        camera = new OscCamera(PORT, "Insta360 ONE");
        camera.processFor(2);
        NewInstaActivity activity = start(NewInstaActivity.class, new Intent());
        until(() -> !((CapturePlayerView) activity.findViewById(R.id.insta_preview_player)).isSourceNull());

        shootHeldStill(activity);
        String processing = activity.getString(R.string.processImage);
        until(() -> processing.equals(activity.mTvState.getText().toString()));
        // For up to 20 s of wall time, each round advances the looper 200 ms and must return
        // within 1 s. The activity's repeated status checks therefore cannot block the main thread
        // while it waits to finish.
        for (long end = System.currentTimeMillis() + 20_000; !activity.isFinishing() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            long start = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            assertTrue("main thread held", System.currentTimeMillis() - start < 1000);
        }
        assertTrue(activity.isFinishing());
    }

    /** Leaving the Insta360 Pro screen during its countdown ends the countdown: no shot, no dialog. */
    @Test
    public void leavingTheProScreenDuringTheCountdownEndsIt() {
        InstaProActivity pro = start(InstaProActivity.class, new Intent());
        // No camera is needed: the countdown starts on the click, and the activity is destroyed
        // half a second in.
        pro.findViewById(R.id.theta_start_shoot).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        started.get(0).pause().stop().destroy();

        // Twenty seconds covers the rest of the countdown, and neither dialog may have been
        // created.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertNull(pro.noTouchDialog);
        assertNull(pro.oneTouchDialog);
    }

    /**
     * A retake whose first part cannot be saved (its path is taken) gives the exporter nothing to
     * read: the user is told and may leave, and the earlier panorama under the same name is not
     * passed off as the new one.
     */
    @Test
    public void failedExportOfARetakeIsReportedAndLetsTheUserLeave() throws IOException {
        camera = new OscCamera(PORT, "Insta360 ONE");
        HousePath.init(RuntimeEnvironment.getApplication());
        // The earlier panorama, a 400×200 JPEG, sits where the retake will be saved.
        File old = new File(HousePath.getPanoramaImagesPath("h1") + "p1.jpg");
        old.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(old)) {
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A directory named like the retake's first part, 0_p1.jpg, so that part cannot be written
        // as a file.
        new File(old.getParent(), "0_p1.jpg").mkdir();
        PanoramaImage pano = new PanoramaImage();
        pano.FileName = "p1.jpg";
        // The panoImage extra makes this a retake of p1.jpg in house h1.
        NewInstaActivity activity = start(NewInstaActivity.class,
                new Intent().putExtra("panoImage", pano).putExtra("houseId", "h1"));
        until(() -> !((CapturePlayerView) activity.findViewById(R.id.insta_preview_player)).isSourceNull());

        shootHeldStill(activity);
        String failed = activity.getString(R.string.insta_export_failed);
        until(() -> failed.equals(activity.mTvState.getText().toString()));
        assertFalse(old.exists());
        activity.findViewById(R.id.insta_back).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * As a new user: on a "ONE…" Wi-Fi the bridge's capturePano opens the Theta screen, which
     * hands over to this screen on coming back from the Wi-Fi settings; the camera gets ready, the
     * preview plays, the shot is taken and the house gets the panorama, its thumbnail and the
     * page's onCaptureCallback.
     */
    @Test
    public void firstCaptureFromTheBridgeThroughToThePage() throws IOException {
        camera = new OscCamera(PORT, "Insta360 ONE");
        // An SSID starting with "ONE" marks the camera's Wi-Fi, and joinWifi sets it on both the
        // Wi-Fi and connectivity managers.
        joinWifi("ONE X 1A2B3C");
        WebView page = webPage();
        PanoramaImage pano = new PanoramaImage();
        pano.ID = "p1";
        pano.FileName = "p1.jpg";
        // The bridge starts ThetaActivity from the page's activity. Robolectric only records that
        // intent, so the test starts the activity itself.
        JavaScriptAPI.getInstance().capturePano("h1", pano, 0);
        Activity web = (Activity) page.getContext();
        ThetaActivity theta = start(ThetaActivity.class, shadowOf(web).getNextStartedActivity());
        Intent settings = new Intent(Settings.ACTION_SETTINGS);
        // Registering and answering request 1211 plays the return from the settings screen.
        theta.startActivityForResult(settings, 1211);
        shadowOf(theta).receiveResult(settings, Activity.RESULT_OK, null);
        Intent next = shadowOf(theta).getNextStartedActivity();
        assertEquals(NewInstaActivity.class.getName(), next.getComponent().getClassName());
        NewInstaActivity activity = start(NewInstaActivity.class, next);
        CapturePlayerView player = activity.findViewById(R.id.insta_preview_player);
        until(() -> !player.isSourceNull());

        shootHeldStill(activity);
        until(activity::isFinishing);

        File panorama = new File(HousePath.getPanoramaImagesPath("h1") + "p1.jpg");
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Reads only the JPEG's size without decoding its pixels; the saved panorama must be
        // 2048×1024.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(panorama.getPath(), size);
        assertEquals(2048, size.outWidth);
        assertEquals(1024, size.outHeight);
        assertTrue(new File(HousePath.getThumbnailImagesPath("h1") + "p1.jpg").length() > 0);
        // The camera counts three pictures taken over the whole flow.
        assertEquals(3, camera.pictureCount());
        String script = shadowOf(page).getLastEvaluatedJavascript();
        // The page's onCaptureCallback carries the panorama's JSON, including its FileName.
        assertTrue(script, script.startsWith("onCaptureCallback({") && script.contains("\"FileName\":\"p1.jpg\""));
    }

    /**
     * Starts the 5 s countdown (a real timer) and, once the sensor check restarts at the count of
     * 4, holds the phone still on the tripod for the gyroscope's 300 samples, with a small bias.
     */
    private static void shootHeldStill(NewInstaActivity activity) {
        activity.findViewById(R.id.insta_start_shoot).performClick();
        until(() -> "4".contentEquals(activity.counterText.getText()));
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        for (int i = 0; i < 300; i++) {
            // Timestamps are in nanoseconds, 10 ms apart, so the 300 samples span 3 s. The small
            // constant rates are the bias.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE))
                    .setValues(new float[]{0.002f, -0.001f, 0.001f}).setTimestamp(i * 10_000_000L).build());
        }
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup takes the activity from create through resume and makes it visible before the test
        // drives it.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        started.add(controller);
        return controller.setup().get();
    }

    /** The WebView screen with a house open, whose bridge the capture screens report to. */
    private WebView webPage() {
        HousePath.init(RuntimeEnvironment.getApplication());
        // HousePath is initialised first so that the activity and the tests' house paths agree.
        return start(WebViewActivity.class, new Intent().putExtra("houseId", "h1")).findViewById(R.id.webview);
    }

    private static void joinWifi(String ssid) {
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // Also reports an active, connected Wi-Fi network, for code that checks connectivity
        // rather than the SSID.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }
}
