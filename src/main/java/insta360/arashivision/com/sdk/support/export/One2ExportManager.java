/*
 * Routes export jobs, each named by a caller-chosen int id, to an export engine and reports the
 * outcome through ExportListener. startExport prepares the target path and, for panorama photos,
 * builds a Request, enqueues it and records the engine's task id in mExportInfoMap under the
 * caller's id. Callbacks from three adapter factories all funnel into shared onExport* handlers,
 * which forward an event only when its task id matches the recorded one. A matching completion,
 * error or cancel removes the entry, and that entry is what isExporting and the duplicate-id check
 * read; stopExport only asks the engine to cancel.
 */
package insta360.arashivision.com.sdk.support.export;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.arashivision.insta360.export.services.ExportManager;
import com.arashivision.insta360.export.services.OnExportListener;
import com.arashivision.insta360.export.services.Request;
import com.arashivision.insta360.export2.RenderExportError;
import com.arashivision.insta360.export2.thumb.ThumbExportManager;

import insta360.arashivision.com.sdk.support.utils.FileUtils;
import insta360.arashivision.com.sdk.support.utils.Logger;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

public class One2ExportManager {

    private static final Logger sLogger = Logger.getLogger(One2ExportManager.class);

    private static final String KEY_METADATA_MODEL = "Model";
    private static final String KEY_METADATA_MAKE = "Make";
    private static final String KEY_METADATA_GPS = "GPS";
    private static final String KEY_METADATA_CREATE_TIME = "CreateTime";

    private static One2ExportManager sIntance = null;

    /**
     * Maps caller id to engine task id: a String when the job went through ExportManager, an
     * Integer for the export2 and thumbnail engines. Handlers and stopExport tell the engines
     * apart by this runtime type, and an id counts as busy exactly while it has an entry.
     */
    private ConcurrentHashMap<Integer, Object> mExportInfoMap;

    private ExportManager mExportManager;

    private One2ExportManager(Context context) {
        // Passes the application context, not the caller's, to the long-lived engine, together
        // with a Handler bound to the main looper.
        mExportManager = new ExportManager(context.getApplicationContext(), new Handler(Looper.getMainLooper()));
        // Registration happens once, here, because startExport enqueues without registering.
        mExportManager.register();
        mExportInfoMap = new ConcurrentHashMap<>();
    }

    /**
     * The context is used only on the first call; later calls return the same instance whatever
     * context they pass.
     */
    public static One2ExportManager getInstance(Context context) {
        if (sIntance == null) {
            sIntance = new One2ExportManager(context);
        }
        return sIntance;
    }

    public void startExport(final int id, final ExportParams exportParams, final ExportListener exportListener) {
        // A second start for an id that still has an entry is refused with error code -31000, and
        // nothing is enqueued for it.
        if (mExportInfoMap.get(id) != null) {
            if (exportListener != null) {
                exportListener.onError(id, -31000);
            }
            return;
        }

        sLogger.d("startExport source: " + Arrays.toString(exportParams.mSourcePath) + ", target: " + exportParams.mTargetPath);

        // An existing target is an earlier export (a retake under the same name): it is replaced.
        if (new File(exportParams.mTargetPath).exists()) {
            sLogger.d("export target already existed, replace it");
            new File(exportParams.mTargetPath).delete();
        }

        // Creates the target's parent folder if it is missing, before the job is queued.
        final File exportFolder = new File(exportParams.mTargetPath).getParentFile();
        if (!exportFolder.exists()) {
            sLogger.d("export folder not exist, make dirs");
            exportFolder.mkdirs();
        }

        sLogger.d("exportParams: " + exportParams.toString());

        // useExport2 picks the engine; an unknown type yields false and so lands in this branch,
        // where the default case logs it again.
        if (!useExport2(exportParams.mExportType)) {
            String requestTaskId = null;
            switch (exportParams.mExportType) {
                case PANO_PHOTO:
                    // The returned task id is what the engine reports back in callbacks; the
                    // listener captures the caller's id so each result can be mapped back to it.
                    requestTaskId = mExportManager.enqueue(buildPanoRequest(exportParams),
                            getExportListener(id, exportListener, exportParams));
                    break;
                case TEMPLATE_ANIMATION:
                case UNPANO:
                    break;
                default:
                    sLogger.d("unknown export type!");
                    break;
            }

            // A null or empty task id records nothing, so isExporting stays false for this id and
            // later callbacks are not forwarded to the listener.
            if (!TextUtils.isEmpty(requestTaskId)) {
                mExportInfoMap.put(id, requestTaskId);
            }
        } else {
            switch (exportParams.mExportType) {
                case BULLET_TIME:
                case FIX_FRAME:
                case CAPTURE_PANO_VIDEO:
                case VIDEO_THUMB:
                    break;

                default:
                    sLogger.d("unknown export type!");
                    break;
            }
        }
    }

