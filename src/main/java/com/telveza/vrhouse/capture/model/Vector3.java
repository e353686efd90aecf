/*
 * A mutable, serializable 3D float vector with a product by a 3×3 matrix.
 */
package com.telveza.vrhouse.capture.model;

import com.telveza.vrhouse.capture.Matrix3F;

import java.io.Serializable;

public class Vector3 implements Serializable {
    public float x;
    public float y;
    public float z;

    public Vector3() {
    }

    public Vector3(float _x, float _y, float _z) {
        this.x = _x;
        this.y = _y;
        this.z = _z;
    }

    public Vector3(double _x, double _y, double _z) {
        this((float) _x, (float) _y, (float) _z);
    }

    /**
     * The matrix times this vector as a column.
     */
    public Vector3 multiply(Matrix3F _matrix) {
        // values is read row by row, so indices 0–2 are the first row; for example, the identity
        // values {1,0,0,0,1,0,0,0,1} give back the same x, y, z. The result is a new vector, and
        // this one is left unchanged.
        float[] m = _matrix.values;
        return new Vector3(m[0] * x + m[1] * y + m[2] * z,
                m[3] * x + m[4] * y + m[5] * z,
                m[6] * x + m[7] * y + m[8] * z);
    }
}
