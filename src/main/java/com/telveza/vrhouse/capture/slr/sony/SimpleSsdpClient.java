package com.telveza.vrhouse.capture.slr.sony;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.Set;

/**
 * Finds cameras with an SSDP M-SEARCH for the remote API's service type. Each reply's LOCATION
 * is fetched as a device description, and every camera read from one is reported once. The
 * search ends when no reply has come for SSDP_RECEIVE_TIMEOUT.
 */
public class SimpleSsdpClient {
    private static final String TAG = "SimpleSsdpClient";

    private static final int SSDP_RECEIVE_TIMEOUT = 3000; // [msec]

    private static final int PACKET_BUFFER_SIZE = 1024;

    private static final int SSDP_MX = 1;

    private static final String SSDP_ST = "urn:schemas-sony-com:service:ScalarWebAPI:1";

    /**
     * Callbacks of one search, all made on the search's own thread.
     */
    public interface SearchResultHandler {
        void onDeviceFound(ServerDevice device);

        void onFinished();

        void onErrorFinished();
    }

    private volatile boolean mSearching = false;

    /**
     * Starts a search on a new thread; returns false, and starts nothing, while one runs.
     */
    public synchronized boolean search(final SearchResultHandler handler) {
        if (mSearching) {
            Log.w(TAG, "search() already searching.");
            return false;
        }
        mSearching = true;
        new Thread() {
            @Override
            public void run() {
                try {
                    searchDevices(handler);
                    handler.onFinished();
                } catch (IOException e) {
                    Log.w(TAG, "search: " + e.getMessage());
                    handler.onErrorFinished();
                } finally {
                    mSearching = false;
                }
            }
        }.start();
        return true;
    }

    private void searchDevices(SearchResultHandler handler) throws IOException {
        // The multicast group and port are settings, so a run can search this machine instead.
        String address = System.getProperty("vrhouse.ssdp.address", "239.255.255.250");
        int port = Integer.parseInt(System.getProperty("vrhouse.ssdp.port", "1900"));
        String request = "M-SEARCH * HTTP/1.1\r\n"
                + "HOST: " + address + ":" + port + "\r\n"
                + "MAN: \"ssdp:discover\"\r\n"
                + "MX: " + SSDP_MX + "\r\n"
                + "ST: " + SSDP_ST + "\r\n"
                + "\r\n";
        byte[] sendData = request.getBytes("UTF-8");

        DatagramSocket socket = new DatagramSocket();
        try {
            socket.send(new DatagramPacket(sendData, sendData.length, new InetSocketAddress(address, port)));
            socket.setSoTimeout(SSDP_RECEIVE_TIMEOUT);
            Set<String> foundLocations = new HashSet<>();
            byte[] array = new byte[PACKET_BUFFER_SIZE];
            while (true) {
                DatagramPacket receivePacket = new DatagramPacket(array, array.length);
                try {
                    socket.receive(receivePacket);
                } catch (SocketTimeoutException e) {
                    return;
                }
                String reply = new String(receivePacket.getData(), 0, receivePacket.getLength(), "UTF-8");
                String location = findHeaderValue(reply, "LOCATION");
                if (location == null || !SSDP_ST.equals(findHeaderValue(reply, "ST"))
                        || !foundLocations.add(location)) {
                    continue;
                }
                ServerDevice device = ServerDevice.fetch(location);
                if (device != null) {
                    handler.onDeviceFound(device);
                }
            }
        } finally {
            socket.close();
        }
    }

    /**
     * The value of the named header line of an SSDP message, the name matched in any case, or
     * null.
     */
    private static String findHeaderValue(String message, String name) {
        for (String line : message.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }
}
