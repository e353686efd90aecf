/*
 * Three paths share one monitor. A daemon thread answers SSDP searches. The HTTP pool serves the
 * description, JSON-RPC, live view and pictures. call runs synchronized, so getEvent and
 * actTakePicture block in wait, which lets other calls run meanwhile. Every call whose name does
 * not start with "get" ends with notifyAll, waking those waits early. Live view frames and
 * pictures are drawn by OscCamera.jpeg.
 */
package com.telveza.vrhouse.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for a Sony camera's remote API on its Wi-Fi, on 127.0.0.1, in the camera's published
 * wire format (the one the slr.sony package speaks):
 * - SSDP on a UDP port of its own: an M-SEARCH with ST urn:schemas-sony-com:service:ScalarWebAPI:1
 *   is answered with that ST and the LOCATION of its description; other searches get no answer.
 * - GET /description.xml: the UPnP device description: device/friendlyName and, in
 *   av:X_ScalarWebAPI_DeviceInfo (namespace urn:schemas-sony-com:av), an av:X_ScalarWebAPI_Service
 *   for each of its services, camera and avContent, with its ServiceType and the ActionList_URL
 *   http://127.0.0.1:port/rpc (a service's calls go to that URL + "/" + its type).
 * - POST /rpc/camera and /rpc/avContent: JSON-RPC answered from its own state: its function
 *   (it starts in "Playback" and needs setCameraFunction "Remote Shooting"), rec mode, live view,
 *   the settings it is sent and the pictures on its card. A call not available in the current
 *   state, or a shot on a full card, gets {"error": [code, message]}.
 * - getEvent answers an array of typed entries: availableApiList ("names"), cameraStatus (at
 *   index 1), liveviewStatus and shootMode ("currentShootMode", null while not in rec mode).
 * - GET /liveview: while the live view is on, a JPEG frame it draws every 100 ms, each sent as a
 *   live-view image packet: the 8-byte common header (0xFF, payload type 0x01, sequence number,
 *   time stamp in ms since the stream began) and the 128-byte payload header (start code
 *   0x24 0x35 0x68 0x79, JPEG size, padding size) before the JPEG and its padding to 4 bytes.
 * - GET /pictures/N.jpg: the N-th picture it took (drawn at the shot, after the self-timer).
 */
public class SonyCamera {
    static final String NAME = "Stand-in camera";
    private static final String SERVICE_TYPE = "urn:schemas-sony-com:service:ScalarWebAPI:1";
    private static final List<String> SERVICES = Arrays.asList("camera", "avContent");
    private static final List<String> ALWAYS = Arrays.asList("getMethodTypes", "getAvailableApiList",
            "getApplicationInfo", "getEvent", "setCameraFunction");
    private static final List<String> IN_REC_MODE = Arrays.asList("startLiveview", "startLiveviewWithSize",
            "stopLiveview", "setWhiteBalance", "setIsoSpeedRate", "setPostviewImageSize", "setSelfTimer",
            "actTakePicture");

    private final int cardCapacity;
    private DatagramSocket ssdp;
    private HttpServer http;
    private ExecutorService workers;
    private String function = "Playback";
    private boolean recMode;
    private boolean liveview;
    private final Map<String, Object> settings = new HashMap<>();
    private final List<byte[]> pictures = new ArrayList<>();
    private int framesSent;

    /** A camera whose card holds cardCapacity pictures. */
    public SonyCamera(int cardCapacity) {
        this.cardCapacity = cardCapacity;
    }

