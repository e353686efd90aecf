/*
 * Represents a work made of one or more media files on local storage, and uses the first path for
 * everything parsed from a single file: name, type, panorama flag, creation time and frame rate.
 * The facts derived from the file are computed on first use and cached in fields. Metadata,
 * thumbnail, extended thumbnail, exposure time and gyro data all come through the shared
 * mARObject. Where that data is already parsed, the listener is called at once. Otherwise a
 * loading flag is set and parsing runs asynchronously, with the result reported from its callback.
 */
package insta360.arashivision.com.sdk.support.work;

import android.os.SystemClock;

import com.arashivision.extradata.ARObject;
import com.arashivision.extradata.AsyncCallback;
import com.arashivision.extradata.protobuf.ExtraMetadata;
import com.arashivision.insta360.arutils.source.ISource;
import com.arashivision.insta360.arutils.source.SourceFactory;
import com.arashivision.insta360.arutils.source.VideoSource;

import insta360.arashivision.com.sdk.support.IWork;
import insta360.arashivision.com.sdk.support.utils.FrameworksSystemUtils;
import insta360.arashivision.com.sdk.support.utils.Logger;
import insta360.arashivision.com.sdk.support.utils.PanoramaFileFilter;

import java.io.File;
import java.util.Arrays;

import okio.ByteString;

public class LocalWork extends Work {

    private static final Logger sLogger = Logger.getLogger(LocalWork.class);
    /**
     * Stamped onto mARObject in save before each commit, so the committed data carries this
     * version.
     */
    private static final int EXTRA_DATA_VERSION = 1;

    private String mFileName;
    private long mSize;

    /**
     * Null means not computed yet; the first call to isUnPanorama fills it in.
     */
    private Boolean mIsUnPanorama = null;
    /**
     * Shared cache for isVideo and isPhoto. Whichever of them runs first fixes the value using its
     * own file-type test, and the other then reuses it.
     */
    private Boolean mIsVideo = null;

    public LocalWork(String url) {
        super(url);
    }

    public LocalWork(String[] urls) {
        super(urls);
    }

    @Override
    public boolean equals(Object obj) {
        // Two works are equal only when their URL arrays match element by element, in the same
        // order.
        return obj != null
                && obj instanceof LocalWork
                && Arrays.equals(getUrls(), ((LocalWork) obj).getUrls());
    }

    @Override
    public void save(IWorkSaveListener workSaveListener) {
        // The version must be set before commit, or the committed data would not include it.
        mARObject.setVersion(EXTRA_DATA_VERSION);
        mARObject.commit(3);

        // The encoded metadata is written only when a thumbnail counts as existing. For files that
        // are not insp/insv, isThumbnailExist is true and getThumbnailPath is the media file
        // itself, so the write targets that file's path.
        if (isThumbnailExist()) {
            ExtraMetadata metaData = ARObject.bundleToExtraMetadata(mARObject);
            byte[] data = ExtraMetadata.ADAPTER.encode(metaData);
            ARObject.write(getThumbnailPath(), data, null, null, 3);
        }


        // The listener always receives 0 here; the outcome of the write is not checked.
        if (workSaveListener != null) {
            workSaveListener.onSaveResult(this, 0);
        }
    }

    @Override
    public String getName() {
        // Cached after the first call; taken from the first URL only.
        if (mFileName == null) {
            mFileName = new File(getUrlForParse()).getName();
        }
        return mFileName;
    }

    @Override
    protected String getName(int position) {
        // position indexes mUrls directly, so an out-of-range value throws.
        return new File(mUrls[position]).getName();
    }

    @Override
    public String getUrlForParse() {
        return mUrls[0];
    }

    @Override
    public String[] getUrlsForPlay() {
        // HDR and interval-shooting works play only their first file; all other works play every
        // URL.
        if (isHDR()) {
            return new String[]{mUrls[0]};
        } else if (isIntervalShooting()) {
            return new String[]{mUrls[0]};
        }
        return mUrls;
    }

    @Override
    public boolean isVideo() {
        if (mIsVideo == null) {
            mIsVideo = FrameworksSystemUtils.isMp4OrInsv(getUrlForParse());
        }
        return mIsVideo;
    }

