/*
 * Represents one capture stored on the camera, addressed by in-camera paths in mUrls and turned
 * into network URLs by prefixing the host and port from the One2Camera singleton. Metadata lives
 * in the inherited mARObject. The extra-data, thumbnail, ext-thumbnail, exposure-time and gyro
 * loaders each answer from mARObject when it already holds the data, otherwise ask the camera, and
 * when the camera reports an error they fall back to an ARObject async parse. save goes the other
 * way: it encodes mARObject, pushes it to the camera, and on success mirrors it into the local
 * thumbnail file. Each loader sets its inherited loading flag before the camera request.
 */
package insta360.arashivision.com.sdk.support.work;

import android.os.SystemClock;
import android.text.TextUtils;

import com.arashivision.extradata.ARObject;
import com.arashivision.extradata.AsyncCallback;
import com.arashivision.extradata.protobuf.ExtraMetadata;
import com.arashivision.onecamera.cameraresponse.FileInfo;

import insta360.arashivision.com.sdk.support.IWork;
import insta360.arashivision.com.sdk.support.camera.One2Camera;
import insta360.arashivision.com.sdk.support.utils.Logger;
import insta360.arashivision.com.sdk.support.utils.StringUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import okio.ByteString;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class CameraWork extends Work {

    private static final Logger sLogger = Logger.getLogger(CameraWork.class);

    /**
     * Lazily filled by whichever of isVideo or isPhoto runs first, each with a different suffix
     * test. For "a.insv" or "a.insp" both orders agree. For "a.jpg", isVideo first caches false,
     * while isPhoto first caches true (not ".insp").
     */
    private Boolean mIsVideo;
    /**
     * Zero or negative means not yet resolved, so getCreationTime retries until it gets a positive
     * value.
     */
    private long mCreationTime;

    /**
     * Only isRaw reads this; null or empty means the work is not raw.
     */
    private String mRawUrl;

    public CameraWork(String url) {
        super(url);
    }

    public CameraWork(String[] urls) {
        super(urls);
    }

    /**
     * Decodes protobuf ExtraMetadata bytes straight into mARObject. Any exception, including one
     * from null data, is printed and swallowed, so the object is still built, just without that
     * metadata.
     */
    public CameraWork(String[] urls, byte[] data) {
        super(urls);
        try {
            ARObject.readFromExtraMetadata(ExtraMetadata.ADAPTER.decode(data), mARObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the full URL arrays are compared; metadata, raw URL and cached flags play no part.
     * getUrls rebuilds both sides with the same current host and port, so only the in-camera paths
     * can differ.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof CameraWork)) {
            return false;
        }
        CameraWork w = (CameraWork) o;
        return Arrays.equals(getUrls(), w.getUrls());
    }

    /**
     * Serialises mARObject to bytes once. The same buffer goes to the camera and, after a success,
     * to the local thumbnail file, so the two copies match. The listener gets the camera's error
     * code whatever it is. The other callback methods stay empty because this request only reports
     * a set-file-extra result.
     */
    @Override
    public void save(final IWorkSaveListener workSaveListener) {
        ExtraMetadata meta = ARObject.bundleToExtraMetadata(mARObject);
        final byte[] inputBuffer = ExtraMetadata.ADAPTER.encode(meta);
        One2Camera.getInstance().setFileExtraMetaData(getUrlInCameraForParse(), inputBuffer,
                new One2Camera.IOne2CameraFileOperationResultCallback() {
                    @Override
                    public void onOne2CameraGetFileExtra(int errorCode, byte[] data) {
                    }

                    @Override
                    public void onOne2CameraSetFileExtra(int errorCode) {
                        sLogger.d("set file extra result: " + errorCode);
                        // A nonzero code skips the local write, so a failed camera update leaves
                        // the local thumbnail file unchanged.
                        if (errorCode == 0) {
                            if (isThumbnailExist()) {
                                ARObject.write(getThumbnailPath(), inputBuffer, null, null, 3);
                            }
                        }
                        if (workSaveListener != null) {
                            workSaveListener.onSaveResult(CameraWork.this, errorCode);
                        }
                    }

                    @Override
                    public void onOne2CameraDeleteFiles(int errorCode) {
                    }

                    @Override
                    public void onOne2CameraGetFileInfos(int errorCode, List<FileInfo> fileInfos) {
                    }

                    @Override
                    public void onOne2CameraGetFiles(int errorCode, List<String> files) {
                    }
                });
    }

    /**
     * Takes everything after the last '/'. With no slash, lastIndexOf gives -1, so +1 gives 0 and
     * the whole string comes back. For example "/DCIM/IMG_1.insp" gives "IMG_1.insp".
     */
    @Override
    public String getName() {
        return getNameInner(getUrlForParse());
    }

    /**
     * Uses the raw in-camera path. The host and port prefix sits before the path, so the name
     * matches the one from the prefixed URL.
     */
    @Override
    protected String getName(int index) {
        return getNameInner(mUrls[index]);
    }

    private String getNameInner(String url) {
        return url.substring(url.lastIndexOf("/") + 1, url.length());
    }

    /**
     * Host, port and first path are concatenated with no separator added between them.
     */
    @Override
    public String getUrlForParse() {
        return One2Camera.getInstance().getCameraHost() + One2Camera.getInstance().getPort()
                + mUrls[0];
    }

    /**
     * HDR and interval-shooting works return only the first URL, even when mUrls holds several
     * paths. Every other work returns one URL per path, so two paths give two URLs.
     */
    @Override
    public String[] getUrlsForPlay() {
        String[] urls;
        if (isHDR()) {
            urls = new String[1];
            urls[0] = One2Camera.getInstance().getCameraHost() + One2Camera.getInstance().getPort()
                    + mUrls[0];
        } else if (isIntervalShooting()) {
            urls = new String[1];
            urls[0] = One2Camera.getInstance().getCameraHost() + One2Camera.getInstance().getPort()
                    + mUrls[0];
        } else {
            urls = new String[mUrls.length];
            for (int i = 0; i < mUrls.length; i++) {
                urls[i] = One2Camera.getInstance().getCameraHost() + One2Camera.getInstance().getPort()
                        + mUrls[i];
            }
        }
        return urls;
    }

    /**
     * Rebuilt on every call, so a change to the camera host or port shows up in the next result
     * and in equals.
     */
    @Override
    public String[] getUrls() {
        String[] urls = new String[mUrls.length];
        for (int i = 0; i < mUrls.length; i++) {
            urls[i] = One2Camera.getInstance().getCameraHost() + One2Camera.getInstance().getPort()
                    + mUrls[i];
        }
        return urls;
    }

    /**
     * The first call fixes the cached answer; see mIsVideo.
     */
    @Override
    public boolean isVideo() {
        if (mIsVideo == null) {
            mIsVideo = StringUtils.endsWithIgnoreCase(getUrlForParse(), ".insv");
        }
        return mIsVideo;
    }

    /**
     * Caches the inverse of the ".insp" test, so a true cache here means "not a photo".
     */
    @Override
    public boolean isPhoto() {
        if (mIsVideo == null) {
            mIsVideo = !StringUtils.endsWithIgnoreCase(getUrlForParse(), ".insp");
        }
        return !mIsVideo;
    }

    @Override
    public boolean isRaw() {
        return !TextUtils.isEmpty(mRawUrl);
    }

    @Override
    public boolean isUnPanorama() {
        return false;
    }

    /**
     * A dual-stream work counts the per-file size from metadata once for each path, so 100 bytes
     * with two paths reports 200.
     */
    @Override
    public long getSize() {
        if (isDualStream()) {
            return mARObject.getFileSize() * mUrls.length;
        }
        return mARObject.getFileSize();
    }

    /**
     * The file name wins over metadata. Only when name parsing gives zero or less does it use
     * mARObject's time. If both are non-positive, nothing is cached and the next call tries again.
     */
    @Override
    public long getCreationTime() {
        if (mCreationTime <= 0) {
            mCreationTime = parseFileNameForCreationTime(getName());
            if (mCreationTime <= 0) {
                mCreationTime = mARObject.getCreationTime();
            }
        }
        return mCreationTime;
    }

    /**
     * Keeps thumbnails of camera-side works in their own subfolder under the thumbnail root.
     */
    @Override
    String getThumbnailSubFolderName() {
        return "camera/";
    }

    /**
     * The bare in-camera path, with no host or port. Every One2Camera file request in this class
     * uses it.
     */
    public String getUrlInCameraForParse() {
        return mUrls[0];
    }

    public String getRawUrl() {
        return mRawUrl;
    }

    public void setRawUrl(String rawUrl) {
        mRawUrl = rawUrl;
    }

    /**
     * Data already held is re-encoded from mARObject and returned at once with code 0. Otherwise
     * the loading flag and start time are set. If mARObject already has extra metadata, it goes
     * straight to loadMetadataRetriever. If not, it fetches the metadata from the camera, decodes
     * it on the computation scheduler, then either continues to loadMetadataRetriever or reports
     * the error.
     */
    @Override
    public void loadExtraData(final IWork.ILoadExtraDataListener loadExtraDataListener) {
        if (hasExtraData()) {
            if (loadExtraDataListener != null) {
                loadExtraDataListener.onExtraDataLoadFinish(0,
                        ExtraMetadata.ADAPTER.encode(ARObject.bundleToExtraMetadata(mARObject)));
            }
            return;
        }

        mIsLoadingExtraData = true;
        // Recorded before the branch, so the logged duration covers both the local and the camera
        // path.
        mLoadExtraMetaDataStartTime = SystemClock.uptimeMillis();
        if (mARObject.hasExtraMetaData()) {
            loadMetadataRetriever(loadExtraDataListener);
        } else {
            sLogger.d("getFileExtraMetaData");
            One2Camera.getInstance().getFileExtraMetaData(getUrlInCameraForParse(),
                    new One2Camera.IOne2CameraFileOperationResultCallback() {

                        @Override
                        public void onOne2CameraGetFileExtra(int errorCode, final byte[] data) {
                            sLogger.d("getFileExtraMetaData finish, errorCode: " + errorCode);
                            // No observeOn is applied, so onNext runs on whichever thread the
                            // observable emits from, not on the thread that called loadExtraData.
                            Observable.create(new CameraWorkParseExtraDataObservable(data, errorCode))
                                    .subscribeOn(Schedulers.computation()).subscribe(new Subscriber<Integer>() {

                                @Override
                                public void onCompleted() {

                                }

                                @Override
                                public void onError(Throwable e) {
                                    // A runtime error while decoding (such as null data with code
                                    // 0) fails the load as a decode error does.
                                    onNext(-18000);
                                }

                                @Override
                                public void onNext(Integer errorCode) {
                                    // Zero means mARObject now holds the decoded metadata, or the
                                    // async parse ran after a camera failure, so the retriever
                                    // step continues from there.
                                    if (errorCode == 0) {
                                        loadMetadataRetriever(loadExtraDataListener);
                                    } else {
                                        // Only this failure path clears the flag here; on success
                                        // it is left to loadMetadataRetriever.
                                        mIsLoadingExtraData = false;
                                        printLoadExtraMetaDataLog("error parse arobject");
                                        if (loadExtraDataListener != null) {
                                            loadExtraDataListener.onExtraDataLoadFinish(errorCode, null);
                                        }
                                    }
                                }
                            });
                        }

                        @Override
                        public void onOne2CameraSetFileExtra(int errorCode) {

                        }

                        @Override
                        public void onOne2CameraDeleteFiles(int errorCode) {

                        }

                        @Override
                        public void onOne2CameraGetFileInfos(int errorCode, List<FileInfo> fileInfos) {

                        }

                        @Override
                        public void onOne2CameraGetFiles(int errorCode, List<String> files) {

                        }
                    });
        }
    }

    /**
     * Cached thumbnail bytes in mARObject are returned with code 0. Otherwise the camera is asked
     * first. On success its bytes go to the listener as they are, and this method does not store
     * them in mARObject. On a camera error the thumbnail is parsed locally, and a null result
     * reports -18001.
     */
    @Override
    public void loadThumbnail(final IWork.ILoadThumbnailListener loadThumbnailListener) {
        if (mARObject.hasThumbnailData() && mARObject.getThumbnailData() != null) {
            if (loadThumbnailListener != null) {
                loadThumbnailListener.onThumbnailLoadFinish(0, mARObject.getThumbnailData().toByteArray());
            }
            return;
        }

        // Cleared in both callback branches before the listener runs, so the listener sees the
        // load as finished.
        mIsLoadingThumbnail = true;
        One2Camera.getInstance().getFileExtraThumb(getUrlInCameraForParse(),
                new One2Camera.IOne2CameraFileOperationResultCallback() {

                    @Override
                    public void onOne2CameraGetFileExtra(int errorCode, byte[] data) {
                        sLogger.d("getFileExtraThumb finish, errorCode: " + errorCode);
                        if (errorCode == 0) {
                            mIsLoadingThumbnail = false;
                            if (loadThumbnailListener != null) {
                                loadThumbnailListener.onThumbnailLoadFinish(0, data);
                            }
                        } else {
                            // Local fallback: whatever asyncParseThumbnailData leaves in mARObject
                            // decides between code 0 and -18001.
                            mARObject.asyncParseThumbnailData(new AsyncCallback() {
                                @Override
                                public void finish() {
                                    mIsLoadingThumbnail = false;
                                    ByteString thumbnailData = mARObject.getThumbnailData();
                                    if (loadThumbnailListener != null) {
                                        if (thumbnailData == null) {
                                            loadThumbnailListener.onThumbnailLoadFinish(-18001, null);
                                        } else {
                                            loadThumbnailListener.onThumbnailLoadFinish(0, thumbnailData.toByteArray());
                                        }
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onOne2CameraSetFileExtra(int errorCode) {

                    }

                    @Override
                    public void onOne2CameraDeleteFiles(int errorCode) {

                    }

                    @Override
                    public void onOne2CameraGetFileInfos(int errorCode, List<FileInfo> fileInfos) {

                    }

                    @Override
                    public void onOne2CameraGetFiles(int errorCode, List<String> files) {

                    }
                });
    }

    /**
     * Works like loadThumbnail but for the ext thumbnail, with the same -18001 code when the local
     * parse finds nothing.
     */
    @Override
    public void loadExtThumbnail(final IWork.ILoadExtThumbnailListener loadExtThumbnailListener) {
        if (mARObject.hasExtThumbnailData() && mARObject.getExtThumbnailData() != null) {
            if (loadExtThumbnailListener != null) {
                loadExtThumbnailListener.onExtThumbnailLoadFinish(0, mARObject.getExtThumbnailData().toByteArray());
            }
            return;
        }

        mIsLoadingExtThumbnail = true;
        One2Camera.getInstance().getFileExtraExtThumb(getUrlInCameraForParse(),
                new One2Camera.IOne2CameraFileOperationResultCallback() {

                    @Override
                    public void onOne2CameraGetFileExtra(int errorCode, byte[] data) {
                        sLogger.d("getFileExtraThumb finish, errorCode: " + errorCode);
                        if (errorCode == 0) {
                            mIsLoadingExtThumbnail = false;
                            if (loadExtThumbnailListener != null) {
                                loadExtThumbnailListener.onExtThumbnailLoadFinish(0, data);
                            }
                        } else {
                            mARObject.asyncParseExtThumbnailData(new AsyncCallback() {
                                @Override
                                public void finish() {
                                    mIsLoadingExtThumbnail = false;
                                    ByteString thumbnailData = mARObject.getExtThumbnailData();
                                    if (loadExtThumbnailListener != null) {
                                        if (thumbnailData == null) {
                                            loadExtThumbnailListener.onExtThumbnailLoadFinish(-18001, null);
                                        } else {
                                            loadExtThumbnailListener.onExtThumbnailLoadFinish(0, thumbnailData.toByteArray());
                                        }
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onOne2CameraSetFileExtra(int errorCode) {

                    }

                    @Override
                    public void onOne2CameraDeleteFiles(int errorCode) {

                    }

                    @Override
                    public void onOne2CameraGetFileInfos(int errorCode, List<FileInfo> fileInfos) {

                    }

                    @Override
                    public void onOne2CameraGetFiles(int errorCode, List<String> files) {

                    }
                });
    }

    /**
     * Works like loadThumbnail for exposure-time data. If the local fallback parse leaves nothing,
     * it reports -18003.
     */
    @Override
    public void loadExposureTime(final IWork.ILoadExposureTimeListener loadExposureTimeListener) {
        if (mARObject.hasExposureTimeData() && mARObject.getExposureTimeData() != null) {
            if (loadExposureTimeListener != null) {
                loadExposureTimeListener.onLoadExposureTimeFinish(0, mARObject.getExposureTimeData().toByteArray());
            }
            return;
        }

        mIsLoadingExposureTime = true;
        One2Camera.getInstance().getFileExposureTimeData(getUrlInCameraForParse(),
                new One2Camera.IOne2CameraFileOperationResultCallback() {

                    @Override
                    public void onOne2CameraGetFileExtra(int errorCode, byte[] data) {
                        sLogger.d("getFileGyroData finish, errorCode: " + errorCode);
                        if (errorCode == 0) {
                            mIsLoadingExposureTime = false;
                            if (loadExposureTimeListener != null) {
                                loadExposureTimeListener.onLoadExposureTimeFinish(0, data);
                            }
                        } else {
                            mARObject.asyncParseExposureTimeData(new AsyncCallback() {
                                @Override
                                public void finish() {
                                    mIsLoadingExposureTime = false;
                                    ByteString exposureTimeData = mARObject.getExposureTimeData();
                                    if (loadExposureTimeListener != null) {
                                        if (exposureTimeData == null) {
                                            loadExposureTimeListener.onLoadExposureTimeFinish(-18003, null);
                                        } else {
                                            loadExposureTimeListener.onLoadExposureTimeFinish(0, exposureTimeData.toByteArray());
                                        }
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onOne2CameraSetFileExtra(int errorCode) {

                    }

                    @Override
                    public void onOne2CameraDeleteFiles(int errorCode) {

                    }

                    @Override
                    public void onOne2CameraGetFileInfos(int errorCode, List<FileInfo> fileInfos) {

                    }

                    @Override
                    public void onOne2CameraGetFiles(int errorCode, List<String> files) {

                    }
                });
    }

    /**
     * Works like loadThumbnail for video gyro data. If the local fallback parse leaves nothing, it
     * reports -18002.
     */
    @Override
    public void loadGyro(final IWork.ILoadGyroListener loadGyroListener) {
        if (mARObject.hasVideoGyroData() && mARObject.getVideoGyroData() != null) {
            if (loadGyroListener != null) {
                loadGyroListener.onGyroLoadFinish(0, mARObject.getVideoGyroData().toByteArray());
            }
            return;
        }

        mIsLoadingGyro = true;
        // The camera's bytes on success go to the listener unchanged; they are not copied into
        // mARObject.
        One2Camera.getInstance().getFileGyroData(0, 0, getUrlInCameraForParse(),
                new One2Camera.IOne2CameraFileOperationResultCallback() {

                    @Override
                    public void onOne2CameraGetFileExtra(int errorCode, byte[] data) {
                        sLogger.d("getFileGyroData finish, errorCode: " + errorCode);
                        if (errorCode == 0) {
                            mIsLoadingGyro = false;
                            if (loadGyroListener != null) {
                                loadGyroListener.onGyroLoadFinish(0, data);
                            }
                        } else {
                            mARObject.asyncParseVideoGyroData(new AsyncCallback() {
                                @Override
                                public void finish() {
                                    mIsLoadingGyro = false;
                                    ByteString videoGyroData = mARObject.getVideoGyroData();
                                    if (loadGyroListener != null) {
                                        if (videoGyroData == null) {
                                            loadGyroListener.onGyroLoadFinish(-18002, null);
                                        } else {
                                            loadGyroListener.onGyroLoadFinish(0, videoGyroData.toByteArray());
                                        }
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onOne2CameraSetFileExtra(int errorCode) {

                    }

                    @Override
                    public void onOne2CameraDeleteFiles(int errorCode) {

                    }

                    @Override
                    public void onOne2CameraGetFileInfos(int errorCode, List<FileInfo> fileInfos) {

                    }

                    @Override
                    public void onOne2CameraGetFiles(int errorCode, List<String> files) {

                    }
                });
    }

    /**
     * An inner class rather than a static one, because call writes into the enclosing work's
     * mARObject. It carries the camera's reply bytes and code into the deferred parse.
     */
    class CameraWorkParseExtraDataObservable implements Observable.OnSubscribe<Integer> {

        private byte[] mData;
        private int mErrorCode;

        CameraWorkParseExtraDataObservable(byte[] data, int errorCode) {
            mData = data;
            mErrorCode = errorCode;
        }

        /**
         * Emits exactly one value and never completes. A successful camera fetch is decoded in
         * place into mARObject, and only an IOException there becomes -18000 (the subscriber maps
         * any other error to it). A failed fetch falls back to asyncParse, which reports 0
         * whatever that parse yields.
         */
        @Override
        public void call(final Subscriber<? super Integer> subscriber) {
            if (mErrorCode == 0) {
                int errorCode = 0;
                try {
                    // The decode writes into the shared mARObject on the computation thread while
                    // the caller's thread may still read it.
                    ARObject.readFromExtraMetadata(ExtraMetadata.ADAPTER.decode(mData), mARObject);
                } catch (IOException e) {
                    errorCode = -18000;
                }
                subscriber.onNext(errorCode);
            } else {
                // With no usable camera bytes, it parses locally instead. The emitted 0 comes from
                // the AsyncCallback thread, not the computation thread.
                mARObject.asyncParse(new AsyncCallback() {
                    @Override
                    public void finish() {
                        subscriber.onNext(0);
                    }
                });
            }
        }
    }

}
