/*
 * Both public calls share exchange. It opens the connection, sends a body only for POST, checks
 * the status and reads the whole reply into a UTF-8 string.
 */
package com.telveza.vrhouse.capture.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Blocking HTTP for the SLR camera: a GET whose body is read as text (the device description)
 * and a POST of a JSON body (the remote API calls). A status outside 2xx is an IOException, like
 * any failure on the way.
 */
public final class SimpleHttpClient {
    private static final int TIMEOUT_MS = 10000;

    private SimpleHttpClient() {
    }

    public static String httpGet(String url) throws IOException {
        return exchange(url, null);
    }

    public static String httpPost(String url, String body) throws IOException {
        return exchange(url, body);
    }

    private static String exchange(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            // Each limit is 10 s per step, so a reply that keeps trickling in can take longer than
            // that overall.
            connection.setReadTimeout(TIMEOUT_MS);
            // A null body means GET; setDoOutput makes HttpURLConnection switch its default GET to
            // POST.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // Integer division groups statuses by their first digit: 204 gives 2 and passes, 404
            // gives 4 and throws.
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    text.write(buffer, 0, n);
                }
            }
            // The reply is decoded as UTF-8 whatever charset the server declares.
            return new String(text.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // Runs on success and on every exception, so the connection is released either way.
            connection.disconnect();
        }
    }
}
