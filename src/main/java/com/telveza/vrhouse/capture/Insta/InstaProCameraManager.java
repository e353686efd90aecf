/*
 * Drives a networked camera over HTTP with JSON commands sent to the osc/... paths on HOST.
 * getInfo must run first, because the isSupportApi1 flag it sets decides whether sessions are
 * used, whether sessionId goes into command bodies, which live preview command is sent and how
 * images are downloaded. A photo runs as a callback chain: takePhoto sets options twice, then
 * posts takePicture, polls the status path until the state is done, then hands an open download
 * connection to the caller. Requests run on two AsyncTask types: HttpTask reads the whole reply
 * into a string, and HttpConnectionTask returns the open connection for the caller to read.
 * mSessionId, _status and _connection are shared across these calls, and most public calls begin
 * with stop() to end any live preview.
 */
package com.telveza.vrhouse.capture.Insta;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.telveza.vrhouse.capture.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class InstaProCameraManager {
    /**
     * The default can be overridden with a system property. The value is used as a raw authority
     * by createRequest and is concatenated directly into the URL in getInfo.
     */
    private static String HOST = System.getProperty("vrhouse.instapro.host", "192.168.43.1");
    private static String PATH_EXECUTE = "osc/commands/execute";
    private static String PATH_EXECUTE_STATE = "osc/commands/status";
    private static String PATH_STATUS = "osc/state";
    private static String PATH_INFO = "osc/info";

    /**
     * Null means there is no session. The field is written from callbacks and read by later
     * commands, so volatile keeps the latest id visible across threads.
     */
    volatile private String mSessionId = null;
    private boolean mIsTakingPicture = false;
    /**
     * Set only by getInfo and false until it succeeds. It gates stopSession and startSession, the
     * sessionId in createBody, the getImage path in downloadImage and the preview command name in
     * play.
     */
    private boolean isSupportApi1 = false;
    /**
     * Goes from stopped to loading in play, and to playing once the preview connection arrives. It
     * returns to stopped through stop() or any preview failure. play starts only from stopped, and
     * getBatteryLevel polls only while playing.
     */
    private Status _status = Status.stopped;
    /**
     * Holds the live preview connection so that stop() can disconnect it and end the stream the
     * caller is reading.
     */
    private HttpURLConnection _connection = null;
    private Context _context;

    /**
     * True only on the API level 1 path after startSession stored an id and before stopSession
     * cleared it. On API level 2 it stays false.
     */
    boolean isConnected() {
        return mSessionId != null;
    }

    boolean IsTakingPicture() {
        return mIsTakingPicture;
    }

    private void onDisconnected() {
        mSessionId = null;
    }

    enum Status {
        stopped,
        loading,
        playing
    }

    Status getStatus() {
        return _status;
    }

    public InstaProCameraManager(Context context) {
        this._context = context;
    }

    /**
     * send http request to the camera with given URL
     *
     * @param  param HttpTaskParam object
     */
    @SuppressLint("StaticFieldLeak")
    private void sendRequest(HttpTaskParam param, HttpCallback<String> callback) {
        // Each call runs a fresh task. On success the reply string reaches callback.callback on
        // the main thread in onPostExecute. On failure callback.onException is called from the
        // background thread inside doInBackground.
        new HttpTask(callback).execute(param);
    }

    /**
     * @param  param HttpTaskParam object
     * @param  callback callback to receive HttpURLConnection
     */
    @SuppressLint("StaticFieldLeak")
    private void openConnection(HttpTaskParam param, HttpCallback<HttpURLConnection> callback) {
        new HttpConnectionTask(callback).execute(param);
    }

    /**
     * @param  param HttpTaskParam object
     * @param  callback callback to receive HttpURLConnection
     */
    @SuppressLint("StaticFieldLeak")
    private void openConnection(HttpTaskParam param, HttpCallback<HttpURLConnection> callback,
                                boolean fixedStreamingMode) {
        HttpConnectionTask task = new HttpConnectionTask(callback);
        task.fixedStreamingMode = fixedStreamingMode;
        task.execute(param);
    }

    /**
     * Posts with a null body to the state path, and only while the live preview is playing. In any
     * other state, or when the reply has no state.batteryLevel, neither callback method is called.
     */
    public void getBatteryLevel(HttpCallback<Double> callback) {
        if (_status == Status.playing) {
            sendRequest(createRequest(PATH_STATUS, null), new HttpCallback<String>() {
                @Override
                public void callback(String s) {
                    Map<String, Object> stateObject;
                    try {
                        stateObject = new Gson().fromJson(s, new TypeToken<Map<String, Object>>() {
                        }.getType());
                    } catch (JsonSyntaxException ex) {
                        // HttpTask hands on the whole reply. The retry appends a closing quote and
                        // two braces so that a reply cut inside a string value of the nested
                        // "state" object still parses. A cut anywhere else makes this second parse
                        // throw as well.
                        stateObject = new Gson().fromJson(s + "\"}}", new TypeToken<Map<String, Object>>() {
                        }.getType());
                    }
                    if (stateObject != null && stateObject.containsKey("state")) {
                        Map<String, Object> state = (Map<String, Object>) stateObject.get("state");
                        if (state.containsKey("batteryLevel")) {
                            // Gson turns every JSON number in a Map<String, Object> into a Double,
                            // so this cast holds for a numeric batteryLevel such as 0.85.
                            Double level = (Double) state.get("batteryLevel");
                            if (callback != null) {
                                callback.callback(level);
                            }
                        }
                    }

                }

                @Override
                public void onException(Exception ex) {
                    if (callback != null) {
                        callback.onException(ex);
                    }
                }
            });
        }
    }

    /**
     * Returns without doing anything on API level 2 or when no session is held. Otherwise it stops
     * the preview, posts closeSession and clears the id straight away, without waiting for the
     * reply, which is only logged.
     */
    public void stopSession() {
        if (!isSupportApi1) {
            return;
        }
        if (mSessionId != null) {
            stop();
            // createBody reads mSessionId here, so the id must be cleared only after this point;
            // clearing it earlier would send the close command with a null sessionId.
            Object closeSession = createBody("camera.closeSession", null);
            sendRequest(createRequest(PATH_EXECUTE, closeSession), new HttpCallback<String>() {
                @Override
                public void callback(String s) {
                    Log.i("stopSession", s);
                }

                @Override
                public void onException(Exception ex) {
                    Log.e("stopSession", "Failed", ex);
                }
            });
            mSessionId = null;
        }

    }

    /**
     * Reads 1024 bytes at a time until end of stream, closes the stream and returns the whole body
     * held in memory.
     */
    public static byte[] readInputStream(InputStream inputStream) throws Exception {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, len);
        }
        inputStream.close();
        return outputStream.toByteArray();
    }

    /**
     * Runs on the calling thread: it blocks until the GET to osc/info finishes or fails, with a 6
     * s connect timeout. Any 1 in apiLevel selects API level 1. For example, [1,2] reports "1" and
     * sets isSupportApi1, while [2] reports "2" and clears it.
     */
    public void getInfo(HttpCallback<String> callback) {
        stop();
        HttpURLConnection connection = null;
        try {
            URL url = new URL("http://" + HOST + "/osc/info");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(6000);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            // With a null callback the reply is never read, so isSupportApi1 keeps its previous
            // value.
            if (callback != null) {
                byte[] data = readInputStream(connection.getInputStream());
                String s = new String(data, "UTF-8");
                JSONObject jsonObject = new JSONObject(s);
                try {
                    JSONArray jsonArray = jsonObject.getJSONArray("apiLevel");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        if (jsonArray.getInt(i) == 1) {
                            isSupportApi1 = true;
                            callback.callback("1");
                            return;
                        }
                    }
                    isSupportApi1 = false;
                    callback.callback("2");
                } catch (Exception e) {
                    Log.e("CameraInfo","相机ApiLevel获取不到");
                    isSupportApi1 = true;
                    callback.callback("1");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (callback != null) {
                callback.onException(ex);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * On API level 2 no session is opened: the callback receives "" at once, on the calling
     * thread. On API level 1 the sessionId from results is stored, and the raw reply is passed on
     * whether or not it contained one.
     */
    public void startSession(final HttpCallback<String> callback) {
        if (!isSupportApi1) {
            stop();
            if (callback != null) {
                callback.callback("");
            }
            return;
        }
        stop();
        // The body is built inline rather than through createBody, which would add the current
        // sessionId to parameters on API level 1.
        Map<String, Object> body = new HashMap<>();
        body.put("name", "camera.startSession");
        body.put("parameters", new HashMap<>());
        sendRequest(createRequest(PATH_EXECUTE, body), new HttpCallback<String>() {
            @Override
            public void callback(String s) {
                // fastjson parses a JSON object into a JSONObject, which implements Map, so these
                // casts hold for object replies.
                Map<String, Object> map = (Map<String, Object>) JSON.parse(s);
                if (map != null && map.containsKey("results")) {
                    Map<String, Object> results = (Map<String, Object>) map.get("results");
                    if (results != null && results.containsKey("sessionId")) {
                        mSessionId = results.get(
                                "sessionId").toString();
                        Log.e("CameraSession", "startSession,session = " + mSessionId);
                    }
                }
                if (callback != null) {
                    callback.callback(s);
                }
            }

            @Override
            public void onException(Exception ex) {
                if (callback != null) {
                    callback.onException(ex);
                }
            }
        });
    }

    private HttpTaskParam createRequest(String path, Object body) {
        try {
            String url = new Uri.Builder().scheme("http")
                    .encodedAuthority(HOST)
                    .appendEncodedPath(path)
                    .toString();
            return new HttpTaskParam(new URL(url), body);
        } catch (Exception ex) {
            Log.e("ThetaManager", "Failed to Open Connection", ex);
        }
        return null;
    }

    /**
     * Builds {"name": name, "parameters": {...}}. For example, on API level 1 with session "S",
     * name camera.setOptions and options {captureMode: image}, parameters becomes
     * {"sessionId":"S","options":{"captureMode":"image"}}. On API level 2 sessionId is left out,
     * and with null options there is no options key.
     */
    private Object createBody(String name, Object options) {
        Map<String, Object> body = new HashMap<>();
        body.put("name", name);
        Map<String, Object> parameters = new HashMap<>();
        if (isSupportApi1) {
            parameters.put("sessionId", mSessionId);
        }
        if (options != null) {
            parameters.put("options", options);
        }
        body.put("parameters", parameters);
        return body;
    }

    /**
     * Sends two setOptions commands in order. The second, which sets hdr, aeb and the stitch mode,
     * is sent only after the first succeeds, and the first reply's content is ignored. Only the
     * second reply reaches the caller, and a failure in either step goes to callback.onException.
     */
    private void setOption(HttpCallback<String> callback) {
        Map<String, Object> options = new HashMap<>();
        options.put("captureMode", "image");

        Object optionsBody = createBody("camera.setOptions", options);
        sendRequest(createRequest(PATH_EXECUTE, optionsBody),
                new HttpCallback<String>() {
                    @Override
                    public void callback(String s) {
                        Map<String, Object> options = new HashMap<>();
                        options.put("hdr","on");
                        options.put("aeb","on");
                        options.put("_curPicStitchMode","opticalFlow");
                        HttpTaskParam param = createRequest(PATH_EXECUTE, createBody("camera.setOptions", options));
                        sendRequest(param, new HttpCallback<String>() {
                            @Override
                            public void callback(String s) {
                                if (callback != null) {
                                    callback.callback(s);
                                }
                            }

                            @Override
                            public void onException(Exception ex) {
                                if (callback != null) {
                                    callback.onException(ex);
                                }
                            }
                        });
                    }

                    @Override
                    public void onException(Exception ex) {
                        if (callback != null) {
                            callback.onException(ex);
                        }
                    }
                });

    }

    /**
     * Reports the start-shoot message, then posts takePicture. Polling starts only when the reply
     * has both id and state and the state is inProgress. A reply that is already done, or that
     * lacks either key, ends the chain without calling either callback.
     */
    private void takePhotoInternal(final ProgressCallback pCallback,
                                   final HttpCallback<HttpURLConnection> hCallback) {
        Object takePicture = createBody("camera.takePicture", null);
        HttpTaskParam takePhotoTask = createRequest(PATH_EXECUTE, takePicture);
        if (pCallback != null) {
            pCallback.progress(_context.getString(R.string.startShoot));
        }
        sendRequest(takePhotoTask, new HttpCallback<String>() {
            @Override
            public void callback(String s) {
                Map<String, Object> map = (Map<String, Object>) JSON.parse(s);
                if (map != null && map.containsKey("id") && map.containsKey("state")) {
                    final String imageId = map.get("id").toString();
                    String status = map.get("state").toString();
                    if ("inProgress".equalsIgnoreCase(status)) {
                        checkStatus(imageId, pCallback, new HttpCallback<String>() {
                            @Override
                            public void callback(String result) {
                                // Both fileUri and fileUrl are checked separately, so a reply
                                // carrying both starts two downloads and hCallback receives two
                                // connections.
                                Map<String, Object> map = (Map<String, Object>) JSON.parse(result);
                                if (map != null && map.containsKey("results")) {
                                    Map<String, Object> results = (Map<String, Object>) map.get(
                                            "results");
                                    if (results.containsKey("fileUri")) {
                                        String fileLocation = results.get("fileUri").toString();
                                        downloadImage(fileLocation, pCallback, hCallback);
                                    }

                                    if (results.containsKey("fileUrl")) {
                                        String fileLocation = results.get("fileUrl").toString();
                                        downloadImage(fileLocation, pCallback, hCallback);
                                    }
                                }
                            }

                            @Override
                            public void onException(Exception ex) {
                                if (hCallback != null) {
                                    hCallback.onException(ex);
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onException(Exception ex) {
                if (hCallback != null) {
                    hCallback.onException(ex);
                }
            }
        });
    }

    /**
     * Entry point for a photo: stops the preview, reports the set-properties message, applies the
     * options and then shoots. A failure at any step goes to hCallback.onException.
     */
    public void takePhoto(final ProgressCallback pCallback,
                          final HttpCallback<HttpURLConnection> hCallback) {
        stop();
        if (pCallback != null) {
            pCallback.progress(_context.getString(R.string.setThetaProperty));
        }
        setOption(new HttpCallback<String>() {
            @Override
            public void callback(String s) {
                takePhotoInternal(pCallback, hCallback);
            }

            @Override
            public void onException(Exception ex) {
                if (hCallback != null) {
                    hCallback.onException(ex);
                }
            }
        });
    }

    /**
     * On API level 1 the image is fetched by posting camera.getImage with the file URI, and the
     * opened connection is passed on. Otherwise the returned URL is opened directly with GET. In
     * both cases hCallback receives a connection that has not been read, so the receiver reads it
     * and must disconnect it.
     */
    private void downloadImage(final String url, ProgressCallback callback,
                               final HttpCallback<HttpURLConnection> hCallback) {
        if (isSupportApi1) {
            Map<String, Object> body = new HashMap<>();
            body.put("name", "camera.getImage");
            Map<String, Object> parameters = new HashMap<>();
            body.put("parameters", parameters);
            parameters.put("fileUri", url);
            openConnection(createRequest(PATH_EXECUTE, body), new HttpCallback<HttpURLConnection>() {
                @Override
                public void callback(HttpURLConnection connection) {
                    if (hCallback != null) {
                        hCallback.callback(connection);
                    }
                }

                @Override
                public void onException(Exception ex) {
                    if (hCallback != null) {
                        hCallback.onException(ex);
                    }
                }
            });
        } else {
            // URL.openConnection does not contact the server; the GET is sent when the receiver
            // first reads from the connection, so this branch does no network I/O itself.
            try {
                URL downloadUrl = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) downloadUrl.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(6000);
                connection.setDoInput(true);
                connection.setUseCaches(false);
                if (hCallback != null) {
                    hCallback.callback(connection);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                if (hCallback != null) {
                    hCallback.onException(ex);
                }
            }
        }
    }

    /**
     * Posts to the status path with a takePicture-named body plus the command id. inProgress
     * reports the process-image message and polls again; done passes the full reply to hCallback;
     * any other state is logged and reported as an exception carrying the reply text. There is no
     * limit on the number of polls.
     */
    private void checkStatus(final String imageId, final ProgressCallback pCallback,
                             final HttpCallback<String> hCallback) {
        // The cast relies on createBody returning a HashMap.
        Map<String, Object> body = (Map<String, Object>) createBody("camera.takePicture", null);
        body.put("id", imageId);

        sendRequest(createRequest(PATH_EXECUTE_STATE, body), new HttpCallback<String>() {
            @Override
            public void callback(String s) {
                // A null reply, or one without a state key, ends polling without calling either
                // callback.
                if (s != null) {
                    Map<String, Object> map = (Map<String, Object>) JSON.parse(s);
                    if (map != null && map.containsKey("state")) {
                        String status = map.get("state").toString();
                        if ("inProgress".equalsIgnoreCase(status)) {
                            if (pCallback != null) {
                                pCallback.progress(_context.getString(R.string.processImage));
                            }
                            // The next poll is posted a second later, so the main thread is not held.
                            new Handler(Looper.getMainLooper()).postDelayed(() -> checkStatus(imageId, pCallback, hCallback), 1000);
                        } else if ("done".equalsIgnoreCase(status)) {
                            if (hCallback != null) {
                                hCallback.callback(s);
                            }
                        } else {
                            Log.e("checkStatus", s);
                            if (hCallback != null) {
                                hCallback.onException(new Exception(s));
                            }
                        }
                    }
                }
            }

            @Override
            public void onException(Exception ex) {
                if (hCallback != null) {
                    hCallback.onException(ex);
                }
            }
        });
    }

    /**
     * Starts only from stopped, and the loading state blocks repeated calls while the connection
     * opens. API level 1 sends camera._getLivePreview and API level 2 sends camera.getLivePreview.
     * On success the connection is kept in _connection and its input stream goes to the caller,
     * who reads it until stop() disconnects it.
     */
    void play(final HttpCallback<InputStream> callback) {
        if (_status != Status.stopped) {
            return;
        }

        _status = Status.loading;
        String commandName = isSupportApi1 ? "camera._getLivePreview" : "camera.getLivePreview";

        openConnection(createRequest(PATH_EXECUTE, createBody(commandName, null)),
                new HttpCallback<HttpURLConnection>() {
                    @Override
                    public void callback(HttpURLConnection connection) {
                        if (connection != null) {
                            _status = Status.playing;
                            InputStream stream = null;
                            try {
                                // The connection is stored before the stream is requested, so
                                // stop() can still disconnect it if the caller blocks while
                                // reading.
                                _connection = connection;
                                stream = connection.getInputStream();
                                callback.callback(stream);
                            } catch (IOException ex) {
                                _status = Status.stopped;
                                _connection = null;
                                if (connection != null) {
                                    connection.disconnect();
                                }
                                if (callback != null) {
                                    callback.onException(ex);
                                }
                            }

                        } else {
                            _status = Status.stopped;
                        }
                    }

                    @Override
                    public void onException(Exception ex) {
                        // HttpConnectionTask calls this from doInBackground, so the reset and
                        // callback.onException run on the background thread.
                        _status = Status.stopped;
                        callback.onException(ex);
                    }
                });

    }

    /**
     * stop live view.
     */
    void stop() {
        // The status is set first so that a later play call is accepted. Disconnecting makes reads
        // on the preview stream handed out by play fail or end.
        _status = Status.stopped;
        if (_connection != null) {
            _connection.disconnect();
            _connection = null;
        }
    }

    /**
     * The ordinal values set the key order in fastjson output: sessionId before options here, and
     * name before parameters in CommandBody.
     */
    static class OptionCommanParam extends CommandParam {
        @JSONField(ordinal = 1)
        public Map<String, Object> options;

        public OptionCommanParam() {
        }

        public OptionCommanParam(String sessionId, Map<String, Object> options) {
            super(sessionId);
            this.options = options;
        }
    }

    static class CommandParam {
        @JSONField(ordinal = 0)
        public String sessionId;

        public CommandParam() {
        }

        public CommandParam(String sessionId) {
            this.sessionId = sessionId;
        }
    }

    static class CommandBody {
        @JSONField(ordinal = 0)
        public String name;
        @JSONField(ordinal = 1)
        public CommandParam parameters;

        public CommandBody() {
        }

        public CommandBody(String name, CommandParam parameters) {
            this.name = name;
            this.parameters = parameters;
        }
    }

    /**
     * Pairs the target URL with an optional body, which the tasks serialize with fastjson; a null
     * body sends no payload.
     */
    private class HttpTaskParam {
        URL requestUrl;
        Object body;

        HttpTaskParam(final URL requestUrl, Object body) {
            this.requestUrl = requestUrl;
            this.body = body;
        }
    }

    /**
     * Sends one command with JSON and XSRF headers and returns the whole reply as a string. The
     * connection is always disconnected after the reply has been read or the request has failed.
     */
    private class HttpTask extends AsyncTask<HttpTaskParam, Void, String> {
        private HttpCallback<String> callback;

        public HttpTask(HttpCallback<String> callback) {
            this.callback = callback;
        }

        /**
         * Keeps at most maxLength characters. For example, with maxLength 500 and an 800-character
         * error body read as 500 and then 300, the first read fills the budget to 0 and the loop
         * stops on the next pass, returning 500 characters.
         */
        private String readStream(InputStream stream, int maxLength) throws IOException {
            // Read InputStream using the UTF-8 charset.
            InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
            int bufferLength = maxLength;
            char[] buffer = new char[bufferLength];
            // Create temporary buffer to hold Stream data with specified max length.
            StringBuffer text = new StringBuffer();
            int readLength = bufferLength;
            // Populate temporary buffer with Stream data.
            while ((readLength = reader.read(buffer)) != -1 && bufferLength > 0) {
                if (readLength > bufferLength) {
                    readLength = bufferLength;
                }
                text.append(buffer, 0, readLength);
                bufferLength -= readLength;
            }
            return text.toString();
        }

        /**
         * Any status other than 200 throws an IOException carrying the code and up to 500
         * characters of the error body. A 200 returns the full body decoded as UTF-8.
         */
        private String downloadUrl(HttpURLConnection connection) throws Exception {
            String result = null;
            InputStream stream = null;
            try {
                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Log.e("HttpTask",connection.toString());
                    String output = readStream(connection.getErrorStream(), 500);
                    throw new IOException("HTTP error code: "
                            + String.valueOf(responseCode) + " output: " + output);
                }

                // Otherwise, retrieve the InputStream.
                stream = connection.getInputStream();

                if (stream != null) {
                    result = new String(readInputStream(stream), "UTF-8");
                }
            } catch (Exception ex) {
                Log.e("HttpTask","Error:",ex);
                throw ex;
            } finally {
                // Close Stream.
                if (stream != null) {
                    stream.close();
                }
            }
            return result;
        }

        /**
         * Exactly one callback method fires per request: on any exception onException is called
         * here and null is returned, which onPostExecute skips.
         */
        @Override
        protected String doInBackground(HttpTaskParam... params) {
            HttpURLConnection conn = null;
            try {
                if (params != null && params.length > 0) {
                    HttpTaskParam task = params[0];
                    conn = (HttpURLConnection) task.requestUrl.openConnection();
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json");
                    // CSRF (Cross Site Request Forgery) header
                    conn.setRequestProperty("X-XSRF-Protected", "1");
                    // GET is used only when the URL contains osc/info; commands, status polls and
                    // state queries are all posted.
                    if (params[0].requestUrl.toString().indexOf(
                            PATH_INFO) != -1) {
                        conn.setRequestMethod("GET");
                    } else {
                        conn.setRequestMethod("POST");
                    }
                    if (task.body != null) {
                        // OutputStreamWriter without a charset uses the platform default, which is
                        // UTF-8 on Android.
                        OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
                        writer.write(JSON.toJSONString(task.body));
                        writer.flush();
                        writer.close();
                    }

                    return downloadUrl(conn);
                } else {
                    throw new IllegalArgumentException("params");
                }
            } catch (Exception ex) {
                Log.e("HttpTaks", "Error occured:", ex);
                if (callback != null) {
                    callback.onException(ex);
                }
                return null;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        /**
         * Runs on the main thread. A null result means onException has already been called, so
         * nothing more is done.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (callback != null && result != null) {
                callback.callback(result);
            }
        }
    }

    /**
     * Sends the same kind of request as HttpTask but without the XSRF header, and returns the open
     * connection instead of reading it. On success the receiver owns the connection and must
     * disconnect it; on failure it is disconnected here.
     */
    private class HttpConnectionTask extends AsyncTask<HttpTaskParam, Void, HttpURLConnection> {
        boolean fixedStreamingMode = false;
        private HttpCallback<HttpURLConnection> callback;

        public HttpConnectionTask(HttpCallback<HttpURLConnection> callback) {
            this.callback = callback;
        }

        private String readStream(InputStream stream, int maxLength) throws IOException {
            // Read InputStream using the UTF-8 charset.
            InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
            int bufferLength = maxLength;
            char[] buffer = new char[bufferLength];
            // Create temporary buffer to hold Stream data with specified max length.
            StringBuffer text = new StringBuffer();
            int readLength = bufferLength;
            // Populate temporary buffer with Stream data.
            while ((readLength = reader.read(buffer)) != -1 && bufferLength > 0) {
                if (readLength > bufferLength) {
                    readLength = bufferLength;
                }
                text.append(buffer, 0, readLength);
                bufferLength -= readLength;
            }
            return text.toString();
        }

        /**
         * getResponseCode sends the request and waits for the status line. A status other than 200
         * reads up to 500 characters of the error body, disconnects and throws, so the caller
         * never gets a failed connection.
         */
        private HttpURLConnection openUrl(HttpURLConnection connection) throws IOException {
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.e("HttpTask",connection.toString());
                String output = readStream(connection.getErrorStream(), 500);
                connection.disconnect();
                throw new IOException("HTTP error code: "
                        + String.valueOf(responseCode) + " output: " + output);
            }
            return connection;
        }

        @Override
        protected HttpURLConnection doInBackground(HttpTaskParam... params) {
            HttpURLConnection conn = null;
            try {
                if (params != null && params.length > 0) {
                    HttpTaskParam task = params[0];
                    conn = (HttpURLConnection) task.requestUrl.openConnection();
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    // Fixed-length mode declares a request body of exactly 4096 bytes, so the JSON
                    // written below must then be that long. Only the three-argument openConnection
                    // sets this flag.
                    if (fixedStreamingMode) {
                        conn.setFixedLengthStreamingMode(4096);
                    }
                    conn.setRequestProperty("Content-Type", "application/json");

                    if (params[0].requestUrl.toString().indexOf(
                            PATH_INFO) != -1) {
                        conn.setRequestMethod("GET");
                    } else {
                        conn.setRequestMethod("POST");
                    }

                    // The writer is flushed but not closed, so the connection stays open for the
                    // response to be read.
                    if (task.body != null) {
                        OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
                        writer.write(JSON.toJSONString(task.body));
                        writer.flush();
                    }

                    return openUrl(conn);
                } else {
                    throw new IllegalArgumentException("params");
                }
            } catch (Exception ex) {
                Log.e("HttpTaks", "Error occured:", ex);
                if (conn != null) {
                    conn.disconnect();
                }
                if (callback != null) {
                    callback.onException(ex);
                }
                return null;
            }
        }

        /**
         * Runs on the main thread. A null connection means onException has already been called, so
         * it is skipped.
         */
        @Override
        protected void onPostExecute(HttpURLConnection connection) {
            super.onPostExecute(connection);
            if (callback != null && connection != null) {
                callback.callback(connection);
            }
        }
    }

    /**
     * Each request ends in one of these two methods. callback runs on the main thread for task
     * results, while onException may run on a task's background thread or on the caller's thread
     * in getInfo and downloadImage.
     */
    public interface HttpCallback<T> {
        void callback(T result);

        void onException(Exception ex);
    }

    /**
     * Receives localized resource strings: the set-properties message, the start-shoot message and
     * a process-image message on each inProgress poll.
     */
    public interface ProgressCallback {
        void progress(String message);
    }
}
