/*
 * Robolectric tests of WifiUtils that watch only what it posts on EventBus. The two @Subscribe
 * methods record each event's name in events, and mark ThetaEvents with "theta:" so the assertions
 * show which kind was posted. The helpers set up the shadow WifiManager before a call: inRange
 * sets the scan results, save stores a network configuration, and joined reports a connection and
 * runs the main looper so WifiUtils' receiver sees it. In these tests startScan(0) leads to
 * WebViewEvents and startScan(3) to ThetaEvents, and later calls post that same kind until the
 * next startScan.
 */
package com.telveza.vrhouse.capture.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.telveza.vrhouse.capture.eventbus.ThetaEvents;
import com.telveza.vrhouse.capture.eventbus.WebViewEvents;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiUtilsTest {
    /**
     * Names in the order they were posted; a test clears this list between its phases, so each
     * assertion sees only its own phase.
     */
    private final List<String> events = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();
    private final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

    @Subscribe
    public void onWebViewEvent(WebViewEvents event) {
        events.add(event.getEvent());
    }

    @Subscribe
    public void onThetaEvent(ThetaEvents event) {
        events.add("theta:" + event.getEvent());
    }

    @Before
    public void register() {
        // A bus of this test's own: screens of earlier tests stay subscribed to the default one.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        // And no wait left over from an earlier test's application.
        ReflectionHelpers.setStaticField(WifiUtils.class, "receiver", null);
        // Registers only after the reset above, so the subscription lands on this test's fresh
        // bus.
        EventBus.getDefault().register(this);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    private void inRange(String... ssids) {
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            results.add(result);
        }
        shadowOf(wifiManager).setScanResults(results);
    }

    private int save(String ssid) {
        WifiConfiguration configuration = new WifiConfiguration();
        // Saved SSIDs carry quotes, as Android stores them, while inRange gives bare names, so
        // WifiUtils matches "Home" in range against "\"Home\"" saved.
        configuration.SSID = "\"" + ssid + "\"";
        // Returns the network id WifiManager assigns, which the switch test compares with the last
        // network enabled.
        return wifiManager.addNetwork(configuration);
    }

    private void joined(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifiManager).setConnectionInfo(info);
        // A Wi-Fi network info (type 1 is ConnectivityManager.TYPE_WIFI) in the connected state,
        // as the network-state broadcast carries it.
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED);
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        // Broadcasts are delivered on the main looper, so it is run here before the caller checks
        // for connectFinish.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanFinishesOrTimesOut() {
        WifiUtils.startScan(0);
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Without this idle the scan-results receiver would not have run and finishScanWifi would
        // be missing.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("scaningWifi", "finishScanWifi"), events);

        events.clear();
        // No scan-results broadcast follows this time, so only the timeout can end the scan.
        WifiUtils.startScan(3);
        // Advances the fake clock by 16 s at once; the assertion needs WifiUtils' timeout to fall
        // within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals(Arrays.asList("theta:scaningWifi", "theta:scanWifiTimeout"), events);
    }

    @Test
    public void switchJoinsSavedNetworkOfTheRightKind() {
        save("DIRECT-AB-SLR");
        int camera = save("THETAYL0001");
        int home = save("Home");
        inRange("DIRECT-AB-SLR", "THETAYL0001", "Home");

        WifiUtils.startScan(0);
        // All three saved networks are in range, yet Home's id is the one enabled: this switch
        // passes over the DIRECT- and THETA names.
        WifiUtils.autoSwitchToAvaiableNetwork();
        assertEquals(home, (int) shadowOf(wifiManager).getLastEnabledNetwork().first);
        joined("\"Home\"");
        assertEquals(Arrays.asList("scaningWifi", "matchSuccess", "connectFinish"), events);

        events.clear();
        WifiUtils.startScan(3);
        // With the same three networks in range, the camera switch enables THETAYL0001 instead.
        WifiUtils.autoConnectTakePhotoDevices(2);
        assertEquals(camera, (int) shadowOf(wifiManager).getLastEnabledNetwork().first);
        joined("\"THETAYL0001\"");
        assertEquals(Arrays.asList("theta:scaningWifi", "theta:matchSuccess", "theta:connectFinish"), events);

        events.clear();
        inRange("Neighbour");
        // Nothing saved is in range, so the switch fails, and it reports through ThetaEvents
        // because the last startScan was given 3.
        WifiUtils.autoSwitchToAvaiableNetwork();
        assertEquals(Arrays.asList("theta:matchNetFail"), events);
    }
}
