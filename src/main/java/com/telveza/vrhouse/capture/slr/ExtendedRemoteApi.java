/*
 * Extends the base remote camera client with five camera-setting calls. Each call builds a request
 * object with a method name, a params array, an id from id() and version "1.0". It posts the
 * request to the "camera" action list URL with "/camera" appended. The request and the raw reply
 * are logged, and the reply is parsed and returned to the caller. A JSONException from building or
 * parsing becomes an IOException, so callers handle a single exception type. Nothing here inspects
 * the reply, so the caller must check it for a result or an error.
 */
package com.telveza.vrhouse.capture.slr;

import android.support.annotation.Nullable;

import com.telveza.vrhouse.capture.slr.sony.ServerDevice;
import com.telveza.vrhouse.capture.slr.sony.SimpleRemoteApi;
import com.telveza.vrhouse.capture.utils.SimpleHttpClient;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtendedRemoteApi extends SimpleRemoteApi {

    public ExtendedRemoteApi(ServerDevice target) {
        super(target);
    }

    /**
     * A null size is replaced by "L" before the request is built, so the params array always holds
     * exactly one string.
     */
    public JSONObject startLiveviewWithSize(@Nullable String size) throws IOException {
        try {
            if (size == null) size = "L";
            JSONObject requestJson = new JSONObject()
                    .put("method", "startLiveviewWithSize")
                    .put("params", new JSONArray().put(size))
                    .put("id", id())
                    .put("version", "1.0");
            // The endpoint is looked up again on every call. It is not cached, so it follows
            // whatever findActionListUrl returns at the time.
            String url = findActionListUrl("camera") + "/camera";
            log("Request:  " + requestJson.toString());
            String responseJson = SimpleHttpClient.httpPost(url, requestJson.toString());
            log("Response: " + responseJson);
            // A reply that is not a JSON object fails here and reaches the caller as an
            // IOException.
            return new JSONObject(responseJson);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * The params array keeps the order mode, flag, temperature, and the method does not check any
     * of the three values.
     */
    public JSONObject setWhiteBalance(String whiteBalanceMode, boolean colorTemperatureEnabled, Integer colorTemperature) throws IOException {
        try {
            JSONObject requestJson = new JSONObject()
                    .put("method", "setWhiteBalance")
                    .put("params", new JSONArray().put(whiteBalanceMode).put(colorTemperatureEnabled).put(colorTemperature))
                    .put("id", id())
                    .put("version", "1.0");
            String url = findActionListUrl("camera") + "/camera";
            log("Request:  " + requestJson.toString());
            String responseJson = SimpleHttpClient.httpPost(url, requestJson.toString());
            log("Response: " + responseJson);
            return new JSONObject(responseJson);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * A null rate becomes the string "100". The value is sent as text, not as a number.
     */
    public JSONObject setIsoSpeedRate(@Nullable String isoSpeedRate) throws IOException {
        try {
            if (isoSpeedRate == null) isoSpeedRate = "100";
            JSONObject requestJson = new JSONObject()
                    .put("method", "setIsoSpeedRate")
                    .put("params", new JSONArray().put(isoSpeedRate))
                    .put("id", id())
                    .put("version", "1.0");
            String url = findActionListUrl("camera") + "/camera";
            log("Request:  " + requestJson.toString());
            String responseJson = SimpleHttpClient.httpPost(url, requestJson.toString());
            log("Response: " + responseJson);
            return new JSONObject(responseJson);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * A null size becomes "Original", so exactly one string is always sent.
     */
    public JSONObject setPostviewImageSize(@Nullable String postviewImageSize) throws IOException {
        try {
            if (postviewImageSize == null) postviewImageSize = "Original";
            JSONObject requestJson = new JSONObject()
                    .put("method", "setPostviewImageSize")
                    .put("params", new JSONArray().put(postviewImageSize))
                    .put("id", id())
                    .put("version", "1.0");
            String url = findActionListUrl("camera") + "/camera";
            log("Request:  " + requestJson.toString());
            String responseJson = SimpleHttpClient.httpPost(url, requestJson.toString());
            log("Response: " + responseJson);
            return new JSONObject(responseJson);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * The null default of 2 is applied before the try block. The timer is sent as a JSON number,
     * unlike the string settings above.
     */
    public JSONObject setSelfTimer(@Nullable Integer selfTimer) throws IOException {
        if (selfTimer == null)
            selfTimer = 2;
        try {
            JSONObject requestJson = new JSONObject()
                    .put("method", "setSelfTimer")
                    .put("params", new JSONArray().put(selfTimer))
                    .put("id", id())
                    .put("version", "1.0");
            String url = findActionListUrl("camera") + "/camera";
            log("Request:  " + requestJson.toString());
            String responseJson = SimpleHttpClient.httpPost(url, requestJson.toString());
            log("Response: " + responseJson);
            return new JSONObject(responseJson);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
