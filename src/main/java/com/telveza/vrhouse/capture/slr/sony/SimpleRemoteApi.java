package com.telveza.vrhouse.capture.slr.sony;

import android.util.Log;

import com.telveza.vrhouse.capture.utils.SimpleHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * The camera's JSON-RPC remote API. Each call posts a body with method, params, id and version
 * to the ActionList URL of its service plus "/" and the service name, and returns the parsed
 * reply. A JSONException is rethrown as IOException, so callers catch only one type.
 */
public class SimpleRemoteApi {
    private static final String TAG = "SimpleRemoteApi";

    private final ServerDevice mTargetServer;

    private int mRequestId;

    public SimpleRemoteApi(ServerDevice target) {
        mTargetServer = target;
        mRequestId = 1;
    }

    /**
     * The ActionList URL of the named service; IOException if the camera does not offer it.
     */
    protected String findActionListUrl(String service) throws IOException {
        ServerDevice.ApiService apiService = mTargetServer.getApiService(service);
        if (apiService == null) {
            throw new IOException("actionUrl not found. service : " + service);
        }
        return apiService.getActionListUrl();
    }

    /**
     * A new id for each request.
     */
    protected synchronized int id() {
        return mRequestId++;
    }

    protected void log(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * An error reply carries "error": [code, message] in place of "result".
     */
    public static boolean isErrorReply(JSONObject replyJson) {
        return replyJson != null && replyJson.has("error");
    }

    private JSONObject call(String service, String method, JSONArray params, String version) throws IOException {
        try {
            JSONObject requestJson = new JSONObject()
                    .put("method", method)
                    .put("params", params)
                    .put("id", id())
                    .put("version", version);
            String url = findActionListUrl(service) + "/" + service;
            log("Request:  " + requestJson.toString());
            String responseJson = SimpleHttpClient.httpPost(url, requestJson.toString());
            log("Response: " + responseJson);
            return new JSONObject(responseJson);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public JSONObject getAvailableApiList() throws IOException {
        return call("camera", "getAvailableApiList", new JSONArray(), "1.0");
    }

    public JSONObject getApplicationInfo() throws IOException {
        return call("camera", "getApplicationInfo", new JSONArray(), "1.0");
    }

    /**
     * The camera service's methods, as "results": [[name, params, reply, version], ...].
     */
    public JSONObject getCameraMethodTypes() throws IOException {
        return call("camera", "getMethodTypes", new JSONArray().put(""), "1.0");
    }

    public JSONObject getAvcontentMethodTypes() throws IOException {
        return call("avContent", "getMethodTypes", new JSONArray().put(""), "1.0");
    }

    public JSONObject startRecMode() throws IOException {
        return call("camera", "startRecMode", new JSONArray(), "1.0");
    }

    public JSONObject stopLiveview() throws IOException {
        return call("camera", "stopLiveview", new JSONArray(), "1.0");
    }

    /**
     * The reply's result[0] lists the URLs of the postview pictures.
     */
    public JSONObject actTakePicture() throws IOException {
        return call("camera", "actTakePicture", new JSONArray(), "1.0");
    }

    public JSONObject setCameraFunction(String cameraFunction) throws IOException {
        return call("camera", "setCameraFunction", new JSONArray().put(cameraFunction), "1.0");
    }

    /**
     * The camera's state as a result array, one entry per kind, each an object with "type". With
     * longPolling the camera holds the reply until its state changes or a while has passed.
     */
    public JSONObject getEvent(boolean longPolling) throws IOException {
        return call("camera", "getEvent", new JSONArray().put(longPolling), "1.0");
    }
}
