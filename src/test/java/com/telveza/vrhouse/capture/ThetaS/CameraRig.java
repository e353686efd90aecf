/*
 * Sets up the phone and camera for the capture tests, on one port picked when the class loads.
 * Each test makes a rig, calls startCamera before the screens that talk to the camera, and calls
 * close when it ends. The rig starts screens through start and remembers their controllers so
 * close can destroy them. It feeds sensor readings and Wi-Fi state through Robolectric's shadows.
 * Time on the main looper moves only through idle, countDown… and until; until also waits in real
 * time for the app's own threads.
 */
package com.telveza.vrhouse.capture.ThetaS;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.telveza.vrhouse.stubs.OscCamera;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The phone and the camera for the capture tests: the camera stand-in on 127.0.0.1, the phone's
 * Wi-Fi, its sensors, the screens started, and waiting for the app's background work.
 */
public final class CameraRig {
    /** The managers read their camera's address once, so every test's camera gets this port. */
    static final int PORT = freePort();

    static {
        // The properties are set in the static initializer, which runs once before any rig exists,
        // so the managers that read them later always find this port. Both camera kinds use the
        // same address.
        System.setProperty("vrhouse.theta.host", "127.0.0.1:" + PORT);
        System.setProperty("vrhouse.instapro.host", "127.0.0.1:" + PORT);
    }

    final Application app = RuntimeEnvironment.getApplication();
    final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    OscCamera camera;
    /**
     * Every controller made by start, kept so close can tear it down in order.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    CameraRig() {
        // The shadow SensorManager has no sensors at first; adding these three lets
        // getDefaultSensor in send, and the app's listeners, find them.
        for (int type : new int[]{Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD}) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
    }

    public static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    void startCamera(String model, int... apiLevels) throws IOException {
        // startCamera replaces the camera field, so a test that switches models must stop the old
        // camera first; close only stops the latest one.
        camera = new OscCamera(PORT, model, apiLevels);
    }

    /** Ends the screens (they stay on the event bus until destroyed) and switches the camera off. */
    void close() {
        for (ActivityController<?> controller : started) {
            try {
                // Steps through pause, stop and destroy in lifecycle order. A screen the test
                // already finished throws here and is skipped, so the later screens and the camera
                // still get closed.
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already destroyed
            }
        }
        if (camera != null) {
            camera.stop();
        }
    }

    /** The phone joins the Wi-Fi network ssid. */
    void joinWifi(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
        // Marks the network CONNECTED both in the ConnectivityManager shadow and in the broadcast
        // below, so code that polls and code that listens agree.
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        // The broadcast tells registered receivers at once; the SSID above is what they read from
        // WifiManager.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        started.add(controller);
        // setup runs the screen through create, start, post-create and resume, so the returned
        // activity is already showing.
        return controller.setup().get();
    }

    /**
     * Runs a shot's countdown with the phone held still on the tripod, facing a fixed way: the
     * listeners start at the count of 4, the shot comes at the end.
     */
    void countDownHeldStill() {
        countDownTurning(0f);
    }

    /** The same countdown with the phone turning about its upright (Y) axis at rate rad/s. */
    void countDownTurning(float rate) {
        // The first 2.5 s of main-looper time pass before any reading, so the readings arrive only
        // once the listeners are registered.
        idle(2500);
        for (int i = 1; i <= 10; i++) {
            // Ten readings of each sensor, stamped 20 ms apart (n × 20,000,000 ns), so 200 ms of
            // sensor time. The accelerometer reads gravity along Y, the phone upright; the
            // magnetic field stays the same throughout.
            send(Sensor.TYPE_GYROSCOPE, i, 0f, rate, 0f);
            send(Sensor.TYPE_ACCELEROMETER, i, 0f, 9.81f, 0f);
            send(Sensor.TYPE_MAGNETIC_FIELD, i, 20f, -10f, -30f);
        }
        // The remaining 4 s let the countdown run out and the shot start.
        idle(4000);
    }

    private void send(int type, int n, float... values) {
        Sensor sensor = sensors.getDefaultSensor(type);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setTimestamp(n * 20_000_000L).setValues(values).build(), sensor);
    }

    void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, while the app's threads talk to the camera. */
    public static void until(BooleanSupplier condition) {
        // The limit is wall-clock time, 20 s, because the app's threads run in real time and not
        // on the paused looper.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
            // Running posted main-looper tasks lets callbacks from the app's threads land before
            // the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The 20 ms pause gives the background threads time to do work between checks. An
                // interrupt stops waiting and ends in the failure below.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        // Reached both on timeout and on interrupt.
        fail("timed out");
    }

    /** The first view of the type under root, e.g. a dialog's text field. */
    static <T extends View> T find(View root, Class<T> type) {
        // Depth-first in child order, with root itself checked first; null when no view of the
        // type is found.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
