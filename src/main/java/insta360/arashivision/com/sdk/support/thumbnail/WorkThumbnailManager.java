/*
 * Makes sure a thumbnail file exists at work.getThumbnailPath() and reports the outcome to an
 * ILoadThumbnailCallback on the main thread. loadWorkThumbnail chains RxJava stages: load extra
 * data, load thumbnail bytes, load a second thumbnail for dual-stream video, load gyro data for
 * bullet-time works, then save. Each stage checks work.isValid() again and fails the chain if the
 * work has become invalid. Dual-stream saves decode two H.264 frames, stitch them side by side
 * into a JPEG and run on one HandlerThread. Other saves write the thumbnail bytes directly on the
 * io scheduler. Both save paths then pass the file to ARObject.write.
 */
package insta360.arashivision.com.sdk.support.thumbnail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;

import com.arashivision.arcompose.ImageDecoder;
import com.arashivision.extradata.ARObject;

import insta360.arashivision.com.sdk.support.IWork;
import insta360.arashivision.com.sdk.support.utils.FileUtils;
import insta360.arashivision.com.sdk.support.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * <p>
 * 制作缩略图管理
 * </p>
 */
public class WorkThumbnailManager {

    /**
     * onSuccess is also called when the file already exists. onError is called at once, on the
     * caller's thread, when the work is invalid.
     */
    public interface ILoadThumbnailCallback {
        void onSuccess(IWork work);

        void onError(IWork work);
    }

    /**
     * Carries the loaded bytes between flatMap stages. mExtraThumbnailData stays null unless the
     * work is a dual-stream video, and mGyroData stays null unless it is bullet time.
     */
    private class SaveThumbnailBundle {
        private byte[] mThumbnailData;
        private byte[] mExtraThumbnailData;
        private byte[] mGyroData;
    }

    private static WorkThumbnailManager sInstance;
    private static Logger sLogger = Logger.getLogger(WorkThumbnailManager.class);

    //双目视频缩略图在此单线程中处理
    private SingleThumbnailGeneratorThread mSingleThreadExecutor =
            new SingleThumbnailGeneratorThread("WorkThumbnailManager");

    public static WorkThumbnailManager getInstance() {
        if (sInstance == null) {
            sInstance = new WorkThumbnailManager();
        }
        return sInstance;
    }

    private WorkThumbnailManager() {
        mSingleThreadExecutor.start();
    }

