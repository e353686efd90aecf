/*
 * Drives a networked spherical camera over HTTP: each request goes to HOST plus one of four paths,
 * and commands are JSON bodies sent through AsyncTask subclasses whose results come back on the
 * main thread through HttpCallback. getInfo should run first, because the isSupportApi1 flag it
 * sets decides whether sessions are opened, whether createBody adds a sessionId, which preview
 * command play sends and how downloadImage fetches a file. takePhoto chains setOption's two option
 * calls, the capture command, one-second status polling in checkStatus and downloadImage, which
 * hands the caller an HTTP connection to read. play and stop share _status and _connection to open
 * and tear down the live preview stream.
 */
package com.telveza.vrhouse.capture.ThetaS;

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

public class ThetaCameraManager {
    /**
     * Read from a system property, with a fixed default; static, so every instance and both
     * createRequest and getInfo use the same camera address.
     */
    private static String HOST = System.getProperty("vrhouse.theta.host", "192.168.1.1");
    private static String PATH_EXECUTE = "osc/commands/execute";
    private static String PATH_EXECUTE_STATE = "osc/commands/status";
    private static String PATH_STATUS = "osc/state";
    /**
     * HttpTask and HttpConnectionTask send GET when a request URL contains this path and POST for
     * everything else.
     */
    private static String PATH_INFO = "osc/info";//查看是否支持新api和内核版本
    private Context _context;
    /**
     * Null means no session; set from a startSession reply and cleared by stopSession or
     * onDisconnected. Volatile because it is written in main-thread callbacks and read when
     * building request bodies.
     */
    private volatile String mSessionId = null;
    private boolean mIsTakingPicture = false;
    /**
     * Written only by getInfo; read by stopSession, startSession, createBody, downloadImage and
     * play to choose between their two request styles.
     */
    private boolean isSupportApi1 = false;//是否支持新api默认不支持

    public ThetaCameraManager(Context context) {
        _context = context;
    }

    /**
     * True only after a startSession reply carried a sessionId and before stopSession or
     * onDisconnected cleared it.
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

    /**
     * play moves stopped to loading and then to playing; stop, or any failed load, returns it to
     * stopped.
     */
    enum Status {
        stopped,
        loading,
        playing
    }

    /**
     * getBatteryLevel sends a request only in playing, and play starts only from stopped.
     */
    private Status _status = Status.stopped;

    Status getStatus() {
        return _status;
    }

    /**
     * One request: the target URL and an optional body that the tasks serialize with fastjson; a
     * null body means nothing is written.
     */
    private class HttpTaskParam {
        URL requestUrl;
        Object body;

        HttpTaskParam(URL requestUrl, Object body) {
            this.requestUrl = requestUrl;
            this.body = body;
        }
    }

    /**
     * Runs one request off the main thread and yields the whole reply body as text; the text or
     * the caught exception reaches the callback in onPostExecute.
     */
    private class HttpTask extends AsyncTask<HttpTaskParam, Void, String> {
        private HttpCallback<String> callback;
        private Exception exception;

        public HttpTask(HttpCallback<String> callback) {
            super();
            this.callback = callback;
        }

        /**
         * Keeps at most maxReadSize characters, decoded as UTF-8. With a budget of 500 and reads
         * of 300 then 400 characters, 300 are kept, the budget drops to 200, the second read is
         * clipped to 200 and the loop ends because the budget is zero.
         */
        private String readStream(InputStream stream, int maxReadSize) throws IOException {
            Reader reader;
            reader = new InputStreamReader(stream, "UTF-8");
            char[] rawBuffer = new char[maxReadSize];
            StringBuffer buffer = new StringBuffer();
            int readSize;
            while ((readSize = reader.read(rawBuffer)) != -1 && maxReadSize > 0) {
                if (readSize > maxReadSize) readSize = maxReadSize;
                buffer.append(rawBuffer, 0, readSize);
                maxReadSize -= readSize;
            }
            return buffer.toString();
        }

