package com.telveza.vrhouse.capture.Insta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.telveza.vrhouse.capture.ThetaS.CameraRig.freePort;
import static com.telveza.vrhouse.capture.ThetaS.CameraRig.until;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.telveza.vrhouse.capture.JavaScriptAPI;
import com.telveza.vrhouse.capture.R;
import com.telveza.vrhouse.capture.ThetaS.ThetaActivity;
import com.telveza.vrhouse.capture.WebViewActivity;
import com.telveza.vrhouse.capture.model.PanoramaImage;
import com.telveza.vrhouse.capture.utils.HousePath;
import com.telveza.vrhouse.stubs.OscCamera;

import insta360.arashivision.com.sdk.support.SDKApi;
import insta360.arashivision.com.sdk.support.camera.One2Camera;
import insta360.arashivision.com.sdk.support.preview.CapturePlayerView;
import insta360.arashivision.com.sdk.support.work.LocalWork;
import insta360.arashivision.com.sdk.support.work.OneWork;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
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
        System.setProperty("vrhouse.insta.host", "127.0.0.1:" + PORT);
        System.setProperty("vrhouse.theta.host", "127.0.0.1:" + PORT);
        System.setProperty("vrhouse.one2.ip", "127.0.0.1");
        System.setProperty("vrhouse.one2.port", "" + PORT);
    }

    private final List<ActivityController<?>> started = new ArrayList<>();
    private OscCamera camera;

    @After
    public void tearDown() {
        for (ActivityController<?> controller : started) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        if (camera != null) {
            camera.stop();
        }
    }

    @Test
    public void cameraOpensAndPreviewPlaysAfterReady() throws IOException {
        camera = new OscCamera(PORT, "Insta360 ONE");
        NewInstaActivity activity = start(NewInstaActivity.class, new Intent());
        CapturePlayerView player = activity.findViewById(R.id.insta_preview_player);

        until(() -> !player.isSourceNull());
        assertEquals(One2Camera.CameraStatus.READY, One2Camera.getInstance().getCameraStatus());
        assertEquals(One2Camera.PreviewStatus.OPENED, One2Camera.getInstance().getPreviewStatus());
        assertEquals(One2Camera.getUSBStreamName(), player.getUrl());
    }

    @Test
    public void cameraFailingToOpenIsReportedToTheUser() {
        // No camera answers on the port.
        NewInstaActivity activity = start(NewInstaActivity.class, new Intent());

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
        started.get(0).pause().stop().destroy();

        assertTrue(activity.isFinishing());
        assertEquals(One2Camera.CameraStatus.ABSENT, One2Camera.getInstance().getCameraStatus());
        assertEquals(One2Camera.PreviewStatus.CLOSED, One2Camera.getInstance().getPreviewStatus());
        assertTrue(player.isSourceNull());
    }

    @Test
    public void continueFinishedFromItsDialog() throws IOException {
        WebView page = webPage();
        File house = new File(HousePath.getPanoramaDataPath("h1"));
        house.getParentFile().mkdirs();
        Files.write(house.toPath(), "{\"Floors\":[]}".getBytes());
        NewInstaActivity activity = start(NewInstaActivity.class,
                new Intent().putExtra("TakePhotoMode", 1).putExtra("houseId", "h1"));

        activity.findViewById(R.id.insta_room_bottom).performClick();
        assertFalse(activity.isFinishing());
        activity.twoTouchDialog.findViewById(R.id.dialog_remind_2).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals("onCaptureDoneCallback()", shadowOf(page).getLastEvaluatedJavascript());
    }

    /** A retake under the same name replaces the old panorama; an export that fails says so. */
    @Test
    public void exportReplacesAnEarlierPanoramaAndReportsFailure() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        File dir = app.getCacheDir();
        File part = new File(dir, "part.jpg");
        try (FileOutputStream out = new FileOutputStream(part)) {
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        File target = new File(dir, "pano.jpg");
        Files.write(target.toPath(), "old".getBytes());
        int[] results = new int[2];
        SDKApi.IOperationResult result = new SDKApi.IOperationResult() {
            @Override
            public void onSuccess() {
                results[0]++;
            }

            @Override
            public void onFail(int error) {
                results[1] = error;
            }
        };
        OneWork work = new OneWork();
        work.setLocalWork(new LocalWork(new String[]{part.getPath()}));
        SDKApi.getInstance().export(app, work, target.getPath(), 2048, 1024, result);
        until(() -> results[0] == 1);
        assertEquals(2048, BitmapFactory.decodeFile(target.getPath()).getWidth());

        OneWork broken = new OneWork();
        broken.setLocalWork(new LocalWork(new String[]{new File(dir, "missing.jpg").getPath()}));
        SDKApi.getInstance().export(app, broken, new File(dir, "other.jpg").getPath(), 2048, 1024, result);
        until(() -> results[1] != 0);
        assertFalse(new File(dir, "other.jpg").exists());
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
        joinWifi("ONE X 1A2B3C");
        WebView page = webPage();
        PanoramaImage pano = new PanoramaImage();
        pano.ID = "p1";
        pano.FileName = "p1.jpg";
        JavaScriptAPI.getInstance().capturePano("h1", pano, 0);
        Activity web = (Activity) page.getContext();
        ThetaActivity theta = start(ThetaActivity.class, shadowOf(web).getNextStartedActivity());
        Intent settings = new Intent(Settings.ACTION_SETTINGS);
        theta.startActivityForResult(settings, 1211);
        shadowOf(theta).receiveResult(settings, Activity.RESULT_OK, null);
        Intent next = shadowOf(theta).getNextStartedActivity();
        assertEquals(NewInstaActivity.class.getName(), next.getComponent().getClassName());
        NewInstaActivity activity = start(NewInstaActivity.class, next);
        CapturePlayerView player = activity.findViewById(R.id.insta_preview_player);
        until(() -> !player.isSourceNull());

        // The countdown runs on a timer; the gyro check ends when the phone is found still.
        activity.findViewById(R.id.insta_start_shoot).performClick();
        until(() -> activity.counterBg.getVisibility() == View.GONE);
        activity.showMessage("gyro_done");
        until(activity::isFinishing);

        File panorama = new File(HousePath.getPanoramaImagesPath("h1") + "p1.jpg");
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(panorama.getPath(), size);
        assertEquals(2048, size.outWidth);
        assertEquals(1024, size.outHeight);
        assertTrue(new File(HousePath.getThumbnailImagesPath("h1") + "p1.jpg").length() > 0);
        assertEquals(3, camera.pictureCount());
        String script = shadowOf(page).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("onCaptureCallback({") && script.contains("\"FileName\":\"p1.jpg\""));
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        started.add(controller);
        return controller.setup().get();
    }

    /** The WebView screen with a house open, whose bridge the capture screens report to. */
    private WebView webPage() {
        HousePath.init(RuntimeEnvironment.getApplication());
        return start(WebViewActivity.class, new Intent().putExtra("houseId", "h1")).findViewById(R.id.webview);
    }

    private static void joinWifi(String ssid) {
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }
}
