/*
 * Runs thumbnail exports through One2ExportManager one at a time, queueing requests in mTaskList
 * and telling them apart by target path. generateThumbnail adds a request and starts an export
 * only when mIsExporting is false, so later requests wait in the list. Each export is started on
 * the private HandlerThread executor, and its result is observed on the Android main thread. There
 * continueExport removes the finished entry, fires its callback, and either starts the entry at
 * index 0 or clears mIsExporting once the list is empty. cancelGenerateThumbnail only drops an
 * entry from the list and reports the cancel.
 */
package insta360.arashivision.com.sdk.support.thumbnail;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;

import insta360.arashivision.com.sdk.support.export.ExportParams;
import insta360.arashivision.com.sdk.support.export.One2ExportManager;
import insta360.arashivision.com.sdk.support.utils.DemoConstants;
import insta360.arashivision.com.sdk.support.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Description: 缩略图制作管理
 *   用于触发导出缩略图
 **/
public class ThumbnailGenerator {
    private static Logger sLogger = Logger.getLogger(ThumbnailGenerator.class);
    /**
     * Created by the first getInstance call; the context passed to later calls is ignored.
     */
    private static ThumbnailGenerator sInstance;
    private Context mContext;
    /**
     * Kept in arrival order; continueExport always starts the entry at index 0 next.
     */
    private List<ExportThumbnailParams> mTaskList = new ArrayList<>();
    /**
     * Set to true by export() and set back to false only when continueExport finds the list empty.
     */
    private boolean mIsExporting = false;
    /**
     * Started in the constructor; startExport is invoked on this thread through subscribeOn.
     */
    private SingleThumbnailGeneratorThread mSingleThread =
            new SingleThumbnailGeneratorThread("ThumbnailGenerator");

    private ThumbnailGenerator(Context context) {
        // Keeps the application context so that the long-lived singleton does not hold on to the
        // caller's context.
        mContext = context.getApplicationContext();
        mSingleThread.start();
    }

