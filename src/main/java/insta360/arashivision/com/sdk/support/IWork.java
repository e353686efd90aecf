/*
 * Declares what the support layer needs from one photo or video. That covers file locations for
 * parsing, listing and playback, size and timing, and stored offsets and matrices. It also covers
 * stitching and stabilization settings and loads on demand of extra data, thumbnails and gyro
 * data. Each load method takes its own single-method listener, which receives an error code
 * together with the loaded bytes. Works compare through Comparable, and compareToObject lets an
 * Object-typed comparison reuse that ordering.
 */
package insta360.arashivision.com.sdk.support;

import com.arashivision.extradata.protobuf.ExtraMetadata;

import org.rajawali3d.math.Matrix4;

import java.util.ArrayList;

/**
 * A photo or video the support layer plays, exports and optimizes: its files, its metadata and the
 * loaders for the parts kept in them. Works order newest first.
 */
public interface IWork extends Comparable<IWork> {

    /**
     * Stabilization kinds a work reports through getAntiShakeMode.
     */
    enum AntiShakeMode {
        NONE, DEFAULT, BULLET_TIME, DIRECTIONAL
    }

    interface ILoadExtraDataListener {
        void onExtraDataLoadFinish(int errorCode, byte[] extraData);
    }

    interface ILoadThumbnailListener {
        void onThumbnailLoadFinish(int errorCode, byte[] thumbnail);
    }

    interface ILoadExtThumbnailListener {
        void onExtThumbnailLoadFinish(int errorCode, byte[] extThumbnail);
    }

    interface ILoadExposureTimeListener {
        void onLoadExposureTimeFinish(int errorCode, byte[] exposureTime);
    }

    interface ILoadGyroListener {
        void onGyroLoadFinish(int errorCode, byte[] gyro);
    }

    String getName();

    String getUrlForParse();

    String[] getUrls();

    String[] getUrlsForPlay();

    String getThumbnailPath();

    long getCreationTime();

    int getWidth();

    int getHeight();

    long getDurationInMs();

    byte[] getExtraData();

    String getOffset();

    String getMediaOffset();

    String getOriginalOffset();

    String getConvertedOriginalOffset();

    ArrayList<ExtraMetadata.ExtraUserOptions.OffsetConvertState> getOffsetConvertStates();

    /**
     * The HDR and seamless URLs are the only values here that callers can set as well as read.
     */
    String getHDRUrl();

    void setHDRUrl(String url);

    String getSeamlessUrl();

    void setSeamlessUrl(String url);

    /**
     * Both are Rajawali Matrix4 values, the same type ExportParams uses for its pre, post and
     * extra matrices.
     */
    Matrix4 getEulerMatrix();

    Matrix4 getGyroAutoMatrix();

    AntiShakeMode getAntiShakeMode();

    double getGyroTimestamp();

    double getRollingShutterTime();

    boolean isValid();

    boolean isPhoto();

    boolean isVideo();

    boolean isHDR();

    boolean isBulletTime();

    boolean isDualStream();

    boolean isUnPanorama();

    boolean isHDROn();

    boolean isSeamlessOn();

    boolean isGyroAutoEnabled();

    boolean isAntiShakeEnabled();

    boolean isLogoEnabled();

    boolean useCustomizedRollingShutterParams();

    boolean isThumbnailExist();

    boolean hasExtraData();

    boolean isLoadingExtraData();

    boolean isLoadingThumbnail();

    boolean isLoadingExtThumbnail();

    boolean isLoadingGyro();

    void loadExtraData(ILoadExtraDataListener listener);

    void loadThumbnail(ILoadThumbnailListener listener);

    void loadExtThumbnail(ILoadExtThumbnailListener listener);

    void loadGyro(ILoadGyroListener listener);

    /**
     * Forwards the Object overload to compareTo(IWork); an argument that is not an IWork throws
     * ClassCastException.
     */
    static int compareToObject(IWork work, Object obj) {
        // Casting null succeeds, so a null obj is passed on to compareTo as null.
        return work.compareTo((IWork) obj);
    }
}
