/*
 * View that lets the user move, pinch-zoom and resize its drawable through the image matrix,
 * treating the drawable as a square whose side is its intrinsic height. The drawable must be a
 * LayerDrawable; layers 1, 3, 2 and 4 are tinted as the top, bottom, left and right handles when
 * grabbed. One finger drags, two fingers zoom about their midpoint, and a touch starting within 20
 * dp of a handle resizes from that side. Each gesture snapshots the image matrix in currentMaritx
 * at its start. Every move rebuilds matrix from that snapshot plus the finger offset, and the
 * result is applied after every event.
 */
package com.telveza.vrhouse.capture;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

public class ImageTouchView extends AppCompatImageView {
    /**
     * Finger position at touch-down, or the two fingers' midpoint once zooming starts.
     */
    private PointF startPoint = new PointF();
    /**
     * Matrix built for the current event and applied at the end of every event.
     */
    private Matrix matrix = new Matrix();
    /**
     * Image matrix as it was when the current drag or zoom began; all moves are measured against
     * it.
     */
    private Matrix currentMaritx = new Matrix();
    /**
     * 0 means no gesture, and moves are ignored; otherwise one of the constants below.
     */
    private int mode = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private static final int DRAG_TOP = 3;
    private static final int DRAG_BOTTOM = 4;
    private static final int DRAG_LEFT = 5;
    private static final int DRAG_RIGHT = 6;
    /**
     * Finger spacing when zoom began; later spacing is divided by it to get the scale.
     */
    private float startDis = 0;
    private PointF midPoint;
    private boolean isEnabled = true;

    public ImageTouchView(Context context) {
        super(context);
    }

    public ImageTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only gates the touch handling below; super is not called, so the view's own enabled state
     * stays unchanged. While false, every touch is consumed with no effect.
     */
    @Override
    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    /**
     * Bounding square of the drawable in view pixels, taken from the matrix translation and X
     * scale. Both sides use the intrinsic height, so rotation and skew are ignored. For example,
     * height 400, scale 0.5 and translation (100, 50) give (100, 50, 300, 250).
     */
    private Rect getCircleRect(Matrix m) {
        Rect rect = new Rect();
        float[] f = new float[9];
        m.getValues(f);
        float circleSize = getDrawable().getIntrinsicHeight();
        float scaleX = f[Matrix.MSCALE_X];
        float tranX = f[Matrix.MTRANS_X];
        float tranY = f[Matrix.MTRANS_Y];
        rect.left = (int) tranX;
        rect.top = (int) tranY;
        rect.right = rect.left + (int) (scaleX * circleSize);
        rect.bottom = rect.top + (int) (scaleX * circleSize);
        return rect;
    }