    public static ThumbnailGenerator getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ThumbnailGenerator(context);
        }
        return sInstance;
    }

    /**
     * 制作缩略图
     *
     * @param exportParams
     * @param generateThumbnailCallback
     */
    public void generateThumbnail(ExportParams exportParams,
            IGenerateThumbnailCallback generateThumbnailCallback) {
        // A request whose mTargetPath matches an entry that is queued or exporting is dropped, and
        // its callback is never called for this request.
        boolean needExport = true;
        for (int i = 0; i < mTaskList.size(); i++) {
            if (mTaskList.get(i).mExportParams.mTargetPath
                    .equals(exportParams.mTargetPath)) {
                needExport = false;
                break;
            }
        }

        if (needExport) {
            sLogger.d("add work: " + exportParams);
            ExportThumbnailParams exportThumbnailParams = new ExportThumbnailParams(
                    exportParams, generateThumbnailCallback);
            mTaskList.add(exportThumbnailParams);
            // Example: A is added while idle, so export(A) runs; B is added while A runs and is
            // only queued, and continueExport starts it after A ends.
            if (!mIsExporting) {
                sLogger.d("no task is exporting");
                export(exportParams);
            } else {
                sLogger.d("one task is exporting");
            }
        }
    }

    /**
     * 取消制作缩略图
     *
     * @param targetPath
     */
    public void cancelGenerateThumbnail(String targetPath) {
        // Returns null for a path that is not queued, and contains(null) is then false, so an
        // unknown path does nothing.
        ExportThumbnailParams params = getExportThumbnailParams(targetPath);

        if (mTaskList.contains(params)) {
            sLogger.d("remove work: " + targetPath);
            if (params.mGenerateThumbnailCallback != null) {
                params.mGenerateThumbnailCallback.generateThumbnailCancel(
                        params.mExportParams.mSourcePath, targetPath);
            }
            // If this is the entry being exported, One2ExportManager keeps running it; when it
            // ends, continueExport finds no entry, fires no second callback and goes on with the
            // next entry.
            mTaskList.remove(params);
        }
    }

    /**
     * Result codes for continueExport, whose switch treats 0 as success; any other code fires no
     * callback.
     */
    private static final int EXPORT_CANCEL = 1001;
    private static final int EXPORT_ERROR = 1002;

    private void export(ExportParams exportParams) {
        sLogger.d("export");
        mIsExporting = true;
        // The listener ignores calls whose id differs from this eventId, so callbacks for other
        // exports do not end this one.
        final int eventId = DemoConstants.getEventId();
        // subscribeOn makes this block run on mSingleThread, and observeOn delivers the outcome on
        // the main thread.
        Observable.create((Observable.OnSubscribe<Integer>) subscriber -> {
            One2ExportManager.getInstance(mContext)
                    .startExport(eventId, exportParams, new One2ExportManager.ExportListener() {

                        @Override
                        public void onProgress(int id, int progress) {

                        }

                        @Override
                        public void onComplete(int id, String targetPath) {
                            sLogger.d("export onComplete: " + targetPath);
                            if (id == eventId) {
                                subscriber.onCompleted();
                            }
                        }

                        @Override
                        public void onCancel(int id) {
                            sLogger.d("export onCancel");
                            if (eventId == id) {
                                // A cancel arrives as a CancellationException, so onError reports
                                // it as EXPORT_CANCEL.
                                subscriber.onError(new CancellationException());
                            }
                        }

                        @Override
                        public void onError(int id, int errorCode) {
                            sLogger.d("export onError: " + errorCode);
                            if (eventId == id) {
                                // The error code travels as onNext rather than onError, so it
                                // reaches the subscriber's onNext and is reported with the code
                                // intact.
                                subscriber.onNext(errorCode);
                            }
                        }

                        @Override
                        public void onFileSizeChanged(int id, String targetPath,
                                long fileSize) {

                        }
                    });
        }).subscribeOn(Schedulers.from(mSingleThread))
                .observeOn(AndroidSchedulers.mainThread()).subscribe(
                new Subscriber<Integer>() {
                    @Override
                    public void onCompleted() {
                        // A resultCode of 0 selects the success branch in continueExport.
                        continueExport(0, -1,
                                exportParams.mSourcePath, exportParams.mTargetPath);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A cancel is reported as EXPORT_CANCEL, and a failed start as
                        // EXPORT_ERROR with errorCode -1.
                        continueExport(e instanceof CancellationException ? EXPORT_CANCEL : EXPORT_ERROR, -1,
                                exportParams.mSourcePath, exportParams.mTargetPath);
                    }

                    @Override
                    public void onNext(Integer errorCode) {
                        // Example: onError(id, 5) from the export manager arrives here as
                        // errorCode 5 and is reported as generateThumbnailError with code 5.
                        continueExport(EXPORT_ERROR, errorCode,
                                exportParams.mSourcePath, exportParams.mTargetPath);
                    }
                });
    }

    /**
     * Runs on the main thread. It removes the entry for targetPath before checking the list, so
     * the next export always starts a different task. remove(null) does nothing when the entry was
     * already cancelled.
     */
    private void continueExport(int resultCode, int errorCode, String[] sourcePath,
            String targetPath) {
        ExportThumbnailParams params = getExportThumbnailParams(targetPath);
        mTaskList.remove(params);
        if (params != null && params.mGenerateThumbnailCallback != null) {
            switch (resultCode) {
                case EXPORT_CANCEL:
                    params.mGenerateThumbnailCallback
                            .generateThumbnailCancel(sourcePath, targetPath);
                    break;
                case EXPORT_ERROR:
                    params.mGenerateThumbnailCallback
                            .generateThumbnailError(sourcePath, targetPath, errorCode);
                    break;
                case 0:
                    params.mGenerateThumbnailCallback
                            .generateThumbnailSuccess(sourcePath, targetPath);
                    break;
                default:
                    break;
            }
        }
        // Example: with A and B queued, A finishing leaves [B], so B is exported; B finishing
        // leaves [], so mIsExporting becomes false.
        if (mTaskList.size() != 0) {
            sLogger.d("continue export");
            export(mTaskList.get(0).mExportParams);
        } else {
            sLogger.d("export all finish");
            mIsExporting = false;
        }
    }

    /**
     * Linear scan that returns the first match; target paths are unique in the list because
     * generateThumbnail skips duplicates.
     */
    private ExportThumbnailParams getExportThumbnailParams(String targetPath) {
        for (int i = 0; i < mTaskList.size(); i++) {
            if (targetPath.equals(mTaskList.get(i).mExportParams.mTargetPath)) {
                return mTaskList.get(i);
            }
        }
        return null;
    }

    /**
     * Executor that posts commands to this thread's looper. An execute before onLooperPrepared
     * makes mHandler itself, waiting for the looper.
     */
    private class SingleThumbnailGeneratorThread extends HandlerThread
            implements Executor {
        Handler mHandler;

        public SingleThumbnailGeneratorThread(String name) {
            super(name);
        }

        @Override
        protected void onLooperPrepared() {
            // This runs on the thread itself, so the no-argument Handler binds to this thread's
            // own looper.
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

    /**
     * continueExport calls these on the main thread; cancelGenerateThumbnail calls
     * generateThumbnailCancel on whatever thread the caller uses.
     */
    public interface IGenerateThumbnailCallback {
        /**
         * 制作缩略图成功
         *
         * @param sourcePath
         * @param targetPath
         */
        void generateThumbnailSuccess(String[] sourcePath, String targetPath);

        /**
         * 制作缩略图出错
         *
         * @param sourcePath
         * @param targetPath
         * @param errorCode
         */
        void generateThumbnailError(String[] sourcePath, String targetPath,
                int errorCode);

        /**
         * 制作缩略图已取消
         *
         * @param sourcePath
         * @param targetPath
         */
        void generateThumbnailCancel(String[] sourcePath, String targetPath);
    }
}
