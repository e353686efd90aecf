/*
 * Calls JavaScriptAPI the way the page does, through the instance WebViewActivity registers on its
 * WebView under the name "JavaScriptAPI". It runs against a WebApiServer whose address goes into
 * the vrhouse.webapi property. Replies reach the page as evaluated scripts, so tests wait on the
 * WebView's last script with page and unpack the data argument with data. Stored tokens and IDs
 * are read back through SPUtil. Each test gets a fresh activity, and close destroys it, stops any
 * server and clears the property.
 */
package com.telveza.vrhouse.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telveza.vrhouse.capture.eventbus.WebViewEvents;
import com.telveza.vrhouse.capture.model.HouseModel;
import com.telveza.vrhouse.capture.model.PanoramaImage;
import com.telveza.vrhouse.capture.network.Constants;
import com.telveza.vrhouse.capture.utils.HousePath;
import com.telveza.vrhouse.capture.utils.SPUtil;
import com.telveza.vrhouse.capture.widget.CostDialog;
import com.telveza.vrhouse.stubs.WebApiServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.function.BooleanSupplier;

/**
 * The bridge called as the page calls it, with the web API stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class JavaScriptAPITest {
    /**
     * One hour in milliseconds, long enough that tokens never expire during a test.
     */
    private static final long HOUR = 3600_000;

    private WebApiServer server;
    private ActivityController<WebViewActivity> controller;
    private WebViewActivity activity;
    private WebView webView;
    private JavaScriptAPI api;

    @Before
    public void openPage() {
        controller = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("login", true)).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        api = (JavaScriptAPI) shadowOf(webView).getJavascriptInterface("JavaScriptAPI");
    }

    @After
    public void close() {
        controller.destroy();
        // Null when a test never served the API.
        if (server != null) server.stop();
        System.clearProperty("vrhouse.webapi");
    }

    private void serve(long tokenLife, long longTokenLife) throws Exception {
        // Token lifetimes are in milliseconds, and 0 makes a token expire at once.
        server = new WebApiServer(tokenLife, longTokenLife);
        // The 3 here is the figure the cost dialog shows in the upload test.
        server.addUser("ann", "secret", 3);
        System.setProperty("vrhouse.webapi", server.start());
    }

    /** Idles the main looper until the condition holds (the web API answers on an io thread). */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 1000 rounds of idle plus a 10 ms sleep, about 10 s, then asserts, so a
        // condition that never holds fails the test.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits for the page's function to be called and returns the script. */
    private String page(String function) throws InterruptedException {
        // Matching "name(" keeps a longer name from counting: "onLoginFailed(" does not start with
        // "onLogin(". valueOf turns a missing script into "null" instead of throwing.
        await(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).startsWith(function + "("));
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** The data argument of a callback(error, data) script. */
    private static String data(String script) {
        // Skips "(null," and drops the closing parenthesis. For example, in "onList(null,[])" the
        // substring runs from 6 + 6 = 12 to 15 − 1 = 14, which is "[]".
        return script.substring(script.indexOf("(null,") + 6, script.length() - 1);
    }

    private void login(long tokenLife, long longTokenLife) throws Exception {
        serve(tokenLife, longTokenLife);
        api.login("ann", "secret", "onLogin");
        assertEquals("onLogin(null,\"ann\")", page("onLogin"));
    }

    @Test
    public void loginWithWrongThenGoodPassword() throws Exception {
        serve(HOUR, HOUR);
        api.login("ann", "wrong", "onLoginFailed");
        // A failed login calls back with the message alone and stores no token.
        assertEquals("onLoginFailed(\"wrong user name or password\")", page("onLoginFailed"));
        assertEquals("", SPUtil.getString(Constants.USER_TOKEN));

        api.login("ann", "secret", "onLogin");
        assertEquals("onLogin(null,\"ann\")", page("onLogin"));
        // Each stored token contains a dot, as the server's tokens do.
        assertTrue(SPUtil.getString(Constants.USER_TOKEN).contains("."));
        assertTrue(SPUtil.getString(Constants.USER_LONG_TOKEN).contains("."));
        // getLastUser returns the name from the last successful login.
        assertEquals("ann", api.getLastUser());
    }

    @Test
    public void userInfoThenUploadLeavesCameraWifiThenAsksWithBalance() throws Exception {
        login(HOUR, HOUR);
        api.getUserInfo("onUserInfo");
        JSONObject user = JSON.parseObject(data(page("onUserInfo")));
        assertEquals("ann", user.getString("userName"));
        // The user's ID is stored under USER_ID as the page receives it.
        assertEquals(user.getString("id"), SPUtil.getString(Constants.USER_ID));

        // The phone is on a Theta's Wi-Fi.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("THETAYL00001.OSC");
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // On a camera Wi-Fi the upload is not started. Its five arguments are kept in uploadInfo,
        // and a Wi-Fi scan is shown instead.
        api.uploadHouse("h1", "false", "onProgress", "onDone", "onFailed");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("h1,false,onProgress,onDone,onFailed", String.join(",", api.uploadInfo));
        // WebViewActivity started the Wi-Fi scan, which shows its dialog.
        TextView scanning = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_remind_text);
        assertEquals(activity.getString(R.string.scanWifi), scanning.getText().toString());

        // Back on a network with Internet access, the upload resumes with the balance.
        EventBus.getDefault().post(new WebViewEvents(ExtraConstants.CONNECT_FINISH));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(api.uploadInfo);
        await(() -> ShadowDialog.getLatestDialog() instanceof CostDialog);
        Dialog cost = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.uploadCost, 3), ((TextView) cost.findViewById(R.id.dialog_cost_text)).getText().toString());
        cost.findViewById(R.id.dialog_cost_confirm).performClick();
        assertFalse(cost.isShowing());
    }

    @Test
    public void newHouseTaskIsListedAndFound() throws Exception {
        login(HOUR, HOUR);
        api.getUserInfo("onUserInfo");
        page("onUserInfo");

        // The task's houseId is built from the name, so "Flat" gives a "Flat_" prefix. The
        // customerHouseId in the extra JSON is kept on the house.
        api.createHouseTask("Flat", "{\"customerHouseId\":\"C-7\"}", "onCreated");
        JSONObject task = JSON.parseObject(data(page("onCreated")));
        assertTrue(task.getString("houseId").startsWith("Flat_"));

        api.getHouseTaskList(1, 10, "onList");
        // The list holds only the new task, so index 0 is that task.
        JSONObject listed = JSON.parseArray(data(page("onList"))).getJSONObject(0);
        assertEquals(task.getString("id"), listed.getString("id"));

        api.getHouseTaskById(task.getString("id"), "onTask");
        JSONObject house = JSON.parseObject(data(page("onTask"))).getJSONObject("house");
        assertEquals(task.getString("houseId"), house.getString("houseId"));
        assertEquals("C-7", house.getString("customerHouseId"));
    }

    @Test
    public void savedHouseModelReadsBack() {
        // 13 rooms named in Chinese make a file of over 1 KB whose first 1 KB ends inside a name.
        String[] names = {"客厅", "餐厅", "厨房", "主卧", "次卧", "儿童房", "书房", "卫生间", "阳台", "玄关", "储藏室", "衣帽间", "走廊"};
        StringBuilder rooms = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            // %1$s is the room name and %2$02d the index as two digits, so room 7's FileName ends
            // in "07.jpg".
            rooms.append(i == 0 ? "" : ",").append(String.format("{\"Name\":\"%1$s\",\"PanoramaImages\":"
                    + "[{\"ID\":\"0a1b2c%2$02d\",\"Name\":\"%1$s\",\"FileName\":\"202401011200%2$02d.jpg\"}]}", names[i], i));
        }
        String model = "{\"ID\":\"Flat_1\",\"Name\":\"一楼的家\",\"CameraHeight\":1500,\"Floors\":[{\"Name\":\"首层地面\",\"Rooms\":[" + rooms + "]}]}";
        assertTrue(api.saveHouseModel("Flat_1", model));
        // Confirms the file really passes 1 KB, so the boundary case is exercised.
        assertTrue(new java.io.File(HousePath.getPanoramaDataPath("Flat_1")).length() > 1024);

        // Reads the model back both through the bridge and through HousePath.readHouse, which must
        // agree on every name and on room 7's FileName.
        HouseModel house = JSON.parseObject(api.getHouseModel("Flat_1"), HouseModel.class);
        assertEquals(1500, house.CameraHeight);
        for (int i = 0; i < names.length; i++)
            assertEquals(names[i], house.Floors.get(0).Rooms.get(i).Name);
        assertEquals("20240101120007.jpg", HousePath.readHouse("Flat_1").Floors.get(0).Rooms.get(7).PanoramaImages.get(0).FileName);
    }

    @Test
    public void captureCallbacksReachThePage() {
        // JSON arguments are inserted as they are, strings quoted and numbers bare. Each call is
        // posted, so the looper is idled before checking.
        api.onCaptureCallback("{\"ID\":\"a1\"}", "{\"Signs\":[]}", "1F", 1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onCaptureCallback({\"ID\":\"a1\"},{\"Signs\":[]},\"1F\",1500)", shadowOf(webView).getLastEvaluatedJavascript());
        api.onCaptureEditDoneCallback("{\"ID\":\"a1\"}", "2F", 1400);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onCaptureEditDoneCallback({\"ID\":\"a1\"},\"2F\",1400)", shadowOf(webView).getLastEvaluatedJavascript());
        api.onCaptureDoneCallback();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onCaptureDoneCallback()", shadowOf(webView).getLastEvaluatedJavascript());
        api.onCaptureRetryCancelCallback();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onCaptureRetryCancelCallback()", shadowOf(webView).getLastEvaluatedJavascript());
        api.onCaptureEditCancelCallback();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onCaptureEditCancelCallback()", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void expiredTokenIsRefreshed() throws Exception {
        // A zero-life token expires at once while the long token lasts an hour, so getUserInfo
        // must refresh it and report onRefreshTokenCallback(null).
        login(0, HOUR);
        String expired = SPUtil.getString(Constants.USER_TOKEN);
        api.getUserInfo("onUserInfo");
        assertEquals("onRefreshTokenCallback(null)", page("onRefreshTokenCallback"));
        assertNotEquals(expired, SPUtil.getString(Constants.USER_TOKEN));
        assertTrue(SPUtil.getString(Constants.USER_TOKEN).contains("."));
    }

    @Test
    public void deadTokenGoesBackToLoginPage() throws Exception {
        // With both tokens dead, both are cleared, and the WebView goes back to the index page for
        // the last user.
        login(0, 0);
        api.getUserInfo("onUserInfo");
        await(() -> SPUtil.getString(Constants.USER_TOKEN).isEmpty());
        assertEquals("", SPUtil.getString(Constants.USER_LONG_TOKEN));
        await(() -> shadowOf(webView).getLastLoadedUrl().startsWith("file:///android_asset/WebView/index.html?userId=ann&"));
    }

    /** As a new user would: log in, list house tasks, create one, save its model, start a capture. */
    @Test
    public void newUserFlow() throws Exception {
        login(HOUR, HOUR);
        api.getUserInfo("onUserInfo");
        page("onUserInfo");
        api.getHouseTaskList(1, 10, "onList");
        // A new user has no tasks yet.
        assertEquals("onList(null,[])", page("onList"));
        api.createHouseTask("Home", "{}", "onCreated");
        String houseId = JSON.parseObject(data(page("onCreated"))).getString("houseId");
        // saveHouseModel returns true once the file is written, and readHouse then parses the
        // stored name.
        assertTrue(api.saveHouseModel(houseId, "{\"ID\":\"" + houseId + "\",\"Name\":\"Home\",\"Floors\":[]}"));
        assertEquals("Home", HousePath.readHouse(houseId).Name);

        // With camera type 1, startCapture opens TakePhotoActivity carrying the house ID, the
        // parsed panorama and the mode.
        api.setCameraType(1);
        api.startCapture(houseId, "{\"ID\":\"0a1b2c3d\",\"FileName\":\"20240101120000.jpg\"}", ExtraConstants.MODE_FIRST);
        // Robolectric records the started intent instead of launching the activity.
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(TakePhotoActivity.class.getName(), capture.getComponent().getClassName());
        assertEquals(houseId, capture.getStringExtra(ExtraConstants.HOUSE_ID));
        assertEquals("0a1b2c3d", ((PanoramaImage) capture.getSerializableExtra(ExtraConstants.PANO_IMAGE)).ID);
        assertEquals(ExtraConstants.MODE_FIRST, capture.getIntExtra(ExtraConstants.MODE_KEY, -1));
    }
}
