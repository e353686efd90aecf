/*
 * Holds what every work shares: its file URLs, the ARObject metadata read from the first URL, and
 * what follows from them, such as offsets, the encoded extra data, the thumbnail path and the
 * image bounds. Subclasses supply the name, size, saving and the loading of parts. They set the
 * mIsLoading flags and mLoadExtraMetaDataStartTime when a load begins, and they call
 * loadMetadataRetriever to end a metadata load. Until a subclass overrides them, the feature
 * queries answer off, zero or a new Matrix4. Works sort newest first by creation time.
 */
package insta360.arashivision.com.sdk.support.work;

import android.graphics.BitmapFactory;
import android.os.SystemClock;

import com.arashivision.extradata.ARObject;
import com.arashivision.extradata.protobuf.ExtraMetadata;

import insta360.arashivision.com.sdk.support.IWork;
import insta360.arashivision.com.sdk.support.utils.Logger;
import insta360.arashivision.com.sdk.support.utils.One2PathUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.rajawali3d.math.Matrix4;

/**
 * The base of LocalWork and CameraWork: the work's files, its metadata (mARObject) and what follows
 * from them. Where the files live and how their parts are loaded is the subclasses' business.
 */
public abstract class Work implements IWork {

    private static final Logger sLogger = Logger.getLogger(Work.class);
    /**
     * Finds the first run of eight digits, an underscore and six digits anywhere in a name. The
     * pattern has no word boundaries, so "120180102_030405" still matches "20180102_030405", the
     * eight digits just before the underscore.
     */
    private static final Pattern FILE_NAME_TIME = Pattern.compile("(\\d{8}_\\d{6})");

    protected final String[] mUrls;
    /**
     * Built once from the first URL alone, so every getter that reads metadata describes that
     * file, whatever the other URLs hold.
     */
    protected final ARObject mARObject;
    protected long mCreationTime;

    /**
     * Subclasses set these while a load runs. This class clears only mIsLoadingExtraData, in
     * loadMetadataRetriever, and hasExtraData answers false while it is true.
     */
    protected boolean mIsLoadingExtraData;
    protected boolean mIsLoadingThumbnail;
    protected boolean mIsLoadingExtThumbnail;
    protected boolean mIsLoadingExposureTime;
    protected boolean mIsLoadingGyro;
    /**
     * printLoadExtraMetaDataLog compares this with SystemClock.uptimeMillis, so it must come from
     * the same clock when a load starts for the logged cost to be right.
     */
    protected long mLoadExtraMetaDataStartTime;

    private String mHDRUrl;
    private String mSeamlessUrl;
    /**
     * A header-only decode of the parse URL, made the first time getWidth or getHeight is called
     * and kept for the life of the work.
     */
    private BitmapFactory.Options mBounds;

    public Work(String url) {
        this(new String[]{url});
    }

    public Work(String[] urls) {
        mUrls = urls;
        mARObject = ARObject.create(urls[0]);
    }

    public abstract void save(IWorkSaveListener workSaveListener);

    protected abstract String getName(int position);

    public abstract boolean isRaw();

    public abstract long getSize();

    public abstract void loadExposureTime(IWork.ILoadExposureTimeListener loadExposureTimeListener);

    abstract String getThumbnailSubFolderName();

    @Override
    public String[] getUrls() {
        return mUrls;
    }

    public int getFps() {
        return 0;
    }

