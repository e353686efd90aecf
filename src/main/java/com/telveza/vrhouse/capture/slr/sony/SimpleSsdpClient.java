/*
 * Finds cameras on the network. search starts a thread that runs listen and then tells the handler
 * how the search ended. listen sends one M-SEARCH datagram, reads answers on the same socket until
 * the listening window closes, filters them by ST and skips repeated LOCATION values. Each
 * description is fetched synchronously before the next answer is read. An IOException from sending
 * or reading ends the search with onErrorFinished instead of onFinished.
 */
package com.telveza.vrhouse.capture.slr.sony;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * Finds the SLR camera on the Wi-Fi with SSDP: one M-SEARCH for the camera's remote API service
 * type (ST) goes to the search address (settings vrhouse.ssdp.address and vrhouse.ssdp.port, the
 * SSDP group by default), then answers are read for a few seconds. An answer with another ST is
 * not the camera. Each new LOCATION in a camera's answer is fetched as a device description, and
 * every one that reads is handed to onDeviceFound.
 */
public class SimpleSsdpClient {
    private static final String TAG = "SimpleSsdpClient";
    /**
     * The length of the whole listening window, counted from the send rather than per answer.
     */
    private static final int LISTEN_MS = 3000;
    private static final String SERVICE_TYPE = "urn:schemas-sony-com:service:ScalarWebAPI:1";

    public interface SearchResultHandler {
        void onDeviceFound(ServerDevice device);

        /** The listening time is over (whether or not a device was found). */
        void onFinished();

        /** The search could not be sent or read. */
        void onErrorFinished();
    }

    /**
     * Searches on a thread of its own; the handler is called on that thread.
     */
    public void search(final SearchResultHandler handler) {
        new Thread("SsdpSearch") {
            @Override
            public void run() {
                try {
                    // Either onFinished or onErrorFinished follows listen, depending on whether
                    // listen threw an IOException.
                    listen(handler);
                } catch (IOException e) {
                    Log.w(TAG, "SSDP search failed: " + e.getMessage());
                    handler.onErrorFinished();
                    return;
                }
                handler.onFinished();
            }
        }.start();
    }

    private void listen(SearchResultHandler handler) throws IOException {
        String address = System.getProperty("vrhouse.ssdp.address", "239.255.255.250");
        int port = Integer.parseInt(System.getProperty("vrhouse.ssdp.port", "1900"));
        // MX 1 asks devices to answer within a second, well inside the window; the empty line at
        // the end closes the header block.
        byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: " + address + ":" + port + "\r\n"
                + "MAN: \"ssdp:discover\"\r\nMX: 1\r\nST: " + SERVICE_TYPE + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
        Set<String> locations = new HashSet<>();
        // A fresh socket on a free local port; answers come back to it, and try-with-resources
        // closes it however the method exits.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(search, search.length, InetAddress.getByName(address), port));
            long end = System.currentTimeMillis() + LISTEN_MS;
            // Each datagram is read into 2048 bytes, and receive cuts a longer answer to that
            // length.
            byte[] buffer = new byte[2048];
            // left is recomputed each round, so the timeout shrinks; for example, an answer at
            // 1200 ms leaves 1800 ms for the next receive.
            for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
                // A timeout of 0 would mean waiting forever, but the loop condition keeps left
                // above 0.
                socket.setSoTimeout((int) left);
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(answer);
                } catch (SocketTimeoutException e) {
                    // A timeout means the window is over; this is the normal end of the search,
                    // not an error.
                    break;
                }
                String message = new String(answer.getData(), 0, answer.getLength(), StandardCharsets.US_ASCII);
                String location = header(message, "LOCATION");
                // locations.add is false for a LOCATION already seen, so a device that answers
                // twice is fetched and reported once; answers for other services fail the ST test.
                if (SERVICE_TYPE.equals(header(message, "ST")) && location != null && locations.add(location)) {
                    // fetch blocks this thread during the download, and that time counts against
                    // the window.
                    ServerDevice device = ServerDevice.fetch(location);
                    if (device != null) {
                        handler.onDeviceFound(device);
                    }
                }
            }
        }
    }

    /** The value of the named header line of an SSDP message, or null. */
    private static String header(String message, String name) {
        for (String line : message.split("\r\n")) {
            int colon = line.indexOf(':');
            // Header names are compared ignoring case; colon > 0 skips the status line and any
            // line without a name.
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }
}
