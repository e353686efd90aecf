package com.telveza.vrhouse.capture;

import android.graphics.Bitmap;

/**
 * Wrapper over the native library. Loading the class fails with UnsatisfiedLinkError if the
 * library is absent.
 */
public class ImageProcessor {
    static {
        System.loadLibrary("vrnative-lib");
    }

    /**
     * Tiles arrive through listener.onSliced. HouseProcessor counts six per image for progress.
     */
    boolean generatePanoramaTileImages(Bitmap bitmap, OnGenerateTileImagesListener listener) {
        return generatePanoramaTileImagesNative(bitmap, listener);
    }

    public native Object extractThumbnailFromPanoramaImage();

    public native Object extractThumbnailFromPanoramaImageNormalSize(Object panorama);


    public native void createNativeImage(int width, int height);


    // 处理照片
    // index: the shot's place in the series from 0, each a quarter turn on from the one before
    // r, x, y: the circle's radius and centre in the image's pixels
    // yaw, pitch, roll: the shot's gyro offsets in radians
    native void processImage(Object image, int index, int r, int x, int y, float yaw, float pitch, float roll);

    native void getOutput(Object output);

    // 检测在图片中提取的预览图是否有圆圈
    native boolean detectCircle(Object previewImage, Object circle);

    native boolean generatePanoramaTileImagesNative(Object bitmap, Object listener);

    native void releaseNativeImage();

    /**
     * The receiver owns each bitmap and recycles it after saving.
     */
    public interface OnGenerateTileImagesListener {
        void onSliced(String category, Bitmap bitmap);
    }
}