    @Override
    public boolean isPhoto() {
        if (mIsVideo == null) {
            // The cache stores the negation of the photo test, so a jpeg, insp or png file gives
            // false here and isPhoto returns true.
            mIsVideo = !FrameworksSystemUtils.isJpegOrInspOrPng(getUrlForParse());
        }
        return !mIsVideo;
    }

    @Override
    public boolean isRaw() {
        return false;
    }

    @Override
    public boolean isUnPanorama() {
        if (mIsUnPanorama == null) {
            // The panorama check is run once on the first file and its negation is cached.
            mIsUnPanorama = !PanoramaFileFilter.isPanorama(new File(getUrlForParse()));
        }
        return mIsUnPanorama;
    }

    @Override
    public long getSize() {
        // Zero means not yet computed, so the sizes are summed over every URL, e.g. files of 100
        // and 200 bytes give 300. If every file has length 0, the sum is redone on each call.
        if (mSize == 0) {
            for (String url : getUrls()) {
                mSize += new File(url).length();
            }
        }
        return mSize;
    }

    @Override
    public long getCreationTime() {
        // Non-panorama files use the file's modification time. Panoramas try, in order, the time
        // parsed from the file name, then the ARObject creation time, then the modification time,
        // moving on whenever a value is not positive.
        if (mCreationTime <= 0) {
            if (isUnPanorama()) {
                mCreationTime = new File(getUrlForParse()).lastModified();
            } else {
                mCreationTime = parseFileNameForCreationTime(getName());
                if (mCreationTime <= 0) {
                    mCreationTime = mARObject.getCreationTime();
                    if (mCreationTime <= 0) {
                        mCreationTime = new File(getUrlForParse()).lastModified();
                    }
                }
            }
        }
        return mCreationTime;
    }

    @Override
    public int getFps() {
        int fps = super.getFps();
        // A positive frame rate from the base class wins; otherwise the file is opened as a
        // source.
        if (fps > 0) {
            return fps;
        }
        ISource source = SourceFactory.create(getUrlForParse());
        if (source instanceof VideoSource) {
            // The frame rate is rounded to the nearest integer, e.g. 29.97 becomes 30. A source
            // that is not a video gives 0.
            return (int) Math.round(((VideoSource) source).getFps());
        }
        return 0;
    }

    @Override
    public void loadExtraData(IWork.ILoadExtraDataListener loadExtraDataListener) {
        // If extra data is already present, it is encoded and reported synchronously, and nothing
        // is parsed.
        if (hasExtraData()) {
            if (loadExtraDataListener != null) {
                loadExtraDataListener.onExtraDataLoadFinish(0, ExtraMetadata.ADAPTER.encode(ARObject.bundleToExtraMetadata(mARObject)));
            }
            return;
        }

        // The loading flag and start time are set before work begins. The retriever step runs
        // directly when metadata is already parsed, or else after asyncParse finishes.
        mIsLoadingExtraData = true;
        mLoadExtraMetaDataStartTime = SystemClock.uptimeMillis();
        if (mARObject.hasExtraMetaData()) {
            loadMetadataRetriever(loadExtraDataListener);
        } else {
            mARObject.asyncParse(new AsyncCallback() {
                @Override
                public void finish() {
                    loadMetadataRetriever(loadExtraDataListener);
                }
            });
        }
    }

    @Override
    public void loadThumbnail(IWork.ILoadThumbnailListener loadThumbnailListener) {
        // Parsing is redone both when the data was never parsed and when it was parsed but is
        // null. If the callback still finds no data, it reports -18001 with null bytes.
        if (!mARObject.hasThumbnailData() || mARObject.getThumbnailData() == null) {
            mIsLoadingThumbnail = true;
            mARObject.asyncParseThumbnailData(new AsyncCallback() {
                @Override
                public void finish() {
                    // The flag is cleared before the listener runs, so a listener that checks it
                    // sees loading as finished.
                    mIsLoadingThumbnail = false;
                    ByteString data = mARObject.getThumbnailData();
                    if (loadThumbnailListener != null) {
                        if (data == null) {
                            loadThumbnailListener.onThumbnailLoadFinish(-18001, null);
                        } else {
                            loadThumbnailListener.onThumbnailLoadFinish(0, data.toByteArray());
                        }
                    }
                }
            });
        } else {
            if (loadThumbnailListener != null) {
                loadThumbnailListener.onThumbnailLoadFinish(0, mARObject.getThumbnailData().toByteArray());
            }
        }
    }

