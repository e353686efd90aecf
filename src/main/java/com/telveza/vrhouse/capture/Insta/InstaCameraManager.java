/*
 * Drives a networked camera with JSON commands over HTTP to HOST and reports back through
 * callbacks. takePhoto sets capture options, posts camera.takePicture, then checkStatus polls the
 * command status once a second until it reports done, and the resulting file URLs become unopened
 * GET connections handed to the caller with an index. Command and state requests go through
 * HttpTask, which does the network work on an AsyncTask worker and delivers the body on the main
 * thread, while getInfo blocks its calling thread instead. The _status and _connection fields are
 * shared state that stop() resets, and getInfo calls stop() before querying.
 */
package com.telveza.vrhouse.capture.Insta;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSON;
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
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class InstaCameraManager {
    // CALLBACK
    public interface HttpCallback<T> {
        /**
         * Receives the result of a successful request; a failed request goes to onException
         * instead.
         */
        void callback(T result);

        /**
         * Called for network and non-200 failures, and in getInfo also for parse failures; when
         * raised inside an HttpTask it runs on the worker thread, not the main thread.
         */
        void onException(Exception e);
    }

    public interface HttpDownLoadCallback<T> {
        /**
         * index tells which file of one capture the connection belongs to: 0 upward for the
         * entries of a _fileGroup list, 3 for a single fileUrl.
         */
        void callback(T result, int index);

        void onException(Exception e);
    }

    public interface ProgressCallback {
        /**
         * Receives status text read from string resources as each capture stage starts.
         */
        void progress(String text);
    }

    // API COMMANDS
    private static String HOST = System.getProperty("vrhouse.insta.host", "192.168.42.1");
    /**
     * Besides naming the info endpoint, this path picks the HTTP method: both tasks send GET for
     * any URL containing it and POST otherwise.
     */
    private static String PATH_INFO = "osc/info";
    private static String PATH_EXECUTE = "osc/commands/execute";
    private static String PATH_STATUS = "osc/state";
    /**
     * Polled by checkStatus with a command id to follow a running takePicture.
     */
    private static String PATH_EXECUTE_STATE = "osc/commands/status";
    private boolean mIsTakingPicture = false;

    // HOST MANAGER
    private Status _status = Status.stopped;

    Status getStatus() {
        return _status;
    }

    enum Status {
        stopped,
        loading,
        playing,
    }

    private Context _context = null;
    /**
     * Released only by stop(), which disconnects and clears it.
     */
    private HttpURLConnection _connection = null;

    /**
     * The context is used only to read progress strings from resources.
     */
    public InstaCameraManager(Context context) {
        _context = context;
    }

    /**
     * Each request needs a new HttpTask, since an AsyncTask instance can run only once; callback
     * gets the response body on the main thread.
     */
    private void sendRequest(HttpTaskParam param, HttpCallback<String> callback) {
        new HttpTask(callback).execute(param);
    }

    private void openConnection(HttpTaskParam param, HttpCallback<HttpURLConnection> callback) {
        new HttpConnectionTask(callback).execute(param);
    }

    /**
     * Hands the callback the connection itself, still open after a 200 reply; fixedLength switches
     * the task to fixed-length streaming of the request body.
     */
    private void openConnection(HttpTaskParam param, HttpCallback<HttpURLConnection> callback, boolean fixedLength) {
        HttpConnectionTask task = new HttpConnectionTask(callback);
        task.fixedStreamingMode = fixedLength;
        task.execute(param);
    }

    // API
    public void getBatteryLevel(final HttpCallback<Double> hCallback) {
        // Posts to osc/state with no body and reads state.batteryLevel from the reply; if either
        // key is missing, neither callback is invoked.
        sendRequest(createRequest(PATH_STATUS, null), new HttpCallback<String>() {
            @Override
            public void callback(String s) {
                Map<String, Object> stateObject = null;
                try {
                    stateObject = new Gson().fromJson(s, new TypeToken<Map<String, Object>>() {
                    }.getType());
                } catch (JsonSyntaxException e) {
                    // A state body that does not parse is retried once with a closing quote and two
                    // closing braces appended.
                    stateObject = new Gson().fromJson(s + "\"}}", new TypeToken<Map<String, Object>>() {
                    }.getType());
                }
                if (stateObject != null && stateObject.containsKey("state")) {
                    // Gson parses nested JSON objects in an untyped map into Map instances, so
                    // this cast holds for an object-valued state.
                    Map<String, Object> state = (Map<String, Object>) stateObject.get("state");
                    if (state.containsKey("batteryLevel")) {
                        // Gson turns JSON numbers in an untyped map into Double, so a level such
                        // as 0.67 arrives as the Double 0.67 and this cast holds.
                        Double battery = (Double) state.get("batteryLevel");
                        if (hCallback != null) {
                            hCallback.callback(battery);
                        }
                    }
                }

            }

            @Override
            public void onException(Exception e) {
                if (hCallback != null) {
                    hCallback.onException(e);
                }
            }
        });
    }

    /**
     * InputStream -> byte[]
     **/
    public static byte[] readInputStream(InputStream in) throws Exception {
        // Copies the stream in 1024-byte chunks until read returns -1, then closes it; an empty
        // stream yields a zero-length array.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Runs synchronously on the calling thread with a 6-second connect timeout, so it must be
     * called from a thread that may do network I/O on Android.
     */
    public void getInfo(final HttpCallback<String> callback) {

        // Clears the playback status and drops any held connection before the query.
        stop();
        HttpURLConnection conn = null;
        try {
            URL url = new URL("http://" + HOST + "/osc/info");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");//GET表示从服务器获取数据
            conn.setConnectTimeout(6000);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            // With no callback the connection is never used for a request, since openConnection
            // alone does not contact the host.
            if (callback != null) {
                InputStream in = conn.getInputStream();
                byte[] data = readInputStream(in);
                String content = new String(data, "UTF-8");
                JSONObject jsonObject = new JSONObject(content);
                // The reply must hold an apiLevel array; for example [1, 2] answers "1", while [2]
                // or [] answers "2". A missing key throws a JSONException, which reaches
                // onException.
                JSONArray array = jsonObject.getJSONArray("apiLevel");
                for (int i = 0; i < array.length(); i++) {
                    if (array.getInt(i) == 1) {
                        callback.callback("1");
                        return;
                    }
                }
                callback.callback("2");
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onException(e);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    // HTTP PARAM
    private class HttpTaskParam {

        URL requestUrl;
        /**
         * Serialized with fastjson as the request body; null means no body is written.
         */
        Object body;

        HttpTaskParam(URL url, Object body) {
            requestUrl = url;
            this.body = body;
        }
    }

    private HttpTaskParam createRequest(String path, Object body) {
        try {
            String url = new Uri.Builder()
                    .scheme("http")
                    .encodedAuthority(HOST)
                    .appendEncodedPath(path)
                    .toString();
            return new HttpTaskParam(new URL(url), body);
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Builds the command envelope: camera.takePicture with no option gives
     * {"name":"camera.takePicture","parameters":{}}, and options sit under parameters.options. A
     * HashMap is returned so callers can add keys such as the command id.
     */
    private Object createBody(String name, Object option) {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("name", name);
        Map<String, Object> params = new HashMap<String, Object>();
        if (option != null) {
            params.put("options", option);
        }
        body.put("parameters", params);
        return body;
    }

    /// set options
    private void setOption(final HttpCallback<String> callback) {
        // Requests image capture with HDR, ISO 200 and an exposure bracket of 3 shots with
        // increment 2, all sent as one camera.setOptions command.
        Map<String, Object> options = new HashMap<String, Object>();
        options.put("captureMode", "image");
        options.put("hdr", "hdr");
        options.put("iso", 200);

        Map<String, Object> exposureBracket = new HashMap<String, Object>();
        exposureBracket.put("shots", 3);
        exposureBracket.put("increment", 2);
        options.put("exposureBracket", exposureBracket);

        Object body = createBody("camera.setOptions", options);
        HttpTaskParam param = createRequest(PATH_EXECUTE, body);

        // The reply body is passed on unread, so takePhoto continues on any 200 response.
        sendRequest(param, new HttpCallback<String>() {
            @Override
            public void callback(String s) {
                callback.callback(s);
            }

            @Override
            public void onException(Exception e) {
                if (callback != null) {
                    callback.onException(e);
                }
            }
        });
    }

    /// take photo asynchronously
    private void takePhotoInternal(final ProgressCallback pCallback, final HttpDownLoadCallback<HttpURLConnection> hCallback) {
        // Posts camera.takePicture with empty parameters; the reply is expected to carry a command
        // id and its state.
        Object body = createBody("camera.takePicture", null);
        HttpTaskParam param = createRequest(PATH_EXECUTE, body);

        if (pCallback != null) {
            pCallback.progress(_context.getString(R.string.startShoot));
        }

        sendRequest(param, new HttpCallback<String>() {
            @Override
            public void callback(String s) {
                // Only an inProgress reply that has both id and state leads to polling; any other
                // reply ends the flow here with no callback.
                Map<String, Object> imageState = (Map<String, Object>) JSON.parse(s);
                if (imageState != null && imageState.containsKey("id") && imageState.containsKey("state")) {
                    String id = imageState.get("id").toString();
                    String state = imageState.get("state").toString();
                    if ("inProgress".equalsIgnoreCase(state)) {
                        checkStatus(id, pCallback, new HttpCallback<String>() {
                            @Override
                            public void callback(String result) {
                                // A done notification carries results with either a _fileGroup
                                // list, one connection per entry indexed from 0, or a single
                                // fileUrl reported with index 3; a three-entry group yields
                                // indices 0, 1 and 2.
                                Map<String, Object> notification = (Map<String, Object>) JSON.parse(result);
                                if (notification != null && notification.containsKey("results")) {
                                    Map<String, Object> fileState = (Map<String, Object>) notification.get("results");
                                    if (fileState.containsKey("_fileGroup")) {
                                        // The fastjson array's toString gives JSON text, which
                                        // Gson reads back as a list of URL strings.
                                        List<String> images = new Gson().fromJson(fileState.get("_fileGroup").toString(), new TypeToken<List<String>>() {
                                        }.getType());
                                        for (int i = 0; i < images.size(); i++) {
                                            downloadImage(images.get(i), pCallback, hCallback, i);
                                        }
                                    } else if (fileState.containsKey("fileUrl")) {
                                        downloadImage(fileState.get("fileUrl").toString(), pCallback, hCallback, 3);
                                    }
                                }
                            }

                            @Override
                            public void onException(Exception e) {
                                if (hCallback != null) {
                                    hCallback.onException(e);
                                }
                            }
                        });
                    }
                }

            }

            @Override
            public void onException(Exception e) {
                if (hCallback != null) {
                    hCallback.onException(e);
                }
            }
        });
    }

    /**
     * Entry point for a capture: options must be set first, so takePhotoInternal starts only from
     * the setOptions success callback, and both stages report failure to hCallback.onException.
     */
    public void takePhoto(final ProgressCallback pCallback, final HttpDownLoadCallback<HttpURLConnection> hCallback) {
        if (pCallback != null) {
            pCallback.progress(_context.getString(R.string.setThetaProperty));
        }
        setOption(new HttpCallback<String>() {
            @Override
            public void callback(String s) {
                takePhotoInternal(pCallback, hCallback);
            }

            @Override
            public void onException(Exception e) {
                if (hCallback != null) {
                    hCallback.onException(e);
                }
            }
        });
    }

    /**
     * Only configures a GET for the file URL with a 6-second connect timeout and does not connect,
     * so the receiver opens, reads and disconnects it. It is reached here from the polling
     * callbacks on the main thread. A malformed path goes to onException.
     */
    private void downloadImage(String path, ProgressCallback progress, HttpDownLoadCallback<HttpURLConnection> callback, int index) {
        try {
            URL url = new URL(path);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");//GET表示从服务器获取数据
            conn.setConnectTimeout(6000);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            if (callback != null) {
                callback.callback(conn, index);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onException(e);
            }
        }
    }

    /**
     * Posts the command id to osc/commands/status, reusing the camera.takePicture envelope with id
     * added. inProgress schedules this same call again after 1000 ms, done hands the whole reply
     * to hCallback, and any other state is logged and raised as an exception whose message is the
     * reply. Polling goes on for as long as replies say inProgress.
     */
    private void checkStatus(final String id, final ProgressCallback pCallback, final HttpCallback<String> hCallback) {
        Map<String, Object> body = (Map<String, Object>) createBody("camera.takePicture", null);
        body.put("id", id);
        HttpTaskParam param = createRequest(PATH_EXECUTE_STATE, body);
        sendRequest(param, new HttpCallback<String>() {
            @Override
            public void callback(String result) {
                // A reply without a state key is dropped with no callback.
                if (result != null) {
                    Map<String, Object> notification = (Map<String, Object>) JSON.parse(result);
                    if (notification != null && notification.containsKey("state")) {
                        String statusInfo = notification.get("state").toString();
                        if ("inProgress".equalsIgnoreCase(statusInfo)) {
                            if (pCallback != null) {
                                pCallback.progress(_context.getString(R.string.processImage));
                            }
                            // The next poll is posted a second later, so the main thread is not held.
                            new Handler(Looper.getMainLooper()).postDelayed(() -> checkStatus(id, pCallback, hCallback), 1000);
                        } else if ("done".equalsIgnoreCase(statusInfo)) {
                            if (hCallback != null) {
                                hCallback.callback(result);
                            }
                        } else {
                            Log.e("checkStatus", result);
                            if (hCallback != null) {
                                hCallback.onException(new Exception(result));
                            }
                        }
                    }
                }
            }

            @Override
            public void onException(Exception e) {
                if (hCallback != null) {
                    hCallback.onException(e);
                }
            }
        });
    }

    // PLAYBACK
    void stop() {
        // Resets the status and disconnects any held connection, so a later request starts without
        // it.
        _status = Status.stopped;
        if (_connection != null) {
            _connection.disconnect();
            _connection = null;
        }
    }

    // HTTP TASK
    private class HttpTask extends AsyncTask<HttpTaskParam, Void, String> {

        private HttpCallback<String> callback;

        public HttpTask(HttpCallback<String> cb) {
            callback = cb;
        }

        /**
         * Reads at most maxReadSize chars. With 500, a first read of 300 leaves 200, a later read
         * of up to 500 is cut to 200, and the remaining limit of 0 then ends the loop. Used for
         * error bodies, so a long error page is shortened in the exception message.
         */
        private String readStream(InputStream is, int maxReadSize) throws IOException {
            Reader reader = null;
            reader = new InputStreamReader(is, "UTF-8");
            char[] rawBuffer = new char[maxReadSize];
            StringBuffer buffer = new StringBuffer();
            int readSize = 0;
            while (((readSize = reader.read(rawBuffer)) != -1) && maxReadSize > 0) {
                if (readSize > maxReadSize) {
                    readSize = maxReadSize;
                }
                buffer.append(rawBuffer, 0, readSize);
                maxReadSize -= readSize;
            }
            return buffer.toString();
        }

        /**
         * A non-200 reply is logged and turned into an IOException with the code and up to 500
         * chars of error body. Any exception is logged and rethrown so that doInBackground reports
         * it.
         */
        private String downloadUrl(HttpURLConnection conn) throws Exception {
            InputStream is = null;
            String output = null;
            try {
                int response = conn.getResponseCode();
                if (response != HttpURLConnection.HTTP_OK) {
                    Log.e("HttpTask", conn.toString());
                    output = readStream(conn.getErrorStream(), 500);
                    throw new IOException("HTTP error code: " + response + " output: " + output);
                }

                // Retrieve the response body as an InputStream.
                is = conn.getInputStream();
                if (null != is) {
                    output = new String(readInputStream(is), "UTF-8");
                }
            } catch (Exception e) {
                Log.e("HttpTask", "Error:", e);
                throw e;
            } finally {
                if (is != null) {
                    is.close();
                }
            }
            // A 200 response is returned whole, however long its body.
            return output;
        }

        /**
         * Runs on the worker thread: opens the connection, writes the JSON body, then reads the
         * reply. On any failure onException is called right here on the worker thread and null is
         * returned, so onPostExecute skips the success callback.
         */
        @Override
        protected String doInBackground(HttpTaskParam... params) {
            HttpURLConnection conn = null;
            try {
                if (params == null || params.length <= 0) {
                    throw new IllegalArgumentException("params");
                }
                HttpTaskParam param = params[0];
                conn = (HttpURLConnection) param.requestUrl.openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("X-XSRF-Protected", "1");
                if (params[0].requestUrl.toString().indexOf(PATH_INFO) != -1) {
                    conn.setRequestMethod("GET");
                } else {
                    conn.setRequestMethod("POST");
                }
                // The body has to be written before downloadUrl asks for the response code,
                // because that call sends the request.
                if (param.body != null) {
                    OutputStreamWriter out = new OutputStreamWriter(
                            conn.getOutputStream());
                    out.write(JSON.toJSONString(param.body));
                    out.flush();
                    out.close();
                }

                return downloadUrl(conn);
            } catch (Exception e) {
                Log.e("HttpTaks", "Error occured:", e);
                if (callback != null) {
                    callback.onException(e);
                }
            } finally {
                // The connection is released in every case, and by then a successful body has been
                // read fully into a String.
                if (conn != null) {
                    conn.disconnect();
                }
            }

            return null;
        }

        /**
         * Runs on the main thread; a null result, from a failure already reported, calls nothing.
         */
        @Override
        protected void onPostExecute(String result) {
            if (callback != null && result != null) {
                callback.callback(result);
            }
        }
    }

    /**
     * Unlike HttpTask, hands the connection itself to the caller, still open after a 200 reply, so
     * the caller reads the body and has to disconnect it.
     */
    private class HttpConnectionTask extends AsyncTask<HttpTaskParam, Void, HttpURLConnection> {

        private HttpCallback<HttpURLConnection> callback;
        /**
         * When set, the request body is declared as exactly 4096 bytes through
         * setFixedLengthStreamingMode.
         */
        boolean fixedStreamingMode = false;

        public HttpConnectionTask(HttpCallback<HttpURLConnection> cb) {
            callback = cb;
        }

        /**
         * Same capped read as in HttpTask, used for the error body of a non-200 reply.
         */
        private String readStream(InputStream is, int maxReadSize) throws IOException {
            Reader reader = null;
            reader = new InputStreamReader(is, "UTF-8");
            char[] rawBuffer = new char[maxReadSize];
            StringBuffer buffer = new StringBuffer();
            int readSize = 0;
            while (((readSize = reader.read(rawBuffer)) != -1) && maxReadSize > 0) {
                if (readSize > maxReadSize) {
                    readSize = maxReadSize;
                }
                buffer.append(rawBuffer, 0, readSize);
                maxReadSize -= readSize;
            }
            return buffer.toString();
        }

        /**
         * getResponseCode sends the request. A non-200 reply is read up to 500 chars, disconnected
         * and thrown, while a 200 returns the connection with its body unread.
         */
        private HttpURLConnection openUrl(HttpURLConnection conn) throws IOException {
            int response = conn.getResponseCode();
            if (response != HttpURLConnection.HTTP_OK) {
                Log.e("HttpTask", conn.toString());
                String output = readStream(conn.getErrorStream(), 500);
                conn.disconnect();
                throw new IOException("HTTP error code: " + response + " output: " + output);
            }
            return conn;
        }

        /**
         * On failure the connection is disconnected, onException runs on the worker thread, and
         * the null return suppresses the success callback.
         */
        @Override
        protected HttpURLConnection doInBackground(HttpTaskParam... params) {
            HttpURLConnection conn = null;

            try {
                if (params == null || params.length <= 0) {
                    throw new IllegalArgumentException("params");
                }
                HttpTaskParam param = params[0];

                conn = (HttpURLConnection) param.requestUrl.openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                if (fixedStreamingMode) {
                    conn.setFixedLengthStreamingMode(4096);
                }
                conn.setRequestProperty("Content-Type", "application/json");
                if (param.body != null) {
                    OutputStreamWriter out = new OutputStreamWriter(
                            conn.getOutputStream());
                    out.write(JSON.toJSONString(param.body));
                    out.flush();
                }
                if (params[0].requestUrl.toString().indexOf(PATH_INFO) != -1) {
                    conn.setRequestMethod("GET");
                } else {
                    conn.setRequestMethod("POST");
                }
                return openUrl(conn);
            } catch (Exception e) {
                Log.e("HttpTaks", "Error occured:", e);
                if (conn != null) {
                    conn.disconnect();
                }
                if (callback != null) {
                    callback.onException(e);
                }
            }
            return null;
        }

        /**
         * Delivers the open connection on the main thread; from here the callback owns it and must
         * release it.
         */
        @Override
        protected void onPostExecute(HttpURLConnection conn) {
            if (callback != null && conn != null) {
                callback.callback(conn);
            }
        }
    }
}
