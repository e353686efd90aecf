/*
 * Draws the image and then, when the border flag is on, a stroked rectangle inside the view's
 * edges. The setters change the shared Paint or the flag and then invalidate, so the next onDraw
 * shows the change.
 */
package com.telveza.vrhouse.capture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * An ImageView that can draw a border around itself, to mark the selected thumbnail.
 */
public class BorderedImageView extends AppCompatImageView {
    private final Paint borderPaint = new Paint();
    private boolean showBorder = false;

    public BorderedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only the outline is drawn, so the image under the border stays visible.
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    public void setBorderStyle(int width, int color) {
        borderPaint.setStrokeWidth(width);
        borderPaint.setColor(color);
        invalidate();
    }

    public void setShowBorder(boolean show) {
        showBorder = show;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showBorder) {
            // A stroke is centred on the rectangle's edge, so half of it would fall outside the
            // view and be clipped. With width 8 the inset is 4, the rectangle runs from 4 to
            // getWidth() - 4, and the whole stroke stays inside.
            float inset = borderPaint.getStrokeWidth() / 2;
            canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, borderPaint);
        }
    }
}
