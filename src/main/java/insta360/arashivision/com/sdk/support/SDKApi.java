/*
 * Drives a 360 camera and post-processes its captured works through one shared instance. Camera
 * calls go straight to One2Camera. generate starts a worker thread that builds a bit-flag setting
 * and hands it to doOptimized. doOptimized chains RxJava stages that parse the work's extra data,
 * correct its lens offset, blend seamless images and merge HDR frames, then moves the result files
 * between the work's using and unused folders. The run's work, context, flags, bundle and callback
 * sit in instance fields until onHDRResult reads them, clears them and reports to the
 * IGenerateResult, while thumbnail and export calls build ExportParams from a work and report
 * through IOperationResult.
 */
package insta360.arashivision.com.sdk.support;

import android.content.Context;
import android.text.TextUtils;

import com.arashivision.algorithm.Offset;
import com.arashivision.extradata.ARObject;
import com.arashivision.extradata.protobuf.ExtraMetadata;
import com.arashivision.insta360.arutils.stitcher.AutoStitcher;
import com.arashivision.insta360.arutils.vo.FishEyeMode;
import com.arashivision.insta360.arutils.vo.IFishEyeLens;
import com.arashivision.insta360.arutils.vo.LENSTYPE;
import com.arashivision.insta360.sdk.hdr.Hdr;
import com.arashivision.insta360.sdk.hdr.HdrResult;
import com.arashivision.insta360.sdk.render.util.SeamlessWorker;
import com.arashivision.onecamera.render.RenderMode;

import insta360.arashivision.com.sdk.support.camera.CameraStreamResolution;
import insta360.arashivision.com.sdk.support.camera.One2Camera;
import insta360.arashivision.com.sdk.support.export.ExportParams;
import insta360.arashivision.com.sdk.support.export.One2ExportManager;
import insta360.arashivision.com.sdk.support.thumbnail.ThumbnailGenerator;
import insta360.arashivision.com.sdk.support.thumbnail.WorkThumbnailManager;
import insta360.arashivision.com.sdk.support.utils.DemoConstants;
import insta360.arashivision.com.sdk.support.utils.Logger;
import insta360.arashivision.com.sdk.support.utils.One2FileUtils;
import insta360.arashivision.com.sdk.support.utils.One2PathUtils;
import insta360.arashivision.com.sdk.support.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.rajawali3d.math.Matrix4;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Instances come from getInstance. The optimisation fields are set at the start of doOptimized and
 * cleared in onHDRResult, so they describe the most recently started run.
 */
public class SDKApi {
    static Logger sLogger = Logger.getLogger(SDKApi.class);
    /**
     * Created by getInstance on its first call and returned on every later call.
     */
    private static SDKApi sInstance;
    /**
     * Work and context of the current run. The stage helpers read them, and onHDRResult resets
     * them to null.
     */
    private IWork mWork;
    private Context mContext;
    /**
     * Bits of mSettingFlag and of the settingFlag passed through doOptimized, combined by OR. For
     * example, HDR_RGB with seamless and no convert states gives 0x4|0x8|0x2 = 14. The flag value
     * is also part of the HDR cache file names, so changing these values changes those names.
     */
    private static final int FLAG_SETTING_OFFSET_OPTIMIZED = 0x1;
    private static final int FLAG_SETTING_PHOTO_SEAMLESS = 0x2;
    private static final int FLAG_SETTING_PHOTO_HDR = 0x4;
    private static final int FLAG_SETTING_PHOTO_HDR_RGB = 0x8;
    /**
     * Copy of the run's flag, kept so onHDRResult can tell whether an RGB HdrResult should be
     * reported.
     */
    private int mSettingFlag;
    /**
     * Per-run bundle created in doOptimized. Stages store intermediate paths in it and read its
     * cancel flag. It is set to null on completion, on error and in onHDRResult.
     */
    OptimizedBundle mCurOptimizedBundle;
    /**
     * Callback of the current run. onHDRResult takes it and clears the field before calling it.
     */
    private IGenerateResult mHDRRGBResult;

    /**
     * In generate, NONE adds no HDR bits and HDR adds FLAG_SETTING_PHOTO_HDR. HDR_RGB adds that
     * bit and FLAG_SETTING_PHOTO_HDR_RGB, which yields an HdrResult instead of an HDR file.
     */
    public enum HDRType {
        NONE, HDR, HDR_RGB
    }

    /**
     * In openCamera and closeCamera, USB maps to One2Camera's ADAPTER connect method and AP maps
     * to WIFI_AP.
     */
    public enum ConnectBy {USB, AP}

    /**
     * 缩略图生成模式
     */
    public enum ThumbnailMode {
        /**
         * 展开图
         */
        PANORAMA,

        /**
         * 正常鱼眼图
         */
        FISHEYE
    }

    /**
     * Returns the shared instance, creating it the first time it is asked for.
     */
    public static SDKApi getInstance() {
        if (sInstance == null) {
            sInstance = new SDKApi();
        }
        return sInstance;
    }

    /**
     * 设置缓存目录
     *
     * @param cacheFolder 目录路径
     */
    public void setCacheFolder(String cacheFolder) {
        // Only forwards the folder to One2PathUtils.
        One2PathUtils.setCacheFolder(cacheFolder);
    }

    /**
     * 连接相机并开启相机
     *
     * @param context   context
     * @param connectBy 方式(USB、WiFi)
     */
    public void openCamera(Context context, ConnectBy connectBy) {
        // Both branches call init before openCamera and differ only in the connect method passed
        // to init.
        switch (connectBy) {
            case USB:
                One2Camera.getInstance().init(context, One2Camera.ConnectMethod.ADAPTER);
                One2Camera.getInstance().openCamera();
                break;
            case AP:
                One2Camera.getInstance().init(context, One2Camera.ConnectMethod.WIFI_AP);
                One2Camera.getInstance().openCamera();
                break;
        }
    }

    /**
     * 关闭相机、销毁连接
     *
     * @param connectBy 方式(USB、WiFi)
     */
    public void closeCamera(ConnectBy connectBy) {
        // Closes before destroying, in reverse of openCamera's order, and passes the same connect
        // method that openCamera used for init.
        switch (connectBy) {
            case USB:
                One2Camera.getInstance().closeCamera();
                One2Camera.getInstance().destroyCamera(One2Camera.ConnectMethod.ADAPTER);
                break;
            case AP:
                One2Camera.getInstance().closeCamera();
                One2Camera.getInstance().destroyCamera(One2Camera.ConnectMethod.WIFI_AP);
                break;
        }
    }

    /**
     * 开启取景
     */
    public void startPreviewStream() {
        // Opens the preview with a 1920P stream and a 240P stream in direct-decoding render mode.
        // The remaining arguments are fixed values.
        One2Camera.getInstance().openPreviewStream(CameraStreamResolution.CAMERA_STREAM_1920P,
                CameraStreamResolution.CAMERA_STREAM_240P, 0, RenderMode.directDecoding(), false, 0, false);
    }

    /**
     * 关闭取景
     */
    public void closePreviewStream() {
        One2Camera.getInstance().closePreviewStream();
    }