    /**
     * "IMG_20180102_030405_..." was taken at 2018-01-02 03:04:05 local time; 0 when the name has no
     * such time.
     */
    protected long parseFileNameForCreationTime(String name) {
        Matcher matcher = FILE_NAME_TIME.matcher(name);
        if (matcher.find()) {
            try {
                // "IMG_20180102_030405_00_123.jpg" yields 20180102_030405, which is parsed in the
                // default time zone. SimpleDateFormat is lenient by default, so an out-of-range
                // field such as month 13 rolls into the next year instead of reaching the catch.
                return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).parse(matcher.group(1)).getTime();
            } catch (ParseException e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Ends a metadata load: the listener gets the encoded metadata.
     */
    protected void loadMetadataRetriever(IWork.ILoadExtraDataListener listener) {
        // The flag is cleared before the callback so that a listener that calls hasExtraData sees
        // true once the metadata is there.
        mIsLoadingExtraData = false;
        printLoadExtraMetaDataLog("load extra data finish");
        if (listener != null) {
            // The status passed here is always 0. The bytes come from getExtraData, which encodes
            // the current mARObject on every call.
            listener.onExtraDataLoadFinish(0, getExtraData());
        }
    }

    protected void printLoadExtraMetaDataLog(String message) {
        sLogger.d(message + ", work: " + getName() + ", cost: " + (SystemClock.uptimeMillis() - mLoadExtraMetaDataStartTime) + "ms");
    }

    @Override
    public byte[] getExtraData() {
        // Encodes afresh on each call: the ARObject is turned into an ExtraMetadata message and
        // serialised with its protobuf adapter.
        return ExtraMetadata.ADAPTER.encode(ARObject.bundleToExtraMetadata(mARObject));
    }

    @Override
    public boolean hasExtraData() {
        return mARObject.hasExtraMetaData() && !mIsLoadingExtraData;
    }

    @Override
    public String getThumbnailPath() {
        return One2PathUtils.getThumbnailPath(getThumbnailSubFolderName(), getName() + ".jpg");
    }

    @Override
    public boolean isThumbnailExist() {
        // Checks the disk on every call, so the answer follows files written or removed after the
        // work was created.
        return new File(getThumbnailPath()).exists();
    }

    private BitmapFactory.Options getBounds() {
        if (mBounds == null) {
            mBounds = new BitmapFactory.Options();
            mBounds.inJustDecodeBounds = true;
            // inJustDecodeBounds fills only outWidth and outHeight and allocates no pixels. When
            // the file cannot be decoded, both are left at -1.
            BitmapFactory.decodeFile(getUrlForParse(), mBounds);
        }
        return mBounds;
    }

    @Override
    public int getWidth() {
        // A failed decode leaves -1, which is reported as 0.
        return Math.max(getBounds().outWidth, 0);
    }

    @Override
    public int getHeight() {
        return Math.max(getBounds().outHeight, 0);
    }

    @Override
    public long getDurationInMs() {
        return 0;
    }

    @Override
    public String getOffset() {
        return getMediaOffset();
    }

    @Override
    public String getMediaOffset() {
        return mARObject.getMediaOffset();
    }

    @Override
    public String getOriginalOffset() {
        return mARObject.getOriginalOffset();
    }

    @Override
    public String getConvertedOriginalOffset() {
        return mARObject.getOriginalOffset();
    }

    @Override
    public ArrayList<ExtraMetadata.ExtraUserOptions.OffsetConvertState> getOffsetConvertStates() {
        return mARObject.getOffsetConvertStates();
    }

    @Override
    public String getHDRUrl() {
        return mHDRUrl;
    }

    @Override
    public void setHDRUrl(String url) {
        mHDRUrl = url;
    }

    @Override
    public String getSeamlessUrl() {
        return mSeamlessUrl;
    }

    @Override
    public void setSeamlessUrl(String url) {
        mSeamlessUrl = url;
    }

    @Override
    public boolean isHDROn() {
        // HDR and seamless count as on exactly while a URL is set. Setting null turns them off
        // again.
        return mHDRUrl != null;
    }

    @Override
    public boolean isSeamlessOn() {
        return mSeamlessUrl != null;
    }

    @Override
    public Matrix4 getEulerMatrix() {
        return new Matrix4();
    }

    @Override
    public Matrix4 getGyroAutoMatrix() {
        return new Matrix4();
    }

    @Override
    public AntiShakeMode getAntiShakeMode() {
        return AntiShakeMode.NONE;
    }

    @Override
    public double getGyroTimestamp() {
        return 0;
    }

    @Override
    public double getRollingShutterTime() {
        return 0;
    }

    @Override
    public boolean isValid() {
        // True while the URL array has at least one entry.
        return mUrls.length > 0;
    }

    @Override
    public boolean isHDR() {
        return false;
    }

    public boolean isIntervalShooting() {
        return false;
    }

    @Override
    public boolean isBulletTime() {
        return false;
    }

    @Override
    public boolean isDualStream() {
        return false;
    }

    @Override
    public boolean isGyroAutoEnabled() {
        return false;
    }

    @Override
    public boolean isAntiShakeEnabled() {
        // Follows getAntiShakeMode, so a subclass that overrides only the mode also changes this
        // answer.
        return getAntiShakeMode() != AntiShakeMode.NONE;
    }

    @Override
    public boolean isLogoEnabled() {
        return false;
    }

    @Override
    public boolean useCustomizedRollingShutterParams() {
        return false;
    }

    @Override
    public boolean isLoadingExtraData() {
        return mIsLoadingExtraData;
    }

    @Override
    public boolean isLoadingThumbnail() {
        return mIsLoadingThumbnail;
    }

    @Override
    public boolean isLoadingExtThumbnail() {
        return mIsLoadingExtThumbnail;
    }

    @Override
    public boolean isLoadingGyro() {
        return mIsLoadingGyro;
    }

    @Override
    public int compareTo(IWork other) {
        // The arguments are swapped so that newer works come first. With creation times 2000 and
        // 1000, the newer work compares as -1 and sorts ahead.
        return Long.compare(other.getCreationTime(), getCreationTime());
    }

    @Override
    public int hashCode() {
        // Two works whose URL arrays are equal and in the same order hash alike, whatever their
        // metadata.
        return Arrays.hashCode(mUrls);
    }
}
