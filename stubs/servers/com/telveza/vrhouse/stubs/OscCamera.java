/*
 * An HTTP server on the loopback address serves each request on a cached thread pool. handle
 * dispatches by path, and execute dispatches by command name. The session, options, battery,
 * stored JPEGs, finished commands and pending poll counts all sit behind the object's monitor. A
 * shot stores its pictures at once and registers an already finished command. Status polls for
 * that command are answered inProgress until the count set by processFor runs out.
 */
package com.telveza.vrhouse.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stands in for a 360 camera's HTTP API (Open Spherical Camera style, as the Theta, Insta360 Pro
 * and Insta360 ONE managers call it) on 127.0.0.1: GET /osc/info, POST /osc/state,
 * /osc/commands/execute and /osc/commands/status, GET /files/... for the pictures. Every answer
 * comes from the camera's own state: its session, options, battery, commands and the pictures it
 * has taken. A picture is an equirectangular JPEG drawn at the shot (a room: ceiling, four walls
 * in four colours, floor); the live preview is a multipart stream of small drawn JPEG frames.
 * Clients that opened a session (API level 1) get "fileUri" back and fetch it with
 * camera.getImage; others get a "fileUrl" to GET. With exposureBracket shots > 1 set, a shot
 * makes that many pictures, reported as "_fileGroup".
 * Run alone: java ... com.telveza.vrhouse.stubs.OscCamera [port [model [apiLevel...]]]
 */
public class OscCamera {
    public static final int WIDTH = 2048;
    public static final int PREVIEW_WIDTH = 320;

    private final String model;
    private final int[] apiLevels;
    private final HttpServer server;
    private String sessionId;
    private int sessions;
    private final JSONObject options = new JSONObject();
    private double batteryLevel = 0.9;
    private final Map<String, JSONObject> commands = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Integer> processing = new HashMap<>();
    private int processingPolls;

