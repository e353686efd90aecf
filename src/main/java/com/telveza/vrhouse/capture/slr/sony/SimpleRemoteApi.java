/*
 * Builds and sends the camera's JSON-RPC calls. Each public method names a service and a method
 * and passes its params to call, which adds a fresh id, finds the service URL in the ServerDevice
 * and posts the request with SimpleHttpClient. Errors the camera reports come back as ordinary
 * replies for isErrorReply to spot; only transfer, missing-service and JSON problems throw. The
 * protected id, log and findActionListUrl are the points a subclass can change.
 */
package com.telveza.vrhouse.capture.slr.sony;

import android.util.Log;

import com.telveza.vrhouse.capture.utils.SimpleHttpClient;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON-RPC client of the SLR camera's remote API. A call posts {method, params, id, version} to
 * its service's URL with "/" and the service name added, and returns the reply as it comes:
 * {"result": [...]}, {"results": [...]} for getMethodTypes, or {"error": [code, message]} from a
 * call the camera refuses. A reply that is not JSON is an IOException, like a failed transfer.
 */
public class SimpleRemoteApi {
    private static final String TAG = "SimpleRemoteApi";

    private final ServerDevice mTargetServer;
    /**
     * Shared by every thread that uses this client, such as the event poller and direct callers;
     * being atomic keeps each id distinct.
     */
    private final AtomicInteger mLastId = new AtomicInteger();

    public SimpleRemoteApi(ServerDevice target) {
        mTargetServer = target;
    }

    /**
     * A new request id: 1, 2, 3... per client.
     */
    protected int id() {
        // After Integer.MAX_VALUE calls the counter wraps to negative numbers.
        return mLastId.incrementAndGet();
    }

    protected void log(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * The URL the device description gives for the service.
     */
    protected String findActionListUrl(String service) throws IOException {
        String url = mTargetServer.getServiceUrl(service);
        if (url == null) {
            // Raised as an IOException so callers handle a missing service and a failed transfer
            // as one kind of failure.
            throw new IOException("the camera has no " + service + " service");
        }
        return url;
    }

    public static boolean isErrorReply(JSONObject reply) {
        // Only the presence of "error" is tested, so a reply with neither result nor error counts
        // as a success.
        return reply.has("error");
    }

    public JSONObject getCameraMethodTypes() throws IOException {
        return call("camera", "getMethodTypes");
    }

    public JSONObject getAvcontentMethodTypes() throws IOException {
        return call("avContent", "getMethodTypes");
    }

    public JSONObject getAvailableApiList() throws IOException {
        return call("camera", "getAvailableApiList");
    }

    public JSONObject getApplicationInfo() throws IOException {
        return call("camera", "getApplicationInfo");
    }

    /**
     * The camera's current state; with waitForChange the camera may hold the answer until
     * something changes.
     */
    public JSONObject getEvent(boolean waitForChange) throws IOException {
        return call("camera", "getEvent", waitForChange);
    }

    public JSONObject setCameraFunction(String function) throws IOException {
        return call("camera", "setCameraFunction", function);
    }

    public JSONObject startRecMode() throws IOException {
        return call("camera", "startRecMode");
    }

    public JSONObject stopLiveview() throws IOException {
        return call("camera", "stopLiveview");
    }

    public JSONObject actTakePicture() throws IOException {
        return call("camera", "actTakePicture");
    }

    private JSONObject call(String service, String method, Object... params) throws IOException {
        try {
            JSONArray paramList = new JSONArray();
            // Each argument becomes one array item, in order, and no arguments give an empty
            // params array; for example, getEvent(false) sends params [false].
            for (Object param : params) {
                paramList.put(param);
            }
            JSONObject request = new JSONObject()
                    .put("method", method)
                    .put("params", paramList)
                    .put("id", id())
                    .put("version", "1.0");
            // For example, an action-list URL U for the camera service gives the target U/camera.
            String url = findActionListUrl(service) + "/" + service;
            log("Request:  " + request);
            String reply = SimpleHttpClient.httpPost(url, request.toString());
            log("Response: " + reply);
            return new JSONObject(reply);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
