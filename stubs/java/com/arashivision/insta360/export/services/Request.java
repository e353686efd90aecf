// Stand-in for the camera maker's SDK: Request, one export task: input, output, size and render settings.
package com.arashivision.insta360.export.services;

import org.rajawali3d.math.Matrix4;

import java.util.HashMap;
import java.util.Map;

public class Request {
    final int mImageModeType;
    String mInput;
    String mOutput;
    int mWidth;
    int mHeight;
    int mQuality = 100;
    final Map<String, String> mMetadata = new HashMap<>();

    public Request(int imageModeType) {
        mImageModeType = imageModeType;
    }

    public void setInput(String input) {
        mInput = input;
    }

    public void setOutput(String output) {
        mOutput = output;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public void setQuality(int quality) {
        mQuality = quality;
    }

    public void setMetadata(String key, String value) {
        mMetadata.put(key, value);
    }

    public void setForegroundTask(boolean foreground) {
    }

    public void setFragmentFormat(boolean fragmentFormat) {
    }

    public void setColor(int color) {
    }

    public void setFov(double fov) {
    }

    public void setDistance(double distance) {
    }

    public void setBitrate(int bitrate) {
    }

    public void setBatchProcesses(boolean batch) {
    }

    public void setNeedPanoInfo(boolean needPanoInfo) {
    }

    public void setPreMatrix(Matrix4 matrix) {
    }

    public void setPostMatrix(Matrix4 matrix) {
    }

    public void setSticker(String sticker) {
    }
}
