// Stand-in for the camera maker's SDK: DoubleScreen, a view split in two for VR glasses.
package com.arashivision.insta360.sdk.render.renderer.screen;

public class DoubleScreen extends BaseScreen {
    private boolean mSingle;

    public DoubleScreen(boolean single) {
        mSingle = single;
    }

    public void setSingle(boolean single) {
        mSingle = single;
    }
}
