/*
 * Drives Wi-Fi scans and network switches and reports each outcome as an EventBus event. startScan
 * and checkNetAfterManualSwitch store the listener mode in a shared static field. The connect
 * entry points take no mode, so they post through whatever mode the last of those calls set, and a
 * scan should come before them. Waiting for a system broadcast is done by waitFor, which holds one
 * receiver and one timeout at a time in static fields. The receiver callback and the timeout both
 * run on the main thread, and whichever comes first cancels the other.
 */
package com.telveza.vrhouse.capture.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.telveza.vrhouse.capture.ExtraConstants;
import com.telveza.vrhouse.capture.VRCaptureApplication;
import com.telveza.vrhouse.capture.eventbus.ThetaEvents;
import com.telveza.vrhouse.capture.eventbus.WebViewEvents;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * Wi-Fi scans and switches between the camera's network and a network with Internet access. The
 * mode given to startScan and checkNetAfterManualSwitch says who listens: 0 the WebView
 * (WebViewEvents), any other value a camera screen (ThetaEvents).
 */
public class WifiUtils {
    /**
     * How long, in milliseconds, a scan or a connection may take before the failure event is
     * posted.
     */
    private static final long TIMEOUT = 15000;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * 0 sends events to the WebView and anything else to a camera screen; only startScan and
     * checkNetAfterManualSwitch write it.
     */
    private static int mode = 0;
    private static BroadcastReceiver receiver;
    private static Runnable timeout;

    private static Context context() {
        return VRCaptureApplication.getInstance();
    }

    private static WifiManager wifiManager() {
        return (WifiManager) context().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private static void post(String event) {
        if (mode == 0) {
            EventBus.getDefault().post(new WebViewEvents(event));
        } else {
            EventBus.getDefault().post(new ThetaEvents(event));
        }
    }

    /**
     * The SSID of the Wi-Fi the phone is on, without quotes; "" when there is none.
     */
    public static String getWIFIName() {
        WifiInfo info = wifiManager().getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        // Android reports the SSID in double quotes, so "\"HomeNet\"" becomes HomeNet.
        return ssid == null ? "" : ssid.replace("\"", "");
    }

    /**
     * A 360 camera's network, as NetUtils.checktNet tells them apart (THETA, ONE, Insta360).
     */
    private static boolean is360CameraNetwork(String ssid) {
        // These are case-sensitive substring checks, so "THETAYL001" matches and "theta" does not.
        return ssid.contains("THETA") || ssid.contains("ONE") || ssid.contains("Insta360");
    }

    /**
     * Scans for networks: "scaningWifi" now, then "finishScanWifi" with the results or
     * "scanWifiTimeout".
     */
    public static void startScan(int mode) {
        WifiUtils.mode = mode;
        post(ExtraConstants.SCANING_WIFI);
        // The receiver is registered before the scan starts, so a quick result broadcast is not
        // missed.
        waitFor(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION, null, ExtraConstants.FINISH_SCAN_WIFI, ExtraConstants.SCAN_WIFI_TIMEOUT);
        wifiManager().startScan();
    }

    /**
     * After a scan from the WebView: joins a saved network in range that is not a camera's (the
     * SLR's "DIRECT" networks included).
     */
    public static void autoSwitchToAvaiableNetwork() {
        connect(false);
    }

    /**
     * After a scan from a camera screen: joins the saved 360 camera network in range.
     */
    public static void autoConnectTakePhotoDevices(int cameraType) {
        connect(true);
    }

    /**
     * Back from the system settings: "connectFinish" if the phone is now on the kind of network
     * the listener needs (a camera's for a camera screen, any other for the WebView), else
     * "matchNetFail".
     */
    public static void checkNetAfterManualSwitch(int mode) {
        WifiUtils.mode = mode;
        int net = NetUtils.checktNet();
        boolean onCamera = net == ExtraConstants.WIFI_RICOH || net == ExtraConstants.WIFI_INSTA || net == ExtraConstants.WIFI_INSTA_PRO;
        boolean ok = mode == 0 ? (net == ExtraConstants.WIFI_NORMAL || net == ExtraConstants.MOBILE) : onCamera;
        post(ok ? ExtraConstants.CONNECT_FINISH : ExtraConstants.MATCH_FAIL);
    }

    private static void connect(boolean camera) {
        WifiManager wifiManager = wifiManager();
        List<ScanResult> results = wifiManager.getScanResults();
        List<WifiConfiguration> saved = wifiManager.getConfiguredNetworks();
        if (results != null && saved != null) {
            for (WifiConfiguration configuration : saved) {
                // Saved SSIDs carry quotes and scan results do not, so the quotes are stripped
                // before comparing.
                final String ssid = configuration.SSID == null ? "" : configuration.SSID.replace("\"", "");
                // For the WebView a saved "DIRECT-xy" network is skipped as well; for a camera
                // only the 360 camera names pass.
                boolean wanted = camera ? is360CameraNetwork(ssid) : !is360CameraNetwork(ssid) && !ssid.contains("DIRECT");
                if (ssid.isEmpty() || !wanted) {
                    continue;
                }
                // The first saved network, in the order the system lists them, that is also in
                // range wins; later ones are not tried.
                for (ScanResult result : results) {
                    if (ssid.equals(result.SSID)) {
                        post(ExtraConstants.MATCH_SUCCESS);
                        // Waiting starts before enableNetwork so the state-change broadcast for
                        // the new network is caught.
                        waitFor(WifiManager.NETWORK_STATE_CHANGED_ACTION, ssid, ExtraConstants.CONNECT_FINISH, ExtraConstants.MATCH_FAIL);
                        wifiManager.enableNetwork(configuration.networkId, true);
                        return;
                    }
                }
            }
        }
        // Reached when the results or saved networks are null, or when nothing matched.
        post(ExtraConstants.MATCH_FAIL);
    }

    /**
     * Posts done when the broadcast comes (for a network change, once the phone is on ssid), or
     * failed after the timeout.
     */
    private static void waitFor(String action, final String ssid, final String done, final String failed) {
        // Cancels any earlier wait, so only the newest scan or connection can post its done or
        // failed event.
        stopWaiting();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ssid != null) {
                    NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    // State changes for other networks, or for a connection still in progress, are
                    // ignored. The wait goes on until the right network connects or the timeout
                    // fires.
                    if (info == null || !info.isConnected() || !ssid.equals(getWIFIName())) {
                        return;
                    }
                }
                // Stops first so neither the timeout nor a later broadcast can post a second
                // result.
                stopWaiting();
                post(done);
            }
        };
        timeout = new Runnable() {
            @Override
            public void run() {
                stopWaiting();
                post(failed);
            }
        };
        context().registerReceiver(receiver, new IntentFilter(action));
        handler.postDelayed(timeout, TIMEOUT);
    }

    private static void stopWaiting() {
        // Clearing the fields keeps a repeated call from unregistering the same receiver twice,
        // which Android rejects with an exception.
        if (receiver != null) {
            context().unregisterReceiver(receiver);
            receiver = null;
        }
        if (timeout != null) {
            handler.removeCallbacks(timeout);
            timeout = null;
        }
    }
}