    public OscCamera(int port, String model, int... apiLevels) throws IOException {
        this.model = model;
        this.apiLevels = apiLevels;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The camera is switched off: it answers nothing more. */
    public void stop() {
        server.stop(0);
    }

    /** From now on each shot is still being processed (inProgress) for its first polls of status. */
    public synchronized void processFor(int polls) {
        processingPolls = polls;
    }

    public synchronized int pictureCount() {
        return files.size();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        JSONObject body = "POST".equals(ex.getRequestMethod())
                ? JSON.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : null;
        if (body == null) {
            body = new JSONObject();
        }
        try {
            if (path.equals("/osc/info")) {
                JSONObject info = new JSONObject();
                // The manufacturer is a fixed text here. A real camera's /osc/info names its maker
                // and also carries fields such as firmwareVersion, serialNumber, endpoints and
                // uptime, none of which are sent.
                info.put("manufacturer", "stand-in");
                info.put("model", model);
                info.put("apiLevel", apiLevels);
                reply(ex, 200, info);
            } else if (path.equals("/osc/state")) {
                reply(ex, 200, state());
            } else if (path.equals("/osc/commands/status")) {
                JSONObject command = command(body.getString("id"));
                reply(ex, command == null ? 400 : 200, command == null ? error("", "invalidParameterValue") : command);
            } else if (path.equals("/osc/commands/execute")) {
                execute(ex, body.getString("name"), body.getJSONObject("parameters"));
            } else if (path.startsWith("/files/") && file(path.substring(7)) != null) {
                send(ex, 200, "image/jpeg", file(path.substring(7)));
            } else {
                reply(ex, 404, error("", "unknownPath"));
            }
        } catch (IOException e) {
            // The client went away (e.g. it closed the live preview).
        } finally {
            ex.close();
        }
    }

    private void execute(HttpExchange ex, String name, JSONObject parameters) throws IOException {
        if (parameters == null) {
            parameters = new JSONObject();
        }
        String session;
        synchronized (this) {
            session = sessionId;
        }
        boolean needsSession = !"camera.startSession".equals(name) && !"camera.getImage".equals(name);
        if (session != null && needsSession && !session.equals(parameters.getString("sessionId"))) {
            reply(ex, 400, error(name, "invalidSessionId"));
            return;
        }
        switch (name == null ? "" : name) {
            case "camera.startSession":
                synchronized (this) {
                    // The timeout of 180 is only reported and never enforced, so a session here
                    // lasts until closeSession or another startSession. A real camera ends a
                    // session that stays idle past its timeout.
                    sessionId = "SID_" + String.format("%04d", ++sessions);
                }
                reply(ex, 200, done(name, result("sessionId", sessionId, "timeout", 180)));
                break;
            case "camera.closeSession":
                synchronized (this) {
                    sessionId = null;
                }
                reply(ex, 200, done(name, null));
                break;
            case "camera.setOptions":
                synchronized (this) {
                    // Any option name and value is stored without a check. A real camera rejects
                    // unsupported names and values with invalidParameterName or
                    // invalidParameterValue.
                    options.putAll(parameters.getJSONObject("options"));
                }
                reply(ex, 200, done(name, null));
                break;
            case "camera.getOptions":
                JSONObject asked = new JSONObject();
                synchronized (this) {
                    for (Object key : parameters.getJSONArray("optionNames")) {
                        asked.put((String) key, options.get(key));
                    }
                }
                reply(ex, 200, done(name, result("options", asked)));
                break;
            case "camera.takePicture":
                reply(ex, 200, takePicture(session != null));
                break;
            case "camera.getImage":
                byte[] picture = file(parameters.getString("fileUri"));
                if (picture == null) {
                    reply(ex, 400, error(name, "invalidParameterValue"));
                } else {
                    send(ex, 200, "image/jpeg", picture);
                }
                break;
            case "camera.getLivePreview":
            case "camera._getLivePreview":
                livePreview(ex);
                break;
            default:
                reply(ex, 400, error(name, "unknownCommand"));
        }
    }

    /**
     * Takes the shot (or the bracket's shots) now and answers "inProgress"; /osc/commands/status
     * then reports the command done with where the files are (after processFor's polls, if set).
     */
    private synchronized JSONObject takePicture(boolean levelOne) throws IOException {
        JSONObject bracket = options.getJSONObject("exposureBracket");
        int shots = bracket == null ? 1 : Math.max(1, bracket.getIntValue("shots"));
        JSONArray group = new JSONArray();
        String last = null;
        for (int i = 0; i < shots; i++) {
            last = String.format("100CAMRA/R%07d.JPG", files.size() + 1);
            files.put(last, jpeg(WIDTH, files.size()));
            group.add("http://127.0.0.1:" + port() + "/files/" + last);
        }
        // Battery here only falls by 0.01 per shot, never below 0, and never recovers, whereas a
        // real camera reports its measured charge.
        batteryLevel = Math.max(0, batteryLevel - 0.01);
        String id = String.valueOf(commands.size() + 1);
        JSONObject results = shots > 1 ? result("_fileGroup", group)
                : levelOne ? result("fileUri", last) : result("fileUrl", group.get(0));
        JSONObject command = done("camera.takePicture", results);
        command.put("id", id);
        commands.put(id, command);
        processing.put(id, processingPolls);
        JSONObject reply = new JSONObject();
        reply.put("name", "camera.takePicture");
        reply.put("state", "inProgress");
        reply.put("id", id);
        return reply;
    }

    private synchronized JSONObject state() {
        JSONObject state = new JSONObject();
        state.put("sessionId", sessionId);
        state.put("batteryLevel", batteryLevel);
        // storageChanged is always false, and the fingerprint changes only with the picture count.
        // A real camera's fingerprint changes with any state change, so a session start or a
        // battery drop here leaves it the same.
        state.put("storageChanged", false);
        JSONObject reply = new JSONObject();
        reply.put("fingerprint", "FIG_" + files.size());
        reply.put("state", state);
        return reply;
    }

    private synchronized JSONObject command(String id) {
        if (id != null && processing.getOrDefault(id, 0) > 0) {
            processing.put(id, processing.get(id) - 1);
            JSONObject busy = new JSONObject();
            busy.put("name", "camera.takePicture");
            busy.put("state", "inProgress");
            busy.put("id", id);
            return busy;
        }
        return id == null ? null : commands.get(id);
    }

    private synchronized byte[] file(String uri) {
        return uri == null ? null : files.get(uri);
    }

    /** Streams preview frames until the client hangs up or the camera is stopped. */
    private void livePreview(HttpExchange ex) throws IOException {
        String boundary = "---osclivepreview---";
        ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=\"" + boundary + "\"");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        for (int frame = 0; ; frame++) {
            byte[] jpeg = jpeg(PREVIEW_WIDTH, frame);
            out.write(("--" + boundary + "\r\nContent-type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            out.write(jpeg);
            out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * An equirectangular view of a room, width x width/2: ceiling above 30 degrees up, floor below
     * 30 degrees down, four walls of 90 degrees each in their own colour with dark corners. A
     * marker line turns with n (the frame or picture number) so frames differ.
     */
    static byte[] jpeg(int width, int n) throws IOException {
        int height = width / 2;
        int[] walls = {0xC0504D, 0x9BBB59, 0x4F81BD, 0xF79646};
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int marker = (n * width / 36) % width;
        for (int y = 0; y < height; y++) {
            double latitude = 90 - 180.0 * y / height;
            for (int x = 0; x < width; x++) {
                int wall = 4 * x / width;
                boolean corner = (x * 4) % width < width / 200;
                int rgb = latitude > 30 ? 0xF2F2F2 : latitude < -30 ? 0x7F6A4F : corner ? 0x202020 : walls[wall];
                image.setRGB(x, y, x == marker ? 0xFFFFFF : rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static JSONObject result(Object... keysAndValues) {
        JSONObject results = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            results.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return results;
    }

    private static JSONObject done(String name, JSONObject results) {
        JSONObject reply = new JSONObject();
        reply.put("name", name);
        reply.put("state", "done");
        if (results != null) {
            reply.put("results", results);
        }
        return reply;
    }

    private static JSONObject error(String name, String code) {
        JSONObject reply = new JSONObject();
        reply.put("name", name);
        reply.put("state", "error");
        reply.put("error", result("code", code, "message", code));
        return reply;
    }

    private static void reply(HttpExchange ex, int status, JSONObject json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", json.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length);
        ex.getResponseBody().write(data);
    }

    public static void main(String[] args) throws IOException {
        int[] levels = args.length > 2 ? new int[args.length - 2] : new int[]{1, 2};
        for (int i = 2; i < args.length; i++) {
            levels[i - 2] = Integer.parseInt(args[i]);
        }
        OscCamera camera = new OscCamera(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : "THETA S", levels);
        System.out.println("camera stand-in on 127.0.0.1:" + camera.port());
    }
}