    /**
     * 请求优化参数
     *
     * @param context         context
     * @param work            作品实例
     * @param HdrType         HDR 模式
     * @param isSeamlessOn    是否开启拼接优化
     * @param generateSuccess 操作回调
     */
    public void generate(final Context context,
                         final IWork work,
                         final HDRType HdrType,
                         final boolean isSeamlessOn,
                         final IGenerateResult generateSuccess) {
        // Runs on a new plain thread so the caller returns at once. Every result arrives later
        // through generateSuccess, which doOptimized stores as mHDRRGBResult.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The offset is read here so it can serve as the last optimised offset when only
                // newly added convert states still need applying.
                final String offset = work.getOffset();
                // The work's own list is passed as it is, and the next line takes a separate
                // snapshot. doOptimized receives the work's list as its fifth argument and the
                // snapshot as its sixth.
                ArrayList<ExtraMetadata.ExtraUserOptions.OffsetConvertState> copiedOffsetConvertState = work.getOffsetConvertStates();
                ArrayList<ExtraMetadata.ExtraUserOptions.OffsetConvertState> originalOffsetConvertState = new ArrayList(work.getOffsetConvertStates());
                // Starts from what the work already has switched on (convert states, HDR,
                // seamless), so a request only adds bits. For example, a work with seamless on,
                // called with HdrType NONE and isSeamlessOn false, still keeps the seamless bit.
                int settingFlag = getSettingFlag(originalOffsetConvertState);
                // HDR
                if (HdrType == HDRType.HDR || HdrType == HDRType.HDR_RGB) {
                    // HDR_RGB also gets the plain HDR bit, because the later stages test
                    // FLAG_SETTING_PHOTO_HDR first and only then check the RGB bit.
                    settingFlag |= FLAG_SETTING_PHOTO_HDR;
                    // 是否生成 rgb
                    if (HdrType == HDRType.HDR_RGB) {
                        settingFlag |= FLAG_SETTING_PHOTO_HDR_RGB;
                    }
                }
                // 拼接优化
                if (isSeamlessOn) {
                    settingFlag |= FLAG_SETTING_PHOTO_SEAMLESS;
                }
                // OPEN_HDR is passed as the operation type for every request, whatever HdrType and
                // isSeamlessOn are.
                doOptimized(context,
                        work,
                        settingFlag,
                        offset,
                        copiedOffsetConvertState,
                        originalOffsetConvertState,
                        OperationType.OPEN_HDR,
                        generateSuccess);
            }

