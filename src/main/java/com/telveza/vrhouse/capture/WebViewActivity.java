package com.telveza.vrhouse.capture;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.telveza.vrhouse.capture.eventbus.WebViewEvents;
import com.telveza.vrhouse.capture.network.ToSend;
import com.telveza.vrhouse.capture.utils.BaseActivity;
import com.telveza.vrhouse.capture.utils.LanguageUtil;
import com.telveza.vrhouse.capture.utils.Region;
import com.telveza.vrhouse.capture.utils.SPUtil;
import com.telveza.vrhouse.capture.utils.WifiUtils;
import com.telveza.vrhouse.capture.widget.CostDialog;
import com.telveza.vrhouse.capture.widget.RemindDialog;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WebViewActivity extends BaseActivity {

    private WebView webView;
    /**
     * Starts at 0, so the first back press is always more than 2000 ms after it and only shows the
     * toast.
     */
    private long lastPressBackTime = 0;
    /**
     * A null value makes onCreate pick the single-panorama page instead of the house page.
     */
    String houseId;
    private String language = null;

    @Override
    protected boolean isInitEventBus() {
        return true;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        webView = findViewById(R.id.webview);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // This is a static switch, so it enables remote debugging for every WebView in the
        // process, not just this one.
        WebView.setWebContentsDebuggingEnabled(true);
        final WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName("GBK");
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // A fixed 100% text zoom keeps the page layout from following the system font-size
        // setting.
        webSettings.setTextZoom(100);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);

        webSettings.setAppCacheEnabled(true);
        final String appCacheDir = getApplication().getCacheDir().getAbsolutePath();
        webSettings.setAppCachePath(appCacheDir);

        // The page itself is a file URL, so these let its scripts reach other file URLs, such as
        // the panorama path passed in single mode.
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);

        JavaScriptAPI js = new JavaScriptAPI(this, webView);
        // Registered before any loadUrl call, so scripts can see the interface from the first page
        // load.
        webView.addJavascriptInterface(js, JavaScriptAPI.class.getSimpleName());

        // Assumes the launching intent carries extras; with none, getExtras() returns null and
        // this line throws.
        houseId = getIntent().getExtras().getString("houseId");
        this.language = LanguageUtil.getCurrentLanguage();
        // Any stored value other than these three, including a missing one, leaves the current
        // region unchanged.
        String region=SPUtil.getString("region");
        if ("China".equals(region))
        {
            Region.setCurrentRegion(Region.CHINA);
        }
        else if ("Japan".equals(region))
        {
            Region.setCurrentRegion(Region.JAPAN);
        }
        else if ("Europe".equals(region))
        {
            Region.setCurrentRegion(Region.EUROPE);
        }

        // The login flag wins. Otherwise a non-null houseId selects the house page, and a null one
        // selects the single-panorama page.
        if (getIntent().getBooleanExtra("login", false)) {
            loadLoginURL();
        } else {
            loadHouseListURL(houseId != null);
        }

        requestLocationPermissions();
    }

    public void loadLoginURL() {
        String lastUser = JavaScriptAPI.getInstance().getLastUser();
        // Uri.encode escapes both values, so characters like & or = in a user id cannot split the
        // query string.
        final String url = String.format("file:///android_asset/WebView/index.html?userId=%s&language=%s", Uri.encode(lastUser), Uri.encode(this.language));
        webView.loadUrl(url);
    }

    private void requestLocationPermissions() {
        // Only fine location is checked. If it is already granted, CHANGE_WIFI_STATE is not
        // requested here. Request code 200 is matched in onRequestPermissionsResult.
        final int ACCESS_FINE_LOCATION = ContextCompat.checkSelfPermission(VRCaptureApplication.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION);
        if (ACCESS_FINE_LOCATION != PackageManager.PERMISSION_GRANTED) {
            String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CHANGE_WIFI_STATE };
            ActivityCompat.requestPermissions(this, locationPermissions, 200);
        }
    }

    private RemindDialog noTouchDialog;
    public void showNoTouchDialog(String content) {
        // Dismissing the other two first keeps at most one reminder dialog on screen; all three
        // are created lazily and reused.
        localdismissDialog(oneTouchDialog);
        localdismissDialog(twoTouchDialog);
        if (null == noTouchDialog)
            noTouchDialog = new RemindDialog(this, null);
        noTouchDialog.setNoTouch(true);
        noTouchDialog.setContent(content);
        noTouchDialog.setCanceledOnTouchOutside(false);
        noTouchDialog.show();
    }

    private RemindDialog oneTouchDialog;
    public void showOneTouchDialog(String content) {
        localdismissDialog(noTouchDialog);
        localdismissDialog(twoTouchDialog);
        if (null == oneTouchDialog) {
            // The callback ignores which button was pressed and always asks again, which leads
            // back to onRequestPermissionsResult and can show this dialog again.
            oneTouchDialog = new RemindDialog(this, new RemindDialog.Callback() {
                @Override
                public void callback(RemindDialog dialog, int which) {
                    requestLocationPermissions();
                }
            });
        }
        oneTouchDialog.setContent(content);
        oneTouchDialog.setCancleShow(false);
        oneTouchDialog.show();
    }


    private RemindDialog twoTouchDialog;

    public void showTwoTouchDialog(String content) {
        localdismissDialog(oneTouchDialog);
        localdismissDialog(noTouchDialog);
        if (null == twoTouchDialog) {
            twoTouchDialog = new RemindDialog(this, new RemindDialog.Callback() {
                @Override
                public void callback(RemindDialog dialog, int which) {
                    // Only button 1 opens system settings; result code 1211 is picked up in
                    // onActivityResult to recheck the network. Any other button just closes the
                    // dialog.
                    if (which == 1) {
                        Intent ViFi = new Intent(Settings.ACTION_SETTINGS);
                        startActivityForResult(ViFi, 1211);
                    }

                }
            });
        }
        twoTouchDialog.setCancleShow(true);
        twoTouchDialog.setContent(content);
        twoTouchDialog.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void webview_deal(WebViewEvents wevBusEvents) {
        if (wevBusEvents.getEvent().equals(ExtraConstants.MATCH_SUCCESS)) {
            showNoTouchDialog(getString(R.string.connectInternet));
        } else if (wevBusEvents.getEvent().equals(ExtraConstants.MATCH_FAIL)) {
            showTwoTouchDialog(getString(R.string.connectInternetFail));
        } else if (wevBusEvents.getEvent().equals(ExtraConstants.SCANING_WIFI)) {
            showNoTouchDialog(getString(R.string.scanWifi));
        } else if (wevBusEvents.getEvent().equals(ExtraConstants.FINISH_SCAN_WIFI)) {
            // Shows no dialog itself, so whatever reminder dialog is open stays visible during the
            // automatic switch.
            WifiUtils.autoSwitchToAvaiableNetwork();
        } else if (wevBusEvents.getEvent().equals(ExtraConstants.CONNECTING_WIFI)) {
            showNoTouchDialog(getString(R.string.connectInternet));
        } else if (wevBusEvents.getEvent().equals(ExtraConstants.CONNECT_FINISH)) {


            showNoTouchDialog(getString(R.string.connectInternetSuccess));
            localdismissDialog(noTouchDialog);

            // 开始上传
            String[] infos = JavaScriptAPI.getInstance().uploadInfo;
            JavaScriptAPI.getInstance().uploadHouseOnSwitchNetworkFinish(infos[0], infos[1], infos[2], infos[3], infos[4]);
            JavaScriptAPI.getInstance().uploadInfo = null;

        } else if (wevBusEvents.getEvent().equals(ExtraConstants.SWITCH_NETWORK)) {
            showNoTouchDialog(getString(R.string.connectInternet));
        } else if (wevBusEvents.getEvent().equals(ExtraConstants.GET_LOCATION_PERMISSION)) {
            // Permission was granted, so scanning starts.
            WifiUtils.startScan(0);

        } else if (wevBusEvents.getEvent().equals(ExtraConstants.SCAN_WIFI_TIMEOUT)) {
            showTwoTouchDialog(getString(R.string.scanWifiTimeout));
        } else if (wevBusEvents.getEvent().equals(ExtraConstants.TOKEN_ERROR_CODE)) {
            JavaScriptAPI.getInstance().refreshToken();
        } else if (wevBusEvents.getEvent().equals(ExtraConstants.TOKEN_DEATH_CODE)) {
            JavaScriptAPI.getInstance().logout();
        }
    }

    public void localdismissDialog(Dialog dialog) {
        // The null check covers dialogs that have not been created yet, since each is built only
        // on its first show.
        if (null != dialog) {
            dialog.dismiss();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Other request codes go to super so that fragments and BaseActivity still receive their
        // results.
        if (requestCode != 200) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            // An interrupted request comes back with empty arrays and is taken as cancelled.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showOneTouchDialog(getString(R.string.locationPermissionDenied));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Settings returns no meaningful result, so for 1211 resultCode and data are ignored and
        // the network state is checked directly.
        if (requestCode != 1211) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            WifiUtils.checkNetAfterManualSwitch(0);
        }

    }

    public void loadHouseListURL(boolean isNormal) {
        if(isNormal) {
            // For example, houseId "a b" with language "en" gives
            // index.html?houseId=a%20b&language=en.
            final String url = String.format("file:///android_asset/WebView/index.html?houseId=%s&language=%s", Uri.encode(this.houseId), Uri.encode(this.language));
            webView.loadUrl(url);
        } else {
            final String panoImageName = getIntent().getExtras().getString("panoImageName");
            final String panoImagePath = getIntent().getExtras().getString("panoImagePath");
            if (panoImageName != null && panoImagePath != null) {
                // Keeping "/" unescaped preserves the path, so "/sdcard/x y/p.jpg" becomes
                // "/sdcard/x%20y/p.jpg". If either extra is missing, nothing is loaded.
                final String url = String.format("file:///android_asset/WebView/index.html?panoImagePath=%s&panoImageName=%s&mode=single&language=%s", Uri.encode(panoImagePath, "/"), Uri.encode(panoImageName), Uri.encode(this.language));
                Log.i("WebView", url);
                webView.loadUrl(url);
            }
        }
    }

    @Override
    public void onBackPressed() {
        final WebView webView = findViewById(R.id.webview);
        String url = webView.getUrl();
        if (null == url) {
            super.onBackPressed();
        } else {
            // On any other route the press is swallowed, so the page handles its own navigation. A
            // hash route such as "#/house-list" still matches endsWith.
            if (!url.endsWith("house-list") && !url.endsWith("login")) {
                return;
            }

            long curTime = System.currentTimeMillis();
            // Example: a press at 10000 ms with last 0 shows the toast and stores 10000. A press
            // at 11500 ms is 1500 ≤ 2000 and exits. A press at 13000 ms would only toast again.
            if (curTime - lastPressBackTime > 2000) { // 2s 内按两次返回，退出app
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(WebViewActivity.this, R.string.btnReturn, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        // Looks up the platform's "message" TextView to center multi-line text.
                        // The null check covers toast layouts that lack that id.
                        int messageTextViewId = Resources.getSystem().getIdentifier("message", "id", "android");
                        TextView messageTextView = (TextView) toast.getView().findViewById(messageTextViewId);
                        if (messageTextView != null) messageTextView.setGravity(Gravity.CENTER);
                        toast.show();
                    }
                });

            } else { //关闭app
                if (android.os.Build.VERSION.SDK_INT > 7) {
                    // Sends the user to the home screen, then ends the process.
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    System.exit(0);
                } else {
                    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                    manager.restartPackage(getPackageName());
                }
            }
            // Updated after both branches, so each press restarts the 2-second window.
            this.lastPressBackTime = curTime;
        }
    }

    @Override
    protected void onDestroy() {
        // Releases subscriptions and location updates before the base class tears the activity
        // down.
        ToSend.unSubscribe();
        VRHouse.stopUpdatingLocations();
        super.onDestroy();
    }

    public void showCostDialog(String content, int type, CostDialog.Callback callback) {
        // Unlike the reminder dialogs, a new CostDialog is built on every call and is not cached.
        CostDialog dialog = new CostDialog(this, callback);
        dialog.setContent(content);
        dialog.setType(type);
        dialog.show();
    }
}
