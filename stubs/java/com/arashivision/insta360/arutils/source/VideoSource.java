// Stand-in for the camera maker's SDK: VideoSource, a video file or camera stream source.
package com.arashivision.insta360.arutils.source;

public class VideoSource implements ISource {
    private final String mPath;
    private final SOURCE_TYPE mType;
    private String mOffset;

    public VideoSource(String path, SOURCE_TYPE type, String offset) {
        mPath = path;
        mType = type;
        mOffset = offset;
    }

    @Override
    public String getPath() {
        return mPath;
    }

    @Override
    public SOURCE_TYPE getType() {
        return mType;
    }

    @Override
    public boolean hasOffset() {
        return mOffset != null && !mOffset.isEmpty();
    }

    @Override
    public String getOffset() {
        return mOffset;
    }

    @Override
    public void updateOffset(String offset) {
        mOffset = offset;
    }

    @Override
    public int getWidth() {
        return 0;
    }

    @Override
    public int getHeight() {
        return 0;
    }

    @Override
    public String getComment() {
        return "";
    }

    public double getFps() {
        return 0;
    }
}