        /**
         * Non-200 replies become an IOException carrying the status and up to 500 characters of
         * the error body; a 200 reply is read in full and decoded as UTF-8.
         */
        private String downloadUrl(HttpURLConnection conn) throws Exception {
            int status = 0;
            InputStream stream = null;
            try {
                status = conn.getResponseCode();
                // getResponseCode is what actually sends the request, so a body written earlier
                // has already gone out by this point.
                if (status != HttpURLConnection.HTTP_OK) {
                    Log.e("HttpTask", conn.toString());
                    String data = readStream(conn.getErrorStream(), 500);
                    throw new IOException("HTTP error code: " + status + " output: " + data);
                }
                stream = conn.getInputStream();
                String contentAsString = null;
                if (stream != null)
                    contentAsString = new String(readInputStream(stream), "UTF-8");
                // Null when the connection gives no stream; onPostExecute then has neither result
                // nor exception and calls neither callback method.
                return contentAsString;
            } catch (Exception ex) {
                Log.e("HttpTask", "Error:", ex);
                throw ex;
            } finally {
                // Makes sure that the InputStream is closed after the app is
                // finished using it.
                if (stream != null) {
                    stream.close();
                }
            }
        }

        @Override
        protected String doInBackground(HttpTaskParam... params) {
            HttpURLConnection connection = null;
            try {
                // Only the first parameter is used; any further ones are ignored.
                if (params == null || params.length <= 0)
                    throw new IllegalArgumentException("params");
                HttpTaskParam param = params[0];
                connection = (HttpURLConnection) params[0].requestUrl.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);

                connection.setRequestProperty("Content-Type", "application/json");
                // Sent with every HttpTask request; HttpConnectionTask does not add this header.
                connection.setRequestProperty("X-XSRF-Protected", "1");
                // A substring match on the full URL, so any URL containing the info path is
                // fetched with GET.
                if (params[0].requestUrl.toString().indexOf(PATH_INFO) != -1) {
                    connection.setRequestMethod("GET");
                } else {
                    connection.setRequestMethod("POST");
                }
                // fastjson turns both plain maps and the annotated command classes into the JSON
                // body.
                if (param.body != null) {
                    OutputStreamWriter outWriter = new OutputStreamWriter(connection.getOutputStream());
                    outWriter.write(JSON.toJSONString(param.body));
                    outWriter.flush();
                    outWriter.close();
                }
                return downloadUrl(connection);
            } catch (Exception ex) {
                Log.e("HttpTaks", "Error occured:", ex);
                // The error is kept for onPostExecute, so onException runs on the main thread
                // like callback.
                exception = ex;
                return null;
            } finally {
                // The reply has already been read into a String here, so releasing the connection
                // loses nothing.
                if (connection != null) connection.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread; a non-null result takes precedence over a stored exception.
            if (this.callback != null && result != null) callback.callback(result);
            else if (this.callback != null && exception != null) callback.onException(exception);
        }
    }

    /**
     * Sets up the request the same way as HttpTask but stops after the status check and returns
     * the open connection, so the callback reads the body itself (image or preview stream) and
     * owns the disconnect.
     */
    private class HttpConnectionTask extends AsyncTask<HttpTaskParam, Void, HttpURLConnection> {
        private HttpCallback<HttpURLConnection> callback;
        private Exception exception;
        /**
         * Set by the three-argument openConnection before execute, because doInBackground reads
         * it; when true the request body is declared as 4 * 1024 = 4096 bytes.
         */
        boolean fixedStreamingMode = false;

        public HttpConnectionTask(HttpCallback<HttpURLConnection> callback) {
            super();
            this.callback = callback;
        }

        private String readStream(InputStream stream, int maxReadSize) throws IOException {
            Reader reader;
            reader = new InputStreamReader(stream, "UTF-8");
            char[] rawBuffer = new char[maxReadSize];
            StringBuffer buffer = new StringBuffer();
            int readSize;
            while ((readSize = reader.read(rawBuffer)) != -1 && maxReadSize > 0) {
                if (readSize > maxReadSize) readSize = maxReadSize;
                buffer.append(rawBuffer, 0, readSize);
                maxReadSize -= readSize;
            }
            return buffer.toString();
        }

