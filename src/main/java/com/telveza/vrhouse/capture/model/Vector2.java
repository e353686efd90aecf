/*
 * Serializable 2D float vector. Each arithmetic method returns a new Vector2 and leaves the
 * receiver unchanged. add and substract treat a null argument like a zero vector by returning a
 * copy.
 */
package com.telveza.vrhouse.capture.model;

import com.telveza.vrhouse.capture.Matrix3F;

import java.io.Serializable;

public class Vector2  implements Serializable{
    public float x;
    public float y;

    public Vector2() {
    }

    public Vector2(float _x, float _y) {
        this.x = _x;
        this.y = _y;
    }

    public Vector2 clone() {
        return new Vector2(this.x, this.y);
    }

    public Vector2 add(Vector2 _other) {
        if (_other == null) return this.clone();
        return new Vector2(this.x + _other.x, this.y + _other.y);
    }

    public Vector2 substract(Vector2 _other) {
        if (_other == null) return this.clone();
        return new Vector2(this.x - _other.x, this.y - _other.y);
    }

    /**
     * Follows float rules: a zero divisor gives infinite or NaN components, not an exception.
     */
    public Vector2 divide(float a) {
        return new Vector2(this.x / a, this.y / a);
    }

    public Vector2 multiply(float a) {
        return new Vector2(this.x * a, this.y * a);
    }

    /**
     * Lifts the point to (x, y, 1), multiplies it through Vector3, and keeps only the first two
     * components of the result.
     */
    public Vector2 multiply(Matrix3F _matrix) {
        Vector3 vector3 = new Vector3(this.x, this.y, 1f).multiply(_matrix);
        return new Vector2(vector3.x, vector3.y);
    }
}
