// Stand-in for the camera maker's SDK: HeadTrackerController, which turns the view with the phone.
package com.arashivision.insta360.sdk.render.controller;

import android.content.Context;

public class HeadTrackerController extends BaseController {
    private int mScreenOrientation;

    public HeadTrackerController(Context context) {
    }

    public void setScreenOrientation(int screenOrientation) {
        mScreenOrientation = screenOrientation;
    }
}
