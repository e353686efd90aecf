/*
 * Axis-aligned 2D bounding box whose corners may each be null, meaning that side is still empty.
 * Growing the box never changes the receiver: the add methods build and return a new box, and the
 * constructor copies the corners it is given. That lets a caller start from an empty box and fold
 * in points or other boxes one at a time.
 */
package com.telveza.vrhouse.capture.model;

/**
 * 2d 边框
 */
public class BBox2d {
    public Vector2 minimum;
    public Vector2 maximum;

    /**
     * Copies each non-null corner, so later changes to the caller's vectors do not move this box.
     */
    public BBox2d(Vector2 _min, Vector2 _max) {
        this.minimum = null;
        this.maximum = null;
        if (_min != null) {
            this.minimum = _min.clone();
        }

        if (_max != null) {
            this.maximum = _max.clone();
        }

    }

    public BBox2d() {
        this.minimum = null;
        this.maximum = null;
    }

    /**
     * Returns 0 while either corner is missing, so an empty or half-built box has zero size.
     */
    public float width() {
        return this.maximum != null && this.minimum != null ? this.maximum.x - this.minimum.x : 0.0F;
    }

    public float height() {
        return this.maximum != null && this.minimum != null ? this.maximum.y - this.minimum.y : 0.0F;
    }

    public BBox2d clone() {
        return new BBox2d(this.minimum, this.maximum);
    }

    /**
     * Falls back on the point version when either box lacks a corner. When both are complete it
     * takes the component-wise min and max; for example, (0,0)-(2,1) plus (1,-1)-(3,0) gives
     * (0,-1)-(3,1).
     */
    public BBox2d add(BBox2d _other) {
        if (_other == null) {
            return this.clone();
        } else if (_other.minimum == null) {
            // The other box has only its maximum, so it is added as a single point; if that is
            // also null, this gives a copy.
            return this.add(_other.maximum);
        } else if (_other.maximum == null) {
            return this.add(_other.minimum);
        } else if (this.minimum == null) {
            // Here the other box is complete, so it absorbs this box's only corner.
            return _other.add(this.maximum);
        } else if (this.maximum == null) {
            return _other.add(this.minimum);
        } else {
            Vector2 _min = new Vector2(Math.min(this.minimum.x, _other.minimum.x), Math.min(this.minimum.y, _other.minimum.y));
            Vector2 _max = new Vector2(Math.max(this.maximum.x, _other.maximum.x), Math.max(this.maximum.y, _other.maximum.y));
            return new BBox2d(_min, _max);
        }
    }

    /**
     * A null point gives an unchanged copy. An empty box becomes a zero-size box at the point.
     * When only one corner is present, that corner and the point span the new box.
     */
    public BBox2d add(Vector2 _other) {
        if (_other == null) {
            return this.clone();
        } else if (this.maximum == null && this.minimum == null) {
            // Adding (3,4) to an empty box gives minimum and maximum both at (3,4).
            return new BBox2d(_other, _other);
        } else if (this.minimum == null) {
            Vector2 _min = new Vector2(Math.min(this.maximum.x, _other.x), Math.min(this.maximum.y, _other.y));
            Vector2 _max = new Vector2(Math.max(this.maximum.x, _other.x), Math.max(this.maximum.y, _other.y));
            return new BBox2d(_min, _max);
        } else if (this.maximum == null) {
            Vector2 _min = new Vector2(Math.min(this.minimum.x, _other.x), Math.min(this.minimum.y, _other.y));
            Vector2 _max = new Vector2(Math.max(this.minimum.x, _other.x), Math.max(this.minimum.y, _other.y));
            return new BBox2d(_min, _max);
        } else {
            Vector2 _min = new Vector2(Math.min(this.minimum.x, _other.x), Math.min(this.minimum.y, _other.y));
            Vector2 _max = new Vector2(Math.max(this.maximum.x, _other.x), Math.max(this.maximum.y, _other.y));
            return new BBox2d(_min, _max);
        }
    }

    /**
     * Negates y and swaps which y bound is used, so the minimum stays below the maximum. For
     * example, (0,1)-(2,5) becomes (0,-5)-(2,-1).
     */
    public BBox2d mirroByY() {
        return new BBox2d(new Vector2(this.minimum.x, -this.maximum.y), new Vector2(this.maximum.x, -this.minimum.y));
    }
}
