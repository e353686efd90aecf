// Stand-in for the camera maker's SDK: PanoramaView, the view the renderer draws in.
package com.arashivision.insta360.sdk.render.view;

import android.content.Context;
import android.view.View;

import com.arashivision.insta360.sdk.render.renderer.Insta360PanoRenderer;

public class PanoramaView extends View {
    private Insta360PanoRenderer mRenderer;

    public PanoramaView(Context context) {
        super(context);
    }

    public void setRenderer(Insta360PanoRenderer renderer) {
        mRenderer = renderer;
    }

    public Insta360PanoRenderer getRenderer() {
        return mRenderer;
    }

    public void setFrameRate(double frameRate) {
    }

    public void setRenderMode(int renderMode) {
    }

    public void setInterceptTouchEvent(boolean intercept) {
    }
}
