/*
 * Drives the phone's capture flow end to end under Robolectric. The page's JavaScriptAPI starts
 * TakePhotoActivity, DrawnCamera hands back the JPEGs the test queued, and sensor samples reach
 * the registered listeners through the SensorManager shadow. Started activities are only recorded,
 * so each test opens the next screen itself with open and idles the main looper so that posted
 * work runs. Results are read from the script last evaluated on WebViewActivity's WebView and from
 * files under HousePath. State shared across tests lives in statics (queued shots, SensorLisener's
 * instance, road signs, circle parameters), which the tests reset, and tearDown closes every
 * opened screen.
 */
package com.telveza.vrhouse.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.telveza.vrhouse.capture.model.FishEyeImage;
import com.telveza.vrhouse.capture.model.FishEyeSection;
import com.telveza.vrhouse.capture.model.FootStep;
import com.telveza.vrhouse.capture.model.PanoramaImage;
import com.telveza.vrhouse.capture.model.RoadSign;
import com.telveza.vrhouse.capture.model.Roadmap;
import com.telveza.vrhouse.capture.model.Vector3;
import com.telveza.vrhouse.capture.utils.CameraType;
import com.telveza.vrhouse.capture.utils.HousePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The phone's fisheye capture, from the bridge to the merged panorama. The phone's camera gives
 * the shots the test draws (a bright disc on black, as a fisheye lens sees a room) and its
 * sensors are played through Robolectric's sensor shadow.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = FishEyeCaptureTest.DrawnCamera.class)
public class FishEyeCaptureTest {
    /** The phone's camera: each picture is the next drawn shot, handed over on the main looper. */
    @Implements(Camera.class)
    public static class DrawnCamera extends ShadowCamera {
        /**
         * Static because Robolectric creates the shadow for each Camera, not the test. Every
         * takePicture removes one entry and throws NoSuchElementException on an empty queue, so a
         * test queues one shot per expected picture.
         */
        static final Deque<byte[]> shots = new ArrayDeque<>();
        @RealObject
        private Camera camera;

