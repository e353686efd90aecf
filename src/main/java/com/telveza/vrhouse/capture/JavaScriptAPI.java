/*
 * Links the web page to the native app. The page's bridge methods run on the WebView's background
 * thread. Each web API call goes through request, which subscribes to an RxJava Observable and
 * hands the data or error to callPage, and callPage evaluates a script on the UI thread. Login and
 * refresh store the token pair through SPUtil, and getUserInfo stores the user id that
 * getHouseTaskList reads later. Capture screens reach the page through the static instance, so a
 * JavaScriptAPI must have been built before they call back.
 */
package com.telveza.vrhouse.capture;

import android.content.Intent;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.gson.Gson;
import com.telveza.vrhouse.capture.eventbus.WebViewEvents;
import com.telveza.vrhouse.capture.model.HouseModel;
import com.telveza.vrhouse.capture.model.PanoramaImage;
import com.telveza.vrhouse.capture.network.BaseResponse;
import com.telveza.vrhouse.capture.network.Constants;
import com.telveza.vrhouse.capture.network.KanFangApi;
import com.telveza.vrhouse.capture.network.RetrofitHelper;
import com.telveza.vrhouse.capture.network.RxUtil;
import com.telveza.vrhouse.capture.network.ToSend;
import com.telveza.vrhouse.capture.network.bean.AccessBean;
import com.telveza.vrhouse.capture.network.bean.BalanceBean;
import com.telveza.vrhouse.capture.utils.CameraType;
import com.telveza.vrhouse.capture.utils.FileHelper;
import com.telveza.vrhouse.capture.utils.HousePath;
import com.telveza.vrhouse.capture.utils.NetUtils;
import com.telveza.vrhouse.capture.utils.SPUtil;
import com.telveza.vrhouse.capture.utils.Version;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import rx.Observable;
import rx.functions.Action1;

/**
 * The page's bridge, registered on the WebView as "JavaScriptAPI". The capture screens are
 * started from here and report back through the on*Callback methods, which call the page's
 * functions of the same names. The page's own calls are the @JavascriptInterface methods; those
 * that ask the web API answer through the page function named by their callback argument, called
 * as callback(error, data): error null or the message, data the payload's JSON.
 */
public class JavaScriptAPI {
    private static final String CLIENT_EDITION = "Android";
    /**
     * Set by every constructor call, so the last one built wins; null until one is built.
     */
    private static JavaScriptAPI instance;

    private final WebViewActivity activity;
    private final WebView webView;
    /**
     * Gson serialises API payloads for the page, while the house model goes through fastjson.
     */
    private final Gson gson = new Gson();

    /**
     * The upload waiting for the phone to leave a camera's Wi-Fi: the arguments of
     * uploadHouseOnSwitchNetworkFinish (houseId, overwrite and the page's progress, success and
     * failure functions).
     */
    public String[] uploadInfo;

    public JavaScriptAPI(WebViewActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        instance = this;
    }

    public static JavaScriptAPI getInstance() {
        return instance;
    }

    /**
     * The user name saved at the last login, "" when none.
     */
    public String getLastUser() {
        // Index 0 of the saved pair is the user name.
        return VRHouse.getSavedUserNameAndPassword(activity).get(0);
    }

    /**
     * Builds a fresh service object for every request.
     */
    private static KanFangApi api() {
        return new RetrofitHelper().getApiService(KanFangApi.class);
    }

    /**
     * Logs in: stores the token pair and remembers the user for the login page.
     */
    @JavascriptInterface
    public void login(final String userName, final String password, final String callback) {
        request(api().getAccessToken(true, userName, password, CLIENT_EDITION), callback, access -> {
            storeTokens(access);
            SPUtil.putString(Constants.USER_NAME, userName);
            // The earlier saved pair is removed before the new one is written.
            VRHouse.removeSavedUserNameAndPassword(activity);
            VRHouse.saveUserNameAndPassword(activity, userName, password);
            // "null" becomes the script's null, so the page sees callback(null, "name").
            callPage(callback, "null", JSONObject.quote(userName));
        });
    }

    /**
     * The user's info; its id is kept for getHouseTaskList.
     */
    @JavascriptInterface
    public void getUserInfo(final String callback) {
        request(api().getUserInfo(), callback, info -> {
            // Kept so getHouseTaskList can send it without the page passing it.
            SPUtil.putString(Constants.USER_ID, info.getId());
            callPage(callback, "null", gson.toJson(info));
        });
    }

    @JavascriptInterface
    public void getHouseTaskList(int page, int pageSize, String callback) {
        // Relies on getUserInfo having stored USER_ID first; before that it sends whatever SPUtil
        // returns for a missing key.
        request(api().getHouseTaskList(SPUtil.getString(Constants.USER_ID), page, pageSize), callback);
    }

    @JavascriptInterface
    public void getHouseTaskById(String id, String callback) {
        request(api().getHouseTaskById(id), callback);
    }