    /**
     * Adapts the ExportManager listener to the shared handlers. Completion, cancel and error pass
     * straight through. Progress and file size are forwarded only while this id's entry is a
     * String, meaning the job was started through ExportManager, and the handler then also checks
     * that the task id matches.
     */
    private OnExportListener getExportListener(final int id, final ExportListener exportListener, final ExportParams exportParams) {
        return new OnExportListener() {
            @Override
            public void onComplete(String taskId) {
                sLogger.d("export completely");
                One2ExportManager.this.onExportComplete(taskId, exportParams, id, exportListener);
            }

            @Override
            public void onCancel(String taskId) {
                sLogger.d("export cancel");
                One2ExportManager.this.onExportCancel(taskId, id, exportListener, exportParams);
            }

            @Override
            public void onError(String taskId, int errorCode) {
                sLogger.e("export error: " + errorCode);
                One2ExportManager.this.onExportError(taskId, errorCode, id, exportListener, exportParams);
            }

            @Override
            public void onProgress(String taskId, int progress) {
                if (mExportInfoMap.get(id) instanceof String) {
                    String requestTaskId = (String) mExportInfoMap.get(id);
                    One2ExportManager.this.onExportProgress(taskId, progress, requestTaskId, exportListener, id);
                }
            }

            @Override
            public void onFileSizeChanged(String taskId, String filePath, long fileSize) {
                if (mExportInfoMap.get(id) instanceof String) {
                    String requestTaskId = (String) mExportInfoMap.get(id);
                    One2ExportManager.this.onExportFileSizeChanged(taskId, filePath, fileSize, requestTaskId, exportListener, id);
                }
            }
        };
    }

    /**
     * Adapts the export2 engine's callback, whose task ids are ints. Each id is turned into its
     * decimal string so the shared handlers can compare it with the stored Integer, which they
     * stringify the same way: a stored 7 and a reported 7 both become "7".
     */
    private com.arashivision.insta360.export2.ExportManager.RenderExportCallback getExport2Callback(final int id, final ExportListener exportListener, final ExportParams exportParams) {
        return new com.arashivision.insta360.export2.ExportManager.RenderExportCallback() {

            @Override
            public void onComplete(int taskId, String outputFilePath) {
                sLogger.d("export2 completely");
                One2ExportManager.this.onExportComplete("" + taskId, exportParams, id, exportListener);
            }

            @Override
            public void onCanceled(int taskID) {
                sLogger.d("export2 onCanceled");
                One2ExportManager.this.onExportCancel("" + taskID, id, exportListener, exportParams);
            }


            @Override
            public void onError(int taskID, RenderExportError error) {
                sLogger.e("export2 onError errorCode: " + error.getErrorCode() + ", errorDesc: " + error.getErrorDesc() + ", errorDomain: " + error.getErrorDomain());
                One2ExportManager.this.onExportError("" + taskID, error.getErrorCode(), id, exportListener, exportParams);
            }

            @Override
            public void onProgressChange(int taskID, double progress) {
                sLogger.d("id: " + taskID + ", progress: " + progress);
                if (mExportInfoMap.get(id) instanceof Integer) {
                    int requestTaskId = (int) mExportInfoMap.get(id);
                    // Progress arrives as a double and is scaled by 100, then truncated, so 0.456
                    // becomes 45.
                    One2ExportManager.this.onExportProgress("" + taskID, (int) (progress * 100), "" + requestTaskId, exportListener, id);

                }
            }

            @Override
            public void onFileSizeChanged(int taskID, long fileSize) {
                if (mExportInfoMap.get(id) instanceof Integer) {
                    Integer requestTaskId = (Integer) mExportInfoMap.get(id);
                    // This callback carries no file path, so listeners receive null as the path
                    // for these jobs.
                    One2ExportManager.this.onExportFileSizeChanged("" + taskID, null, fileSize, "" + requestTaskId, exportListener, id);
                }
            }
        };
    }

