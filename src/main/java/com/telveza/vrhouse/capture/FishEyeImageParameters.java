/*
 * Holds the centre and radius of a fisheye circle as whole pixels, read through getters only.
 */
package com.telveza.vrhouse.capture;

/**
 * A fisheye circle in an image's pixels. ImageProcessor.detectCircle writes the fields natively.
 */
public class FishEyeImageParameters {
    private int centerX;
    private int centerY;
    private int radius;

    /**
     * Leaves all three fields at 0 for the native code to fill.
     */
    public FishEyeImageParameters() {
    }

    /**
     * Each cast truncates toward zero, so 12.9 becomes 12 and -0.5 becomes 0.
     */
    public FishEyeImageParameters(float x, float y, float r) {
        centerX = (int) x;
        centerY = (int) y;
        radius = (int) r;
    }

    public int getRadius() {
        return radius;
    }

    public int getCenterX() {
        return centerX;
    }

    public int getCenterY() {
        return centerY;
    }
}
