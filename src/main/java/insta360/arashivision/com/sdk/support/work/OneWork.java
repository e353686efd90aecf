/*
 * Adapts a LocalWork to the IWork interface by forwarding each call unchanged, with no state,
 * caching or checks of its own. The LocalWork must be set through setLocalWork before any IWork
 * method is called. Every method dereferences mLocalWork and would throw NullPointerException
 * while it is null. Each call reads the wrapped work at call time, so replacing it with
 * setLocalWork changes every later answer. Results are whatever LocalWork returns, arrays and
 * matrices included.
 */
package insta360.arashivision.com.sdk.support.work;

import com.arashivision.extradata.protobuf.ExtraMetadata;

import insta360.arashivision.com.sdk.support.IWork;

import org.rajawali3d.math.Matrix4;

import java.util.ArrayList;

/**
 * Hands a LocalWork to the SDK calls as an IWork: every call goes to the wrapped work.
 */
public class OneWork implements IWork {

    /**
     * The only state in the class; null until setLocalWork is called, and replaceable at any time.
     */
    private LocalWork mLocalWork;

    public LocalWork getLocalWork() {
        return mLocalWork;
    }

    /**
     * Accepts null as well, which puts the wrapper back into the state where every forwarded call
     * fails.
     */
    public void setLocalWork(LocalWork localWork) {
        mLocalWork = localWork;
    }

    @Override
    public int compareTo(IWork other) {
        // The other work is passed on as is, so LocalWork decides the ordering, including how a
        // OneWork on the other side is handled.
        return mLocalWork.compareTo(other);
    }

    @Override
    public String getName() {
        return mLocalWork.getName();
    }

    @Override
    public String getUrlForParse() {
        return mLocalWork.getUrlForParse();
    }

    @Override
    public String[] getUrls() {
        // getUrls, getUrlsForPlay and getUrlForParse each forward to the matching LocalWork method
        // with no rewriting of paths.
        return mLocalWork.getUrls();
    }

    @Override
    public String[] getUrlsForPlay() {
        return mLocalWork.getUrlsForPlay();
    }

    @Override
    public String getThumbnailPath() {
        return mLocalWork.getThumbnailPath();
    }

    @Override
    public long getCreationTime() {
        return mLocalWork.getCreationTime();
    }

    @Override
    public int getWidth() {
        return mLocalWork.getWidth();
    }

    @Override
    public int getHeight() {
        return mLocalWork.getHeight();
    }

    @Override
    public long getDurationInMs() {
        return mLocalWork.getDurationInMs();
    }

    @Override
    public byte[] getExtraData() {
        // This wrapper makes no copy of the returned array.
        return mLocalWork.getExtraData();
    }

    @Override
    public String getOffset() {
        return mLocalWork.getOffset();
    }

    @Override
    public String getMediaOffset() {
        return mLocalWork.getMediaOffset();
    }

    @Override
    public String getOriginalOffset() {
        return mLocalWork.getOriginalOffset();
    }

    @Override
    public String getConvertedOriginalOffset() {
        return mLocalWork.getConvertedOriginalOffset();
    }

    @Override
    public ArrayList<ExtraMetadata.ExtraUserOptions.OffsetConvertState> getOffsetConvertStates() {
        return mLocalWork.getOffsetConvertStates();
    }

    @Override
    public String getHDRUrl() {
        return mLocalWork.getHDRUrl();
    }

    @Override
    public void setHDRUrl(String url) {
        // Setters write straight through, so anyone holding the same LocalWork sees the new URL.
        mLocalWork.setHDRUrl(url);
    }

    @Override
    public String getSeamlessUrl() {
        return mLocalWork.getSeamlessUrl();
    }

    @Override
    public void setSeamlessUrl(String url) {
        mLocalWork.setSeamlessUrl(url);
    }

    @Override
    public Matrix4 getEulerMatrix() {
        return mLocalWork.getEulerMatrix();
    }

    @Override
    public Matrix4 getGyroAutoMatrix() {
        return mLocalWork.getGyroAutoMatrix();
    }

    @Override
    public AntiShakeMode getAntiShakeMode() {
        // AntiShakeMode is the enum declared in IWork, reached here through the implemented
        // interface.
        return mLocalWork.getAntiShakeMode();
    }

    @Override
    public double getGyroTimestamp() {
        return mLocalWork.getGyroTimestamp();
    }

    @Override
    public double getRollingShutterTime() {
        return mLocalWork.getRollingShutterTime();
    }

    @Override
    public boolean isValid() {
        // Validity and the media-kind flags below come from LocalWork alone; the wrapper neither
        // combines nor checks them.
        return mLocalWork.isValid();
    }

    @Override
    public boolean isPhoto() {
        return mLocalWork.isPhoto();
    }

    @Override
    public boolean isVideo() {
        return mLocalWork.isVideo();
    }

    @Override
    public boolean isHDR() {
        return mLocalWork.isHDR();
    }

    @Override
    public boolean isBulletTime() {
        return mLocalWork.isBulletTime();
    }

    @Override
    public boolean isDualStream() {
        return mLocalWork.isDualStream();
    }

    @Override
    public boolean isUnPanorama() {
        return mLocalWork.isUnPanorama();
    }

    @Override
    public boolean isHDROn() {
        return mLocalWork.isHDROn();
    }

    @Override
    public boolean isSeamlessOn() {
        return mLocalWork.isSeamlessOn();
    }

    @Override
    public boolean isGyroAutoEnabled() {
        return mLocalWork.isGyroAutoEnabled();
    }

    @Override
    public boolean isAntiShakeEnabled() {
        return mLocalWork.isAntiShakeEnabled();
    }

    @Override
    public boolean isLogoEnabled() {
        return mLocalWork.isLogoEnabled();
    }

    @Override
    public boolean useCustomizedRollingShutterParams() {
        return mLocalWork.useCustomizedRollingShutterParams();
    }

    @Override
    public boolean isThumbnailExist() {
        return mLocalWork.isThumbnailExist();
    }

    @Override
    public boolean hasExtraData() {
        return mLocalWork.hasExtraData();
    }

    @Override
    public boolean isLoadingExtraData() {
        // Loading flags are read from the wrapped work, the same object the load calls below go
        // to.
        return mLocalWork.isLoadingExtraData();
    }

    @Override
    public boolean isLoadingThumbnail() {
        return mLocalWork.isLoadingThumbnail();
    }

    @Override
    public boolean isLoadingExtThumbnail() {
        return mLocalWork.isLoadingExtThumbnail();
    }

    @Override
    public boolean isLoadingGyro() {
        return mLocalWork.isLoadingGyro();
    }

    @Override
    public void loadExtraData(ILoadExtraDataListener listener) {
        // The caller's listener is handed on unchanged, so the callback, its thread and its error
        // code all come from LocalWork.
        mLocalWork.loadExtraData(listener);
    }

    @Override
    public void loadThumbnail(ILoadThumbnailListener listener) {
        mLocalWork.loadThumbnail(listener);
    }

    @Override
    public void loadExtThumbnail(ILoadExtThumbnailListener listener) {
        mLocalWork.loadExtThumbnail(listener);
    }

    @Override
    public void loadGyro(ILoadGyroListener listener) {
        mLocalWork.loadGyro(listener);
    }
}
