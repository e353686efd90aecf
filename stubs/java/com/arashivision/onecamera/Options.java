// Stand-in for the camera maker's SDK: Options, the camera's option set.
package com.arashivision.onecamera;

public class Options {
    private String mMediaOffset;
    private String mOriginOffset;
    private long mLocalTime;
    private int mTimezoneSeconds;
    private int mAdoptionSystem;

    public String getMediaOffset() {
        return mMediaOffset;
    }

    public void setMediaOffset(String mediaOffset) {
        mMediaOffset = mediaOffset;
    }

    public String getOriginOffset() {
        return mOriginOffset;
    }

    public void setOriginOffset(String originOffset) {
        mOriginOffset = originOffset;
    }

    public void setLocalTime(long localTime) {
        mLocalTime = localTime;
    }

    public void setTimezoneSecodeFromGMT(int seconds) {
        mTimezoneSeconds = seconds;
    }

    public void setAdoptionSystem(int adoptionSystem) {
        mAdoptionSystem = adoptionSystem;
    }

    public int getBatteryStatusBatteryLevel() {
        return 0;
    }

    public int getStorageCardState() {
        return 0;
    }

    public long getStorageTotalSpace() {
        return 0;
    }

    public long getStorageFreeSpace() {
        return 0;
    }

    public long getRemainPictures() {
        return 0;
    }

    public long getRemainCaptureTime() {
        return 0;
    }

    public String getFWVersion() {
        return null;
    }
}
