// Stand-in for the camera maker's SDK: GestureController, which turns the view with touch gestures.
package com.arashivision.insta360.sdk.render.controller;

import android.content.Context;
import android.view.GestureDetector;

import org.rajawali3d.cameras.Camera;
import org.rajawali3d.math.Matrix4;

public class GestureController extends BaseController {
    private Camera mCamera;

    public GestureController(Context context, Object config) {
    }

    public void setCamera(Camera camera) {
        mCamera = camera;
    }

    public void setVerticalEnabled(boolean enabled) {
    }

    public void setHorizontalEnabled(boolean enabled) {
    }

    public void setOnGestureChangeListener(Object listener) {
    }

    public void setOnGestureListener(GestureDetector.OnGestureListener listener) {
    }

    public Matrix4 getTraceMatrix() {
        return new Matrix4();
    }
}
