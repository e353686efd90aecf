/*
 * Drives the SLR panorama capture end to end under Robolectric. A SonyCamera server answers the
 * SSDP search on loopback through system properties, a host activity starts a house capture
 * through VRHouse, and the page's JavaScriptAPI bridge starts SLRActivity. Gyroscope events then
 * calibrate, turn and hold the phone while the camera serves live view and pictures. Results are
 * read from files under HousePath and from the last script the bridge evaluated in the WebView.
 * setUp resets SensorLisener's static state so each test starts uncalibrated. tearDown stops
 * StepTracker, destroys a live screen and stops the camera, so a test that stops the camera must
 * start another before it ends.
 */
package com.telveza.vrhouse.capture.slr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;

import com.telveza.vrhouse.capture.JavaScriptAPI;
import com.telveza.vrhouse.capture.R;
import com.telveza.vrhouse.capture.SensorLisener;
import com.telveza.vrhouse.capture.StepTracker;
import com.telveza.vrhouse.capture.VRCaptureApplication;
import com.telveza.vrhouse.capture.VRHouse;
import com.telveza.vrhouse.capture.WebViewActivity;
import com.telveza.vrhouse.capture.model.FishEyeImage;
import com.telveza.vrhouse.capture.model.FishEyeSection;
import com.telveza.vrhouse.capture.model.PanoramaImage;
import com.telveza.vrhouse.capture.slr.sony.SimpleStreamSurfaceView;
import com.telveza.vrhouse.capture.utils.CameraType;
import com.telveza.vrhouse.capture.utils.HousePath;
import com.telveza.vrhouse.stubs.SonyCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.apache.commons.io.FileUtils;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class SLRActivityTest {
    /**
     * The camera server the activity discovers and shoots with; replaced by startCamera.
     */
    private SonyCamera camera;
    /**
     * Registers the sensors and delivers the test's events to the listeners.
     */
    private ShadowSensorManager sensors;
    /**
     * The sensor every gyro event is sent from.
     */
    private Sensor gyroscope;
    /**
     * The page activity the bridge starts SLRActivity from and calls scripts on.
     */
    private WebViewActivity web;
    /**
     * Set by open from captureHouse; every file path the tests check is built from it.
     */
    private String houseId;
    /**
     * Null until open is called; tearDown destroys it only if it is still alive.
     */
    private ActivityController<SLRActivity> screen;

    @Before
    public void setUp() throws Exception {
        // A card with room for 8 pictures, more than any test takes.
        startCamera(8);
        // A fresh process: no sensor listener yet and the gyroscope never calibrated.
        ReflectionHelpers.setStaticField(SensorLisener.class, "s_instance", null);
        // A null calibration time means the gyroscope counts as never calibrated, so calibrate
        // must run again.
        ReflectionHelpers.setStaticField(SensorLisener.class, "lastAdjustGyroTime", null);
        // Robolectric starts with no sensors; the gyroscope and gravity sensors are added so the
        // listener finds both.
        sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
        gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        sensors.addSensor(gyroscope);
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
    }

    /** The phone is on the camera's Wi-Fi: the SSDP search goes to the stand-in. */
    private void startCamera(int cardCapacity) throws Exception {
        // The capacity is how many pictures the card accepts; 0 makes every shot fail.
        camera = new SonyCamera(cardCapacity);
        camera.start();
        // The activity's SSDP search reads these properties, so it reaches this camera on
        // loopback.
        System.setProperty("vrhouse.ssdp.address", "127.0.0.1");
        System.setProperty("vrhouse.ssdp.port", String.valueOf(camera.ssdpPort()));
    }

    @After
    public void tearDown() {
        // Stops step tracking so it does not carry into the next test.
        StepTracker.stop();
        // The retry test destroys its first screen itself, and a finished activity may already be
        // destroyed, so it is destroyed here only if still alive.
        if (screen != null && !screen.get().isDestroyed()) {
            screen.pause().stop().destroy();
        }
        // Stops whichever camera is current; a test that stops it must start another before it
        // ends.
        camera.stop();
    }

    /** The page opens a capture of the house through the bridge with the SLR camera type. */
    private SLRActivity open(int mode) throws Exception {
        // The host app starts a house capture: VRHouse opens the WebView on it.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // captureHouse starts the WebViewActivity for a new house id, and that intent is picked up
        // next.
        houseId = VRHouse.captureHouse(host, "house");
        Intent webIntent = shadowOf(host).getNextStartedActivity();
        web = Robolectric.buildActivity(WebViewActivity.class, webIntent).setup().get();
        // Mode 0 is a first capture with no house file; other modes write the house with one Hall
        // room already shot.
        if (mode != 0) {
            // The house as the page keeps it after its first room.
            FileUtils.writeStringToFile(new File(HousePath.getPanoramaDataPath(houseId)),
                    "{\"ID\":\"" + houseId + "\",\"Floors\":[{\"Name\":\"Floor 1\",\"Rooms\":[{\"Name\":\"Hall\","
                            + "\"PanoramaImages\":[{\"ID\":\"hall0001\",\"FileName\":\"20240501110000.jpg\"}]}]}]}", "UTF-8");
        }
        // The camera type is set before capturePano, which then starts the SLRActivity picked up
        // next.
        CameraType.setCurrentCameraType(3);
        PanoramaImage pano = new PanoramaImage();
        pano.ID = "room0001";
        pano.FileName = "20240501120000.jpg";
        pano.IsFishEyeImage = true;
        // Modes 2 and 3 get a fish-eye panorama with heading 2 and four empty sections.
        if (mode >= 2) {
            // Retry and edit get the panorama the page holds, with its four shots.
            pano.FishEyeImage = new FishEyeImage();
            pano.FishEyeImage.Heading = 2;
            for (int i = 0; i < 4; i++) {
                pano.FishEyeImage.Sections.add(new FishEyeSection());
            }
        }
        // Arguments are the house id, the panorama and the mode.
        JavaScriptAPI.getInstance().capturePano(houseId, pano, mode);
        screen = Robolectric.buildActivity(SLRActivity.class, shadowOf(web).getNextStartedActivity()).setup();
        return screen.get();
    }

    /** The last call the bridge made on the page. */
    private String lastScript() {
        // Scripts go through evaluateJavascript, and only the last one is kept.
        return shadowOf((WebView) web.findViewById(R.id.webview)).getLastEvaluatedJavascript();
    }

    /**
     * Up to 1000 rounds of draining the main looper, checking and sleeping 20 ms, about 20 s in
     * all; draining each round lets callbacks from camera and saving threads run.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /**
     * Sends one gyroscope event turning only about the y axis, in radians per second; the
     * timestamp is always 0, so the listener's elapsed time comes from the real clock.
     */
    private void gyro(float yRate) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(gyroscope).setValues(new float[]{0, yRate, 0}).setTimestamp(0).build());
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The phone held still on the tripod until the gyroscope calibration is done. */
    private void calibrate(SLRActivity activity) {
        // 300 zero-rate events show the phone held still; 1100 ms of looper time then lets
        // calibration finish, shown by check_gyro going invisible.
        for (int i = 0; i < 300; i++) {
            gyro(0);
        }
        idleFor(1100);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.check_gyro).getVisibility());
    }

    /** The user names the room in the name dialog. */
    private void nameRoom(SLRActivity activity, String name) {
        // Add room opens the naming DialogFragment, the only fragment at that point.
        activity.findViewById(R.id.slrAddRoom).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().getFragments().get(0)).getDialog();
        ((EditText) dialog.findViewById(R.id.image_name_text)).setText(name);
        dialog.findViewById(R.id.image_name_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shoots on the button, then turns the phone 90 degrees and holds it still for each later shot. */
    private void shoot(final SLRActivity activity, int shots) throws Exception {
        // Targets are measured from the heading at the first shot: 90, 180 and 270 degrees past
        // it.
        float base = SensorLisener.getInstance().getRotationDegree();
        activity.findViewById(R.id.slrTakePhoto).performClick();
        waitFor(() -> activity.findViewById(R.id.slrThumb1).getVisibility() == View.VISIBLE);
        final int[] thumbs = {R.id.slrThumb1, R.id.slrThumb2, R.id.slrThumb3, R.id.slrThumb4};
        // The activity's background handler runs the shots and saving, so a task posted to it
        // delays the next shot.
        Handler saving = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(activity, "mDelegate"), "getBackgroundHandler");
        // Shot 0 is taken by the button; each later shot needs the phone turned to its target.
        for (int shot = 1; shot < shots; shot++) {
            // A loaded phone: the thread that takes the shots is still busy as the next target is reached.
            saving.post(() -> {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
            turnTo(base + 90 * shot);
            final int thumb = thumbs[shot];
            // Holds the phone still on target with zero-rate events and 100 ms of looper time each
            // round until that shot's thumbnail shows.
            waitFor(() -> {
                gyro(0);
                idleFor(100);
                return activity.findViewById(thumb).getVisibility() == View.VISIBLE;
            });
        }
    }

    /**
     * Turns the phone as a user does, watching the guide until it points at the target. The
     * listener integrates the rate over the real time since its previous event, so each step is
     * one event after a measured pause.
     */
    private void turnTo(float target) throws Exception {
        // Up to five correction steps, each turning by the remaining angle.
        for (int i = 0; i < 5; i++) {
            // Wraps the difference into [-180, 180). For target 350 and heading 10: (340 % 360 +
            // 540) % 360 - 180 = -20, so the turn goes 20 degrees back.
            float remaining = ((target - SensorLisener.getInstance().getRotationDegree()) % 360 + 540) % 360 - 180;
            if (Math.abs(remaining) < 1) {
                return;
            }
            // A zero-rate event first sets the listener's previous-event time, so the pause below
            // is the interval the next rate is integrated over.
            gyro(0);
            long start = System.currentTimeMillis();
            Thread.sleep(100);
            // The rate is the remaining angle in radians over the measured pause, negated to match
            // the direction the listener counts in. With 90 degrees left and 0.1 s elapsed it is
            // -1.5708 / 0.1 = -15.708 rad/s.
            gyro((float) (-Math.toRadians(remaining) / ((System.currentTimeMillis() - start) / 1000.0)));
        }
    }

    @Test
    public void cameraFoundAndLiveViewRuns() throws Exception {
        final SLRActivity activity = open(0);
        // Live view counts as running once the surface has started and the camera has sent more
        // than two frames.
        waitFor(() -> ((SimpleStreamSurfaceView) activity.findViewById(R.id.slrPreview)).isStarted()
                && camera.framesSent() > 2);
        // The friendly name comes from the device description found through SSDP.
        assertEquals("Stand-in camera", ((VRCaptureApplication) activity.getApplication()).getTargetServerDevice().getFriendlyName());
    }

    @Test
    public void firstCaptureTakesFourShotsAndReportsThePanorama() throws Exception {
        SLRActivity activity = open(0);
        waitFor(() -> ((SimpleStreamSurfaceView) activity.findViewById(R.id.slrPreview)).isStarted());
        calibrate(activity);
        nameRoom(activity, "Kitchen");
        shoot(activity, 4);
        // The next button shows once all four shots are saved.
        waitFor(() -> activity.findViewById(R.id.slrNext).getVisibility() == View.VISIBLE);
        assertEquals(4, camera.picturesTaken());
        // The thumbnail is named by the panorama's FileName, while the fish-eye shots add _1 to
        // _4.
        waitFor(() -> new File(HousePath.getThumbnailImagesPath(houseId) + "20240501120000.jpg").exists());
        for (int i = 1; i <= 4; i++) {
            // Over 1000 bytes shows a real picture was written, not an empty file.
            assertTrue(new File(HousePath.getFishEyeImagesPath(houseId) + "20240501120000_" + i + ".jpg").length() > 1000);
            assertTrue(new File(HousePath.getSmallFishEyeImagesPath(houseId) + "20240501120000_" + i + ".jpg").exists());
        }

        // Next reports the panorama to the page and starts the following room.
        activity.findViewById(R.id.slrNext).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String script = lastScript();
        assertTrue(script, script.startsWith("onCaptureCallback("));
        // The panorama JSON is the first argument, ending where the RoadSigns object starts.
        PanoramaImage pano = JSON.parseObject(script.substring(script.indexOf('(') + 1, script.indexOf(",{\"RoadSigns")), PanoramaImage.class);
        assertEquals("Kitchen", pano.Name);
        assertEquals(4, pano.FishEyeImage.Sections.size());
        // Each shot's heading is measured from its own target: the phone was on target each time.
        for (FishEyeSection section : pano.FishEyeImage.Sections) {
            // Each section's y angle is within 5 degrees of zero, because the phone stopped on its
            // target before every shot.
            assertEquals(0, Math.toDegrees(section.GyroInfo.y), 5);
        }
        // The next room opens at once, in continue mode.
        Intent next = shadowOf(web).getNextStartedActivity();
        // The next room opens as another SLRActivity in continue mode, 1.
        assertEquals(SLRActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("TakePhotoMode", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nextShotWaitsForThePhoneHeldStill() throws Exception {
        SLRActivity activity = open(0);
        waitFor(() -> ((SimpleStreamSurfaceView) activity.findViewById(R.id.slrPreview)).isStarted());
        calibrate(activity);
        nameRoom(activity, "Kitchen");
        float base = SensorLisener.getInstance().getRotationDegree();
        shoot(activity, 2);
        // The third target is reached and held only a moment, well under 500 ms, before the phone
        // moves on.
        turnTo(base + 180);
        // Zero-rate events for about 100 ms, under the 500 ms hold the next shot needs.
        for (long start = System.currentTimeMillis(); System.currentTimeMillis() - start < 100; Thread.sleep(20)) {
            gyro(0);
        }
        // A rate of 1 rad/s moves the phone off the target.
        gyro(1);
        AtomicBoolean drained = new AtomicBoolean();
        Handler saving = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(activity, "mDelegate"), "getBackgroundHandler");
        // The marker runs after anything already queued on the saving thread, so when it has run
        // no late third shot can still be pending.
        saving.postDelayed(() -> drained.set(true), 200);
        waitFor(drained::get);
        assertEquals(2, camera.picturesTaken());
    }

    @Test
    public void shotWhosePictureDoesNotArriveIsTakenAgain() throws Exception {
        SLRActivity activity = open(0);
        waitFor(() -> ((SimpleStreamSurfaceView) activity.findViewById(R.id.slrPreview)).isStarted());
        calibrate(activity);
        nameRoom(activity, "Kitchen");
        // The Wi-Fi drops the picture's transfer: its connection closes unanswered.
        ServerSocket dropping = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Accepts each connection and closes it at once, so the picture download gets no answer.
        new Thread(() -> {
            try {
                while (true) {
                    dropping.accept().close();
                }
            } catch (IOException e) {
                // closed below
            }
        }).start();
        // Kept so the process-wide selector is put back in finally.
        ProxySelector network = ProxySelector.getDefault();
        // Only requests for /pictures/ go to the closing socket; live view and the camera API stay
        // direct.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(uri.getPath().startsWith("/pictures/")
                        ? new Proxy(Proxy.Type.HTTP, dropping.getLocalSocketAddress()) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            // The failed download shows the take-photo error.
            activity.findViewById(R.id.slrTakePhoto).performClick();
            String error = activity.getString(R.string.slrTakePhotoError);
            waitFor(() -> error.equals(((TextView) activity.findViewById(R.id.slrMessage)).getText().toString()));
        } finally {
            ProxySelector.setDefault(network);
            dropping.close();
        }
        // Shot again, it is the first picture of the room.
        activity.findViewById(R.id.slrTakePhoto).performClick();
        // After the error the retry is the room's first picture again: thumbnail 1 shows,
        // thumbnail 2 does not.
        waitFor(() -> activity.findViewById(R.id.slrThumb1).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.slrThumb2).getVisibility());
        // Two pictures were taken: the one whose download failed and the retry.
        assertEquals(2, camera.picturesTaken());
        // The retried picture was saved as the first fish-eye file of the room.
        assertTrue(new File(HousePath.getFishEyeImagesPath(houseId) + "20240501120000_1.jpg").length() > 1000);
    }

    @Test
    public void continueFinishedFromItsDialog() throws Exception {
        // Continue mode can finish the house from its finish button.
        SLRActivity activity = open(1);
        activity.findViewById(R.id.slrFinish).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onCaptureDoneCallback()", lastScript());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void retryAndEditReportThroughTheirCallbacks() throws Exception {
        // A retry left with Back opens a fresh capture of the room.
        SLRActivity retry = open(2);
        // Back in retry mode starts a fresh continue-mode capture with a new panorama ID instead
        // of the retried one.
        retry.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        Intent fresh = shadowOf(web).getNextStartedActivity();
        assertEquals(1, fresh.getIntExtra("TakePhotoMode", -1));
        assertTrue(!"room0001".equals(((PanoramaImage) fresh.getSerializableExtra("panoImage")).ID));
        assertTrue(retry.isFinishing());
        // Destroyed here because the next open replaces screen, and tearDown only sees the last
        // one.
        screen.pause().stop().destroy();

        // An edit shoots the room again and hands the page the edited panorama.
        SLRActivity edit = open(3);
        // Edit mode shoots the whole room again after the same calibration and naming.
        waitFor(() -> ((SimpleStreamSurfaceView) edit.findViewById(R.id.slrPreview)).isStarted());
        calibrate(edit);
        nameRoom(edit, "Hall");
        shoot(edit, 4);
        waitFor(() -> edit.findViewById(R.id.slrNext).getVisibility() == View.VISIBLE);
        edit.findViewById(R.id.slrNext).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastScript(), lastScript().startsWith("onCaptureEditDoneCallback({"));
        // The edited panorama JSON runs from after '(' to the last closing brace before the next
        // argument.
        PanoramaImage edited = JSON.parseObject(lastScript().substring(lastScript().indexOf('(') + 1, lastScript().lastIndexOf("},") + 1), PanoramaImage.class);
        assertEquals(4, edited.FishEyeImage.Sections.size());
        // The heading is 0 after the edit, not the 2 it was opened with.
        assertEquals(0, edited.FishEyeImage.Heading, 0.1);
        assertEquals(4, camera.picturesTaken());
        // Edit mode starts no further SLRActivity; any intent left must have no component.
        for (Intent after; (after = shadowOf(web).getNextStartedActivity()) != null; ) {
            assertTrue(after.getComponent() == null); // no next capture in edit mode
        }
        assertTrue(edit.isFinishing());
    }

    @Test
    public void noCameraFoundIsReported() throws Exception {
        // With the camera stopped nothing answers the search, so the connect-first dialog shows.
        camera.stop();
        SLRActivity activity = open(0);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.slrConnectCameraFirst),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Its positive button closes the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // Starts a camera so tearDown has one to stop.
        startCamera(8); // for tearDown
    }

    @Test
    public void refusedShotIsReported() throws Exception {
        camera.stop();
        // With a card capacity of 0 the camera refuses every shot.
        startCamera(0); // a full card
        SLRActivity activity = open(0);
        waitFor(() -> ((SimpleStreamSurfaceView) activity.findViewById(R.id.slrPreview)).isStarted());
        calibrate(activity);
        nameRoom(activity, "Kitchen");
        activity.findViewById(R.id.slrTakePhoto).performClick();
        String error = activity.getString(R.string.slrTakePhotoError);
        waitFor(() -> error.equals(((TextView) activity.findViewById(R.id.slrMessage)).getText().toString()));
        // No thumbnail shows for a refused shot.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.slrThumb1).getVisibility());
        // The camera took no pictures.
        assertEquals(0, camera.picturesTaken());
    }

    @Test
    public void deviceAnsweringWithAnotherSearchTargetIsNotTheCamera() throws Exception {
        // Another device on the Wi-Fi answers the search as the camera does (the camera's own
        // answer, LOCATION and all) but with its own ST.
        DatagramSocket device = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // The search goes to this socket first, which forwards it to the camera and alters the
        // answer.
        System.setProperty("vrhouse.ssdp.port", String.valueOf(device.getLocalPort()));
        AtomicBoolean answered = new AtomicBoolean();
        new Thread(() -> {
            try {
                DatagramPacket search = new DatagramPacket(new byte[2048], 2048);
                device.receive(search);
                // Forwarding the search from this socket makes the camera answer here.
                device.send(new DatagramPacket(search.getData(), search.getLength(), InetAddress.getLoopbackAddress(), camera.ssdpPort()));
                DatagramPacket answer = new DatagramPacket(new byte[2048], 2048);
                device.receive(answer);
                byte[] other = new String(answer.getData(), 0, answer.getLength(), StandardCharsets.US_ASCII)
                        .replace("ST: urn:schemas-sony-com:service:ScalarWebAPI:1", "ST: upnp:rootdevice").getBytes(StandardCharsets.US_ASCII);
                // The altered answer goes back to the activity's search socket.
                device.send(new DatagramPacket(other, other.length, search.getSocketAddress()));
                // Set only once an answer with a LOCATION header has been sent, which proves the
                // activity rejected it on ST alone.
                answered.set(new String(other, StandardCharsets.US_ASCII).contains("LOCATION: "));
            } catch (IOException e) {
                // closed below
            }
        }).start();
        SLRActivity activity = open(0);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // Closing the socket ends its thread if it is still waiting.
        device.close();
        assertTrue(answered.get());
        // The altered answer does not count as the camera, so the connect-first dialog shows.
        assertEquals(activity.getString(R.string.slrConnectCameraFirst),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