    /**
     * Thumbnail variant: it overrides only completion, cancel and error, so no progress or
     * file-size events reach the listener for thumbnail jobs.
     */
    private ThumbExportManager.RenderExportCallback getThumbnailRenderExportCallback(final int id, final ExportListener exportListener, final ExportParams exportParams) {
        return new ThumbExportManager.RenderExportCallback() {
            @Override
            public void onComplete(int taskId, String outputFilePath) {
                sLogger.d("thumbnail export complete");
                One2ExportManager.this.onExportComplete("" + taskId, exportParams, id, exportListener);
            }

            @Override
            public void onCanceled(int taskID) {
                sLogger.d("thumbnail export cancel");
                One2ExportManager.this.onExportCancel("" + taskID, id, exportListener, exportParams);
            }


            @Override
            public void onError(int taskID, RenderExportError error) {
                sLogger.d("thumbnail export error");
                One2ExportManager.this.onExportError("" + taskID, error.getErrorCode(), id, exportListener, exportParams);
            }

        };
    }

    /**
     * Forwards a size update only when the reporting task is the one recorded for this id; a null
     * stored id or a null listener drops it.
     */
    private void onExportFileSizeChanged(String taskId, String path, long fileSize, String requestTaskId, ExportListener exportListener, int id) {
        if (requestTaskId != null && requestTaskId.equals(taskId) && exportListener != null) {
            exportListener.onFileSizeChanged(id, path, fileSize);
        }
    }

    /**
     * Uses the same matching rule as onExportFileSizeChanged, and like it leaves the map entry in
     * place.
     */
    private void onExportProgress(String taskId, int progress, String requestTaskId, ExportListener exportListener, int id) {
        if (requestTaskId != null && requestTaskId.equals(taskId) && exportListener != null) {
            exportListener.onProgress(id, progress);
        }
    }

    /**
     * Resolves the recorded task id to a string, which is empty when the id has no entry. On a
     * match it clears the entry before notifying, so isExporting is already false inside the
     * listener's onError. The target file is deleted afterwards whether or not the task matched.
     */
    private void onExportError(String taskId, int errorCode, int id, ExportListener exportListener, ExportParams exportParams) {
        String requestTaskId = "";
        if (mExportInfoMap.get(id) instanceof String) {
            requestTaskId = (String) mExportInfoMap.get(id);
        } else if (mExportInfoMap.get(id) instanceof Integer) {
            requestTaskId = "" + (int) mExportInfoMap.get(id);
        }

        if (requestTaskId != null && requestTaskId.equals(taskId)) {
            mExportInfoMap.remove(id);
            if (exportListener != null) {
                exportListener.onError(id, errorCode);
            }
        }

        FileUtils.fullDelete(new File(exportParams.mTargetPath));
    }

    /**
     * Mirrors onExportError: a matching cancel frees the id and reports onCancel, and the target
     * file is deleted in every case.
     */
    private void onExportCancel(String taskId, int id, ExportListener exportListener, ExportParams exportParams) {
        String requestTaskId = "";
        if (mExportInfoMap.get(id) instanceof String) {
            requestTaskId = (String) mExportInfoMap.get(id);
        } else if (mExportInfoMap.get(id) instanceof Integer) {
            requestTaskId = "" + (int) mExportInfoMap.get(id);
        }

        if (requestTaskId != null && requestTaskId.equals(taskId)) {
            mExportInfoMap.remove(id);
            if (exportListener != null) {
                exportListener.onCancel(id);
            }
        }

        FileUtils.fullDelete(new File(exportParams.mTargetPath));
    }

    /**
     * Uses the same lookup as the error and cancel handlers, but keeps the target file and reports
     * its path as the output.
     */
    private void onExportComplete(String taskId, ExportParams exportParams, int id, ExportListener exportListener) {
        String requestTaskId = "";
        if (mExportInfoMap.get(id) instanceof String) {
            requestTaskId = (String) mExportInfoMap.get(id);
        } else if (mExportInfoMap.get(id) instanceof Integer) {
            requestTaskId = "" + (int) mExportInfoMap.get(id);
        }

        if (taskId != null && taskId.equals(requestTaskId)) {
            mExportInfoMap.remove(id);
            if (exportListener != null) {
                exportListener.onComplete(id, exportParams.mTargetPath);
            }
        }
    }

