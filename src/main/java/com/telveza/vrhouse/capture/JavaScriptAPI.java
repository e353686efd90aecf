package com.telveza.vrhouse.capture;

import android.content.Intent;
import android.text.TextUtils;
import android.webkit.WebView;

import com.telveza.vrhouse.capture.model.PanoramaImage;
import com.telveza.vrhouse.capture.network.Constants;
import com.telveza.vrhouse.capture.utils.CameraType;
import com.telveza.vrhouse.capture.utils.SPUtil;

import org.json.JSONObject;

/**
 * The page's bridge, registered on the WebView as "JavaScriptAPI". The capture screens are
 * started from here and report back through the on*Callback methods, which call the page's
 * functions of the same names.
 */
public class JavaScriptAPI {
    private static JavaScriptAPI instance;

    private final WebViewActivity activity;
    private final WebView webView;

    /**
     * The upload waiting for the phone to leave a camera's Wi-Fi: houseId, overwrite and the
     * three other arguments of uploadHouseOnSwitchNetworkFinish.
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
        return VRHouse.getSavedUserNameAndPassword(activity).get(0);
    }

    public void uploadHouseOnSwitchNetworkFinish(String houseId, String overwrite, String arg2, String arg3, String arg4) {
    }

    public void refreshToken() {
    }

    /**
     * Forgets the tokens and shows the login page.
     */
    public void logout() {
        SPUtil.putString(Constants.USER_TOKEN, "");
        SPUtil.putString(Constants.USER_LONG_TOKEN, "");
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
        Class<?> screen = null;
        switch (CameraType.getCurrentCameraType()) {
            case FISH_EYE:
                break;
            case RICOH:
                screen = com.telveza.vrhouse.capture.ThetaS.ThetaActivity.class;
                break;
            case SLR:
                break;
        }
        if (screen == null) {
            return;
        }
        Intent intent = new Intent(activity, screen);
        intent.putExtra(ExtraConstants.HOUSE_ID, houseId);
        intent.putExtra(ExtraConstants.PANO_IMAGE, panoImage);
        intent.putExtra(ExtraConstants.MODE_KEY, mode);
        activity.startActivity(intent);
    }

    /**
     * Brings the WebView back to the front as it was, without reloading its page.
     */
    public void startWebView() {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
    }

    public void onCaptureCallback(String panoJson, String roadmapJson, String floor, int height) {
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
        final String script = function + "(" + TextUtils.join(",", arguments) + ")";
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, null);
            }
        });
    }
}