        /**
         * Replaces the real capture. The shutter and raw callbacks are never called, only jpeg.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback jpeg) {
            byte[] shot = shots.remove();
            // Posted rather than called directly, so the picture arrives only when the test idles
            // the main looper, later than the click, as on a device.
            new Handler(Looper.getMainLooper()).post(() -> jpeg.onPictureTaken(shot, camera));
        }
    }

    private static final String HOUSE = "house1";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Every screen opened through open is kept here so tearDown can take it through pause, stop
     * and destroy. A test that closes a screen earlier removes it from this list first.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private SensorManager sensors;
    private Activity web;
    private WebView page;

    @Before
    public void setUp() {
        HousePath.init(app);
        CameraType.setCurrentCameraType(1);
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The four sensors are registered before any screen asks for them. send looks them up with
        // getDefaultSensor, which finds no sensor for a type that was never added.
        for (int type : new int[]{Sensor.TYPE_GRAVITY, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD,
                Sensor.TYPE_LINEAR_ACCELERATION}) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
        // The web screen that hosts the page. Capture starts from its JavaScriptAPI, and every
        // callback is read back from its WebView.
        web = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("houseId", HOUSE)).setup().get();
        page = web.findViewById(R.id.webview);
        // Road signs live in statics that outlive a test, so they are emptied here.
        RoadSign.s_roadSigns.clear();
        RoadSign.s_lastRoadSign = null;
    }

    @After
    public void tearDown() {
        // Stops any step tracking a test left running, so its samples do not reach later tests.
        StepTracker.stop();
        // Shots left over by a test that took fewer pictures would otherwise go to the next test.
        DrawnCamera.shots.clear();
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void firstCaptureShootsFourTurnsAndReportsTheMergedPanorama() throws Exception {
        // A landscape shot that the camera marks as turned by 90°: upright, its disc is at (150, 220).
        byte[] shot = jpeg(disc(400, 300, 220, 150, 120), ExifInterface.ORIENTATION_ROTATE_90);
        for (int i = 0; i < 4; i++) {
            DrawnCamera.shots.add(shot);
        }
        SensorLisener.toPrepareBeforePhoto();
        TakePhotoActivity shoot = capture(ExtraConstants.MODE_FIRST);
        // Still on the tripod, held with a slight tilt to the left: the gyro calibrates.
        for (int i = 0; i < 300; i++) {
            // Three hundred samples with no rotation, and gravity leaning slightly along x, give
            // the listener a still period to calibrate on.
            send(Sensor.TYPE_GRAVITY, -0.2f, 9.8f, 0);
            send(Sensor.TYPE_GYROSCOPE, 0, 0, 0);
        }
        assertEquals(View.VISIBLE, shoot.findViewById(R.id.check_gyro).getVisibility());
        // idleFor moves the looper's clock one second on, which runs the delayed step that hides
        // the gyro check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, shoot.findViewById(R.id.check_gyro).getVisibility());

        // In first mode the first click asks for a name, and idling lets the dialog appear. Only
        // the second click, after OK, starts the series.
        shoot.findViewById(R.id.take_picture).performClick();
        idle();
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.image_name_text)).setText(" Living room ");
        name.findViewById(R.id.image_name_ok).performClick();
        shoot.findViewById(R.id.take_picture).performClick();
        Intent detect = shootFourAndMerge(shoot);
        for (int n = 1; n <= 4; n++) {
            // Each stored shot was turned upright by its EXIF orientation, so the 400 by 300
            // landscape becomes 300 wide and 400 high.
            BitmapFactory.Options size = bounds(new File(HousePath.getFishEyeImagesPath(HOUSE) + "p1_" + n + ".jpg"));
            assertEquals(300, size.outWidth);
            assertEquals(400, size.outHeight);
        }
        // The callback's arguments, parsed as one JSON array: the panorama comes first, then an
        // object that holds RoadSigns.
        JSONArray args = arguments("onCaptureCallback");
        JSONObject pano = args.getJSONObject(0).getJSONObject("FishEyeImage");
        // The name was typed with spaces on both sides and comes back trimmed.
        assertEquals("Living room", args.getJSONObject(0).getString("Name"));
        assertEquals(4, pano.getJSONArray("Sections").size());
        JSONObject last = pano.getJSONArray("Sections").getJSONObject(3);
        assertEquals("p1_4.jpg", last.getString("FileName"));
        // Its gyro info, in degrees: the 90° turn's leftover heading error and the 1.17° tilt.
        assertEquals(0, last.getJSONObject("GyroInfo").getFloatValue("y"), 3);
        // The expected tilt is atan(0.2 / 9.8), about 1.17°, from the gravity samples sent during
        // calibration.
        assertEquals(1.17, last.getJSONObject("GyroInfo").getFloatValue("z"), 0.05);
        // The circle is given in the upright shot's pixels and must match the drawn disc, centre
        // (150, 220) and radius 120, within 6 pixels.
        assertEquals(150, pano.getJSONObject("CenterPoint").getFloatValue("x"), 6);
        assertEquals(220, pano.getJSONObject("CenterPoint").getFloatValue("y"), 6);
        assertEquals(120, pano.getFloatValue("Radius"), 6);
        assertTrue(args.getJSONObject(1).containsKey("RoadSigns"));
        assertEquals(4096, bounds(new File(HousePath.getPanoramaImagesPath(HOUSE) + "p1.jpg")).outWidth);
        assertTrue(new File(HousePath.getThumbnailImagesPath(HOUSE) + "p1.jpg").exists());

        // Back from the merge, the capture screen closes too.
        shadowOf(shoot).receiveResult(detect, Activity.RESULT_CANCELED, null);
        // Handing the circle screen's intent back as cancelled is enough to finish the capture
        // screen.
        assertTrue(shoot.isFinishing());
    }

    @Test
    public void retryShootsAFreshSeriesAndMergesIt() throws Exception {
        // Portrait and unrotated, so the stored shot already has its disc where the first test's
        // rotated shot ends up.
        byte[] shot = jpeg(disc(300, 400, 150, 220, 120), ExifInterface.ORIENTATION_NORMAL);
        for (int i = 0; i < 4; i++) {
            DrawnCamera.shots.add(shot);
        }
        // The page passes the panorama it holds: four sections shot looking steeply up.
        PanoramaImage held = panorama();
        held.Name = "Living room";
        held.FishEyeImage = new FishEyeImage();
        // The held panorama carries heading 2 and four steep sections. The checks below show that
        // the retry reports the fresh series instead.
        held.FishEyeImage.Heading = 2;
        for (int i = 0; i < 4; i++) {
            FishEyeSection section = new FishEyeSection();
            section.GyroInfo = new Vector3(-1.4f, 0, 0);
            held.FishEyeImage.Sections.add(section);
        }
        SensorLisener.toPrepareBeforePhoto();
        TakePhotoActivity shoot = capture(ExtraConstants.MODE_RETRY, held);
        for (int i = 0; i < 300; i++) {
            // Level this time: gravity lies wholly along y, so the fresh sections have no tilt.
            send(Sensor.TYPE_GRAVITY, 0, 9.8f, 0);
            send(Sensor.TYPE_GYROSCOPE, 0, 0, 0);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shoot.findViewById(R.id.take_picture).performClick();
        shootFourAndMerge(shoot);

        JSONObject fishEye = arguments("onCaptureCallback").getJSONObject(0).getJSONObject("FishEyeImage");
        assertEquals(4, fishEye.getJSONArray("Sections").size());
        // Heading 0, not the held 2, within 0.1.
        assertEquals(0, fishEye.getFloatValue("Heading"), 0.1);
        // Merged from the level shots, the floor below the horizon is seen too.
        Bitmap merged = BitmapFactory.decodeFile(HousePath.getPanoramaImagesPath(HOUSE) + "p1.jpg");
        // ORing with 0xff0f0f0f ignores each channel's low four bits. JPEG noise passes, but only
        // channels of 240 or more give white; for example, 0xfff3f8f1 becomes 0xffffffff.
        assertEquals(Color.WHITE, merged.getPixel(merged.getWidth() / 2, merged.getHeight() * 3 / 4) | 0xff0f0f0f);
    }

    @Test
    public void gyroNeverStillFor15SecondsShowsTheFailure() throws InterruptedException {
        // A fresh process: the gyroscope never calibrated.
        ReflectionHelpers.setStaticField(SensorLisener.class, "s_instance", null);
        ReflectionHelpers.setStaticField(SensorLisener.class, "lastAdjustGyroTime", null);
        TakePhotoActivity shoot = capture(ExtraConstants.MODE_FIRST);
        // Held in a shaking hand.
        for (int i = 0; i < 50; i++) {
            // Alternates ±0.1 on every axis, so no stretch of samples is ever still.
            float shake = i % 2 == 0 ? 0.1f : -0.1f;
            send(Sensor.TYPE_GYROSCOPE, shake, shake, shake);
        }
        // The calibration times out on the wall clock.
        Thread.sleep(15_100);
        // One more shaking sample arrives after the limit has passed, and idling then runs
        // whatever the screen posted.
        send(Sensor.TYPE_GYROSCOPE, 0.1f, 0.1f, 0.1f);
        idle();
        assertEquals(View.INVISIBLE, shoot.findViewById(R.id.check_gyro).getVisibility());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The other tests' screens start on a listener without this shaking.
        ReflectionHelpers.setStaticField(SensorLisener.class, "s_instance", null);
    }

    @Test
    public void continueCaptureFinishedFromItsDialogReportsTheCaptureDone() {
        // In continue mode, cancel asks for confirmation. The dialog's positive button finishes
        // the capture and tells the page it is done.
        TakePhotoActivity shoot = capture(ExtraConstants.MODE_CONTINUE);
        shoot.findViewById(R.id.cancel).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("onCaptureDoneCallback()", shadowOf(page).getLastEvaluatedJavascript());
        assertTrue(shoot.isFinishing());
    }

    @Test
    public void retryAndEditCancelledReportThroughTheirCallbacks() {
        String[] callbacks = {"onCaptureRetryCancelCallback()", "onCaptureEditCancelCallback()"};
        int[] modes = {ExtraConstants.MODE_RETRY, ExtraConstants.MODE_EDIT};
        // Each round calls capture again, which takes the web screen's next started activity, so
        // neither mode sees the other's intent.
        for (int i = 0; i < modes.length; i++) {
            TakePhotoActivity shoot = capture(modes[i]);
            shoot.findViewById(R.id.cancel).performClick();
            idle();
            assertEquals(callbacks[i], shadowOf(page).getLastEvaluatedJavascript());
            assertTrue(shoot.isFinishing());
        }
    }

    @Test
    public void circleIsFoundOnADrawnDiscAgainAfterACancel() throws Exception {
        // Cleared so that detection runs afresh instead of reusing circle parameters kept
        // statically from an earlier screen.
        ReflectionHelpers.setStaticField(CircleDetectActivity.class, "s_circlrParam", null);
        ArrayList<String> images = new ArrayList<>();
        for (int n = 1; n <= 4; n++) {
            File file = new File(HousePath.getFishEyeImagesPath(HOUSE) + "c_" + n + ".jpg");
            Files.write(file.toPath(), jpeg(disc(300, 400, 150, 220, 120), ExifInterface.ORIENTATION_NORMAL));
            images.add(file.getPath());
        }
        Intent intent = new Intent(app, CircleDetectActivity.class).putStringArrayListExtra("images", images)
                .putExtra("houseId", HOUSE).putExtra("panoImage", panorama());
        // The number of java.util.Timer threads, which are named "Timer-" followed by a number,
        // before any circle screen opens.
        long timers = timerThreads();
        for (int attempt = 0; attempt < 2; attempt++) {
            CircleDetectActivity detect = open(CircleDetectActivity.class, intent);
            waitForDetection(detect);
            // The circle's box on the screen, back in the shot's pixels.
            float[] c = values(((ImageView) detect.findViewById(R.id.circle)).getImageMatrix());
            float[] p = values(((ImageView) detect.findViewById(R.id.selectedImage)).getImageMatrix());
            // The circle's radius on screen is its scale times half the drawable's width. Its
            // centre is the top-left translation plus this radius.
            float radius = c[Matrix.MSCALE_X] * ((ImageView) detect.findViewById(R.id.circle)).getDrawable().getIntrinsicWidth() / 2;
            // The picture view shows a bitmap 768 pixels wide made from the 300-wide shot. Screen
            // pixels are therefore divided by the view's scale and multiplied by 300 / 768; with
            // scale 1, a centre at 384 maps back to 150.
            float toShot = 300 / 768f / p[Matrix.MSCALE_X];
            // Subtracting the picture view's translation makes the centre relative to the shot's
            // top-left corner before scaling.
            assertEquals(150, (c[Matrix.MTRANS_X] + radius - p[Matrix.MTRANS_X]) * toShot, 4);
            assertEquals(220, (c[Matrix.MTRANS_Y] + radius - p[Matrix.MTRANS_Y]) * toShot, 4);
            assertEquals(120, radius * toShot, 4);

            detect.findViewById(R.id.cancelCircle).performClick();
            // Cancelling the circle returns RESULT_FIRST_USER to the caller and closes the screen.
            assertEquals(Activity.RESULT_FIRST_USER, shadowOf(detect).getResultCode());
            assertTrue(detect.isFinishing());
            // Closed, the screen's toast timer ends with it.
            screens.remove(screens.size() - 1).pause().stop().destroy();
            // Each attempt must bring the count back to where it started, which happens only once
            // the screen's timer thread has ended.
            waitFor(() -> timerThreads() == timers);
        }
    }

    @Test
    public void fishPreviewShowsTheShotAndSavesItThroughTheCallback() throws Exception {
        File file = new File(HousePath.getFishEyeImagesPath(HOUSE) + "f.jpg");
        // A 2:1 shot, 800 by 400.
        Files.write(file.toPath(), jpeg(disc(800, 400, 400, 200, 190), ExifInterface.ORIENTATION_NORMAL));
        PanoramaImage pano = panorama();
        // Opened on a shot that is not there, the preview stays empty.
        FishPreviewActivity missing = open(FishPreviewActivity.class, new Intent(app, FishPreviewActivity.class)
                .putExtra(ExtraConstants.PANO_IMAGE, pano).putExtra(ExtraConstants.HOUSE_ID, HOUSE)
                .putExtra("fishImage", HousePath.getFishEyeImagesPath(HOUSE) + "gone.jpg"));
        // When the file is not there, no bitmap is set and the screen still opens.
        assertNull(((ImageView) missing.findViewById(R.id.fishPreview)).getDrawable());
        FishPreviewActivity preview = open(FishPreviewActivity.class, new Intent(app, FishPreviewActivity.class)
                .putExtra(ExtraConstants.PANO_IMAGE, pano).putExtra(ExtraConstants.HOUSE_ID, HOUSE)
                .putExtra("fishImage", file.getPath()));
        ImageView view = preview.findViewById(R.id.fishPreview);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Scaled to the view's width, the 2:1 shot is shown half as high.
        assertEquals(view.getWidth(), shown.getWidth());
        assertEquals(view.getWidth() / 2, shown.getHeight());

        preview.findViewById(R.id.saveFish).performClick();
        idle();
        // The arguments are the panorama as fastjson writes it, null, an empty string and 0.
        assertEquals("onCaptureCallback(" + JSON.toJSONString(pano) + ",null,\"\",0)",
                shadowOf(page).getLastEvaluatedJavascript());
        // Saving also starts the web screen again and closes the preview.
        assertEquals(WebViewActivity.class.getName(),
                shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        assertTrue(preview.isFinishing());
    }

    @Test
    public void footStepsWalkedToTheNextRoomGoIntoTheRoadmap() throws Exception {
        // Starts the sign the footsteps are recorded on. The second newRoadSign below names room2
        // as this sign's next room.
        RoadSign.newRoadSign("room1");
        SensorLisener.start(app, null, false);
        // Held upright, facing north.
        for (int i = 0; i < 10; i++) {
            send(Sensor.TYPE_GRAVITY, 0, 9.8f, 0);
            send(Sensor.TYPE_MAGNETIC_FIELD, 0, -40, -20);
        }
        StepTracker.start();
        // A second of standing still adds no steps.
        walk(1000, 0);
        assertEquals(0, RoadSign.s_lastRoadSign.FootSteps.size());
        // Walking bobs the phone up and down 1.6 times a second.
        walk(3000, 3);
        StepTracker.stop();
        RoadSign.newRoadSign("room2");

        Roadmap roadmap = new Roadmap();
        roadmap.RoadSigns = RoadSign.s_roadSigns;
        // Sent through fastjson and back, so the check sees the field names the page would
        // receive.
        JSONObject sign = JSON.parseObject(JSON.toJSONString(roadmap)).getJSONArray("RoadSigns").getJSONObject(0);
        assertEquals("room2", sign.getString("NextRoomID"));
        List<FootStep> steps = sign.getJSONArray("FootSteps").toJavaList(FootStep.class);
        assertTrue("steps: " + steps.size(), steps.size() >= 2);
        for (int i = 1; i < steps.size(); i++) {
            float dx = steps.get(i).Position.x - steps.get(i - 1).Position.x;
            float dy = steps.get(i).Position.y - steps.get(i - 1).Position.y;
            // Each step moves the recorded position by 0.4 in the horizontal plane, within 0.01.
            assertEquals(0.4, Math.sqrt(dx * dx + dy * dy), 0.01);
        }
    }

    /** Takes the four shots as the phone turns, finds the circle and merges; returns the circle screen's intent. */
    private Intent shootFourAndMerge(TakePhotoActivity shoot) throws Exception {
        for (int n = 1; n <= 4; n++) {
            // The first shot is taken facing wherever the phone already points; the next three are
            // taken at 90, 180 and 270 degrees.
            if (n > 1) {
                turnTo(90 * (n - 1));
            }
            File file = new File(HousePath.getFishEyeImagesPath(HOUSE) + "p1_" + n + ".jpg");
            // The next turn waits until this shot is on disk and the screen is no longer taking,
            // so no shot is taken mid-turn.
            waitFor(() -> file.exists() && !shoot.isTaking);
        }
        // After the fourth shot, the screen starts circle detection for a result. It is only
        // recorded, so the test opens it.
        waitFor(() -> shadowOf(shoot).peekNextStartedActivityForResult() != null);
        Intent detect = shadowOf(shoot).getNextStartedActivityForResult().intent;
        assertEquals(CircleDetectActivity.class.getName(), detect.getComponent().getClassName());

        CircleDetectActivity circle = open(CircleDetectActivity.class, detect);
        waitForDetection(circle);
        circle.findViewById(R.id.mergeImage).performClick();
        // String.valueOf turns the null returned before any script ran into "null", so startsWith
        // never fails.
        waitFor(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).startsWith("onCaptureCallback("));
        assertTrue(circle.isFinishing());
        return detect;
    }

