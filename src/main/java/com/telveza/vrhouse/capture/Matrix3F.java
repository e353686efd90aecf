/*
 * Wraps a row-major 3×3 float array, serialisable so it can travel in an Intent or a file.
 */
package com.telveza.vrhouse.capture;

import java.io.Serializable;

/**
 * A 3x3 float matrix, row-major. Applied to (x, y, 1), its third column is a translation.
 */
public class Matrix3F implements Serializable {
    public final float[] values;

    public Matrix3F(float... values) {
        // Keeps the array passed in, or the varargs array the call builds, without checking that
        // it has nine values.
        this.values = values;
    }
}
