/*
 * Small numeric helpers: mean and population variance over float lists, radian-to-degree wrapping,
 * and text ids from an MD5 digest or a random UUID.
 */
package com.telveza.vrhouse.capture.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.UUID;

public class MathUtil {

    public static float getAverage(List<Float> values) {
        float sum = 0;
        for (float value : values) {
            sum += value;
        }
        // An empty list gives 0f/0, which is NaN rather than an exception.
        return sum / values.size();
    }

    /**
     * The population variance; null for fewer than two values.
     */
    public static Float getVariance(List<Float> values) {
        if (values.size() < 2) {
            return null;
        }
        float average = getAverage(values);
        float sum = 0;
        for (float value : values) {
            sum += (value - average) * (value - average);
        }
        // The divisor is the count, not count minus one: for 1 and 3 the mean is 2 and the result
        // is (1+1)/2 = 1.
        return sum / values.size();
    }

    /**
     * Radians to degrees in [0, 360).
     */
    public static float toNormalizedDegree(float radian) {
        float degree = (float) Math.toDegrees(radian) % 360;
        // Java's % keeps the sign of the dividend, so -π/2 gives -90 here and 270 after adding
        // 360.
        return degree < 0 ? degree + 360 : degree;
    }

    /**
     * The MD5 digest of the UTF-8 text, as lowercase hex.
     */
    public static String getMd5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // For a byte, %x prints its unsigned value, so -1 becomes "ff" and every byte
                // takes exactly two digits.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A random id of 8 hex digits.
     */
    public static String UUID8Bit() {
        // A UUID string's first eight characters come before its first hyphen, so all of them are
        // hex digits.
        return UUID.randomUUID().toString().substring(0, 8);
    }
}
