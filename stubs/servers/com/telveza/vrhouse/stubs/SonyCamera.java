package com.telveza.vrhouse.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stands in for a Sony camera's remote API over its Wi-Fi, all on loopback: it answers the SSDP
 * M-SEARCH for the ScalarWebAPI service on a UDP port, serves its device description, answers the
 * JSON-RPC calls of its "camera" and "avContent" services from its own state (camera function,
 * rec mode, live view, shooting settings, pictures on its card), streams live-view packets (8-byte
 * common header, 128-byte payload header, a JPEG frame it draws) and serves each postview picture
 * it takes. It starts in "Contents Transfer"; setCameraFunction("Remote Shooting") and startRecMode
 * make the shooting calls available. A shot is refused once the card holds cardCapacity pictures.
 */
public class SonyCamera {
    private static final String ST = "urn:schemas-sony-com:service:ScalarWebAPI:1";
    private static final List<String> CAMERA_METHODS = Arrays.asList("getAvailableApiList",
            "getApplicationInfo", "getMethodTypes", "getEvent", "setCameraFunction", "startRecMode",
            "startLiveview", "startLiveviewWithSize", "stopLiveview", "actTakePicture", "setSelfTimer",
            "setWhiteBalance", "setIsoSpeedRate", "setPostviewImageSize");

    private final int cardCapacity;
    private DatagramSocket ssdpSocket;
    private HttpServer http;

    // The camera's state; every change wakes the getEvent long polls.
    private String cameraFunction = "Contents Transfer";
    private boolean recMode = false;
    private boolean liveview = false;
    private boolean capturing = false;
    private int selfTimer = 0;
    private final List<byte[]> pictures = new ArrayList<>();
    private int framesSent = 0;

    public SonyCamera(int cardCapacity) {
        this.cardCapacity = cardCapacity;
    }

    /**
     * Opens the SSDP and HTTP ports on 127.0.0.1; ssdpPort() tells the first.
     */
    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/dd.xml", ex -> reply(ex, "text/xml", deviceDescription().getBytes(StandardCharsets.UTF_8)));
        http.createContext("/sony/", this::rpc);
        http.createContext("/liveview", this::liveview);
        http.createContext("/postview/", this::postview);
        http.start();

        ssdpSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread ssdp = new Thread(this::answerSearches, "SonyCamera-SSDP");
        ssdp.setDaemon(true);
        ssdp.start();
    }

    public void stop() {
        ssdpSocket.close();
        http.stop(0);
    }

    public int ssdpPort() {
        return ssdpSocket.getLocalPort();
    }

    public synchronized int picturesTaken() {
        return pictures.size();
    }

    public synchronized int framesSent() {
        return framesSent;
    }

    private String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    private void answerSearches() {
        byte[] buffer = new byte[1024];
        while (!ssdpSocket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                ssdpSocket.receive(packet);
                String search = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                if (!search.startsWith("M-SEARCH") || !search.contains("ssdp:discover")
                        || !(search.contains(ST) || search.contains("ssdp:all"))) {
                    continue;
                }
                byte[] answer = ("HTTP/1.1 200 OK\r\n"
                        + "CACHE-CONTROL: max-age=1800\r\n"
                        + "EXT:\r\n"
                        + "LOCATION: " + baseUrl() + "/dd.xml\r\n"
                        + "SERVER: UPnP/1.0 SonyImagingDevice/1.0\r\n"
                        + "ST: " + ST + "\r\n"
                        + "USN: uuid:00000000-0000-0010-8000-000000000001::" + ST + "\r\n"
                        + "\r\n").getBytes(StandardCharsets.UTF_8);
                ssdpSocket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private String deviceDescription() {
        StringBuilder services = new StringBuilder();
        for (String service : new String[]{"camera", "avContent"}) {
            services.append("<av:X_ScalarWebAPI_Service><av:X_ScalarWebAPI_ServiceType>").append(service)
                    .append("</av:X_ScalarWebAPI_ServiceType><av:X_ScalarWebAPI_ActionList_URL>").append(baseUrl())
                    .append("/sony</av:X_ScalarWebAPI_ActionList_URL></av:X_ScalarWebAPI_Service>");
        }
        return "<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                + "<deviceType>urn:schemas-upnp-org:device:Basic:1</deviceType>"
                + "<friendlyName>Stand-in camera</friendlyName><modelName>STAND-IN</modelName>"
                + "<av:X_ScalarWebAPI_DeviceInfo xmlns:av=\"urn:schemas-sony-com:av\">"
                + "<av:X_ScalarWebAPI_Version>1.0</av:X_ScalarWebAPI_Version><av:X_ScalarWebAPI_ServiceList>"
                + services + "</av:X_ScalarWebAPI_ServiceList></av:X_ScalarWebAPI_DeviceInfo></device></root>";
    }

    private synchronized List<String> availableApis() {
        List<String> apis = new ArrayList<>(Arrays.asList("getAvailableApiList", "getApplicationInfo",
                "getMethodTypes", "getEvent", "setCameraFunction"));
        if ("Remote Shooting".equals(cameraFunction)) {
            apis.add("startRecMode");
        }
        if (recMode) {
            apis.addAll(CAMERA_METHODS.subList(6, CAMERA_METHODS.size()));
        }
        return apis;
    }

    private synchronized String cameraStatus() {
        if (!"Remote Shooting".equals(cameraFunction)) {
            return "ContentsTransfer";
        }
        return capturing ? "StillCapturing" : "IDLE";
    }

    private synchronized void changed() {
        notifyAll();
    }

    private void rpc(HttpExchange ex) throws IOException {
        String service = ex.getRequestURI().getPath().substring("/sony/".length());
        try {
            JSONObject request = new JSONObject(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
            JSONObject answer = answer(service, request.getString("method"), request.getJSONArray("params"));
            answer.put("id", request.get("id"));
            reply(ex, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException | InterruptedException e) {
            ex.sendResponseHeaders(400, -1);
            ex.close();
        }
    }

    private JSONObject answer(String service, String method, JSONArray params) throws JSONException, InterruptedException {
        if (method.equals("getMethodTypes")) {
            JSONArray results = new JSONArray();
            for (String name : service.equals("camera") ? CAMERA_METHODS : Arrays.asList("getMethodTypes", "getContentList")) {
                results.put(new JSONArray().put(name).put("").put("").put("1.0"));
            }
            return new JSONObject().put("results", results);
        }
        if (!service.equals("camera")) {
            return error(12, "No Such Method");
        }
        if (!CAMERA_METHODS.contains(method)) {
            return error(12, "No Such Method");
        }
        if (!availableApis().contains(method)) {
            return error(1, "Not Available Now");
        }
        switch (method) {
            case "getAvailableApiList":
                return result(new JSONArray(availableApis()));
            case "getApplicationInfo":
                return new JSONObject().put("result", new JSONArray().put("Smart Remote Control").put("2.1.4"));
            case "getEvent":
                if (params.optBoolean(0)) {
                    synchronized (this) {
                        wait(1000);
                    }
                }
                return event();
            case "setCameraFunction":
                synchronized (this) {
                    cameraFunction = params.getString(0);
                    recMode = false;
                    liveview = false;
                }
                changed();
                return result(0);
            case "startRecMode":
                synchronized (this) {
                    recMode = true;
                }
                changed();
                return result(0);
            case "startLiveview":
            case "startLiveviewWithSize":
                synchronized (this) {
                    liveview = true;
                }
                changed();
                return result(baseUrl() + "/liveview/liveviewstream");
            case "stopLiveview":
                synchronized (this) {
                    liveview = false;
                }
                changed();
                return result(0);
            case "setSelfTimer":
                synchronized (this) {
                    selfTimer = params.getInt(0);
                }
                return result(0);
            case "actTakePicture":
                return takePicture();
            default:
                // setWhiteBalance, setIsoSpeedRate, setPostviewImageSize: the drawn picture ignores them.
                return result(0);
        }
    }

    private JSONObject takePicture() throws JSONException, InterruptedException {
        int number;
        synchronized (this) {
            if (capturing) {
                return error(1, "Not Available Now");
            }
            if (pictures.size() >= cardCapacity) {
                return error(40403, "Storage Full");
            }
            capturing = true;
            number = pictures.size() + 1;
        }
        changed();
        Thread.sleep(selfTimer * 1000L);
        byte[] jpeg = draw(1600, 1200, number);
        synchronized (this) {
            pictures.add(jpeg);
            capturing = false;
        }
        changed();
        return result(new JSONArray().put(baseUrl() + "/postview/pict" + number + ".jpg"));
    }

    private synchronized JSONObject event() throws JSONException {
        JSONArray result = new JSONArray()
                .put(new JSONObject().put("type", "availableApiList").put("names", new JSONArray(availableApis())))
                .put(new JSONObject().put("type", "cameraStatus").put("cameraStatus", cameraStatus()))
                .put(new JSONObject().put("type", "liveviewStatus").put("liveviewStatus", liveview))
                .put(new JSONObject().put("type", "shootMode").put("currentShootMode", "still"))
                .put(new JSONArray().put(new JSONObject().put("type", "storageInformation")
                        .put("storageID", "Memory Card 1").put("numberOfRecordableImages", cardCapacity - pictures.size())));
        return new JSONObject().put("result", result);
    }

    private static JSONObject result(Object value) throws JSONException {
        return new JSONObject().put("result", new JSONArray().put(value));
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("error", new JSONArray().put(code).put(message));
    }

    /**
     * Streams one packet per 100 ms while the live view is on and the client reads.
     */
    private void liveview(HttpExchange ex) throws IOException {
        synchronized (this) {
            if (!liveview) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
        }
        ex.sendResponseHeaders(200, 0);
        DataOutputStream out = new DataOutputStream(ex.getResponseBody());
        try {
            for (int sequence = 0; ; sequence++) {
                synchronized (this) {
                    if (!liveview) {
                        break;
                    }
                }
                byte[] jpeg = draw(320, 240, sequence % 4 + 1);
                int padding = (4 - jpeg.length % 4) % 4;
                out.writeByte(0xFF);
                out.writeByte(0x01);
                out.writeShort(sequence);
                out.writeInt(sequence * 100);
                out.write(new byte[]{0x24, 0x35, 0x68, 0x79});
                out.write(new byte[]{(byte) (jpeg.length >> 16), (byte) (jpeg.length >> 8), (byte) jpeg.length});
                out.writeByte(padding);
                out.write(new byte[120]);
                out.write(jpeg);
                out.write(new byte[padding]);
                out.flush();
                synchronized (this) {
                    framesSent++;
                }
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    private void postview(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/postview/".length());
        byte[] jpeg = null;
        synchronized (this) {
            if (name.matches("pict\\d+\\.jpg")) {
                int index = Integer.parseInt(name.replaceAll("\\D", "")) - 1;
                jpeg = index >= 0 && index < pictures.size() ? pictures.get(index) : null;
            }
        }
        if (jpeg == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        reply(ex, "image/jpeg", jpeg);
    }

    /**
     * A fisheye-like picture: a circle split into four quarters, the quarter of this shot lit.
     */
    private static byte[] draw(int width, int height, int quarter) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.DARK_GRAY);
        g.fillRect(0, 0, width, height);
        int size = Math.min(width, height) - 20;
        int left = (width - size) / 2;
        int top = (height - size) / 2;
        for (int q = 1; q <= 4; q++) {
            g.setColor(q == quarter ? new Color(255, 135, 0) : new Color(60, 90, 140));
            g.fillArc(left, top, size, size, 90 - q * 90, 90);
        }
        g.setColor(Color.WHITE);
        g.setStroke(new BasicStroke(3));
        g.drawOval(left, top, size, size);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", jpeg);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return jpeg.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            all.write(buffer, 0, read);
        }
        return all.toByteArray();
    }

    private static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
