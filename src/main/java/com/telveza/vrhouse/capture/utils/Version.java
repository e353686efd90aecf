/*
 * Names the two app modes with 1-based indexes and keeps the current mode in a shared mutable
 * static, which setCurrentVersion changes by index.
 */
package com.telveza.vrhouse.capture.utils;

public enum  Version {
    MEASUREMENT("Measurement", 1),
    CAPTURE("Capture", 2);

    private String name;
    private int index;

    /**
     * The order must match the index values, because setCurrentVersion looks entries up by
     * position.
     */
    public static Version[] versions = {MEASUREMENT, CAPTURE};
    public static Version currentVersion = CAPTURE;

    Version(String name, int index) {
        this.name = name;
        this.index = index;
    }

    public static Version getCurrentVersion() {
        return currentVersion;
    }

    public static String getCurrentVersionName() {
        return currentVersion.name;
    }

    public static void setCurrentVersion(int index) {
        // For example, 1 gives MEASUREMENT and 2 gives CAPTURE, while 0 or 3 fall back to CAPTURE.
        if (index >= 1 && index <= versions.length) {
            currentVersion = versions[index - 1];
        } else {
            currentVersion = CAPTURE;
        }
    }

    public static int getCurrentVersionIndex() {
        return currentVersion.index;
    }
}
