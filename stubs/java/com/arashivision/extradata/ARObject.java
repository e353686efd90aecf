// Stand-in for the camera maker's SDK: ARObject, a media file's metadata, thumbnail and gyro data. Here it holds the metadata fields in memory; the file parts it would read are absent.
package com.arashivision.extradata;

import com.arashivision.extradata.protobuf.ExtraMetadata;

import java.util.ArrayList;
import java.util.List;

import okio.ByteString;

public class ARObject {
    private final String mPath;
    private String mMediaOffset;
    private String mOriginalOffset;
    private ArrayList<ExtraMetadata.ExtraUserOptions.OffsetConvertState> mOffsetConvertStates = new ArrayList<>();
    private int mVersion;
    private long mCreationTime;
    private boolean mParsed;

    private ARObject(String path) {
        mPath = path;
    }

    public static ARObject create(String path) {
        return new ARObject(path);
    }

    public static ExtraMetadata bundleToExtraMetadata(ARObject object) {
        ExtraMetadata metadata = new ExtraMetadata();
        metadata.mediaOffset = object.mMediaOffset;
        metadata.originalOffset = object.mOriginalOffset;
        metadata.offsetConvertStates = new ArrayList<>(object.mOffsetConvertStates);
        metadata.version = object.mVersion;
        metadata.creationTime = object.mCreationTime;
        return metadata;
    }

    public static void readFromExtraMetadata(ExtraMetadata metadata, ARObject object) {
        object.mMediaOffset = metadata.mediaOffset;
        object.mOriginalOffset = metadata.originalOffset;
        object.mOffsetConvertStates = new ArrayList<>(metadata.offsetConvertStates);
        object.mVersion = metadata.version;
        object.mCreationTime = metadata.creationTime;
        object.mParsed = true;
    }

    /** Would append the metadata to the file; the files here carry none. */
    public static void write(String path, byte[] extraData, byte[] gyroData, byte[] exposureData, int mode) {
    }

    public String getMediaOffset() {
        return mMediaOffset;
    }

    public void setMediaOffset(String offset) {
        mMediaOffset = offset;
    }

    public String getOriginalOffset() {
        return mOriginalOffset;
    }

    public void setOriginalOffset(String offset) {
        mOriginalOffset = offset;
    }

    public ArrayList<ExtraMetadata.ExtraUserOptions.OffsetConvertState> getOffsetConvertStates() {
        return mOffsetConvertStates;
    }

    public void setOffsetConvertStates(List<ExtraMetadata.ExtraUserOptions.OffsetConvertState> states) {
        mOffsetConvertStates = new ArrayList<>(states);
    }

    public void setVersion(int version) {
        mVersion = version;
    }

    public void commit(int mode) {
    }

    public long getCreationTime() {
        return mCreationTime;
    }

    public long getFileSize() {
        return mPath == null ? 0 : new java.io.File(mPath).length();
    }

    public String getCameraType() {
        return "";
    }

    public int getTriggerSource() {
        return 0;
    }

    public boolean isFreshFile() {
        return !mParsed;
    }

    public boolean hasExtraMetaData() {
        return mParsed;
    }

    public void syncParse() {
        mParsed = true;
    }

    public void asyncParse(AsyncCallback callback) {
        mParsed = true;
        callback.finish();
    }

    public void startSequenctialRead() {
    }

    public void stopSequenctialRead() {
    }

    public boolean hasThumbnailData() {
        return false;
    }

    public ByteString getThumbnailData() {
        return null;
    }

    public void asyncParseThumbnailData(AsyncCallback callback) {
        callback.finish();
    }

    public boolean hasExtThumbnailData() {
        return false;
    }

    public ByteString getExtThumbnailData() {
        return null;
    }

    public void asyncParseExtThumbnailData(AsyncCallback callback) {
        callback.finish();
    }

    public boolean hasExposureTimeData() {
        return false;
    }

    public ByteString getExposureTimeData() {
        return null;
    }

    public void asyncParseExposureTimeData(AsyncCallback callback) {
        callback.finish();
    }

    public boolean hasVideoGyroData() {
        return false;
    }

    public ByteString getVideoGyroData() {
        return null;
    }

    public void asyncParseVideoGyroData(AsyncCallback callback) {
        callback.finish();
    }

    public void syncParseVideoGyroData() {
    }

    public void releaseVideoGyroData() {
    }
}