        /**
         * On 200 the connection comes back with its body unread; otherwise up to 500 characters of
         * the error body are kept, the connection is dropped and an IOException is thrown.
         */
        private HttpURLConnection openUrl(HttpURLConnection conn) throws IOException {
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                Log.e("HttpTask", conn.toString());
                String data = readStream(conn.getErrorStream(), 500);
                conn.disconnect();
                throw new IOException("HTTP error code: " + status + " output: " + data);
            }
            return conn;
        }

        @Override
        protected HttpURLConnection doInBackground(HttpTaskParam... params) {
            HttpURLConnection connection = null;
            try {
                if (params == null || params.length <= 0)
                    throw new IllegalArgumentException("params");
                HttpTaskParam param = params[0];
                connection = (HttpURLConnection) param.requestUrl.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                if (fixedStreamingMode) {
                    connection.setFixedLengthStreamingMode(4 * 1024);
                }
                connection.setRequestProperty("Content-Type", "application/json");
                if (params[0].requestUrl.toString().indexOf(PATH_INFO) != -1) {
                    connection.setRequestMethod("GET");
                } else {
                    connection.setRequestMethod("POST");
                }

                // The writer is only flushed here; the connection must stay open for the caller.
                if (param.body != null) {
                    OutputStreamWriter outWriter = new OutputStreamWriter(connection.getOutputStream());
                    outWriter.write(JSON.toJSONString(param.body));
                    outWriter.flush();
                }
                return openUrl(connection);
            } catch (Exception ex) {
                Log.e("HttpTaks", "Error occured:", ex);
                // On failure no caller receives the connection, so it is released here before the
                // error is kept for onPostExecute.
                if (connection != null) {
                    connection.disconnect();
                }
                exception = ex;
                return null;
            }
        }