    /**
     * The early returns call back synchronously, while the full load calls back later on the main
     * thread.
     */
    public void loadWorkThumbnail(IWork work, ILoadThumbnailCallback loadThumbnailCallback) {
        if (!work.isValid()) {
            if (loadThumbnailCallback != null) {
                loadThumbnailCallback.onError(work);
            }
            return;
        }

        // check if thumbnail exist in cache
        // if true, just need callback
        String thumbnailPath = work.getThumbnailPath();
        // An existing file counts as done; it is not checked for validity or completeness.
        File file = new File(thumbnailPath);
        if (file.exists()) {
            if (loadThumbnailCallback != null) {
                loadThumbnailCallback.onSuccess(work);
            }
            return;
        }

        // If any of the four loads is already running for this work, nothing is started and this
        // callback is never called.
        if ((!work.isLoadingThumbnail()) && (!work.isLoadingExtThumbnail()) && (!work
                .isLoadingGyro())
                && !work.isLoadingExtraData()) {

            //loadExtraData -> loadThumbnail -> loadExtThumbnail -> loadGyro -> saveThumbnail
            getLoadWorkExtraDataObservable(work).flatMap(v ->
                    getLoadWorkThumbnailObservable(work).subscribeOn(Schedulers.io()))
                    .flatMap(thumbnail -> {
                        // Loads run on io threads, so the work may have become invalid since the
                        // previous stage.
                        if (!work.isValid()) {
                            return Observable.create(subscriber -> {
                                subscriber.onError(new Exception("work is not valid"));
                            });
                        }
                        SaveThumbnailBundle bundle = new SaveThumbnailBundle();
                        bundle.mThumbnailData = thumbnail;
                        // Only dual-stream video needs the second thumbnail that is stitched in
                        // getSaveThumbnailObservable.
                        if (work.isVideo() && work.isDualStream()) {
                            return getLoadWorkExtraThumbnailObservable(work).map(extraThumbnail -> {
                                bundle.mExtraThumbnailData = extraThumbnail;
                                return bundle;
                            }).subscribeOn(Schedulers.io());
                        }
                        // Emits the bundle unchanged so that the chain goes on to the gyro stage.
                        return Observable.create(subscriber -> {
                            subscriber.onNext(bundle);
                            subscriber.onCompleted();
                        });
                    }).flatMap(bundle -> {
                        if (!work.isValid()) {
                            return Observable.create(subscriber -> {
                                subscriber.onError(new Exception("work is not valid"));
                            });
                        }
                        // Only bullet-time works load gyro data; for others mGyroData stays null
                        // when ARObject.write is called.
                        if (work.isBulletTime()) {
                            return getLoadGyroDataObservable(work).map(gyroData -> {
                                bundle.mGyroData = gyroData;
                                return bundle;
                            }).subscribeOn(Schedulers.io());
                        }
                        return Observable.create(subscriber -> {
                            subscriber.onNext(bundle);
                            subscriber.onCompleted();
                        });
                    }).flatMap(bundle -> {
                //双目视频在单线程中保存，其他在 io 线程中保存
                Scheduler scheduler = bundle.mExtraThumbnailData == null ? Schedulers.io() :
                        Schedulers.from(mSingleThreadExecutor);
                // A null mExtraThumbnailData both sends the save to io and makes
                // getSaveThumbnailObservable take the direct-write branch, so the scheduler and
                // the branch always agree.
                return getSaveThumbnailObservable(work, bundle.mThumbnailData,
                        bundle.mExtraThumbnailData, bundle.mGyroData)
                        .subscribeOn(scheduler);
            }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Void>() {

                // Fires only after the save stage completes; the null values emitted by each stage
                // are ignored in onNext.
                @Override
                public void onCompleted() {
                    if (loadThumbnailCallback != null) {
                        loadThumbnailCallback.onSuccess(work);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    // An error from any stage ends up here, after being logged.
                    sLogger.e(e.toString());
                    if (loadThumbnailCallback != null) {
                        loadThumbnailCallback.onError(work);
                    }
                }

                @Override
                public void onNext(Void v) {

                }
            });
        }
    }

    /**
     * Emits a single null as a go signal; the next flatMap ignores the value.
     */
    private Observable<Void> getLoadWorkExtraDataObservable(IWork work) {
        return Observable.create(subscriber -> {
            if (!work.isValid()) {
                subscriber.onError(new Exception("work is not valid"));
                return;
            }

            if (work.hasExtraData()) {
                subscriber.onNext(null);
                subscriber.onCompleted();
            } else {
                // The loaded bytes are not used here; the save stage reads them later through
                // work.getExtraData().
                work.loadExtraData((errorCode, extraData) -> {
                    sLogger.d("get extraData, errorCode: " + errorCode + ", work: " + work);
                    if (errorCode == 0) {
                        subscriber.onNext(null);
                        subscriber.onCompleted();
                    } else {
                        subscriber.onError(new Exception("no extra data, work: " + work));
                    }
                });
            }
        });
    }

    /**
     * For dual-stream video these bytes are an H.264 frame that is decoded when saved; otherwise
     * they are written to the file as they are.
     */
    private Observable<byte[]> getLoadWorkThumbnailObservable(IWork work) {
        return Observable.create(subscriber -> {
            if (!work.isValid()) {
                subscriber.onError(new Exception("work is not valid"));
                return;
            }
            work.loadThumbnail((errorCode, thumbnail) -> {
                sLogger.d("get thumbnail data, errorCode: " + errorCode + ", work: " + work);
                if (errorCode == 0) {
                    subscriber.onNext(thumbnail);
                    subscriber.onCompleted();
                } else {
                    subscriber.onError(new Exception("load thumbnail fail, work: " + work));
                }
            });

        });
    }

    /**
     * Loads the second stream's frame, which is drawn as the right half of the stitched image.
     */
    private Observable<byte[]> getLoadWorkExtraThumbnailObservable(IWork work) {
        return Observable.create(subscriber -> {
            if (!work.isValid()) {
                subscriber.onError(new Exception("work is not valid"));
                return;
            }
            work.loadExtThumbnail((errorCode, extraThumbnail) -> {
                sLogger.d("get extra thumbnail data, errorCode: " + errorCode + ", work: " + work);
                if (errorCode == 0) {
                    subscriber.onNext(extraThumbnail);
                    subscriber.onCompleted();
                } else {
                    subscriber.onError(new Exception("load extra thumbnail fail, work: " + work));
                }
            });

        });
    }


    /**
     * A non-zero errorCode fails the whole chain, so a bullet-time work without gyro data gets no
     * thumbnail.
     */
    private Observable<byte[]> getLoadGyroDataObservable(IWork work) {
        return Observable.create(subscriber -> {
            if (!work.isValid()) {
                subscriber.onError(new Exception("work is not valid"));
                return;
            }
            work.loadGyro((errorCode, gyro) -> {
                sLogger.d("get gyro data, errorCode: " + errorCode + ", work: " + work);
                if (errorCode == 0) {
                    subscriber.onNext(gyro);
                    subscriber.onCompleted();
                } else {
                    subscriber.onError(new Exception("load extra thumbnail fail, work: " + work));
                }
            });

        });
    }

    /**
     * Emits one null and completes on success. On failure it deletes outPath and errors, so a
     * later call does not find a partial file and take it as done.
     */
    private Observable<Void> getSaveThumbnailObservable(IWork work, byte[] thumbnail,
            byte[] extraThumbnail, byte[] gyroData) {
        return Observable.create(subscriber -> {
            if (!work.isValid()) {
                subscriber.onError(new Exception("work is not valid"));
                return;
            }

            // check if dual video or pano
            String outPath = work.getThumbnailPath();
            // A dual-stream video that reaches here without an extra thumbnail falls through to
            // the direct-write branch.
            if (work.isVideo() && work.isDualStream() && extraThumbnail != null) {
                Bitmap leftBitmap = createBitmapFromH264Frame(thumbnail);

                FileOutputStream outputStream = null;
                try {
                    File file = new File(outPath);
                    // These saves run one at a time on mSingleThreadExecutor, so a second save for
                    // the same work finds the file made by the first and reports success without
                    // writing again.
                    if (!file.exists()) {
                        //create file and it's all parent folder if not exists
                        file.getParentFile().mkdirs();
                        file.createNewFile();
                        outputStream = new FileOutputStream(file);
                    } else {
                        subscriber.onNext(null);
                        subscriber.onCompleted();
                        return;
                    }
                    Bitmap rightBitmap = createBitmapFromH264Frame(extraThumbnail);
                    Bitmap finalBitmap = stitchBitmap(leftBitmap, rightBitmap);
                    // JPEG at quality 100; a false return is turned into an exception so that the
                    // catch deletes the file.
                    if (!finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)) {
                        throw new IOException("compress thumbnail fail");
                    }
                    outputStream.flush();

                    // Recycled once the JPEG is flushed, to free pixel memory for the next save on
                    // this thread.
                    leftBitmap.recycle();
                    rightBitmap.recycle();
                    finalBitmap.recycle();

                    // Runs after flush but before the stream is closed in the finally block.
                    ARObject.write(outPath, work.getExtraData(), gyroData, null, 3);
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    sLogger.e(e.toString());
                    // The file made above is removed, so a later load does not take it as done.
                    new File(outPath).delete();
                    subscriber.onError(new Exception("save video thumbnail fail! work: " + work));
                } finally {
                    // Closes the stream on both success and failure; an error while closing is
                    // ignored.
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            //igore
                        }
                    }
                }
            } else {
                //直接保存缩略图数据
                if (FileUtils.saveToFile(new File(outPath), thumbnail)) {
                    // Called only after FileUtils.saveToFile reports success.
                    ARObject.write(outPath, work.getExtraData(), gyroData, null, 3);
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                } else {
                    // Removes whatever saveToFile may have left, so that the existence check in
                    // loadWorkThumbnail does not treat it as done.
                    new File(outPath).delete();
                    subscriber.onError(new Exception("save file to path fail, work: " + work));
                }
            }
        });
    }

    @NonNull
    private Bitmap createBitmapFromH264Frame(byte[] h264Data) {
        // The width and height of the result come from rawImg, not from the 720 arguments.
        ImageDecoder.RawImg rawImg = ImageDecoder
                .decode(h264Data, 0, h264Data.length,
                        "h264", 720,
                        720,
                        0);
        Bitmap bitmap = Bitmap
                .createBitmap(rawImg.width, rawImg.height,
                        Bitmap.Config.ARGB_8888);
        // copyPixelsFromBuffer throws if the buffer holds fewer bytes than the bitmap needs, which
        // is width*height*4 for ARGB_8888.
        ByteBuffer buffer = ByteBuffer.wrap(rawImg.data);
        bitmap.copyPixelsFromBuffer(buffer);

        return bitmap;
    }

    /**
     * The width is the sum of both widths and the height is the larger height, e.g. two 720x720
     * frames give 1440x720 with the right frame drawn at x = 720. A shorter frame leaves a
     * transparent band below it.
     */
    private Bitmap stitchBitmap(Bitmap inputLeftBitmap, Bitmap inputRightBitmap) {
        Bitmap targetBitmap = Bitmap
                .createBitmap(
                        inputLeftBitmap.getWidth() + inputRightBitmap
                                .getWidth(),
                        Math.max(inputLeftBitmap.getHeight(),
                                inputRightBitmap.getHeight()),
                        Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(targetBitmap);
        canvas.drawBitmap(inputLeftBitmap, 0, 0, null);
        canvas.drawBitmap(inputRightBitmap,
                inputLeftBitmap.getWidth(), 0, null);
        return targetBitmap;
    }

    /**
     * The same looper-backed executor as in ThumbnailGenerator. An execute before
     * onLooperPrepared makes mHandler itself, waiting for the looper.
     */
    private static class SingleThumbnailGeneratorThread extends HandlerThread
            implements Executor {
        Handler mHandler;

        public SingleThumbnailGeneratorThread(String name) {
            super(name);
        }

        @Override
        protected void onLooperPrepared() {
            // Created on the thread itself, so the Handler binds to this thread's looper.
            mHandler = new Handler();
            super.onLooperPrepared();
        }

        @Override
        public void execute(@NonNull Runnable command) {
            if (mHandler == null) {
                mHandler = new Handler(getLooper());
            }
            mHandler.post(command);
        }
    }
}
