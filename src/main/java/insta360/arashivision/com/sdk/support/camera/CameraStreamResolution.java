/*
 * Lists two preview stream sizes, both 2:1 wide and 30 fps; callers read mWidth, mHeight and mFps
 * directly as final fields.
 */
package insta360.arashivision.com.sdk.support.camera;

/**
 * Preview stream sizes the camera offers, named by height.
 */
public enum CameraStreamResolution {
    CAMERA_STREAM_1920P(3840, 1920, 30),
    CAMERA_STREAM_240P(480, 240, 30);

    public final int mWidth;
    public final int mHeight;
    public final int mFps;

    CameraStreamResolution(int width, int height, int fps) {
        mWidth = width;
        mHeight = height;
        mFps = fps;
    }
}