    private TakePhotoActivity capture(int mode) {
        return capture(mode, panorama());
    }

    private TakePhotoActivity capture(int mode, PanoramaImage pano) {
        // The page's call. The web screen's startActivity is only recorded, so its intent is
        // checked and opened here.
        JavaScriptAPI.getInstance().capturePano(HOUSE, pano, mode);
        Intent intent = shadowOf(web).getNextStartedActivity();
        assertEquals(TakePhotoActivity.class.getName(), intent.getComponent().getClassName());
        return open(TakePhotoActivity.class, intent);
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup takes the screen through create, start, resume and visible, and idling then runs
        // what it posted.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        idle();
        return controller.get();
    }

    private static PanoramaImage panorama() {
        PanoramaImage pano = new PanoramaImage();
        // The ID gives the stored shots their p1_ prefix and the merged panorama its p1.jpg name,
        // as the tests check.
        pano.ID = "p1";
        pano.FileName = "p1.jpg";
        return pano;
    }

    /** Turns the phone about its upright axis until it faces the heading, then holds it still. */
    private void turnTo(float heading) throws InterruptedException {
        SensorLisener sensor = SensorLisener.getInstance();
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(2)) {
            // Wraps the difference into -180 to 180 so the phone turns the short way. Heading 90
            // from 350 gives (90 - 350 + 540) % 360 - 180 = 100.
            float error = (heading - sensor.getRotationDegree() + 540) % 360 - 180;
            // Within one degree it stops with a zero sample, so the shot is taken while the phone
            // is still.
            if (Math.abs(error) < 1) {
                send(Sensor.TYPE_GYROSCOPE, 0, 0, 0);
                return;
            }
            // A proportional rate of five degrees per second for each degree of error, capped at
            // ±90 degrees per second. It is sent negated, in radians, about y, every 2 ms.
            send(Sensor.TYPE_GYROSCOPE, 0, (float) -Math.toRadians(Math.max(-90, Math.min(90, 5 * error))), 0);
        }
        // Reached only after 10 seconds of wall-clock time without coming within one degree.
        throw new AssertionError("the phone never faced " + heading);
    }

    private void walk(long millis, float bob) throws InterruptedException {
        long start = System.currentTimeMillis();
        for (long t = 0; t < millis; Thread.sleep(5), t = System.currentTimeMillis() - start) {
            // A sine of amplitude bob along y at 1.6 cycles per second, sampled about every 5 ms
            // for millis of wall-clock time. With bob 0 every sample is flat.
            send(Sensor.TYPE_LINEAR_ACCELERATION, 0, (float) (bob * Math.sin(2 * Math.PI * 1.6 * t / 1000)), 0);
        }
    }

    private void send(int type, float... values) {
        // Uses the registered default sensor of that type and stamps the event with
        // SystemClock.elapsedRealtimeNanos.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(type)).setValues(values)
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the background work the screens started has come back. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Checks the condition first, then idles the main looper every 10 ms so that posted
        // callbacks run while background threads finish. It fails after 60 seconds of wall-clock
        // time.
        for (long end = System.currentTimeMillis() + 60000; !done.call(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    /** Detection is done once the circle has its own matrix and the picture is no longer dimmed. */
    private static void waitForDetection(CircleDetectActivity detect) throws Exception {
        waitFor(() -> ((ImageView) detect.findViewById(R.id.circle)).getScaleType() == ImageView.ScaleType.MATRIX
                && ((ImageView) detect.findViewById(R.id.selectedImage)).getColorFilter() == null
                && detect.findViewById(R.id.mergeImage).getVisibility() == View.VISIBLE);
    }

    private static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    private JSONArray arguments(String function) {
        String js = shadowOf(page).getLastEvaluatedJavascript();
        // Strips "name(" and the closing parenthesis, then wraps the rest in brackets:
        // "onCaptureCallback({...},null,\"\",0)" parses as [{...}, null, "", 0].
        return JSON.parseArray("[" + js.substring(function.length() + 1, js.length() - 1) + "]");
    }

    private static Bitmap disc(int width, int height, float x, float y, float radius) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A black ground with a white disc, so the circle's edge has full contrast.
        canvas.drawColor(Color.BLACK);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawCircle(x, y, radius, paint);
        return bitmap;
    }

    private byte[] jpeg(Bitmap bitmap, int orientation) throws Exception {
        // EXIF can be written only to a file, so the JPEG goes through a temporary file in the
        // cache folder.
        File file = File.createTempFile("shot", ".jpg", app.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        // saveAttributes rewrites the file with the orientation tag, and those bytes are what the
        // camera hands over.
        exif.saveAttributes();
        return Files.readAllBytes(file.toPath());
    }

    private static BitmapFactory.Options bounds(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the header: outWidth and outHeight are filled in, and both stay -1 when the
        // file cannot be decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return options;
    }

    private static float[] values(Matrix matrix) {
        float[] values = new float[9];
        // The nine values come in the order that Matrix's MSCALE_X, MTRANS_X and related constants
        // index.
        matrix.getValues(values);
        return values;
    }
}