    /**
     * Cancels through whichever engine the stored type points to; an id with no entry does
     * nothing. The entry stays until the engine's cancel callback removes it, so isExporting stays
     * true until then.
     */
    public void stopExport(int id) {
        if (mExportInfoMap.get(id) instanceof String) {
            String requestTaskId = (String) mExportInfoMap.get(id);
            mExportManager.cancel(requestTaskId);
        }
        if (mExportInfoMap.get(id) instanceof Integer) {
            Integer requestTaskId = (Integer) mExportInfoMap.get(id);
            com.arashivision.insta360.export2.ExportManager
                    .getInstance()
                    .cancel(requestTaskId);
        }
    }

    /**
     * True from a recorded enqueue until a matching complete, error or cancel callback arrives.
     */
    public boolean isExporting(int id) {
        return mExportInfoMap.get(id) != null;
    }

    public interface ExportListener {
        /**
         * Callbacks indicating that the export progresses.
         *
         * @param id       export id
         * @param progress progress
         */
        void onProgress(int id, int progress);

        /**
         * Callbacks indicating that the export finished.
         *
         * @param id         export id
         * @param outputPath outputPath
         */
        void onComplete(int id, String outputPath);

        /**
         * Callbacks indicating that the export error.
         *
         * @param id        export id
         * @param errorCode errorCode
         */
        void onError(int id, int errorCode);

        /**
         * Called after the export was cancelled
         *
         * @param id export id
         */
        void onCancel(int id);

        /**
         * The path is whatever the engine reports; for export2 jobs it is always null.
         */
        void onFileSizeChanged(int id, String path, long fileSize);
    }

    /**
     * Builds the panorama request from the first source path only. Some settings are fixed rather
     * than taken from the params: it is not a foreground task, batch processing is on and the
     * color is white. When mExtraMatrix is set, it is combined with mPreMatrix through multiply,
     * and that result becomes the pre-matrix.
     */
    private Request buildPanoRequest(ExportParams exportParams) {
        Request request = new Request(exportParams.mImageModeType);
        request.setInput(exportParams.mSourcePath[0]);
        request.setOutput(exportParams.mTargetPath);
        request.setHeight(exportParams.mHeight);
        request.setWidth(exportParams.mWidth);
        request.setForegroundTask(false);
        request.setFragmentFormat(exportParams.mNeedFragmentFormat);
        request.setColor(Color.WHITE);
        request.setFov(exportParams.mFov);
        request.setDistance(exportParams.mDistance);
        request.setQuality(exportParams.mQuality);
        request.setBitrate(exportParams.mBitrate);
        request.setBatchProcesses(true);
        request.setNeedPanoInfo(exportParams.mNeedPanoInfo);
        // Metadata is attached under the four keys declared at the top of the class.
        request.setMetadata(KEY_METADATA_MAKE, exportParams.mMake);
        request.setMetadata(KEY_METADATA_MODEL, exportParams.mModel);
        request.setMetadata(KEY_METADATA_GPS, exportParams.mGps);
        request.setMetadata(KEY_METADATA_CREATE_TIME, exportParams.mCreationTime);
        if (exportParams.mExtraMatrix == null) {
            request.setPreMatrix(exportParams.mPreMatrix);
        } else {
            request.setPreMatrix(exportParams.mPreMatrix.multiply(exportParams.mExtraMatrix));
        }
        request.setPostMatrix(exportParams.mPostMatrix);
        request.setSticker(exportParams.mStickerInfo);
        return request;
    }

    /**
     * Maps each known type to its engine; any other value logs an error and returns false, which
     * sends it down the ExportManager branch.
     */
    private boolean useExport2(ExportParams.ExportType type) {
        boolean useExport2 = false;
        switch (type) {
            case PANO_PHOTO:
            case TEMPLATE_ANIMATION:
            case UNPANO:
                useExport2 = false;
                break;
            case BULLET_TIME:
            case FIX_FRAME:
            case CAPTURE_PANO_VIDEO:
            case VIDEO_THUMB:
                useExport2 = true;
                break;
            default:
                sLogger.e("unknown export type!");
                break;
        }
        return useExport2;
    }


}