            // Example: a work with two convert states, HDR off and seamless on gives 0x1|0x2 = 3.
            private int getSettingFlag(ArrayList<ExtraMetadata.ExtraUserOptions.OffsetConvertState> originalOffsetConvertState) {
                int settingFlag = 0;
                if (!originalOffsetConvertState.isEmpty()) {
                    settingFlag |= FLAG_SETTING_OFFSET_OPTIMIZED;
                }
                if (work.isHDROn()) {
                    settingFlag |= FLAG_SETTING_PHOTO_HDR;
                }
                if (work.isSeamlessOn()) {
                    settingFlag |= FLAG_SETTING_PHOTO_SEAMLESS;
                }
                return settingFlag;
            }
        }).start();
    }

    /**
     * wrap optimized process
     */
    final void doOptimized(final Context context,
                           final IWork work,
                           final int settingFlag,
                           final String offset,
                           final ArrayList<ExtraMetadata.ExtraUserOptions.OffsetConvertState> offsetConvertState,
                           final ArrayList<ExtraMetadata.ExtraUserOptions.OffsetConvertState> copiedOffsetConvertState,
                           OperationType operationType,
                           final IGenerateResult HDRRGBResult) {
        // Stores the run's inputs in fields so the stage helpers and onHDRResult can reach them,
        // then builds either the photo or the video pipeline. A work that is neither photo nor
        // video gets no pipeline and no callback.
        sLogger.d("start optimized");
        mContext = context;
        mWork = work;
        mSettingFlag = settingFlag;
        // A fresh bundle replaces any earlier one. Its isCancel flag starts false.
        mCurOptimizedBundle = new OptimizedBundle();
        mHDRRGBResult = HDRRGBResult;
        // 优化逻辑比较复杂
        if (mWork.isPhoto()) {
            // The current using paths are recorded before any stage runs. onNext compares them
            // with the new paths to decide which files to move aside.
            if (mWork.isHDROn()) {
                mCurOptimizedBundle.oldHdrUsingUrl = mWork.getHDRUrl();
            }
            if (mWork.isSeamlessOn()) {
                mCurOptimizedBundle.oldSeamlessUsingUrl = mWork.getSeamlessUrl();
            }

            // get extra data
            getParseWorkObservable(work)
                    .observeOn(Schedulers.computation())
                    .map(parsedWork -> {
                        // The parse URL of the parsed work is the image that the offset optimiser
                        // reads.
                        mCurOptimizedBundle.imagePathForOptimizedOffset = parsedWork.getUrlForParse();
                        return mCurOptimizedBundle;
                    })
                    // optimize offset
                    .concatMap(optimizedBundle -> {
                        // Offset correction runs only when the work already had convert states.
                        // Otherwise finalOffset becomes the original offset, in its converted form
                        // if the work was optimised before.
                        if ((settingFlag & FLAG_SETTING_OFFSET_OPTIMIZED) != 0) {
                            return getOffsetOptimizedObservable(optimizedBundle.imagePathForOptimizedOffset, copiedOffsetConvertState, offsetConvertState, offset)
                                    .map(newOffset -> {
                                        optimizedBundle.finalOffset = newOffset;
                                        return optimizedBundle;
                                    });
                        } else {
                            // use original offset
                            optimizedBundle.finalOffset = getConvertedOriginalOffset();
                            return Observable.just(optimizedBundle);
                        }
                    })
                    .doOnNext(optimizedBundle -> {
                        // A work with several source frames and HDR requested sends all of its
                        // URLs to the seamless step. Otherwise only the parse URL is sent.
                        if (mWork.isHDR() && (settingFlag & FLAG_SETTING_PHOTO_HDR) != 0) {
                            optimizedBundle.imagesPathForSeamless = mWork.getUrls();
                        } else {
                            optimizedBundle.imagesPathForSeamless = new String[]{mWork.getUrlForParse()};
                        }
                    })
                    // build seamless
                    .concatMap(optimizedBundle -> {
                        if ((settingFlag & FLAG_SETTING_PHOTO_SEAMLESS) != 0) {
                            // One worker is initialised with the final offset and shared by every
                            // image in this run. It is released once all images have been
                            // collected, or when a seamless step fails.
                            mCurOptimizedBundle.seamlessWorker = new SeamlessWorker();
                            mCurOptimizedBundle.seamlessWorker.setEnabled(true);
                            // The worker is sized from the work's width and height and seeded with
                            // finalOffset, so it can only be created after the offset stage.
                            mCurOptimizedBundle.seamlessWorker.init(mWork.getWidth(), mWork.getHeight(), optimizedBundle.finalOffset);
                            return Observable.from(optimizedBundle.imagesPathForSeamless)
                                    .concatMap(s -> {
                                        // The cache name suffix joins the state values of
                                        // copiedOffsetConvertState with '-'. For example, values 1
                                        // and 3 give '1-3', so results made under different
                                        // convert states get different file names.
                                        StringBuilder stringBuilder = new StringBuilder();

                                        for (int i = 0; i < copiedOffsetConvertState.size(); i++) {
                                            if (i > 0) {
                                                stringBuilder.append("-");
                                            }
                                            stringBuilder.append(copiedOffsetConvertState.get(i).getValue());
                                        }
                                        String newFileName = One2FileUtils.getFileName(One2FileUtils.getFileNameFromPath(s), stringBuilder.toString());
                                        String unUsedSeamlessOutputFilePath = One2PathUtils.getSeamlessUnusedPath(mWork.getName(), newFileName);
                                        String usingSeamlessOutputFilePath = One2PathUtils.getSeamlessUsingPath(mWork.getName(), newFileName);

                                        // A blended file already in the unused or using folder is
                                        // reused without blending again. Only the parse URL's file
                                        // becomes newSeamlessUrl.
                                        if (new File(unUsedSeamlessOutputFilePath).exists()) {
                                            //如果之前已经生成过了未被替换的seamless文件
                                            if (s.equals(mWork.getUrlForParse())) {
                                                optimizedBundle.newSeamlessUrl = unUsedSeamlessOutputFilePath;
                                            }
                                            return Observable.just(unUsedSeamlessOutputFilePath);
                                        } else if (new File(usingSeamlessOutputFilePath).exists()) {
                                            //如果之前已经将相同的seamless设为当前文件，则直接替换
                                            if (s.equals(mWork.getUrlForParse())) {
                                                optimizedBundle.newSeamlessUrl = usingSeamlessOutputFilePath;
                                            }
                                            return Observable.just(usingSeamlessOutputFilePath);
                                        } else {
                                            // Only the parse URL goes through blendImage; the
                                            // other frames go through blendImageWithNotSetImage.
                                            // concatMap handles them one at a time in source
                                            // order.
                                            if (s.equals(mWork.getUrlForParse())) {
                                                return getSeamlessObservable(s, unUsedSeamlessOutputFilePath, true, mCurOptimizedBundle.seamlessWorker).doOnNext(s1 -> {
                                                    optimizedBundle.newSeamlessUrl = s1;
                                                });
                                            } else {
                                                return getSeamlessObservable(s, unUsedSeamlessOutputFilePath,
                                                        false, mCurOptimizedBundle.seamlessWorker);
                                            }
                                        }
                                    }).collect(() -> new ArrayList<String>(), (strings, s) -> {
                                        // collect emits a single list only after every image has
                                        // produced its path.
                                        strings.add(s);
                                    })
                                    .doOnError(e -> {
                                        mCurOptimizedBundle.seamlessWorker.release();
                                        mCurOptimizedBundle.seamlessWorker = null;
                                    })
                                    .doOnNext(strings -> {
                                        mCurOptimizedBundle.seamlessWorker.release();
                                        mCurOptimizedBundle.seamlessWorker = null;
                                    })
                                    .map(strings -> {
                                        // update seamless five eyes image urls
                                        if ((settingFlag & FLAG_SETTING_PHOTO_HDR) != 0) {
                                            // update hdr source image, use seamless five eyes file
                                            optimizedBundle.imagePathsForHDR = strings.toArray(new String[0]);
                                        }
                                        // When HDR is also requested, the blended frames become
                                        // the HDR inputs, which makes the next stage skip its own
                                        // JPG conversion.
                                        return optimizedBundle;
                                    });
                        } else {
                            return Observable.just(optimizedBundle);
                        }
                    })
                    // not build seamless but build hdr, need to convert source images which have different offsets
                    .concatMap(optimizedBundle -> {
                        // after optimize offset and optimize seamless, this data won't be null
                        if ((optimizedBundle.imagePathsForHDR == null) && (settingFlag & FLAG_SETTING_PHOTO_HDR) != 0) {
                            // Reached when HDR is requested but no blended frames exist. Each
                            // source URL is exported to a JPG, and the exported paths become the
                            // HDR inputs.
                            return Observable.from(mWork.getUrls()).concatMap(s -> {
                                StringBuilder stringBuilder = new StringBuilder();
                                // This suffix starts with the flag: settingFlag 4 with state
                                // values 1 and 3 gives '4~1-3'.
                                stringBuilder.append(settingFlag);
                                stringBuilder.append("~");
                                for (int i = 0; i < copiedOffsetConvertState.size(); i++) {
                                    if (i != 0) {
                                        stringBuilder.append("-");
                                    }
                                    stringBuilder.append(copiedOffsetConvertState.get(i).getValue());
                                }
                                String newFileName = One2FileUtils.getFileName(One2FileUtils.getFileNameFromPath(s), stringBuilder.toString());
                                String outputPath = One2PathUtils.getHDRStitchPath(newFileName);
                                return getInsp2JpgObservable(s, outputPath, mCurOptimizedBundle.finalOffset, mWork.getWidth(), mWork.getHeight());
                            }).collect(() -> new ArrayList<String>(), (strings, s) -> {
                                strings.add(s);
                            }).map(strings -> {
                                optimizedBundle.imagePathsForHDR = strings.toArray(new String[0]);
                                return optimizedBundle;
                            });
                        } else {
                            return Observable.just(optimizedBundle);
                        }
                    })
                    // build hdr
                    .concatMap(optimizedBundle -> {
                        if ((settingFlag & FLAG_SETTING_PHOTO_HDR) != 0) {
                            // hdr optimize
                            if ((settingFlag & FLAG_SETTING_PHOTO_HDR_RGB) != 0) {
                                // The RGB path keeps the HdrResult in the bundle for onHDRResult.
                                // It writes no file and checks no cache.
                                return getOpenHDRRGBObservable(optimizedBundle.imagePathsForHDR).map(hdrResult -> {
                                    optimizedBundle.mNewHdrResult = hdrResult;
                                    return optimizedBundle;
                                });
                            } else {
                                // Fails with -30009 only when the work is not an HDR work and the
                                // input count is not 3. An HDR work passes this check whatever its
                                // count.
                                if (!mWork.isHDR() && optimizedBundle.imagePathsForHDR.length != 3) {
                                    return Observable.<OptimizedBundle>create(subscriber -> {
                                        subscriber.onError(new ErrorCodeException(-30009, "file is not hdr file or count of image isn't 3"));
                                    });
                                }

                                StringBuilder stringBuilder = new StringBuilder();
                                stringBuilder.append(settingFlag);
                                stringBuilder.append("~");

                                for (int i = 0; i < copiedOffsetConvertState.size(); i++) {
                                    if (i != 0) {
                                        stringBuilder.append("-");
                                    }
                                    stringBuilder.append(copiedOffsetConvertState.get(i).getValue());
                                }
                                // The HDR cache name is built from the parse URL's file name plus
                                // the flag and state suffix, for example '6~1-3' for flag 6 with
                                // values 1 and 3.
                                String newFileName = One2FileUtils.getFileName(One2FileUtils.getFileNameFromPath(mWork.getUrlForParse()), stringBuilder.toString());
                                String unUsedHDROutputFilePath = One2PathUtils.getHDRUnusedPath(mWork.getName(), newFileName);
                                String usingHDROutputFilePath = One2PathUtils.getHDRUsingPath(mWork.getName(), newFileName);
                                // An existing unused or using file with this name is taken as it
                                // is, so a new HDR merge happens only when neither exists.
                                if (new File(unUsedHDROutputFilePath).exists()) {
                                    //如果之前生成过了文件
                                    optimizedBundle.newHdrUrl = unUsedHDROutputFilePath;
                                    return Observable.just(optimizedBundle);
                                } else if (new File(usingHDROutputFilePath).exists()) {
                                    //如果之前有和当前选项完全一致的文件
                                    optimizedBundle.newHdrUrl = usingHDROutputFilePath;
                                    return Observable.just(optimizedBundle);
                                } else {
                                    // isPano is passed as true here, so getOpenHDRObservable
                                    // writes no metadata of its own.
                                    return getOpenHDRObservable(optimizedBundle.imagePathsForHDR, unUsedHDROutputFilePath,
                                            optimizedBundle.finalOffset, copiedOffsetConvertState, true)
                                            .map(s -> {
                                                optimizedBundle.newHdrUrl = s;
                                                return optimizedBundle;
                                            });
                                }
                            }
                        } else {
                            return Observable.just(optimizedBundle);
                        }
                    }).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<OptimizedBundle>() {
                        @Override
                        public void onCompleted() {
                            // onNext has already called onHDRResult, which cleared the bundle, so
                            // this assignment only repeats that.
                            mCurOptimizedBundle = null;
                        }

                        @Override
                        public void onError(Throwable e) {
                            sLogger.e(e.toString());
                            // The bundle is cleared before onHDRResult runs, so a failed run never
                            // reports an HdrResult.
                            mCurOptimizedBundle = null;
                            for (StackTraceElement el : e.getStackTrace()) {
                                sLogger.e(el.toString());
                            }
                            // Codes carried by an ErrorCodeException pass through unchanged. Any
                            // other throwable is reported as -30010.
                            if (e instanceof ErrorCodeException) {
                                onHDRResult(((ErrorCodeException) e).mErrorCode);
                            } else {
                                onHDRResult(-30010);
                            }
                        }

                        @Override
                        public void onNext(OptimizedBundle optimizedBundle) {
                            sLogger.d("finish optimized");
                            // Runs on the main thread. mCurOptimizedBundle is the same object as
                            // optimizedBundle and must be read here, before onHDRResult clears it
                            // at the end.
                            if ((settingFlag & FLAG_SETTING_PHOTO_SEAMLESS) != 0) {
                                // Files move only when the path changed. The old using file goes
                                // to the unused folder under its own name, the new file goes into
                                // the using folder, and the work then points at its using path.
                                // When the same using file was reused, nothing moves.
                                if (!TextUtils.equals(mCurOptimizedBundle.newSeamlessUrl, mCurOptimizedBundle.oldSeamlessUsingUrl)) {
                                    //关闭原来的拼接文件到unused
                                    if (!TextUtils.isEmpty(optimizedBundle.oldSeamlessUsingUrl)) {
                                        String name = One2FileUtils.getFileNameFromPath(mCurOptimizedBundle.oldSeamlessUsingUrl);
                                        String targetPath = One2PathUtils.getSeamlessUnusedPath(mWork.getName(), name);
                                        new File(mCurOptimizedBundle.oldSeamlessUsingUrl).renameTo(new File(targetPath));
                                    }

                                    //开启新的拼接文件到using
                                    String name = One2FileUtils.getFileNameFromPath(mCurOptimizedBundle.newSeamlessUrl);
                                    String targetPath = One2PathUtils.getSeamlessUsingPath(mWork.getName(), name);
                                    new File(mCurOptimizedBundle.newSeamlessUrl).renameTo(new File(targetPath));
                                    // 设置为当前拼接
                                    mWork.setSeamlessUrl(targetPath);
                                }
                            } else {
                                // Seamless not requested: any file in use is moved to the unused
                                // folder and the work's seamless URL is cleared.
                                if (!TextUtils.isEmpty(optimizedBundle.oldSeamlessUsingUrl)) {
                                    //关闭原来的拼接文件到unused
                                    String name = One2FileUtils.getFileNameFromPath(mCurOptimizedBundle.oldSeamlessUsingUrl);
                                    String targetPath = One2PathUtils.getSeamlessUnusedPath(mWork.getName(), name);
                                    new File(mCurOptimizedBundle.oldSeamlessUsingUrl).renameTo(new File(targetPath));
                                }
                                mWork.setSeamlessUrl(null);
                            }

                            if ((settingFlag & FLAG_SETTING_PHOTO_HDR) != 0) {
                                // Same swap rule as seamless, applied to the HDR using and unused
                                // folders. The RGB variant writes no file, so it leaves them as
                                // they are.
                                if ((settingFlag & FLAG_SETTING_PHOTO_HDR_RGB) == 0 && !TextUtils.equals(mCurOptimizedBundle.newHdrUrl, mCurOptimizedBundle.oldHdrUsingUrl)) {
                                    //关闭原来的HDR文件
                                    if (!TextUtils.isEmpty(mCurOptimizedBundle.oldHdrUsingUrl)) {
                                        String name = One2FileUtils.getFileNameFromPath(mCurOptimizedBundle.oldHdrUsingUrl);
                                        String targetPath = One2PathUtils.getHDRUnusedPath(mWork.getName(), name);
                                        new File(mCurOptimizedBundle.oldHdrUsingUrl).renameTo(new File(targetPath));
                                    }
                                    //开启新的HDR文件到using HDR
                                    String name = One2FileUtils.getFileNameFromPath(mCurOptimizedBundle.newHdrUrl);
                                    String targetPath = One2PathUtils.getHDRUsingPath(mWork.getName(), name);
                                    new File(mCurOptimizedBundle.newHdrUrl).renameTo(new File(targetPath));
                                    mWork.setHDRUrl(targetPath);
                                }
                            } else {
                                // HDR not requested: the old using HDR file is moved to the unused
                                // folder and the work's HDR URL is cleared.
                                if (!TextUtils.isEmpty(mCurOptimizedBundle.oldHdrUsingUrl)) {
                                    //关闭原来的HDR文件
                                    String name = One2FileUtils.getFileNameFromPath(mCurOptimizedBundle.oldHdrUsingUrl);
                                    String targetPath = One2PathUtils.getHDRUnusedPath(mWork.getName(), name);
                                    new File(mCurOptimizedBundle.oldHdrUsingUrl).renameTo(new File(targetPath));
                                }
                                mWork.setHDRUrl(null);
                            }
                            // Success is reported last, after all renames, so the callback sees
                            // the work's updated URLs.
                            onHDRResult(0);
                        }
                    });
        } else if (mWork.isVideo()) {
            // Video branch: only the offset is optimised, using one exported frame as its image.
            // The seamless and HDR bits are not read here.
            getParseWorkObservable(work)
                    .concatMap(parsedWork -> {
                        // read a video iFrame
                        return getVideoIFrameObservable();
                    })
                    .doOnNext(s -> {
                        // The frame path is stored in the bundle so both onNext and onError can
                        // delete the temporary frame.
                        mCurOptimizedBundle.videoIFrame = s;
                    })
                    .map(s -> {
                        mCurOptimizedBundle.imagePathForOptimizedOffset = s;
                        return mCurOptimizedBundle;
                    })
                    .subscribeOn(Schedulers.computation())
                    .concatMap(optimizedBundle -> {
                        // Same rule as the photo branch: correction runs only when the work
                        // already had convert states.
                        if ((settingFlag & FLAG_SETTING_OFFSET_OPTIMIZED) != 0) {
                            return getOffsetOptimizedObservable(optimizedBundle.imagePathForOptimizedOffset, copiedOffsetConvertState, offsetConvertState, offset)
                                    .map(newOffset -> {
                                        optimizedBundle.finalOffset = newOffset;
                                        return optimizedBundle;
                                    });
                        } else {
                            // use original offset
                            optimizedBundle.finalOffset = getConvertedOriginalOffset();
                            return Observable.just(optimizedBundle);
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<OptimizedBundle>() {
                        @Override
                        public void onCompleted() {
                            mCurOptimizedBundle = null;
                        }

                        @Override
                        public void onError(Throwable e) {
                            // The bundle is kept in a local before the field is cleared, so the
                            // frame file can still be deleted. The null checks cover a failure
                            // that happens before any frame was exported.
                            OptimizedBundle failedBundle = mCurOptimizedBundle;
                            mCurOptimizedBundle = null;
                            sLogger.e(e.toString());
                            for (StackTraceElement el : e.getStackTrace()) {
                                sLogger.e(el.toString());
                            }
                            // delete iFrame
                            if (failedBundle != null && failedBundle.videoIFrame != null) {
                                File videoIFrame = new File(failedBundle.videoIFrame);
                                if (videoIFrame.exists()) {
                                    videoIFrame.delete();
                                }
                            }
                            if (e instanceof ErrorCodeException) {
                                onHDRResult(((ErrorCodeException) e).mErrorCode);
                            } else {
                                onHDRResult(-30010);
                            }
                        }

                        @Override
                        public void onNext(OptimizedBundle optimizedBundle) {
                            sLogger.d("finish optimized");
                            // delete iFrame
                            File videoIFrame = new File(mCurOptimizedBundle.videoIFrame);
                            // The frame is deleted through mCurOptimizedBundle, which is still set
                            // here because onHDRResult runs afterwards.
                            if (videoIFrame.exists()) {
                                videoIFrame.delete();
                            }
                            onHDRResult(0);
                        }
                    });
        }
    }

    /**
     * 通过keyframe校正offset
     *
     * @param lastOptimizedOffset 上次校正的offset
     */
    private Observable<String> getOffsetOptimizedObservable(String frameIPath,
                                                            ArrayList<ExtraMetadata.ExtraUserOptions.OffsetConvertState> copiedOffsetConvertState,
                                                            ArrayList<ExtraMetadata.ExtraUserOptions.OffsetConvertState> offsetConvertState,
                                                            String lastOptimizedOffset) {
        // Decides how many convert states still need applying. When the third list is a strict
        // prefix of the second, the prefix is taken as already applied to lastOptimizedOffset, and
        // only the remaining states run from that offset. Otherwise all states run again from the
        // original offset. Example: applied [A] and wanted [A, B] applies only B to the last
        // offset; applied [B] and wanted [A, B] applies A and then B to the original.
        ArrayList<ExtraMetadata.ExtraUserOptions.OffsetConvertState> changedOffsetStates = new ArrayList<>(copiedOffsetConvertState);
        boolean needToDetailCompare = offsetConvertState.size() < changedOffsetStates.size();
        if (needToDetailCompare) {
            for (int i = 0; i < offsetConvertState.size(); i++) {
                if (offsetConvertState.get(i) != changedOffsetStates.get(i)) {
                    needToDetailCompare = false;
                    break;
                }
            }
        }

        Observable<String> result;
        if (needToDetailCompare) {
            for (int i = 0; i < offsetConvertState.size(); i++) {
                // Removing index 0 once per matched state drops the prefix, because each removal
                // shifts the list left by one.
                changedOffsetStates.remove(0);
            }
            result = Observable.just(lastOptimizedOffset);
        } else {
            result = Observable.just(getConvertedOriginalOffset());
        }
        // Each state wraps the chain in one more flatMap, so states apply in list order, each to
        // the offset the previous one produced. An empty list emits the starting offset unchanged.
        for (ExtraMetadata.ExtraUserOptions.OffsetConvertState convertState : changedOffsetStates) {
            result = result.flatMap(offset -> getOnceOptimizedOffsetObservableForOffsetConvertState(convertState, frameIPath, offset));
        }
        return result;
    }

    /**
     * 通过图片校正offset
     */
    private Observable<String> getOnceOptimizedOffsetObservableForOffsetConvertState(ExtraMetadata.ExtraUserOptions.OffsetConvertState offsetConvertState,
                                                                                     String imagePath, String curOffset) {
        // Lens 0 of the incoming offset supplies the lens version, mapped through
        // getLensTypeForVersion, and the offset version passed to the chosen step.
        FishEyeMode oldFishEyeMode = FishEyeMode.parseOffset(curOffset);
        IFishEyeLens oldLens = oldFishEyeMode.getLens(0);

        FishEyeMode origin = FishEyeMode.parseOffset(getConvertedOriginalOffset());
        IFishEyeLens originLens = origin.getLens(0);
        // StitchOptimization re-estimates the offset from the image. The three other named states
        // convert it to their target LENSTYPE. Any other state passes the offset through
        // unchanged.
        switch (offsetConvertState) {
            case StitchOptimization: {
                return getImageOptimizedOffsetObservable(imagePath, curOffset, getLensTypeForVersion(oldLens.getLenVersion()), oldLens.getOffsetVersion());
            }
            case DivingAir: {
                return getOffsetConvertObservable(curOffset, getLensTypeForVersion(oldLens.getLenVersion()), LENSTYPE.ONEXDIVING_AIR);
            }
            case WaterProof: {
                return getOffsetConvertObservable(curOffset, getLensTypeForVersion(oldLens.getLenVersion()), LENSTYPE.ONEXWATERPROOF);
            }
            case DivingWater: {
                return getOffsetConvertObservable(curOffset, getLensTypeForVersion(oldLens.getLenVersion()), LENSTYPE.ONEXDIVING_WATER);
            }
            default: {
                return Observable.create(subscriber -> {
                    subscriber.onNext(curOffset);
                    subscriber.onCompleted();
                });
            }
        }
    }

    /**
     * 图片拼接优化
     */
    private Observable<String> getSeamlessObservable(String imagePath,
                                                     String outputFilePath,
                                                     boolean isImagePath,
                                                     SeamlessWorker seamlessWorker) {
        // Blends on the computation scheduler and checks for cancellation both before and after
        // the blend. A negative result deletes the partial output and raises -30000. Cancellation
        // deletes the output and emits nothing.
        return Observable.<String>create(subscriber -> {
            File outputFile = new File(outputFilePath);
            ARObject originObject = ARObject.create(mWork.getUrlForParse());
            sLogger.d("start build seamless, imagePath: " + imagePath + ", outputPath: " + outputFilePath);

            if (mCurOptimizedBundle != null &&
                    !mCurOptimizedBundle.isCancel) {
                int result = isImagePath ? seamlessWorker.blendImage(imagePath, outputFilePath, mWork.getWidth(), mWork.getHeight()) :
                        seamlessWorker.blendImageWithNotSetImage(imagePath, outputFilePath, mWork.getWidth(), mWork.getHeight());

                if (mCurOptimizedBundle != null &&
                        !mCurOptimizedBundle.isCancel) {
                    if (result < 0) {
                        if (outputFile.exists()) {
                            outputFile.delete();
                        }
                        subscriber.onError(new ErrorCodeException(-30000, "open seamless for photo, but create seamless fail"));
                    } else {
                        // Metadata is copied from the work's parse URL rather than from imagePath,
                        // so every blended frame carries the main image's metadata.
                        ExtraMetadata originalMetadata = ARObject.bundleToExtraMetadata(originObject);
                        // 拼接结果不能执行任何操作，除了复制原本的信息
                        ARObject newObject = ARObject.create(null);
                        ARObject.readFromExtraMetadata(originalMetadata, newObject);
                        // Offsets and convert states are cleared in the copy, so the blended
                        // output carries none of its own.
                        newObject.setMediaOffset(null);
                        newObject.setOriginalOffset(null);
                        newObject.setOffsetConvertStates(new ArrayList<>());
                        ExtraMetadata metadata = ARObject.bundleToExtraMetadata(newObject);
                        ARObject.write(outputFilePath, ExtraMetadata.ADAPTER.encode(metadata), null, null, 3);

                        sLogger.d("seamless success, imagePath: " + imagePath + ", outputPath: " + outputFilePath);
                        subscriber.onNext(outputFilePath);
                        subscriber.onCompleted();
                    }
                } else {
                    if (outputFile.exists()) {
                        outputFile.delete();
                    }
                    onCancelFinish();
                }
            } else {
                onCancelFinish();
            }
        }).subscribeOn(Schedulers.computation());
    }

    /**
     * offset格式转换
     */
    private Observable<String> getOffsetConvertObservable(String oldOffset,
                                                          LENSTYPE oldVersion,
                                                          LENSTYPE newVersion) {
        // Only conversions from ONEX are mapped: WATERPROOF gives code 5, DIVING_AIR gives 7 and
        // DIVING_WATER gives 6. Any other pair emits the offset unchanged without calling Offset.
        int convertType;
        if ((oldVersion == LENSTYPE.ONEX) && (newVersion == LENSTYPE.ONEXWATERPROOF)) {
            convertType = 5;
        } else if ((oldVersion == LENSTYPE.ONEX) && (newVersion == LENSTYPE.ONEXDIVING_AIR)) {
            convertType = 7;
        } else if ((oldVersion == LENSTYPE.ONEX) && (newVersion == LENSTYPE.ONEXDIVING_WATER)) {
            convertType = 6;
        } else {
            convertType = -1;
        }
        if (convertType > -1) {
            return Observable.create(subscriber -> {
                sLogger.d("start convert, convertType: " + convertType + ", oldOffset: " + oldOffset);

                String result = Offset.convertOffset(convertType, oldOffset);

                sLogger.d("convert success, newOffset: " + result);
                subscriber.onNext(result);
                subscriber.onCompleted();
            });
        }
        return Observable.just(oldOffset);
    }

    /**
     * 获取视频一帧IFrame
     */
    private Observable<String> getVideoIFrameObservable() {
        // Exports one frame of the video to the offset-optimised path and emits that path rather
        // than the listener's outputPath. The export starts on the main thread and later steps
        // move to the computation scheduler. onCancel emits nothing.
        return Observable.<String>create(subscriber -> {
            sLogger.d("start get video iFrame");
            Random random = new Random();
            String offsetOptimizedPath = One2PathUtils.getOffsetOptimizedPath(mWork.getName());
            ExportParams exportParams = new ExportParams();
            //保存图片的宽度
            exportParams.mWidth = mWork.getWidth();
            //保存图片的高度
            exportParams.mHeight = mWork.getHeight();
            //导出文件路径
            exportParams.mTargetPath = offsetOptimizedPath;
            //是否开启陀螺仪
            exportParams.mIsNeedGyro = false;
            //是否拼接
            exportParams.mIsNeedStitch = false;
            //视频总时长
            exportParams.mOriginDuration = mWork.getDurationInMs();
            // nextFloat lies in [0, 1), so the seek position falls in [0.3, 0.7); a draw of 0.5
            // gives 0.5.
            exportParams.mSeekPosition = random.nextFloat() * 0.4f + 0.3f;
            // 视频路径
            exportParams.mSourcePath = mWork.getUrls();
            exportParams.mImageModeType = 0;
            // 模式
            exportParams.mExportType = ExportParams.ExportType.VIDEO_THUMB;
            // 导出
            One2ExportManager.getInstance(mContext).startExport(DemoConstants.getEventId(), exportParams, new One2ExportManager.ExportListener() {
                @Override
                public void onProgress(int eventId, int progress) {

                }

                @Override
                public void onComplete(int eventId, String outputPath) {
                    sLogger.d("get video iFrame success");
                    subscriber.onNext(offsetOptimizedPath);
                    subscriber.onCompleted();
                }

                @Override
                public void onCancel(int eventId) {
                    // do nothing
                }

                @Override
                public void onError(int eventId, int errorCode) {
                    subscriber.onError(new ErrorCodeException(-30011, "get iFrame error"));
                }

                @Override
                public void onFileSizeChanged(int eventId, String filePath, long size) {
                    // do nothing
                }
            });
        }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(Schedulers.computation());
    }

    /**
     * 计算图片offset优化参数
     */
    private Observable<String> getImageOptimizedOffsetObservable(String inputFilePath,
                                                                 String curOffset,
                                                                 LENSTYPE lensType, int offsetVersion) {

        // Runs AutoStitcher on one image with the current offset, version and lens type. It emits
        // the new offset from onResult or raises -30004 from onError. When the run is cancelled,
        // neither callback emits. The bundle's stitcher reference is cleared as soon as start
        // returns.
        return Observable.<String>create(subscriber -> {
            if (mCurOptimizedBundle != null &&
                    !mCurOptimizedBundle.isCancel) {
                mCurOptimizedBundle.autoStitcher = new AutoStitcher.Builder()
                        .setOffset(curOffset)
                        .setVersion(offsetVersion)
                        .setLensType(lensType)
                        .addImage(inputFilePath)
                        .build();
                sLogger.d("start offset optimized, imagePath: " + inputFilePath + ", curOffset: " + curOffset
                        + ", lensType: " + lensType + ", offsetVersion: " + offsetVersion);
                mCurOptimizedBundle.autoStitcher.start(mContext, new AutoStitcher.Callback() {
                    @Override
                    public void onError(String error) {
                        sLogger.e("get optimized offset for image, but calculate offset fail: " + error);
                        if (mCurOptimizedBundle != null &&
                                !mCurOptimizedBundle.isCancel) {
                            subscriber.onError(new ErrorCodeException(-30004, error));
                        } else {
                            onCancelFinish();
                        }
                    }

                    @Override
                    public void onResult(String offset, double matcherTime, float precision) {
                        sLogger.d("get optimized offset for image, new offset: " + offset + ", matcherTime: " + matcherTime + ", score:" + precision);
                        if (mCurOptimizedBundle != null &&
                                !mCurOptimizedBundle.isCancel) {
                            subscriber.onNext(offset);
                            subscriber.onCompleted();
                        } else {
                            onCancelFinish();
                        }
                    }
                });
                mCurOptimizedBundle.autoStitcher = null;
            } else {
                onCancelFinish();
            }
        }).subscribeOn(Schedulers.computation());
    }

    /**
     * hdr合成
     */
    private Observable<String> getOpenHDRObservable(String[] sourceFileNames,
                                                    String outputFilePath,
                                                    String offset,
                                                    ArrayList<ExtraMetadata.ExtraUserOptions.OffsetConvertState> offsetConvertState,
                                                    boolean isPano) {
        // Deletes any old output first. doHdr reads sourceFileNames 0 to 2, so at least three
        // paths are needed. A false result raises -30006. Success emits outputFilePath, after
        // metadata is written when isPano is false. Cancellation deletes the output and emits
        // nothing.
        return Observable.<String>create(subscriber -> {
            sLogger.d("start hdr, imagePaths: " + Arrays.toString(sourceFileNames) + ", isPano: " + isPano);
            File outputFile = new File(outputFilePath);
            if (outputFile.exists()) {
                outputFile.delete();
            }
            if (mCurOptimizedBundle != null &&
                    !mCurOptimizedBundle.isCancel) {
                mCurOptimizedBundle.hdr = new Hdr();
                int hdrErrorCode;
                boolean inputSuccess = mCurOptimizedBundle.hdr.doHdr(sourceFileNames[0], sourceFileNames[1],
                        sourceFileNames[2], outputFilePath, isPano);
                if (mCurOptimizedBundle != null &&
                        !mCurOptimizedBundle.isCancel) {
                    if (!inputSuccess) {
                        hdrErrorCode = -30006;
                        subscriber.onError(new ErrorCodeException(-30006, "open hdr fail for create hdr file fail"));
                    } else {
                        hdrErrorCode = 0;
                        // For non-panoramic output, the metadata holds the given offset, the
                        // original offset read from the parse URL and the given convert states.
                        if (!isPano) {
                            // 非全景图需要自己构建元数据
                            ARObject arObject = ARObject.create(null);
                            arObject.setMediaOffset(offset);
                            // 保存原始的offset
                            ARObject oldObject = ARObject.create(mWork.getUrlForParse());
                            arObject.setOriginalOffset(oldObject.getOriginalOffset());
                            // 保存offset转换状态
                            arObject.setOffsetConvertStates(offsetConvertState);
                            ExtraMetadata metadata = ARObject.bundleToExtraMetadata(arObject);

                            ARObject.write(outputFilePath, ExtraMetadata.ADAPTER.encode(metadata), null, null, 3);
                        }
                    }
                    if (hdrErrorCode == 0) {
                        sLogger.d("hdr success, outputFilePath: " + outputFilePath);
                        subscriber.onNext(outputFilePath);
                        subscriber.onCompleted();
                    }
                } else {
                    if (outputFile.exists()) {
                        outputFile.delete();
                    }
                    onCancelFinish();
                }
            } else {
                onCancelFinish();
            }
        }).doOnNext(hdrResult -> mCurOptimizedBundle.hdr = null)
                .subscribeOn(Schedulers.computation());
    }

    /**
     * Reads imagePaths[0] to [2]. It has no cancellation checks and emits the HdrResult directly.
     */
    private Observable<HdrResult> getOpenHDRRGBObservable(String[] imagePaths) {
        return Observable.<HdrResult>create(subscriber -> {
            sLogger.d("start hdr, imagePaths: " + Arrays.toString(imagePaths));
            // The Hdr instance stays in the bundle while merging and is cleared once the result
            // has been emitted.
            mCurOptimizedBundle.hdr = new Hdr();
            subscriber.onNext(mCurOptimizedBundle.hdr.doHdr(imagePaths[0], imagePaths[1], imagePaths[2]));
            subscriber.onCompleted();
        })
                .doOnNext(hdrResult -> mCurOptimizedBundle.hdr = null)
                .subscribeOn(Schedulers.computation());
    }

    /**
     * 校正后的insp文件转成jpg
     *
     * @param inputFilePath  insp文件路径
     * @param outputFilePath 目的文件路径
     * @param offset         校正后的offset
     */
    private Observable<String> getInsp2JpgObservable(String inputFilePath, String outputFilePath,
                                                     String offset, int width, int height) {
        // Exports one INSP file as a panorama JPG at quality 100, starting on the main thread.
        // Callbacks carrying other event ids are ignored. Cancel and error both become -30013. On
        // success it emits the listener's output path.
        return Observable.<String>create(subscriber -> {
            ExportParams exportParams = new ExportParams();
            exportParams.mSourcePath = new String[]{inputFilePath};
            exportParams.mTargetPath = outputFilePath;
            exportParams.mWidth = width;
            exportParams.mHeight = height;
            exportParams.mFov = -1;
            exportParams.mDistance = -1;
            exportParams.mQuality = 100;
            exportParams.mExportType = ExportParams.ExportType.PANO_PHOTO;
            exportParams.mModel = "OneAndroid.Panorama.Photo";
            exportParams.mImageModeType = 100;
            exportParams.mNeedPanoInfo = true;
            exportParams.mNeedWatermark = false;
            // The id is captured so the listener can tell its own callbacks apart from those of
            // other exports.
            final int eventId = DemoConstants.getEventId();
            sLogger.d("start insp to jpg: inspPath = [" + inputFilePath + "], outputPath = [" + outputFilePath + "]");
            One2ExportManager.getInstance(mContext).startExport(eventId, exportParams, new One2ExportManager.ExportListener() {
                @Override
                public void onProgress(int eventId, final int progress) {

                }

                @Override
                public void onComplete(int _eventId, String outputPath) {
                    if (eventId == _eventId) {
                        subscriber.onNext(outputPath);
                        subscriber.onCompleted();
                        sLogger.d("insp to jpg complete");
                    }
                }

                @Override
                public void onCancel(int _eventId) {
                    if (eventId == _eventId) {
                        subscriber.onError(new ErrorCodeException(-30013, "hdr insp to jpg export cancel"));
                    }
                }

                @Override
                public void onError(int _eventId, int error) {
                    if (eventId == _eventId) {
                        subscriber.onError(new ErrorCodeException(-30013, "hdr insp to jpg export error"));
                    }
                }

                @Override
                public void onFileSizeChanged(int eventId, String filePath, long size) {
                    // do nothing
                }
            });
        }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(Schedulers.computation());
    }

    /**
     * 解析item extra data
     */
    private Observable<IWork> getParseWorkObservable(final IWork work) {
        // Wraps loadExtraData. Error code 0 emits the same work; any other code becomes an
        // ErrorCodeException carrying that code, which later reaches the callback unchanged.
        return Observable.<IWork>create(subscriber -> {
            sLogger.d("start parse work info");
            work.loadExtraData((errorCode, data) -> {
                if (errorCode == 0) {
                    sLogger.d("parse work info success");
                    subscriber.onNext(work);
                    subscriber.onCompleted();
                } else {
                    subscriber.onError(new ErrorCodeException(errorCode, "work load extra data fail"));
                }
            });
        }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(Schedulers.computation());
    }

    /**
     * 获取原始的转换后的Offset
     */
    private String getConvertedOriginalOffset() {
        // A work that was never offset-optimised returns its own offset. An optimised work returns
        // its converted original offset, falling back to its offset when that value is null or
        // empty.
        if (!isOffsetOptimized(mWork)) {
            return mWork.getOffset();
        } else {
            String result = mWork.getConvertedOriginalOffset();
            return result != null && !result.isEmpty() ? result : mWork.getOffset();
        }
    }

    /**
     * True only when an original offset exists, the media offset is non-empty and the two differ.
     * Equal strings count as not optimised.
     */
    private boolean isOffsetOptimized(IWork work) {
        String mediaOffset = work.getMediaOffset();
        String originalOffset = work.getOriginalOffset();
        return originalOffset != null && (mediaOffset != null && !mediaOffset.isEmpty()) && !mediaOffset.equals(originalOffset);
    }

    /**
     * 将整型版本转成包含type的LensType类
     */
    private LENSTYPE getLensTypeForVersion(int version) {
        // Matches the integer against each LENSTYPE's type. Unknown versions fall back to ONEX,
        // which is the one type getOffsetConvertObservable can convert from.
        for (LENSTYPE lensType : LENSTYPE.values()) {
            if (lensType.getType() == version) {
                return lensType;
            }
        }
        return LENSTYPE.ONEX;
    }

    /**
     * Has an empty body. Stages call it when they stop because of cancellation.
     */
    final void onCancelFinish() {
    }

    /**
     * Per-run scratch state shared by the stages: input and output paths, the helper objects
     * currently running and the cancel flag. Stages write it one after another on different
     * schedulers.
     */
    class OptimizedBundle {
        private String imagePathForOptimizedOffset;
        private String[] imagesPathForSeamless;
        private String finalOffset;
        /**
         * Paths that were in use before the run. They are compared with the new paths to decide
         * which files move between folders.
         */
        private String oldHdrUsingUrl;
        private String newHdrUrl;
        private String oldSeamlessUsingUrl;
        private String newSeamlessUrl;
        /**
         * HDR inputs: the blended frames or the exported JPGs. It is null until one of those
         * stages fills it.
         */
        private String[] imagePathsForHDR;
        private AutoStitcher autoStitcher;
        private Hdr hdr;
        private SeamlessWorker seamlessWorker;
        private String videoIFrame;
        private HdrResult mNewHdrResult;
        /**
         * Checked before and after each long step. When it is true, the step stops and calls
         * onCancelFinish.
         */
        boolean isCancel;

        private OptimizedBundle() {
        }
    }

    /**
     * Ends a run: copies the run's fields into locals, clears them, then calls the stored
     * callback. onSuccess receives the HdrResult only when the bundle still exists and both HDR
     * bits are set, and null otherwise. A nonzero code goes to onFail.
     */
    private void onHDRResult(int errorCode) {
        final int settingFlag = mSettingFlag;
        final OptimizedBundle bundle = mCurOptimizedBundle;
        final IGenerateResult oldHDRRGBResult = mHDRRGBResult;
        mContext = null;
        mWork = null;
        mSettingFlag = 0;
        mCurOptimizedBundle = null;
        mHDRRGBResult = null;
        HdrResult hdrResult = null;
        if (bundle != null && (settingFlag & FLAG_SETTING_PHOTO_HDR) != 0 && (settingFlag & FLAG_SETTING_PHOTO_HDR_RGB) != 0) {
            hdrResult = bundle.mNewHdrResult;
        }
        if (oldHDRRGBResult != null) {
            if (errorCode == 0) {
                oldHDRRGBResult.onSuccess(hdrResult);
            } else {
                oldHDRRGBResult.onFail(errorCode);
            }
        }
    }

    /**
     * Carries the numeric code that the pipelines' onError forwards to the callback. Other
     * exceptions are mapped to -30010.
     */
    class ErrorCodeException extends Exception {
        private int mErrorCode;

        ErrorCodeException(int errorCode, String message) {
            super(message);
            mErrorCode = errorCode;
        }
    }

    /**
     * Operation labels; generate passes OPEN_HDR as doOptimized's operationType.
     */
    enum OperationType {
        OPEN_SEAMLESS,
        CLOSE_SEAMLESS,
        OPEN_VIDEO_OFFSET_OPTIMIZE,
        CLOSE_VIDEO_OFFSET_OPTIMIZE,
        OPEN_HDR,
        CLOSE_HDR,
        OPEN_SHELL_STITCH,
        CLOSE_SHELL_STITCH
    }

    /**
     * 生成缩略图
     *
     * @param operationResult 操作结果
     */
    public void generateThumbnail(Context context, IWork work, String targetPath, ThumbnailMode thumbnailMode,
                                  int width, int height, double fov, double distance, IOperationResult operationResult) {
        // Loads the work's thumbnail data first, and only on success builds export parameters and
        // starts generation. Cancel reports -100002 and a failed load -100003. operationResult may
        // be null.
        WorkThumbnailManager.getInstance().loadWorkThumbnail(work, new WorkThumbnailManager.ILoadThumbnailCallback() {
            @Override
            public void onSuccess(IWork loadedWork) {
                ThumbnailGenerator.getInstance(context.getApplicationContext()).generateThumbnail(buildExportParams(work,
                        targetPath, thumbnailMode, width, height, fov, distance, getExportSourcePaths(work)),
                        new ThumbnailGenerator.IGenerateThumbnailCallback() {
                            @Override
                            public void generateThumbnailSuccess(String[] sourcePath, String targetPath) {
                                if (operationResult != null) {
                                    operationResult.onSuccess();
                                }
                            }

                            @Override
                            public void generateThumbnailError(String[] sourcePath, String targetPath, int error) {
                                if (operationResult != null) {
                                    operationResult.onFail(error);
                                }
                            }

                            @Override
                            public void generateThumbnailCancel(String[] sourcePath, String targetPath) {
                                if (operationResult != null) {
                                    operationResult.onFail(-100002);
                                }
                            }
                        });
            }

            @Override
            public void onError(IWork loadedWork) {
                if (operationResult != null) {
                    operationResult.onFail(-100003);
                }
            }

            /**
             * 获取导出源文件路径
             *
             * @param work 作品实例
             * @return 作品源文件路径
             */
            private String[] getExportSourcePaths(IWork work) {
                // Picks the first source that applies: the HDR file, then the seamless file, then
                // an existing thumbnail, and otherwise the playback URLs.
                if (work.isHDROn()) {
                    return new String[]{work.getHDRUrl()};
                }

                if (work.isSeamlessOn()) {
                    return new String[]{work.getSeamlessUrl()};
                }

                if (work.isThumbnailExist()) {
                    return new String[]{work.getThumbnailPath()};
                }

                return work.getUrlsForPlay();
            }

            private ExportParams buildExportParams(IWork work, String targetPath, ThumbnailMode thumbnailMode, int width, int height, double fov, double distance, String[] sourcePath) {
                ExportParams exportParams = new ExportParams();
                exportParams.mSourcePath = sourcePath;
                // The export type depends on the first source's extension, ignoring case. insv or
                // mp4 gives a video thumbnail; anything else gives a panorama photo in the mode
                // thumbnailMode selects. Index 0 is read, so the array must not be empty.
                if (StringUtils.endsWithIgnoreCase(exportParams.mSourcePath[0], "insv") || StringUtils.endsWithIgnoreCase(exportParams.mSourcePath[0], "mp4")) {
                    exportParams.mExportType = ExportParams.ExportType.VIDEO_THUMB;
                    exportParams.mImageModeType = 4;
                } else {
                    exportParams.mExportType = ExportParams.ExportType.PANO_PHOTO;
                    switch (thumbnailMode) {
                        case FISHEYE:
                            exportParams.mImageModeType = 103;
                            break;
                        case PANORAMA:
                        default:
                            exportParams.mImageModeType = 100;
                            break;
                    }

                }
                exportParams.mSourceHeight = work.getHeight();
                exportParams.mSourceWidth = work.getWidth();

                exportParams.mTargetPath = targetPath;
                exportParams.mHeight = height;
                exportParams.mWidth = width;

                // Photos use the auto gyro matrix when it is enabled. A video whose source is a
                // JPG uses that matrix when anti-shake is on. Everything else gets an identity
                // matrix.
                if (work.isPhoto()) {
                    exportParams.mPostMatrix = work.isGyroAutoEnabled() ? work.getGyroAutoMatrix() : new Matrix4();
                } else {
                    if (StringUtils.endsWithIgnoreCase(exportParams.mSourcePath[0], "jpg") || StringUtils.endsWithIgnoreCase(exportParams.mSourcePath[0], "jpeg")) {
                        exportParams.mPostMatrix = work.isAntiShakeEnabled() ? work.getGyroAutoMatrix() : new Matrix4();
                    } else {
                        exportParams.mPostMatrix = new Matrix4();
                    }
                }
                exportParams.mPreMatrix = work.getEulerMatrix();

                exportParams.mFov = fov;
                exportParams.mDistance = distance;
                //是否使用自定义RollingShutter
                if (work.useCustomizedRollingShutterParams()) {
                    exportParams.mBiasTimeMs = (int) work.getGyroTimestamp();
                    exportParams.mSweepTimeMs = (float) work.getRollingShutterTime();
                }
                exportParams.mQuality = 100;
                // For video sources the frame is taken at half of the duration.
                exportParams.mSeekPosition = 0.5f;
                exportParams.mOriginDuration = work.getDurationInMs();
                return exportParams;
            }
        });
    }

    /**
     * 导出作品文件
     *
     * @param context         context
     * @param work            作品实例
     * @param targetPath      保存路径
     * @param width           宽度
     * @param height          高度
     * @param operationResult 操作结果
     */
    public void export(Context context, IWork work, String targetPath, int width, int height, final IOperationResult operationResult) {
        // Follows the same parameter rules as the thumbnail builder, except that the source is
        // always the playback URLs and photos always use mode 100. Cancel reports -100000, and
        // export errors pass their code through.
        ExportParams exportParams = new ExportParams();
        exportParams.mSourcePath = work.getUrlsForPlay();

        if (StringUtils.endsWithIgnoreCase(exportParams.mSourcePath[0], "insv") || StringUtils.endsWithIgnoreCase(exportParams.mSourcePath[0], "mp4")) {
            exportParams.mExportType = ExportParams.ExportType.VIDEO_THUMB;
            exportParams.mImageModeType = 4;
        } else {
            exportParams.mExportType = ExportParams.ExportType.PANO_PHOTO;
            exportParams.mImageModeType = 100;
        }
        exportParams.mSourceHeight = work.getHeight();
        exportParams.mSourceWidth = work.getWidth();

        // 设置导出路径
        exportParams.mTargetPath = targetPath;
        // 设置导出高度
        exportParams.mHeight = height;
        // 设置导出宽度
        exportParams.mWidth = width;
        if (work.isPhoto()) {
            exportParams.mPostMatrix = work.isGyroAutoEnabled() ? work.getGyroAutoMatrix() : new Matrix4();
        } else {
            if (StringUtils.endsWithIgnoreCase(exportParams.mSourcePath[0], "jpg") || StringUtils.endsWithIgnoreCase(exportParams.mSourcePath[0], "jpeg")) {
                exportParams.mPostMatrix = work.isAntiShakeEnabled() ? work.getGyroAutoMatrix() : new Matrix4();
            } else {
                exportParams.mPostMatrix = new Matrix4();
            }
        }
        // 设置euler matrix
        exportParams.mPreMatrix = work.getEulerMatrix();
        //是否使用自定义RollingShutter
        if (work.useCustomizedRollingShutterParams()) {
            exportParams.mBiasTimeMs = (int) work.getGyroTimestamp();
            exportParams.mSweepTimeMs = (float) work.getRollingShutterTime();
        }
        // 视频质量
        exportParams.mQuality = 100;
        // 缩略图取帧位置
        exportParams.mSeekPosition = 0.5f;
        // 设置视频总时长
        exportParams.mOriginDuration = work.getDurationInMs();

        // 导出
        One2ExportManager.getInstance(context).startExport(DemoConstants.getEventId(), exportParams, new One2ExportManager.ExportListener() {
            @Override
            public void onProgress(int eventId, int progress) {
            }

            @Override
            public void onComplete(int eventId, String outputPath) {
                if (operationResult != null) {
                    operationResult.onSuccess();
                }
            }

            @Override
            public void onCancel(int eventId) {
                if (operationResult != null) {
                    operationResult.onFail(-100000);
                }
            }

            @Override
            public void onError(int eventId, int error) {
                if (operationResult != null) {
                    operationResult.onFail(error);
                }
            }

            @Override
            public void onFileSizeChanged(int eventId, String filePath, long size) {
                // do nothing
            }
        });
    }

    /**
     * 获取抖动缩放文件参数
     */
    public Offset.OffsetLenParam[] getOffsetLenParam(String euler, int[] size, int[] dirPitchAxy) {
        // Passes its arguments straight to Offset.getOffsetLenParam.
        return Offset.getOffsetLenParam(euler, size, dirPitchAxy);
    }

    /**
     * onSuccess receives an HdrResult only for HDR_RGB runs and null for every other run. onFail
     * receives the run's error code.
     */
    public interface IGenerateResult {
        void onSuccess(HdrResult hdrResult);
        void onFail(int error);
    }

    /**
     * Used by thumbnail generation and export; onFail receives either the library's error code or
     * one of the fixed codes set in those methods.
     */
    public interface IOperationResult {
        void onSuccess();
        void onFail(int error);
    }
}
