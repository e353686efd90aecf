/*
 * Serves only two OSS calls, PutObject and a plain ListObjects, from files under dir; any other
 * verb or path, such as GET or DELETE of a single key, gets 405 MethodNotAllowed, where OSS would
 * serve it, and any exception inside a handler gets 500 InternalError.
 */
package com.telveza.vrhouse.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for one bucket of the object store (Alibaba Cloud OSS) that SyncManager uploads to,
 * on loopback, as the OSS SDK addresses an endpoint given as an IP address: the bucket is not in
 * the path, so this address serves the one bucket it is made for. It checks each request's
 * Authorization ("OSS id:signature", HMAC-SHA1 over the verb, Content-MD5, Content-Type, Date,
 * the x-oss- headers and /bucket/key) and answers:
 * PUT /key stores the body as dir/key; GET / lists the stored keys in order, at most max-keys
 * of them, as a ListBucketResult.
 */
public class ObjectStoreServer {
    private final String bucket;
    private final File dir;
    private final String accessKeyId;
    private final String accessKeySecret;
    private final HttpServer server;

    public ObjectStoreServer(String bucket, File dir, String accessKeyId, String accessKeySecret) throws IOException {
        this.bucket = bucket;
        this.dir = dir;
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The endpoint to give the SDK: host and port. */
    public String getEndpoint() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** The stored keys, in order. */
    public List<String> keys() throws IOException {
        List<String> keys = new ArrayList<>();
        if (!dir.isDirectory()) return keys;
        try (Stream<Path> files = Files.walk(dir.toPath())) {
            files.filter(Files::isRegularFile).forEach(p -> keys.add(dir.toPath().relativize(p).toString().replace(File.separatorChar, '/')));
        }
        keys.sort(null);
        return keys;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (InputStream body = exchange.getRequestBody()) {
            // The SDK puts an empty bucket segment ahead of the key ("//key", which the URI would
            // read as an authority); the key is the rest.
            String path = exchange.getRequestURI().toString().split("\\?")[0];
            String key = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8").replaceFirst("^/+", "");
            String method = exchange.getRequestMethod();
            if (!signed(exchange, key)) {
                error(exchange, 403, "SignatureDoesNotMatch");
            } else if (method.equals("PUT") && !key.isEmpty() && !key.contains("..")) {
                File file = new File(dir, key);
                file.getParentFile().mkdirs();
                Files.copy(body, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                String md5 = hex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath())));
                exchange.getResponseHeaders().add("ETag", "\"" + md5 + "\"");
                send(exchange, 200, "", null);
            } else if (method.equals("GET") && key.isEmpty()) {
                send(exchange, 200, list(exchange.getRequestURI().getRawQuery()), "application/xml");
            } else {
                error(exchange, 405, "MethodNotAllowed");
            }
        } catch (Exception e) {
            error(exchange, 500, "InternalError");
        }
    }

    /**
     * Only max-keys is read from the query: prefix, marker and delimiter are ignored and sent back
     * empty, no NextMarker is given when the list is truncated, and every listed ETag is empty,
     * whereas OSS filters and pages by them and gives each object's ETag.
     */
    private String list(String query) throws IOException {
        int maxKeys = 100;
        if (query != null) {
            for (String param : query.split("&")) {
                if (param.startsWith("max-keys=")) maxKeys = Integer.parseInt(param.substring(9));
            }
        }
        List<String> keys = keys();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListBucketResult><Name>")
                .append(bucket).append("</Name><Prefix></Prefix><Marker></Marker><MaxKeys>").append(maxKeys)
                .append("</MaxKeys><Delimiter></Delimiter><IsTruncated>").append(keys.size() > maxKeys).append("</IsTruncated>");
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (String key : keys.subList(0, Math.min(maxKeys, keys.size()))) {
            File file = new File(dir, key);
            xml.append("<Contents><Key>").append(key.replace("&", "&amp;").replace("<", "&lt;"))
                    .append("</Key><LastModified>").append(iso.format(new Date(file.lastModified())))
                    .append("</LastModified><ETag></ETag><Type>Normal</Type><Size>").append(file.length())
                    .append("</Size><StorageClass>Standard</StorageClass><Owner><ID>").append(accessKeyId)
                    .append("</ID><DisplayName>").append(accessKeyId).append("</DisplayName></Owner></Contents>");
        }
        return xml.append("</ListBucketResult>").toString();
    }

    /**
     * The Date header is signed, but its age is never checked, where OSS rejects a request more
     * than 15 minutes off with RequestTimeTooSkewed; the query is left out of the signed resource,
     * so subresources are not signed as OSS signs them.
     */
    private boolean signed(HttpExchange exchange, String key) throws Exception {
        Map<String, String> ossHeaders = new TreeMap<>();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            String name = header.getKey().toLowerCase(Locale.US);
            if (name.startsWith("x-oss-")) ossHeaders.put(name, header.getValue().get(0).trim());
        }
        StringBuilder text = new StringBuilder(exchange.getRequestMethod()).append('\n');
        for (String name : new String[]{"Content-MD5", "Content-Type", "Date"}) {
            String value = exchange.getRequestHeaders().getFirst(name);
            text.append(value == null ? "" : value.trim()).append('\n');
        }
        for (Map.Entry<String, String> header : ossHeaders.entrySet()) {
            text.append(header.getKey()).append(':').append(header.getValue()).append('\n');
        }
        text.append('/').append(bucket).append('/').append(key);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(accessKeySecret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String signature = Base64.getEncoder().encodeToString(mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8)));
        return ("OSS " + accessKeyId + ":" + signature).equals(exchange.getRequestHeaders().getFirst("Authorization"));
    }

    private void error(HttpExchange exchange, int status, String code) throws IOException {
        send(exchange, status, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code
                + "</Code><Message>" + code + "</Message><RequestId></RequestId><HostId>" + getEndpoint()
                + "</HostId></Error>", "application/xml");
    }

    private void send(HttpExchange exchange, int status, String body, String type) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (type != null) exchange.getResponseHeaders().add("Content-Type", type);
        exchange.getResponseHeaders().add("x-oss-request-id", UUID.randomUUID().toString());
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02X", b));
        return hex.toString();
    }
}