    /**
     * A new house task, signed, for a new house whose id follows VRHouse.captureHouse's rule.
     * fieldsJson holds the task's other form fields (e.g. customerHouseId, productId).
     */
    @JavascriptInterface
    public void createHouseTask(String houseName, String fieldsJson, String callback) {
        // fieldsJson must be a JSON object whose values read as strings.
        Map<String, String> fields = JSON.parseObject(fieldsJson, new TypeReference<HashMap<String, String>>() {
        });
        // Put after parsing, so these two entries replace any of the same name in fieldsJson.
        fields.put("houseName", houseName);
        // A house named "A" gets an id such as "A_" followed by a random UUID, so two tasks with
        // the same name still get different ids.
        fields.put("houseId", houseName + "_" + UUID.randomUUID().toString());
        request(api().createHouseTask(true, fields), callback);
    }

    /**
     * Writes the page's house model to the house's panorama data, which the capture screens read.
     */
    @JavascriptInterface
    public boolean saveHouseModel(String houseId, String houseModelJson) {
        // init runs before any path is built, because this can be the first file access.
        HousePath.init(activity);
        // The round trip through HouseModel keeps only the fields that class declares.
        HouseModel houseModel = JSON.parseObject(houseModelJson, HouseModel.class);
        // The page gets FileHelper.write's boolean straight back as the call's return value, not
        // through a callback.
        return new FileHelper().write(HousePath.getPanoramaDataPath(houseId), JSON.toJSONString(houseModel));
    }

    /**
     * The saved house model's JSON, null when there is none.
     */
    @JavascriptInterface
    public String getHouseModel(String houseId) {
        HousePath.init(activity);
        HouseModel houseModel = HousePath.readHouse(houseId);
        return houseModel == null ? null : JSON.toJSONString(houseModel);
    }

    /**
     * index as CameraType.setCurrentCameraType takes it: 1 fisheye, 2 Ricoh, 3 SLR.
     */
    @JavascriptInterface
    public void setCameraType(int index) {
        CameraType.setCurrentCameraType(index);
    }

    /**
     * index as Version.setCurrentVersion takes it: 1 measurement, 2 capture.
     */
    @JavascriptInterface
    public void setVersion(int index) {
        Version.setCurrentVersion(index);
    }

    @JavascriptInterface
    public void startCapture(String houseId, String panoImageJson, int mode) {
        capturePano(houseId, JSON.parseObject(panoImageJson, PanoramaImage.class), mode);
    }

    /**
     * Uploads the house once the phone has Internet access: on a camera's Wi-Fi, WebViewActivity
     * first scans and switches, then resumes through uploadHouseOnSwitchNetworkFinish. The last
     * three arguments name the page's functions for progress, success and failure.
     */
    @JavascriptInterface
    public void uploadHouse(String houseId, String overwrite, String onProgress, String onDone, String onError) {
        int net = NetUtils.checktNet();
        // Every network code from WIFI_RICOH through WIFI_INSTA_PRO, inclusive, counts as a
        // camera's Wi-Fi, which has no Internet access.
        if (net >= ExtraConstants.WIFI_RICOH && net <= ExtraConstants.WIFI_INSTA_PRO) {
            // Order matches uploadHouseOnSwitchNetworkFinish's parameters, so the resume can pass
            // the array's entries in place.
            uploadInfo = new String[]{houseId, overwrite, onProgress, onDone, onError};
            EventBus.getDefault().post(new WebViewEvents(ExtraConstants.GET_LOCATION_PERMISSION));
        } else {
            uploadHouseOnSwitchNetworkFinish(houseId, overwrite, onProgress, onDone, onError);
        }
    }

    /**
     * Shows the user's balance in the cost dialog; its confirm uploads the house.
     */
    public void uploadHouseOnSwitchNetworkFinish(final String houseId, final String overwrite, final String onProgress, final String onDone, final String onError) {
        // A failed balance request calls the page's failure function with the error message alone.
        request(api().getUserBalance(), onError, balances -> {
            // Totals every balance entry; entries of 3 and 2 give 5, which is shown in the dialog
            // text.
            int remain = 0;
            for (BalanceBean balance : balances) {
                remain += balance.getRemainCount();
            }
            // A total of 0 or less shows the no-balance dialog, and nothing is uploaded.
            if (remain > 0) {
                activity.showCostDialog(activity.getString(R.string.uploadCost, remain), 1, () ->
                        VRHouse.uploadHouse(activity, houseId, Boolean.parseBoolean(overwrite), new VRHouse.OnUploadListener() {
                            @Override
                            public void onUpload(String houseID, boolean success) {
                                // Success and failure both pass only the quoted house id, so
                                // onError gets (message) from a failed request but (houseID) from
                                // a failed upload.
                                callPage(success ? onDone : onError, JSONObject.quote(houseID));
                            }

                            @Override
                            public void onProgress(String houseID, int progress) {
                                // Progress goes to the page as a bare number, as onProgress("id",
                                // 42).
                                callPage(onProgress, JSONObject.quote(houseID), String.valueOf(progress));
                            }
                        }));
            } else {
                activity.showCostDialog(activity.getString(R.string.uploadNoBalance), 2, null);
            }
        });
    }