    @Override
    public void loadExtThumbnail(IWork.ILoadExtThumbnailListener loadExtThumbnailListener) {
        // Follows the same pattern as loadThumbnail, including the -18001 code when no extended
        // thumbnail data results.
        if (!mARObject.hasExtThumbnailData() || mARObject.getExtThumbnailData() == null) {
            mIsLoadingExtThumbnail = true;
            mARObject.asyncParseExtThumbnailData(new AsyncCallback() {
                @Override
                public void finish() {
                    mIsLoadingExtThumbnail = false;
                    ByteString data = mARObject.getExtThumbnailData();
                    if (loadExtThumbnailListener != null) {
                        if (data == null) {
                            loadExtThumbnailListener.onExtThumbnailLoadFinish(-18001,
                                    null);
                        } else {
                            loadExtThumbnailListener.onExtThumbnailLoadFinish(0, data.toByteArray());
                        }
                    }
                }
            });
        } else {
            if (loadExtThumbnailListener != null) {
                loadExtThumbnailListener.onExtThumbnailLoadFinish(0, mARObject.getExtThumbnailData()
                        .toByteArray());
            }
        }
    }

    @Override
    public void loadExposureTime(IWork.ILoadExposureTimeListener loadExposureTimeListener) {
        // Follows the same pattern as loadThumbnail, but reports -18003 when parsing yields no
        // exposure-time data.
        if (!mARObject.hasExposureTimeData() || mARObject.getExposureTimeData() == null) {
            mIsLoadingExposureTime = true;
            mARObject.asyncParseExposureTimeData(new AsyncCallback() {
                @Override
                public void finish() {
                    mIsLoadingExposureTime = false;
                    ByteString data = mARObject.getExposureTimeData();
                    if (loadExposureTimeListener != null) {
                        if (data == null) {
                            loadExposureTimeListener.onLoadExposureTimeFinish(-18003, null);
                        } else {
                            loadExposureTimeListener.onLoadExposureTimeFinish(0, data.toByteArray());
                        }
                    }
                }
            });
        } else {
            if (loadExposureTimeListener != null) {
                loadExposureTimeListener.onLoadExposureTimeFinish(0, mARObject.getExposureTimeData().toByteArray());
            }
        }
    }

    @Override
    public void loadGyro(IWork.ILoadGyroListener loadGyroListener) {
        // Follows the same pattern as loadThumbnail, but reports -18002 when parsing yields no
        // gyro data.
        if (!mARObject.hasVideoGyroData() || mARObject.getVideoGyroData() == null) {
            mIsLoadingGyro = true;
            mARObject.asyncParseVideoGyroData(new AsyncCallback() {
                @Override
                public void finish() {
                    mIsLoadingGyro = false;
                    ByteString data = mARObject.getVideoGyroData();
                    if (loadGyroListener != null) {
                        if (data == null) {
                            loadGyroListener.onGyroLoadFinish(-18002, null);
                        } else {
                            loadGyroListener.onGyroLoadFinish(0, data.toByteArray());
                        }
                    }
                }
            });
        } else {
            if (loadGyroListener != null) {
                loadGyroListener.onGyroLoadFinish(0, mARObject.getVideoGyroData().toByteArray());
            }
        }
    }

    @Override
    String getThumbnailSubFolderName() {
        return "local/";
    }

    @Override
    public boolean isThumbnailExist() {
        // Only insp and insv files defer to the base-class check. Any other file counts as its own
        // thumbnail, so this returns true.
        if (FrameworksSystemUtils.isInspOrInsv(getUrlForParse())) {
            return super.isThumbnailExist();
        }
        return true;
    }

    @Override
    public String getThumbnailPath() {
        // Matches isThumbnailExist: insp/insv files use the base-class path, and any other file's
        // thumbnail path is the media file itself.
        if (FrameworksSystemUtils.isInspOrInsv(getUrlForParse())) {
            return super.getThumbnailPath();
        }
        return getUrlForParse();
    }
}