    /**
     * Divides by the density factor: 60 px at 480 dpi is 60 / 3 = 20 dp.
     */
    public float convertPixelsToDp(float px) {
        Resources resources = getContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return px / (metrics.densityDpi / 160f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled) {
            return true;
        }

        // The cast fails with a ClassCastException if the drawable is not a LayerDrawable.
        LayerDrawable layerDrawable = (LayerDrawable) getDrawable();

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                mode = DRAG;
                // matrix is reset to the snapshot as well, so an event that changes nothing
                // re-applies the same matrix.
                currentMaritx.set(getImageMatrix());
                startPoint.set(event.getX(), event.getY());
                matrix.set(currentMaritx);
                Rect rect = getCircleRect(currentMaritx);
                float x = event.getX();
                float y = event.getY();
                // Handle hit test: within 20 dp on both axes of the top edge's midpoint. Handles
                // are tried top, bottom, left, then right, and the first match wins; otherwise the
                // gesture stays a plain drag.
                if (Math.abs(convertPixelsToDp((rect.centerX() - x))) < 20 &&
                        Math.abs(convertPixelsToDp((rect.top - y))) < 20) {
                    // A multiply tint marks the grabbed handle; ACTION_UP clears it.
                    layerDrawable.getDrawable(1).setColorFilter(Color.argb(255, 169, 160, 0), PorterDuff.Mode.MULTIPLY);
                    mode = DRAG_TOP;
                } else if (Math.abs(convertPixelsToDp((rect.centerX() - x))) < 20 &&
                        Math.abs(convertPixelsToDp((rect.bottom - y))) < 20) {
                    layerDrawable.getDrawable(3).setColorFilter(Color.argb(255, 169, 160, 0), PorterDuff.Mode.MULTIPLY);
                    mode = DRAG_BOTTOM;
                } else if (Math.abs(convertPixelsToDp((rect.left - x))) < 20 &&
                        Math.abs(convertPixelsToDp((rect.centerY() - y))) < 20) {
                    layerDrawable.getDrawable(2).setColorFilter(Color.argb(255, 169, 160, 0), PorterDuff.Mode.MULTIPLY);
                    mode = DRAG_LEFT;
                } else if (Math.abs(convertPixelsToDp((rect.right - x))) < 20 &&
                        Math.abs(convertPixelsToDp((rect.centerY() - y))) < 20) {
                    layerDrawable.getDrawable(4).setColorFilter(Color.argb(255, 169, 160, 0), PorterDuff.Mode.MULTIPLY);
                    mode = DRAG_RIGHT;
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN:// a second finger touches the screen
                startDis = distance(event);
                // Below 10 px there is no zoom and the one-finger gesture goes on. The same bound
                // in ACTION_MOVE keeps scaling from starting at a near-zero distance.
                if (startDis > 10f) {
                    mode = ZOOM;
                    midPoint = mid(event);
                    startPoint = mid(event);
                    currentMaritx.set(getImageMatrix());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Computed from the start snapshot, so handle scales are relative to the size at
                // touch-down.
                Rect rect2 = getCircleRect(currentMaritx);

                // move
                if (mode == DRAG) {
                    //move picture
                    float dx = event.getX() - startPoint.x;
                    float dy = event.getY() - startPoint.y;
                    matrix.set(currentMaritx);
                    matrix.postTranslate(dx, dy);
                } else if (mode == DRAG_TOP) {
                    float[] f = new float[9];
                    currentMaritx.getValues(f);

                    float y = event.getY() - startPoint.y;
                    // Dragging the top handle down by y shrinks the square by y. With height 200
                    // and y = 20 the scale is 0.9, the top moves down 20 and the left moves right
                    // 10. The new 180-pixel square keeps its bottom edge and its horizontal
                    // centre.
                    float scaleY = (rect2.height() - y) * 1.0f / rect2.height();
                    f[Matrix.MSCALE_X] *= scaleY;
                    f[Matrix.MSCALE_Y] *= scaleY;
                    f[Matrix.MTRANS_Y] += y;
                    f[Matrix.MTRANS_X] += y/2;
                    matrix.setValues(f);
                } else if (mode == DRAG_BOTTOM) {
                    float[] f = new float[9];
                    currentMaritx.getValues(f);

                    float y = event.getY() - startPoint.y;
                    // The top stays fixed. Shifting left by y/2 keeps the horizontal centre: y =
                    // 20 on a 200 square gives 220, with the left edge 10 further left.
                    float scaleY = (rect2.height() + y) * 1.0f / rect2.height();
                    f[Matrix.MSCALE_X] *= scaleY;
                    f[Matrix.MSCALE_Y] *= scaleY;
                    f[Matrix.MTRANS_X] -= y/2;
                    matrix.setValues(f);
                } else if (mode == DRAG_LEFT) {
                    float[] f = new float[9];
                    currentMaritx.getValues(f);

                    float x = event.getX() - startPoint.x;
                    // Mirror of the top handle on the other axis: the left edge follows the
                    // finger, the right edge stays fixed, and moving down by x/2 keeps the
                    // vertical centre.
                    float scale = (rect2.width() - x) * 1.0f / rect2.width();
                    f[Matrix.MSCALE_X] *= scale;
                    f[Matrix.MSCALE_Y] *= scale;

                    f[Matrix.MTRANS_X] += x;
                    f[Matrix.MTRANS_Y] += x/2;
                    matrix.setValues(f);
                } else if (mode == DRAG_RIGHT) {
                    float[] f = new float[9];
                    currentMaritx.getValues(f);

                    float x = event.getX() - startPoint.x;
                    // The left edge stays fixed and the square grows right by x; moving up by x/2
                    // keeps the vertical centre.
                    float scale = (rect2.width() + x) * 1.0f / rect2.width();
                    f[Matrix.MSCALE_X] *= scale;
                    f[Matrix.MSCALE_Y] *= scale;

                    f[Matrix.MTRANS_Y] -= x/2;
                    matrix.setValues(f);
                }

                // scale
                else if (mode == ZOOM) {
                    float endDis = distance(event);
                    if (endDis > 10f) {
                        // Ratio to the starting spacing, so 100 to 150 px gives 1.5. It is applied
                        // to the snapshot about the current midpoint, and the translate then
                        // carries the square along with that midpoint.
                        float scale = endDis / startDis;

                        midPoint = mid(event);
                        float dx = midPoint.x - startPoint.x;// follow the movement of the fingers' midpoint
                        float dy = midPoint.y - startPoint.y;
                        matrix.set(currentMaritx);
                        matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                        matrix.postTranslate(dx, dy);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Clearing the filter on the LayerDrawable clears it on every layer, removing the
                // handle highlight.
                getDrawable().clearColorFilter();
                mode = 0;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting one of two fingers ends the gesture; the remaining finger does nothing
                // until a new touch-down.
                mode = 0;
                break;
        }

        // Applied after every event. On events that change nothing, matrix still holds the last
        // result.
        setImageMatrix(matrix);
        return true;
    }

    /**
     * Uses pointers 0 and 1 only, so a third finger is ignored. It is reached only while two
     * pointers are down.
     */
    private static float distance(MotionEvent event) {
        float x = event.getX(1) - event.getX(0);
        float y = event.getY(1) - event.getY(0);
        return (float) Math.sqrt(x * x + y * y);
    }

    private static PointF mid(MotionEvent event) {
        float x = event.getX(1) + event.getX(0);
        float y = event.getY(1) + event.getY(0);
        return new PointF(x / 2, y / 2);
    }
}