    /**
     * Gets a new token pair with the long token; the page's onRefreshTokenCallback(error) hears
     * of it. A dead long token ends in logout (ExceptionManager).
     */
    public void refreshToken() {
        // Errors go to the page's onRefreshTokenCallback as a quoted message.
        request(api().getRefreshToken(true, SPUtil.getString(Constants.USER_LONG_TOKEN)), "onRefreshTokenCallback", access -> {
            storeTokens(access);
            callPage("onRefreshTokenCallback", "null");
        });
    }

    private static void storeTokens(AccessBean access) {
        // Both tokens are replaced together, so the stored pair always comes from one response.
        SPUtil.putString(Constants.USER_TOKEN, access.getToken());
        SPUtil.putString(Constants.USER_LONG_TOKEN, access.getLongToken());
    }

    private <T> void request(Observable<BaseResponse<T>> call, final String callback) {
        // By default the data goes to the page as Gson JSON, with null as the error.
        request(call, callback, data -> callPage(callback, "null", gson.toJson(data)));
    }

    /**
     * Calls the web API off the UI thread; the data comes to onData on the UI thread, an error to
     * the page's callback.
     */
    private <T> void request(Observable<BaseResponse<T>> call, final String callback, Action1<T> onData) {
        // handleResult turns each BaseResponse<T> into its T, so onData gets the payload alone.
        ToSend.add(call.compose(RxUtil.<BaseResponse<T>>applySchedulers())
                .compose(RxUtil.<T>handleResult())
                .subscribe(onData, e -> callPage(callback, JSONObject.quote(String.valueOf(e.getMessage())))));
    }

    /**
     * Forgets the tokens and shows the login page.
     */
    @JavascriptInterface
    public void logout() {
        // The emptied tokens are what the app keeps until the next login stores new ones.
        SPUtil.putString(Constants.USER_TOKEN, "");
        SPUtil.putString(Constants.USER_LONG_TOKEN, "");
        // Bridge methods run off the UI thread, so the page change is posted to it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.loadLoginURL();
            }
        });
    }

    /**
     * Opens the capture screen of the current camera type for a panorama of the house. mode is
     * ExtraConstants.MODE_FIRST, MODE_CONTINUE, MODE_RETRY or MODE_EDIT.
     */
    public void capturePano(String houseId, PanoramaImage panoImage, int mode) {
        // Stays null for a camera type no case handles, and then nothing opens.
        Class<?> screen = null;
        switch (CameraType.getCurrentCameraType()) {
            case FISH_EYE:
                screen = TakePhotoActivity.class;
                break;
            case RICOH:
                screen = com.telveza.vrhouse.capture.ThetaS.ThetaActivity.class;
                break;
            case SLR:
                screen = com.telveza.vrhouse.capture.slr.SLRActivity.class;
                break;
        }
        if (screen == null) {
            return;
        }
        Intent intent = new Intent(activity, screen);
        intent.putExtra(ExtraConstants.HOUSE_ID, houseId);
        // Passing it as an extra needs PanoramaImage to be Serializable or Parcelable.
        intent.putExtra(ExtraConstants.PANO_IMAGE, panoImage);
        intent.putExtra(ExtraConstants.MODE_KEY, mode);
        activity.startActivity(intent);
    }

    /**
     * Brings the WebView back to the front as it was, without reloading its page.
     */
    public void startWebView() {
        Intent intent = new Intent(activity, WebViewActivity.class);
        // REORDER_TO_FRONT brings the running WebViewActivity forward instead of starting a new
        // one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
    }

    public void onCaptureCallback(String panoJson, String roadmapJson, String floor, int height) {
        // The two JSON texts go in unchanged as script objects; only floor is quoted. For floor
        // "2F" and height 280 the page gets onCaptureCallback({...}, {...}, "2F", 280).
        callPage("onCaptureCallback", panoJson, roadmapJson, JSONObject.quote(floor), String.valueOf(height));
    }

    public void onCaptureEditDoneCallback(String panoJson, String floor, int height) {
        callPage("onCaptureEditDoneCallback", panoJson, JSONObject.quote(floor), String.valueOf(height));
    }

    public void onCaptureDoneCallback() {
        callPage("onCaptureDoneCallback");
    }

    public void onCaptureRetryCancelCallback() {
        callPage("onCaptureRetryCancelCallback");
    }

    public void onCaptureEditCancelCallback() {
        callPage("onCaptureEditCancelCallback");
    }

    /**
     * Calls the page's function with the given script arguments (JSON texts), on the UI thread.
     */
    private void callPage(String function, String... arguments) {
        // callPage("cb", "null", "{\"a\":1}") builds cb(null,{"a":1}). The function name and
        // arguments are pasted in as written, so each argument must already be valid script.
        final String script = function + "(" + TextUtils.join(",", arguments) + ")";
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // evaluateJavascript has to run on the UI thread; its result is ignored.
                webView.evaluateJavascript(script, null);
            }
        });
    }
}