        @Override
        protected void onPostExecute(HttpURLConnection conn) {
            if (this.callback != null && conn != null) callback.callback(conn);
            else if (this.callback != null && exception != null) callback.onException(exception);
        }
    }

    /**
     * A new task for every request, since an AsyncTask instance may be executed only once.
     */
    private void sendRequest(HttpTaskParam param, HttpCallback<String> callback) {
        HttpTask task = new HttpTask(callback);
        task.execute(param);
    }

    private void openConnection(HttpTaskParam param, HttpCallback<HttpURLConnection> callback) {
        HttpConnectionTask task = new HttpConnectionTask(callback);
        task.execute(param);

    }

    /**
     * Same as the two-argument form, with the fixed-length flag applied before the task starts.
     */
    private void openConnection(HttpTaskParam param, HttpCallback<HttpURLConnection> callback, boolean fixedStreamingMode) {
        HttpConnectionTask task = new HttpConnectionTask(callback);
        task.fixedStreamingMode = fixedStreamingMode;
        task.execute(param);

    }

    /**
     * Reads the battery level from the state endpoint, and only while the preview is playing; if
     * the reply lacks state or batteryLevel, hCallback is never called.
     */
    public void getBatteryLevel(final HttpCallback<Double> hCallback) {
        if (_status != Status.playing) return;
        HttpTaskParam param = createRequest(PATH_STATUS, null);
        sendRequest(param, new HttpCallback<String>() {
            @Override
            public void callback(String data) {
                Map<String, Object> result = null;
                try {
                    // Gson gives numbers inside a Map of Object as Double, which the cast to
                    // Double further down depends on.
                    result = new Gson().fromJson(data, new TypeToken<Map<String, Object>>() {
                    }.getType());
                } catch (JsonSyntaxException e) {
                    // A state reply that does not parse is retried once with a closing quote and
                    // two braces appended, to close a string and the two enclosing objects.
                    result = new Gson().fromJson(data + "\"}}", new TypeToken<Map<String, Object>>() {
                    }.getType());
                }
                // A reply that parses to null ends here without telling hCallback.
                if (result == null) return;
                if (result.containsKey("state")) {
                    Map<String, Object> state = (Map<String, Object>) result.get("state");
                    if (state.containsKey("batteryLevel")) {
                        Double batteryLevel = (Double) state.get("batteryLevel");
                        if (hCallback != null) hCallback.callback(batteryLevel);
                    }
                }
            }

            @Override
            public void onException(Exception ex) {
                if (hCallback != null) hCallback.onException(ex);
            }
        });
    }

    /**
     * Does nothing unless level 1 is supported and a session is open; stops the preview, sends
     * closeSession and clears the session id without waiting for the reply.
     */
    public void stopSession() {
        if (isSupportApi1 == false) return;
        if (mSessionId == null) return;
        stop();
        // Built while mSessionId is still set, so the body carries the id of the session being
        // closed.
        Object request = createBody("camera.closeSession", null);
        HttpTaskParam param = createRequest(PATH_EXECUTE, request);
        sendRequest(param, new HttpCallback<String>() {
            @Override
            public void callback(String data) {
                Log.i("stopSession", data);
            }

            @Override
            public void onException(Exception ex) {
                Log.e("stopSession", "Failed", ex);
            }
        });
        // Cleared at once, so isConnected is false even if the close request later fails.
        mSessionId = null;
    }

    /**
     * 从输入流中获取字节数组
     *
     * @throws Exception
     */
    public static byte[] readInputStream(InputStream inputStream) throws Exception {
        byte[] buffer = new byte[1024];
        int len = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while ((len = inputStream.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        inputStream.close();
        return bos.toByteArray();
    }

    /**
     * Unlike the other requests this one runs on the calling thread. It stops the preview, fetches
     * the info JSON and reports "1" when apiLevel contains 1, "2" when it does not, and also "1"
     * when apiLevel cannot be read.
     */
    public void getInfo(HttpCallback<String> callback) {
        stop();
        try {
            URL reqUrl = new URL("http://" + HOST + "/" + PATH_INFO);
            HttpURLConnection conn = (HttpURLConnection) reqUrl.openConnection();
            conn.setRequestMethod("GET");
            // Only a connect timeout is set; no read timeout is set on this connection.
            conn.setConnectTimeout(6 * 1000);
            conn.setDoInput(true);
            conn.setUseCaches(false);// 不缓存
            // getInputStream is what sends the request, so with a null callback nothing is sent
            // and isSupportApi1 keeps its value.
            if (callback != null) {
                InputStream inStream = conn.getInputStream();
                byte[] bt = readInputStream(inStream);
                conn.disconnect();
                String jstr = new String(bt, "UTF-8");
                JSONObject info = new JSONObject(jstr);
                //解析apiLevel中是否包含1
                try {
                    // With apiLevel [2, 1] the loop finds 1 at index 1 and reports "1"; with [2]
                    // it runs off the end and reports "2".
                    JSONArray apiLevels = info.getJSONArray("apiLevel");
                    for (int index = 0; index < apiLevels.length(); index++) {
                        if (apiLevels.getInt(index) == 1) {
                            isSupportApi1 = true;
                            callback.callback("1");
                            return;
                        }
                    }
                    isSupportApi1 = false;
                    callback.callback("2");
                } catch (Exception e) {
                    Log.e("ThetaApi", "相机ApiLevel获取不到");
                    isSupportApi1 = true;
                    callback.callback("1");
                }
            }
        } catch (Exception e) {
            // Connection or JSON errors leave isSupportApi1 unchanged and go to onException.
            e.printStackTrace();
            if (callback != null) {
                callback.onException(e);
            }
        }
    }

    /**
     * Without level 1 support it only stops the preview and reports an empty string. Otherwise it
     * sends startSession, keeps any returned sessionId, and passes the raw reply to the caller
     * whether or not an id was found.
     */
    public void startSession(final HttpCallback<String> callback) {
        if (isSupportApi1 == false) {
            stop();
            if (callback != null) callback.callback("");
            return;
        }
        stop();
        Map<String, Object> param = new HashMap<>();
        param.put("name", "camera.startSession");
        param.put("parameters", new HashMap<>());
        // The body is built by hand instead of through createBody, so no sessionId key is sent
        // while the session is being opened.
        sendRequest(createRequest(PATH_EXECUTE, param), new HttpCallback<String>() {
            @Override
            public void callback(String data) {
                // fastjson gives a JSONObject for an object reply, which implements Map and makes
                // this cast work.
                Map<String, Object> result = (Map<String, Object>) JSON.parse(data);
                if (result != null && result.containsKey("results")) {
                    Map<String, Object> results = (Map<String, Object>) result.get("results");
                    if (results != null && results.containsKey("sessionId")) {
                        mSessionId = results.get("sessionId").toString();
                        Log.e("ThetaSession", "startSession,session = " + mSessionId);
                    }
                }
                if (callback != null) callback.callback(data);
            }

            @Override
            public void onException(Exception ex) {
                if (callback != null) callback.onException(ex);
            }
        });
    }

    private HttpTaskParam createRequest(String url, Object body) {
        try {
            // encodedAuthority keeps a host:port value from the property as it is, and
            // appendEncodedPath keeps the slashes inside the path.
            String uri = new Uri.Builder().scheme("http")
                    .encodedAuthority(HOST)
                    .appendEncodedPath(url)
                    .toString();
            return new HttpTaskParam(new URL(uri), body);
        } catch (Exception e) {
            Log.e("ThetaManager", "Failed to Open Connection", e);
            return null;
        }
    }

    /**
     * Produces {"name": command, "parameters": {...}}, where parameters is always present but may
     * be empty. For example, with level 1, session "S" and options {captureMode: image},
     * parameters becomes {"sessionId": "S", "options": {"captureMode": "image"}}.
     */
    private Object createBody(String command, Object options) {
        Map<String, Object> body = new HashMap<>();
        body.put("name", command);
        Map<String, Object> param = new HashMap<>();
        if (isSupportApi1) {
            param.put("sessionId", mSessionId);
        }
        if (options != null) {
            param.put("options", options);
        }
        body.put("parameters", param);
        return body;
    }

    /**
     * Sends two setOptions commands one after the other: capture mode first, then filter and
     * exposure. The second goes out only after the first reply arrives, whatever that reply says,
     * and the callback receives the second reply.
     */
    private void setOption(final HttpCallback<String> callback) {
        Map<String, Object> options = new HashMap<>();
        options.put("captureMode", "image");
        HttpTaskParam param = createRequest(PATH_EXECUTE, createBody("camera.setOptions", options));
        sendRequest(param, new HttpCallback<String>() {
            @Override
            public void callback(String data) {
                Map<String, Object> options = new HashMap<>();
                // These three options travel in a separate second command, after the capture mode
                // has been set.
                options.put("_filter", "hdr");
                options.put("exposureProgram", 2);
                options.put("exposureCompensation", 0);
                HttpTaskParam param = createRequest(PATH_EXECUTE, createBody("camera.setOptions", options));
                sendRequest(param, new HttpCallback<String>() {
                    @Override
                    public void callback(String data) {
                        if (callback != null) {
                            callback.callback(data);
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
     * Stops the preview, reports progress, applies the options and then takes the picture.
     * hCallback finally receives an HttpURLConnection whose body is the image, and the caller
     * reads it and disconnects it.
     */
    public void takePhoto(final ProgressCallback pCallback, final HttpCallback<HttpURLConnection> hCallback) {
        stop();
        if (pCallback != null)
            pCallback.progress(_context.getString(R.string.setThetaProperty));

        setOption(new HttpCallback<String>() {
            @Override
            public void callback(String data) {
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
     * Sends takePicture and follows the command id through checkStatus until the reply holds a
     * file, then hands that file to downloadImage.
     */
    private void takePhotoInternal(final ProgressCallback pCallback, final HttpCallback<HttpURLConnection> hCallback) {
        Object body = createBody("camera.takePicture", null);
        HttpTaskParam param = createRequest(PATH_EXECUTE, body);
        if (pCallback != null)
            pCallback.progress(_context.getString(R.string.startShoot));

        sendRequest(param, new HttpCallback<String>() {
            @Override
            public void callback(String data) {
                Map<String, Object> result = (Map<String, Object>) JSON.parse(data);
                if (result == null) return;
                // A reply without both an id and a state cannot be polled, so it is reported as an
                // exception holding the raw reply.
                if (result.containsKey("id") && result.containsKey("state")) {
                    final String commandId = result.get("id").toString();
                    String state = result.get("state").toString();
                    // An "inProgress" or "done" reply leads on to the status, which holds the
                    // files. Any other reply is reported to hCallback as an exception.
                    if ("inProgress".equalsIgnoreCase(state) || "done".equalsIgnoreCase(state)) {
                        checkStatus(commandId, pCallback, new HttpCallback<String>() {
                            @Override
                            public void callback(String data) {
                                Map<String, Object> result = (Map<String, Object>) JSON.parse(data);
                                if (result == null) return;
                                if (result.containsKey("results")) {
                                    Map<String, Object> results = (Map<String, Object>) result.get("results");
                                    // If the results held both fileUri and fileUrl, downloadImage
                                    // would run twice and hCallback would receive two connections.
                                    if (results.containsKey("fileUri")) {
                                        String fileUri = results.get("fileUri").toString();
                                        downloadImage(fileUri, pCallback, hCallback);
                                    }
                                    if (results.containsKey("fileUrl")) {
                                        String fileUrl = results.get("fileUrl").toString();
                                        downloadImage(fileUrl, pCallback, hCallback);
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
                    } else if (hCallback != null) {
                        hCallback.onException(new Exception(data));
                    }
                } else if (hCallback != null) {
                    hCallback.onException(new Exception(data));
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
     * With level 1 the image is requested by a getImage command and the connection arrives after a
     * 200 check. Otherwise the value is used as a full URL, and a GET connection is only
     * configured and passed on at once, so the caller's first read sends the request.
     */
    private void downloadImage(String fileUri, ProgressCallback callback, final HttpCallback<HttpURLConnection> hCallback) {

        if (isSupportApi1) {
            Map<String, Object> request = new HashMap<>();
            request.put("name", "camera.getImage");
            Map<String, Object> param = new HashMap<>();
            request.put("parameters", param);
            // The parameters map was already put into request; filling it afterwards still reaches
            // the body because the same map object is shared.
            param.put("fileUri", fileUri);

            HttpTaskParam hparam = createRequest(PATH_EXECUTE, request);
            openConnection(hparam, new HttpCallback<HttpURLConnection>() {
                @Override
                public void callback(HttpURLConnection data) {
                    if (hCallback != null) {
                        hCallback.callback(data);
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
            try {
                // Needs an absolute URL; a malformed value raises an exception that goes to
                // onException.
                URL reqUrl = new URL(fileUri);
                HttpURLConnection conn = (HttpURLConnection) reqUrl.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(6 * 1000);
                conn.setDoInput(true);
                conn.setUseCaches(false);// 不缓存
                // The connection is not connected or checked here; an HTTP error shows up only
                // when the caller reads from it.
                if (hCallback != null) {
                    hCallback.callback(conn);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (hCallback != null) {
                    hCallback.onException(e);
                }
            }
        }
    }

    /**
     * Polls the status endpoint for one command id. inProgress reports progress and polls again
     * one second later, done passes the full reply to hCallback, and any other state becomes an
     * exception. Polls continue as long as the reply says inProgress.
     */
    private void checkStatus(final String commandId, final ProgressCallback callback, final HttpCallback<String> hCallback) {
        // The cast holds because createBody builds a HashMap; the id is added beside name and
        // parameters.
        Map<String, Object> status = (Map<String, Object>) createBody("camera.takePicture", null);
        status.put("id", commandId);
        HttpTaskParam hparam = createRequest(PATH_EXECUTE_STATE, status);

        sendRequest(hparam, new HttpCallback<String>() {
            @Override
            public void callback(String data) {
                if (data == null) return;
                Map<String, Object> result = (Map<String, Object>) JSON.parse(data);
                if (result == null) return;
                // A reply without a state key ends the chain without calling hCallback.
                if (result.containsKey("state")) {
                    String state = result.get("state").toString();
                    if ("inProgress".equalsIgnoreCase(state)) {
                        if (callback != null)
                            callback.progress(_context.getString(R.string.processImage));
                        // This callback runs in onPostExecute, so the next poll is posted to the
                        // main thread one second later instead of sleeping on it.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Each poll builds a new request with the same id, callback and
                                // hCallback.
                                checkStatus(commandId, callback, hCallback);
                            }
                        }, 1000);
                    } else if ("done".equalsIgnoreCase(state)) {
                        if (hCallback != null) {
                            hCallback.callback(data);
                        }
                    } else {
                        Log.e("checkStatus", data);
                        if (hCallback != null) {
                            hCallback.onException(new Exception(data));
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
     * Starts the live preview only from stopped, marking loading until the streaming connection
     * arrives. The connection is then kept in _connection so stop can close it, and its input
     * stream goes to the callback.
     */
    void play(final HttpCallback<InputStream> callback) {
        if (_status != Status.stopped) return;
        _status = Status.loading;
        // The command name depends on the level chosen by getInfo.
        String command = isSupportApi1 ? "camera._getLivePreview" : "camera.getLivePreview";
        HttpTaskParam param = createRequest(PATH_EXECUTE, createBody(command, null));
        openConnection(param, new HttpCallback<HttpURLConnection>() {
            @Override
            public void callback(HttpURLConnection data) {
                // stop sets the status back to stopped, so anything other than loading means the
                // request was cancelled while in flight.
                if (data != null && _status != Status.loading) {
                    // stop came while the preview was loading, so it is not wanted any more.
                    data.disconnect();
                } else if (data != null) {
                    _status = Status.playing;
                    try {
                        // Stored before the callback runs, so a stop called from inside the
                        // callback can still disconnect it.
                        _connection = data;
                        callback.callback(data.getInputStream());
                    } catch (IOException e) {
                        _status = Status.stopped;
                        _connection = null;
                        if (data != null) {
                            data.disconnect();
                        }
                        if (callback != null)
                            callback.onException(e);
                    }
                } else {
                    // No connection and no exception still returns the status to stopped, so play
                    // can be called again.
                    _status = Status.stopped;
                }
            }

            @Override
            public void onException(Exception ex) {
                // Reset before notifying, so the caller may retry play from inside onException.
                _status = Status.stopped;
                callback.onException(ex);
            }
        });
    }

    /**
     * The only connection this class keeps open: set by play on success and cleared by stop.
     */
    private HttpURLConnection _connection = null;

    /**
     * Called first by getInfo, startSession, stopSession and takePhoto, so the preview is closed
     * before those requests. Setting the status before disconnecting also makes a play still
     * loading discard its connection when it arrives.
     */
    void stop() {
        _status = Status.stopped;
        if (_connection != null) {
            _connection.disconnect();
            _connection = null;
        }
    }

    /**
     * For requests that go through the AsyncTask classes, both methods run on the main thread;
     * some paths end without calling either.
     */
    public interface HttpCallback<T> {
        void callback(T data);

        void onException(Exception ex);
    }

    /**
     * Receives localized strings from the app's resources as each step of a photo begins.
     */
    public interface ProgressCallback {
        void progress(String message);
    }

    /**
     * Typed form of a command's parameters; the ordinal makes fastjson write sessionId first.
     */
    static class CommandParam {
        public CommandParam() {

        }

        public CommandParam(String sessionId) {
            this.sessionId = sessionId;
        }

        /**
         * ordinal 0 places this field first in the serialized object.
         */
        @JSONField(ordinal = 0)
        public String sessionId;
    }

    /**
     * Adds options after sessionId, as ordinal 1.
     */
    static class OptionCommanParam extends CommandParam {
        public OptionCommanParam() {
        }

        public OptionCommanParam(String sessionId, Map<String, Object> options) {
            super(sessionId);
            this.options = options;
        }

        @JSONField(ordinal = 1)
        public Map<String, Object> options;
    }

    /**
     * Typed form of a command body, with name serialized before parameters; the same shape that
     * createBody builds as a map.
     */
    static class CommandBody {
        public CommandBody() {
        }

        public CommandBody(String name, CommandParam param) {
            this.name = name;
            this.parameters = param;
        }

        @JSONField(ordinal = 0)
        public String name;
        @JSONField(ordinal = 1)
        public CommandParam parameters;
    }
}
