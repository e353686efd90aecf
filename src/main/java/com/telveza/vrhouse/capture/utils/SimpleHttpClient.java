package com.telveza.vrhouse.capture.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET and POST that return the reply body as UTF-8 text. Any failure, a reply code
 * other than 200 included, surfaces as IOException.
 */
public final class SimpleHttpClient {

    private static final int DEFAULT_CONNECTION_TIMEOUT = 10000; // [msec]

    private static final int DEFAULT_READ_TIMEOUT = 10000; // [msec]

    private SimpleHttpClient() {
    }

    public static String httpGet(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
            connection.setReadTimeout(DEFAULT_READ_TIMEOUT);
            return readReply(connection);
        } finally {
            connection.disconnect();
        }
    }

    public static String httpPost(String url, String postData) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
            connection.setReadTimeout(DEFAULT_READ_TIMEOUT);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(postData.getBytes("UTF-8"));
            out.close();
            return readReply(connection);
        } finally {
            connection.disconnect();
        }
    }

    private static String readReply(HttpURLConnection connection) throws IOException {
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode() + " from " + connection.getURL());
        }
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            return body.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
