/*
 * Gathers one export job's settings in public mutable fields that callers fill in before passing
 * the object on. Nothing is checked or defaulted here except the two matrices.
 */
package insta360.arashivision.com.sdk.support.export;

import org.rajawali3d.math.Matrix4;

import java.util.Arrays;

/**
 * What One2ExportManager exports: sources, target, size, matrices and the render settings.
 */
public class ExportParams {

    public enum ExportType {
        PANO_PHOTO, TEMPLATE_ANIMATION, UNPANO, BULLET_TIME, FIX_FRAME, CAPTURE_PANO_VIDEO, VIDEO_THUMB
    }

    public String[] mSourcePath;
    public String mTargetPath;
    public ExportType mExportType;
    public int mImageModeType;
    public int mSourceWidth;
    public int mSourceHeight;
    public int mWidth;
    public int mHeight;
    /**
     * The pre and post matrices start as fresh Matrix4 objects, while mExtraMatrix stays null
     * until a caller sets it.
     */
    public Matrix4 mPreMatrix = new Matrix4();
    public Matrix4 mPostMatrix = new Matrix4();
    public Matrix4 mExtraMatrix;
    public double mFov;
    public double mDistance;
    public int mBiasTimeMs;
    public float mSweepTimeMs;
    public int mQuality;
    public int mBitrate;
    public float mSeekPosition;
    public long mOriginDuration;
    public boolean mIsNeedGyro;
    public boolean mIsNeedStitch;
    public boolean mNeedPanoInfo;
    public boolean mNeedWatermark;
    public boolean mNeedFragmentFormat;
    public String mModel;
    public String mMake;
    public String mGps;
    public String mCreationTime;
    public String mStickerInfo;

    @Override
    public String toString() {
        // Only type, sources, target and size are printed; a null source array shows as "null"
        // through Arrays.toString.
        return "ExportParams{" + mExportType + " " + Arrays.toString(mSourcePath) + " -> " + mTargetPath
                + " " + mWidth + "x" + mHeight + "}";
    }
}
