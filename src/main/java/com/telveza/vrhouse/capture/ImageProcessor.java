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

    public native Object extractThumbnailFromPanoramaImageNormalSize(Object imageModel);


    public native void createNativeImage(int width, int height);


    // 处理照片
    // preivewX, previewY 图片在预览中的坐标
    // previewViewSize 预览控件的尺寸
    // x, y 圆圈中心在4x3预览中的坐标
    // r 圆圈的半径
    native void processImage(Object previewImage, int previewX, int previewY, int previewViewSize, int preivewImageSize, float x, float y, float r);

    native void getOutput(Object output);

    // 检测在图片中提取的预览图是否有圆圈
    native boolean detectCircle(Object previewImage, Object dstImage);

    native boolean generatePanoramaTileImagesNative(Object bitmap, Object listener);

    native void releaseNativeImage();

    /**
     * The receiver owns each bitmap and recycles it after saving.
     */
    public interface OnGenerateTileImagesListener {
        void onSliced(String category, Bitmap bitmap);
    }
}