    public void start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        ssdp = new DatagramSocket(0, loopback);
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        workers = Executors.newCachedThreadPool();
        http.setExecutor(workers);
        http.createContext("/", this::handle);
        http.start();
        Thread searches = new Thread(this::answerSearches, "SonyCamera-searches");
        searches.setDaemon(true);
        searches.start();
    }

    public int ssdpPort() {
        return ssdp.getLocalPort();
    }

    /** The camera is switched off: it answers nothing more. */
    public void stop() {
        synchronized (this) {
            liveview = false;
        }
        ssdp.close();
        http.stop(0);
        workers.shutdown();
    }

    public synchronized int framesSent() {
        return framesSent;
    }

    public synchronized int picturesTaken() {
        return pictures.size();
    }

    private String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    private void answerSearches() {
        byte[] buffer = new byte[2048];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                ssdp.receive(packet);
                String search = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                if (search.startsWith("M-SEARCH") && search.toLowerCase().contains("\r\nst: " + SERVICE_TYPE.toLowerCase() + "\r\n")) {
                    // The answer carries only LOCATION and ST. A real UPnP device's search
                    // response also carries headers such as CACHE-CONTROL, EXT, SERVER and USN.
                    byte[] answer = ("HTTP/1.1 200 OK\r\nLOCATION: " + base() + "/description.xml\r\nST: " + SERVICE_TYPE + "\r\n\r\n")
                            .getBytes(StandardCharsets.US_ASCII);
                    ssdp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                return; // closed by stop()
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.equals("/description.xml")) {
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
                        + "  <device>\n    <friendlyName>" + NAME + "</friendlyName>\n"
                        + "    <av:X_ScalarWebAPI_DeviceInfo xmlns:av=\"urn:schemas-sony-com:av\">\n      <av:X_ScalarWebAPI_ServiceList>\n");
                for (String service : SERVICES) {
                    xml.append("        <av:X_ScalarWebAPI_Service>\n          <av:X_ScalarWebAPI_ServiceType>").append(service)
                            .append("</av:X_ScalarWebAPI_ServiceType>\n          <av:X_ScalarWebAPI_ActionList_URL>").append(base())
                            .append("/rpc</av:X_ScalarWebAPI_ActionList_URL>\n        </av:X_ScalarWebAPI_Service>\n");
                }
                xml.append("      </av:X_ScalarWebAPI_ServiceList>\n    </av:X_ScalarWebAPI_DeviceInfo>\n  </device>\n</root>\n");
                send(ex, "text/xml", xml.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/rpc/")) {
                JSONObject request = JSON.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                JSONObject reply = call(path.substring(5), request);
                reply.put("id", request.get("id"));
                send(ex, "application/json", reply.toJSONString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/liveview")) {
                stream(ex);
            } else if (path.matches("/pictures/\\d+\\.jpg") && picture(path) != null) {
                send(ex, "image/jpeg", picture(path));
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } catch (InterruptedException e) {
            ex.sendResponseHeaders(503, -1);
        } finally {
            ex.close();
        }
    }

    private synchronized byte[] picture(String path) {
        int n = Integer.parseInt(path.replaceAll("\\D", ""));
        return n >= 1 && n <= pictures.size() ? pictures.get(n - 1) : null;
    }

    private synchronized JSONObject call(String service, JSONObject request) throws IOException, InterruptedException {
        String method = request.getString("method");
        JSONArray params = request.getJSONArray("params");
        if (method.equals("getMethodTypes")) {
            JSONArray types = new JSONArray();
            // Each entry here is a one-element list holding only the method name. The real
            // getMethodTypes gives each method as name, parameter types, result types and version.
            for (String name : service.equals("camera") ? methods() : Arrays.asList(method)) {
                types.add(list(name));
            }
            return object("results", types);
        }
        if (!service.equals("camera") || !available().contains(method)) {
            return object("error", list(1, method + " is not available now"));
        }
        JSONArray result = list(0);
        switch (method) {
            case "getAvailableApiList":
                result = list(list(available()));
                break;
            case "getApplicationInfo":
                result = list(NAME, "2.0.0");
                break;
            case "getEvent":
                // Asked to wait for a change: held up to a second or until a call changes the state.
                if (params.getBooleanValue(0)) {
                    wait(1000);
                }
                // The real getEvent array keeps a fixed slot for each event type, with null in
                // unused slots. Here only availableApiList and cameraStatus sit where they do in
                // the real array, and the array holds just these four entries.
                result = list(object("type", "availableApiList", "names", available()),
                        object("type", "cameraStatus", "cameraStatus", status()),
                        object("type", "liveviewStatus", "liveviewStatus", liveview),
                        recMode ? object("type", "shootMode", "currentShootMode", "still") : null);
                break;
            case "setCameraFunction":
                function = params.getString(0);
                if (!status().equals("IDLE")) {
                    recMode = false;
                    liveview = false;
                }
                break;
            case "startRecMode":
                recMode = true;
                break;
            case "startLiveview":
            case "startLiveviewWithSize":
                liveview = true;
                result = list(base() + "/liveview");
                break;
            case "stopLiveview":
                liveview = false;
                break;
            case "actTakePicture":
                if (pictures.size() >= cardCapacity) {
                    return object("error", list(2, "the memory card is full"));
                }
                long end = System.currentTimeMillis() + 1000L * ((Number) settings.getOrDefault("setSelfTimer", 0)).intValue();
                for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
                    wait(left);
                }
                pictures.add(OscCamera.jpeg(1024, pictures.size() + 1));
                result = list(list(base() + "/pictures/" + pictures.size() + ".jpg"));
                break;
            default: // the settings: white balance, ISO, postview size, self-timer
                // Any value is stored without a check. A real camera refuses a setting value that
                // is not among its available candidates.
                settings.put(method, params.get(0));
                break;
        }
        if (!method.startsWith("get")) {
            notifyAll(); // a getEvent waiting for a change answers now
        }
        return object("result", result);
    }

    private List<String> methods() {
        List<String> all = new ArrayList<>(ALWAYS);
        all.add("startRecMode");
        all.addAll(IN_REC_MODE);
        return all;
    }

    private List<String> available() {
        List<String> apis = new ArrayList<>(ALWAYS);
        if (status().equals("IDLE")) {
            apis.addAll(recMode ? IN_REC_MODE : Arrays.asList("startRecMode"));
        }
        return apis;
    }

    private String status() {
        return function.equals("Remote Shooting") ? "IDLE" : function;
    }

    private synchronized boolean liveviewOn() {
        return liveview;
    }

    private void stream(HttpExchange ex) throws IOException, InterruptedException {
        if (!liveviewOn()) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, 0);
        DataOutputStream out = new DataOutputStream(ex.getResponseBody());
        long begin = System.currentTimeMillis();
        for (int n = 0; liveviewOn(); n++) {
            byte[] jpeg = OscCamera.jpeg(OscCamera.PREVIEW_WIDTH, n);
            int padding = -jpeg.length & 3;
            out.write(0xFF);
            out.write(0x01);
            out.writeShort(n);
            out.writeInt((int) (System.currentTimeMillis() - begin));
            out.write(new byte[]{0x24, 0x35, 0x68, 0x79, (byte) (jpeg.length >> 16), (byte) (jpeg.length >> 8), (byte) jpeg.length, (byte) padding});
            out.write(new byte[120]);
            out.write(jpeg);
            out.write(new byte[padding]);
            out.flush();
            synchronized (this) {
                framesSent++;
            }
            Thread.sleep(100);
        }
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONArray list(Object... items) {
        return new JSONArray(new ArrayList<>(Arrays.asList(items)));
    }

    private static JSONArray list(List<String> items) {
        return new JSONArray(new ArrayList<Object>(items));
    }

    private static JSONObject object(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }
}
