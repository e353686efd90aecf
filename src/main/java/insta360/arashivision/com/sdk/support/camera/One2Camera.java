/*
 * Keeps one shared connection to a camera reached over a USB adapter, a Wi-Fi AP link or a Wi-Fi
 * P2P link, and moves it through the CameraStatus states from PLUGIN via OPENING and SYNCING to
 * READY and back, posting a CameraStatusChangeEvent on the default EventBus for each status write.
 * Requests sent through the OneCamera handle (option get and set, file lists, file extras,
 * deletes) return a request id, which is stored with a callback in one of three maps;
 * One2CameraUpdateInfoListener later matches the reply's requestID, removes the entry and invokes
 * the callback. Option values come from a full fetch into mOptionsCache and are overridden key by
 * key in mUpdatedCache by notifications and local sets, so getters check mUpdatedCache first.
 * Callers run init before openCamera, and a background thread sends heartbeats every 500 ms once a
 * Wi-Fi link has come up.
 */
package insta360.arashivision.com.sdk.support.camera;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.arashivision.arcompose.GyroType;
import com.arashivision.onecamera.AudioSource;
import com.arashivision.onecamera.InfoUpdateListener;
import com.arashivision.onecamera.OneCallbacks;
import com.arashivision.onecamera.OneCamera;
import com.arashivision.onecamera.OneLatestIDR;
import com.arashivision.onecamera.Options;
import com.arashivision.onecamera.RecordType;
import com.arashivision.onecamera.StartStreamingParam;
import com.arashivision.onecamera.camerarequest.AudioParam;
import com.arashivision.onecamera.camerarequest.DeleteFiles;
import com.arashivision.onecamera.camerarequest.GetFileExtra;
import com.arashivision.onecamera.camerarequest.GetFileList;
import com.arashivision.onecamera.camerarequest.GyroOptionIndexRange;
import com.arashivision.onecamera.camerarequest.GyroOptionTimeRange;
import com.arashivision.onecamera.camerarequest.SetFileExtra;
import com.arashivision.onecamera.camerarequest.VideoParam;
import com.arashivision.onecamera.cameraresponse.CameraCaptureStatus;
import com.arashivision.onecamera.cameraresponse.DeleteFilesResp;
import com.arashivision.onecamera.cameraresponse.FileInfo;
import com.arashivision.onecamera.cameraresponse.GetFileExtraResp;
import com.arashivision.onecamera.cameraresponse.GetFileInfoListResp;
import com.arashivision.onecamera.cameraresponse.GetFileListResp;
import com.arashivision.onecamera.cameraresponse.GetOptionsResp;
import com.arashivision.onecamera.cameraresponse.SetFileExtraResp;
import com.arashivision.onecamera.cameraresponse.SetOptionsResp;
import com.arashivision.onecamera.cameraresponse.StartStreamResp;
import com.arashivision.onecamera.cameraresponse.TakePictureResponse;
import com.arashivision.onecamera.cameraresponse.VideoResult;
import com.arashivision.onecamera.render.RenderMode;

import insta360.arashivision.com.sdk.support.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;

/**
 * 管理One2相机
 */
public class One2Camera implements OneCallbacks {

    private static final Logger sLogger = Logger.getLogger(One2Camera.class);
    /**
     * Host prefix for adapter connections; it ends in a colon so callers can append the port
     * returned by getPort.
     */
    private static final String CAMERA_HOST_ADAPTER = "http://127.0.0.1:";
    /**
     * Open timeouts: 5000 ms for the adapter and 10000 ms for either Wi-Fi method; openCamera
     * schedules mOpenTimeOutRunnable with one of them.
     */
    private static final long OPEN_TIME_OUT_TIME_ADAPTER = 5 * 1000;
    private static final long OPEN_TIME_OUT_TIME_WIFI = 5 * 2000;
    /**
     * Default socket port for Wi-Fi opens; for WIFI_AP the vrhouse.one2.port system property can
     * replace it, while WIFI_P2P always uses this value.
     */
    private static final short CAMERA_SOCKET_PORT = 6666;
    /**
     * Delay in milliseconds between heartbeats; postNextHeartBeat re-queues the next beat after
     * each one is sent.
     */
    private static final long HEART_BEAT_INTERVAL = 500;
    /**
     * Lazily created singleton returned by getInstance.
     */
    private static One2Camera sInstance;

    private Context mContext;
    /**
     * Request id returned by the last startStreaming call; a START_LIVE_STREAM reply (type 50)
     * moves the preview to OPENED only when its requestID equals this value, so replies to earlier
     * requests are ignored.
     */
    private long mStartStreamingId;
    /**
     * Posted on the main-thread handler by openCamera and cancelled when the link reports state 0
     * or the camera is closed; if it still finds OPENING when it fires, the open counts as failed.
     * Adapter links only go to ERROR, while Wi-Fi links are also closed back to PLUGIN; openCamera
     * accepts both ERROR and PLUGIN, so either can be retried.
     */
    private Runnable mOpenTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            // A late run after the open already succeeded or failed does nothing, because the
            // status has moved on from OPENING.
            if (mCameraStatus == CameraStatus.OPENING) {
                sLogger.d("open camera time out");
                if (mConnectMethod == ConnectMethod.ADAPTER) {
                    changeCameraStatus(CameraStatus.ERROR, -14045);
                } else {
                    changeCameraStatus(CameraStatus.ERROR, -14041);
                    closeCamera();
                }
            }
        }
    };

    /**
     * Library handle for the camera; created in init and released and set to null in
     * destroyCamera, so most calls here need init to have run for the current connect method.
     */
    private OneCamera mOneCamera = null;
    /**
     * Read on the heartbeat thread through isUsbAttached as well as on the callback thread, hence
     * volatile; it is written only in changeCameraStatus, so every write also posts an event.
     */
    private volatile CameraStatus mCameraStatus = CameraStatus.ABSENT;
    private ConnectMethod mConnectMethod = ConnectMethod.NONE;
    private PreviewStatus mPreviewStatus = PreviewStatus.CLOSED;
    /**
     * Set on every preview status change and cleared by onPreviewStatusChanged, which lets a
     * caller poll once per change.
     */
    private boolean mIsPreviewStatusChanged = false;
    private CameraWorkingType mCameraWorkingType = CameraWorkingType.IDLE;
    private CameraWorkingStatus mCameraWorkingStatus = CameraWorkingStatus.IDLE;
    /**
     * Working type reported with the latest capture-state change, read and reset to IDLE by
     * getChangedCameraWorkingType; on a return to idle it holds the type that just ended, not
     * IDLE.
     */
    private CameraWorkingType mChangedCameraWorkingType = CameraWorkingType.IDLE;
    /**
     * Read and reset to 0 by getCameraWorkingErrorCode.
     */
    private int mCameraWorkingErrorCode = 0;

    /**
     * Null until the full option fetch started in syncCameraOptions succeeds; checkIsGetAllOptions
     * waits for it to be non-null before moving to READY.
     */
    private Options mOptionsCache = null;  // 最新的相机所有选项状态

    /**
     * Set by the first matching start-stream reply and cleared in resetIfCloseNeeded when a
     * session closes.
     */
    private boolean mIsTimeSynced = false;
    /**
     * The preview settings below hold the values of the last openPreviewStream call and return to
     * null or -1 in resetIfCloseNeeded, so the getters can tell that no preview has been opened in
     * this session.
     */
    private CameraStreamResolution mCameraStreamResolution = null;
    private RenderMode mRenderMode = null;
    private int mAudioCodec = -1;
    private int mPreviewNum = -1;

    /**
     * String keys used here include BATTERY_LEVEL, the STORAGE_ keys, MEDIA_OFFSET, ORIGIN_OFFSET,
     * LOCAL_TIME and PORT; a value present here wins over mOptionsCache in the getters, and the
     * map is cleared at each sync and each full option refetch.
     */
    private HashMap<String, Object> mUpdatedCache = new HashMap<>();  // 监听到的相机状态更新缓存

    private IOne2CameraStatusChangeCallback mOne2CameraCallback = null;

    /**
     * File-operation callbacks keyed by request id; each entry is removed when its reply arrives,
     * or is failed with -14009 and dropped when the camera closes.
     */
    private ConcurrentHashMap<Long, IOne2CameraFileOperationResultCallback> mOne2CameraFileOperationResultCallbackMap = new ConcurrentHashMap<>();

    /**
     * Option get and set callbacks keyed by request id; the listener resolves them for reply types
     * 54 and 53, and resetIfCloseNeeded fails any left over when the camera closes.
     */
    private HashMap<Long, IOne2CameraGetOptionsCompleteCallback> mOne2CameraGetOptionsCompleteCallbackMap = new HashMap<>();
    private HashMap<Long, IOne2CameraSetOptionsCompleteCallback> mOne2CameraSetOptionsCompleteCallbackMap = new HashMap<>();

    /**
     * Single erase listener; it is called after an erase reply and the options refetch that
     * follows it.
     */
    private IOne2CameraEraseSDCardCallback mOne2CameraEraseSDCardCallback = null;

    /**
     * Main-looper handler used only to post and cancel the open timeout.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Starts the heartbeat thread at construction; no heartbeat is sent until startHeartBeat is
     * called.
     */
    private One2Camera() {
        mHeartBeatHandlerThread = new HeartBeatHandlerThread("CameraHeartBeat");
        mHeartBeatHandlerThread.start();
    }

    /**
     * Returns the single instance, creating it on the first call.
     */
    public static One2Camera getInstance() {
        if (sInstance == null) {
            sInstance = new One2Camera();
        }
        return sInstance;
    }

    /**
     * Creates the OneCamera handle for a connect method and moves the status to PLUGIN, but only
     * when the new method ranks higher in ConnectMethod's declaration order (NONE < WIFI_AP <
     * WIFI_P2P < ADAPTER) than the current one. For example, with WIFI_AP active, init(ADAPTER)
     * destroys the Wi-Fi connection and takes over, while init(WIFI_P2P) with ADAPTER active is
     * only logged. An equal method is also ignored, so a second init with the same method does not
     * recreate the handle.
     */
    public synchronized void init(Context context, ConnectMethod connectMethod) {
        // Keeps the application context, which destroyCamera later passes to the detector checks.
        mContext = context.getApplicationContext();

        if (connectMethod.ordinal() > mConnectMethod.ordinal()) {
            sLogger.d("connect method switch to [" + connectMethod + "] from [" + mConnectMethod + "]");
            // The current, lower-ranked connection is torn down first, since only one handle is
            // kept.
            if (mConnectMethod != ConnectMethod.NONE) {
                destroyCamera(mConnectMethod);
            }
            mConnectMethod = connectMethod;

            sLogger.d("init, connectMethod: " + mConnectMethod);

            // OneCamera delivers its callbacks on the calling thread's looper if it has one,
            // otherwise on the main looper; the OneCallbacks methods and
            // One2CameraUpdateInfoListener run there.
            Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
            mOneCamera = new OneCamera(mContext, this, handler);

            // 视频帧PTS需要加 150ms
            mOneCamera.setPreviewDeltaNs(150 * 1000000);

            // Every request reply and camera notification reaches this class through this
            // listener.
            mOneCamera.setInfoUpdateListener(handler, new One2CameraUpdateInfoListener());

            // PLUGIN is one of the two states in which openCamera will start an open.
            changeCameraStatus(CameraStatus.PLUGIN);
        } else {
            sLogger.d("is already connected with camera, don't switch to [" + connectMethod + "], curConnectMethod: [" + mConnectMethod + "]");
        }
    }

    /**
     * Starts an asynchronous open for the current connect method and arms the timeout; the outcome
     * arrives later through onUsbState (state 0 starts syncing, state 1 marks an error), through
     * onError, or through the timeout. Only PLUGIN or ERROR accept an open; any other status is
     * just logged.
     */
    public synchronized void openCamera() {
        if (mCameraStatus == CameraStatus.PLUGIN || mCameraStatus == CameraStatus.ERROR) {
            sLogger.d("open, CurConnectMethod: " + mConnectMethod);
            // Any earlier session is closed first, so a retry from ERROR starts from a fresh link.
            mOneCamera.close(null);
            switch (mConnectMethod) {
                case ADAPTER:
                    mOneCamera.open(null);
                    break;
                case WIFI_AP:
                    // The AP address comes from the detector and the port from the
                    // vrhouse.one2.port system property, defaulting to CAMERA_SOCKET_PORT.
                    mOneCamera.openWifi(null, 5000, One2CameraDetector.getWifiAPIp(),
                            Integer.parseInt(System.getProperty("vrhouse.one2.port", "" + CAMERA_SOCKET_PORT)));
                    break;
                case WIFI_P2P:
                    // When the detector has no P2P address, the vrhouse.one2.p2p.ip property is
                    // used, and failing that the detector's default P2P address constant.
                    String p2pIP = One2CameraDetector.getWifiP2pIp();
                    if (p2pIP == null) {
                        sLogger.d("p2pIp is null");
                        p2pIP = System.getProperty("vrhouse.one2.p2p.ip", One2CameraDetector.CAMERA_SERVICE_WIFI_P2P_IP);
                    }
                    mOneCamera.openWifi(null, 5000, p2pIP, CAMERA_SOCKET_PORT);
                    break;
            }

            // The adapter waits 5 s and Wi-Fi waits 10 s before mOpenTimeOutRunnable checks
            // whether the open is still pending.
            if (mConnectMethod == ConnectMethod.ADAPTER) {
                mHandler.postDelayed(mOpenTimeOutRunnable, OPEN_TIME_OUT_TIME_ADAPTER);
            } else {
                mHandler.postDelayed(mOpenTimeOutRunnable, OPEN_TIME_OUT_TIME_WIFI);
            }
            // OPENING is set after the open call has been issued; onUsbState, onError and the
            // timeout all check for this status.
            changeCameraStatus(CameraStatus.OPENING);
        } else {
            sLogger.d("current status is " + mCameraStatus + ", not open");
        }
    }

    /**
     * Brings an open or failed session back to PLUGIN, passing through CLOSING so listeners see
     * the transition. ABSENT, PLUGIN and CLOSING return at once, so a closeCamera reached again
     * from callbacks fired during the close does nothing.
     */
    public synchronized void closeCamera() {
        if (mCameraStatus == CameraStatus.ABSENT || mCameraStatus == CameraStatus.PLUGIN || mCameraStatus == CameraStatus.CLOSING) {
            return;
        }
        // The pending timeout is cancelled so it cannot fire into the next open attempt.
        if (mCameraStatus == CameraStatus.OPENING) {
            mHandler.removeCallbacks(mOpenTimeOutRunnable);
        }
        // Heartbeats stop before the link closes, so sendHeartBeatIfNeed is not driven against a
        // closing session.
        mHeartBeatHandlerThread.stopHeartBeat();
        changeCameraStatus(CameraStatus.CLOSING);

        // The preview is stopped while the status is CLOSING, before the camera handle itself is
        // closed.
        closePreviewStream();

        if (mOneCamera != null) {
            mOneCamera.close(null);
        }
        // Pending callbacks are failed only while the status is CLOSING and both working fields
        // are IDLE; if a capture is still reported, they stay registered.
        resetIfCloseNeeded();

        changeCameraStatus(CameraStatus.PLUGIN);
    }

    /**
     * Releases the handle for the given method and drops the status to ABSENT, but ignores a call
     * for a method other than the current one, for example a Wi-Fi disconnect while the adapter is
     * active. It then scans Wi-Fi methods from just below the destroyed one down to WIFI_AP, and
     * re-inits and opens the first one the detector still reports as connected; destroying
     * ADAPTER, for example, tries WIFI_P2P and then WIFI_AP.
     */
    public synchronized void destroyCamera(ConnectMethod connectMethod) {
        sLogger.d("destroyCamera, connectMethod: " + connectMethod);

        if (connectMethod != mConnectMethod) {
            sLogger.d("current connect method not match, don't destroy");
            return;
        }
        closeCamera();

        if (mOneCamera != null) {
            mOneCamera.release();
            mOneCamera = null;
        }
        changeCameraStatus(CameraStatus.ABSENT);

        // Reset to NONE before the fallback loop, so init accepts whichever method is found, since
        // every other method ranks above NONE.
        mConnectMethod = ConnectMethod.NONE;

        // The loop stops above index 0, so NONE is never chosen; the first fallback that opens
        // ends the method.
        for (int i = connectMethod.ordinal() - 1; i > 0; i--) {
            switch (ConnectMethod.values()[i]) {
                case WIFI_AP:
                    if (One2CameraDetector.isConnectCameraWithWifiAP(mContext)) {
                        init(mContext, ConnectMethod.WIFI_AP);
                        openCamera();
                        return;
                    }
                    break;

                case WIFI_P2P:
                    if (One2CameraDetector.isConnectCameraWithWifiP2p(mContext)) {
                        init(mContext, ConnectMethod.WIFI_P2P);
                        openCamera();
                        return;
                    }
                    break;
            }
        }
    }

    /**
     * Runs on the heartbeat thread and takes the instance lock, so it sees a status and handle
     * consistent with init, open, close and destroy; a beat is sent only in the attached states
     * from AUTHORIZATION to READY.
     */
    private synchronized void sendHeartBeatIfNeed() {
        if (isUsbAttached()) {
            mOneCamera.sendHeartBeat();
        }
    }

    /**
     * Entered from onUsbState state 0 while OPENING; it moves to SYNCING, drops cached values and
     * starts the full option fetch whose callback finishes the open in checkIsGetAllOptions.
     */
    private void syncCamera() {
        if (mCameraStatus != CameraStatus.OPENING && mCameraStatus != CameraStatus.AUTHORIZATION) {
            return;
        }

        sLogger.d("syncCamera");

        changeCameraStatus(CameraStatus.SYNCING);
        mUpdatedCache.clear();

        // Nulling the cache stops checkIsGetAllOptions from passing on options left over from an
        // earlier session.
        mOptionsCache = null;

        syncCameraOptions();
        // Put after syncCameraOptions, which clears the cache again.
        mUpdatedCache.put("PORT", mOneCamera.getTunelPort());
    }

    /**
     * Requests all options and stores them in mOptionsCache on success; it is used at open and
     * again when a capture-state notification reports state 8. It clears mUpdatedCache first, so
     * the fresh options take over from any earlier overrides. A failed fetch during SYNCING ends
     * the open with ERROR and a close; outside SYNCING a failure is only logged.
     */
    private void syncCameraOptions(){
        if (!isUsbAttached()) {
            return;
        }
        mUpdatedCache.clear();
        mOne2CameraGetOptionsCompleteCallbackMap.put(mOneCamera.getAllOptionsAsync(), new IOne2CameraGetOptionsCompleteCallback() {
            @Override
            public void onOne2CameraGetOptionsComplete(int errorCode, Options options) {
                sLogger.d("syncCamera, get all options async result error code: " + errorCode);
                if (errorCode == 0) {
                    mOptionsCache = options;
                    // checkIsGetAllOptions acts only during SYNCING, so a later refetch just
                    // refreshes mOptionsCache.
                    checkIsGetAllOptions();
                } else {
                    if (mCameraStatus == CameraStatus.SYNCING) {
                        changeCameraStatus(CameraStatus.ERROR, -14042);
                        closeCamera();
                    }
                }
            }
        });
    }

    /**
     * Maps the camera's capture state number to mCameraWorkingType and mCameraWorkingStatus,
     * following the labels in the case comments, and notifies the status callback. States not
     * listed, such as 2, 6 or 8, leave the working state as it was. The working states notify on
     * every report, even a repeat, while state 0 notifies only on an actual change from working to
     * idle.
     */
    private void syncCameraCaptureStatus(CameraCaptureStatus status) {
        switch (status.state) {
            case 0: // IDLE
                // On a return to idle, the type that just ended is handed out through
                // mChangedCameraWorkingType; with no status callback registered, a
                // CameraStopCaptureWithoutListenerEvent is posted instead, so the stop still
                // reaches EventBus subscribers.
                if (mCameraWorkingStatus != CameraWorkingStatus.IDLE) {
                    CameraWorkingType oldCameraWorkingType = mCameraWorkingType;
                    mCameraWorkingType = CameraWorkingType.IDLE;
                    mCameraWorkingStatus = CameraWorkingStatus.IDLE;
                    if (mOne2CameraCallback != null) {
                        mChangedCameraWorkingType = oldCameraWorkingType;
                        mOne2CameraCallback.onOne2CameraStatusChange();
                    } else {
                        sendCameraStopCaptureWithoutListenerEvent();
                    }
                }
                break;

            case 1: // Normal Record
                mCameraWorkingType = CameraWorkingType.NORMAL_RECORD;
                mCameraWorkingStatus = CameraWorkingStatus.WORKING;
                if (mOne2CameraCallback != null) {
                    mChangedCameraWorkingType = CameraWorkingType.NORMAL_RECORD;
                    mOne2CameraCallback.onOne2CameraStatusChange();
                }
                break;

            case 3: //Interval shooting
                mCameraWorkingType = CameraWorkingType.INTERVAL_SHOOTING;
                mCameraWorkingStatus = CameraWorkingStatus.WORKING;
                if (mOne2CameraCallback != null) {
                    mChangedCameraWorkingType = CameraWorkingType.INTERVAL_SHOOTING;
                    mOne2CameraCallback.onOne2CameraStatusChange();
                }
                break;

            case 4: // Capture
                mCameraWorkingType = CameraWorkingType.CAPTURE;
                mCameraWorkingStatus = CameraWorkingStatus.WORKING;
                if (mOne2CameraCallback != null) {
                    mChangedCameraWorkingType = CameraWorkingType.CAPTURE;
                    mOne2CameraCallback.onOne2CameraStatusChange();
                }
                break;

            case 5: //HDR capture
                mCameraWorkingType = CameraWorkingType.HDR_CAPTURE;
                mCameraWorkingStatus = CameraWorkingStatus.WORKING;
                if (mOne2CameraCallback != null) {
                    mChangedCameraWorkingType = CameraWorkingType.HDR_CAPTURE;
                    mOne2CameraCallback.onOne2CameraStatusChange();
                }
                break;

            case 7: // BulletTime
                mCameraWorkingType = CameraWorkingType.BULLET_TIME;
                mCameraWorkingStatus = CameraWorkingStatus.WORKING;
                if (mOne2CameraCallback != null) {
                    mChangedCameraWorkingType = CameraWorkingType.BULLET_TIME;
                    mOne2CameraCallback.onOne2CameraStatusChange();
                }
                break;
        }
    }

    /**
     * Finishes the open once the full options are cached: it pushes the phone's clock and time
     * zone, sends setAdoptionSystem(1), notifies the status callback and moves to READY. The
     * SYNCING check makes fetch replies that arrive after READY or after a close do nothing here.
     */
    private void checkIsGetAllOptions() {
        if (mCameraStatus != CameraStatus.SYNCING) {
            return;
        }

        if (mOptionsCache != null) {
            sLogger.d("onOpenComplete, checkIsGetAllOptions passed");
            // The time is sent in whole seconds since the epoch; setLocalTime converts the zone's
            // raw offset, which leaves out daylight saving.
            setLocalTime(System.currentTimeMillis() / 1000, TimeZone.getDefault());

            setAdoptionSystem(1);

            if (mOne2CameraCallback != null) {
                mOne2CameraCallback.onOne2CameraStatusChange();
            }

            changeCameraStatus(CameraStatus.READY);
        }
    }

    /**
     * Clears the per-session preview settings and fails every pending request callback with
     * -14009, then empties the maps so late replies find nothing to call. Each file-operation
     * callback receives all five failure methods, because the map does not record which kind of
     * request each entry belongs to.
     */
    private void resetIfCloseNeeded() {
        if (mCameraStatus == CameraStatus.CLOSING &&
                mCameraWorkingType == CameraWorkingType.IDLE && mCameraWorkingStatus == CameraWorkingStatus.IDLE) {
            mIsTimeSynced = false;
            mCameraStreamResolution = null;
            mRenderMode = null;
            mAudioCodec = -1;
            mPreviewNum = -1;
            sLogger.d("do callback for camera absent");
            // The iterator walks a ConcurrentHashMap, so entries added meanwhile do not throw, and
            // the clear afterwards drops them along with the rest.
            Iterator<Map.Entry<Long, IOne2CameraFileOperationResultCallback>> iterator = mOne2CameraFileOperationResultCallbackMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, IOne2CameraFileOperationResultCallback> entry = iterator.next();
                IOne2CameraFileOperationResultCallback callback = entry.getValue();
                callback.onOne2CameraGetFiles(-14009, null);
                callback.onOne2CameraGetFileInfos(-14009, null);
                callback.onOne2CameraDeleteFiles(-14009);
                callback.onOne2CameraGetFileExtra(-14009, null);
                callback.onOne2CameraSetFileExtra(-14009);
            }
            mOne2CameraFileOperationResultCallbackMap.clear();

            Iterator<Map.Entry<Long, IOne2CameraGetOptionsCompleteCallback>> getOptionsIterator = mOne2CameraGetOptionsCompleteCallbackMap.entrySet().iterator();
            while (getOptionsIterator.hasNext()) {
                Map.Entry<Long, IOne2CameraGetOptionsCompleteCallback> entry = getOptionsIterator.next();
                IOne2CameraGetOptionsCompleteCallback callback = entry.getValue();
                callback.onOne2CameraGetOptionsComplete(-14009, null);
            }
            mOne2CameraGetOptionsCompleteCallbackMap.clear();

            Iterator<Map.Entry<Long, IOne2CameraSetOptionsCompleteCallback>> setOptionsIterator = mOne2CameraSetOptionsCompleteCallbackMap.entrySet().iterator();
            while (setOptionsIterator.hasNext()) {
                Map.Entry<Long, IOne2CameraSetOptionsCompleteCallback> entry = setOptionsIterator.next();
                IOne2CameraSetOptionsCompleteCallback callback = entry.getValue();
                callback.onOne2CameraSetOptionsComplete(-14009);
            }
            mOne2CameraSetOptionsCompleteCallbackMap.clear();
        }
    }

    /**
     * Receives camera replies and notifications as a type number, an error code and a reply
     * object; the response names in the log lines mark which type is which. Reply types look up
     * their callback by requestID, remove it and invoke it. Storage, battery, erase and delete
     * events start a fresh full option fetch whose callback updates mUpdatedCache.
     */
    private class One2CameraUpdateInfoListener implements InfoUpdateListener {
        @Override
        public void onRecordFpsUpdate(int fps) {
            sLogger.d("onRecordFpsUpdate fps: " + fps);
        }

        @Override
        public void onLivePushStarted(String rtmpUrl) {
            sLogger.d("onLivePushStarted url: " + rtmpUrl);
        }

        @Override
        public void onCameraInfoNotify(int type, int error, Object object) {
            sLogger.d("onCameraInfoNotify, type: " + type + ", error: " + error + ", objClass: " + (object == null ? "null" : object.getClass().getName()));

            switch (type) {
                case 51:
                    sLogger.d("Response: STOP_LIVE_STREAM");
                    break;

                case 50:
                    sLogger.d("Response: START_LIVE_STREAM");
                    // A matching start-stream reply completes an OPENING preview; a reply for any
                    // id other than mStartStreamingId is only logged.
                    StartStreamResp startStreamResp = (StartStreamResp) object;
                    if (mStartStreamingId == startStreamResp.requestID) {
                        sLogger.d("start stream id is matched");
                        if (!mIsTimeSynced) {
                            mIsTimeSynced = true;
                        }

                        // Only an OPENING preview moves to OPENED, so a reply that arrives after
                        // closePreviewStream does not reopen it.
                        if (mPreviewStatus == PreviewStatus.OPENING) {
                            sLogger.d("preview status is set to OPENED");
                            mPreviewStatus = PreviewStatus.OPENED;
                            mIsPreviewStatusChanged = true;

                            if (mOne2CameraCallback != null) {
                                mOne2CameraCallback.onOne2CameraStatusChange();
                            }
                        }
                    } else {
                        sLogger.d("start stream id is not matched");
                    }
                    break;

                // Types 5 and 6 both refetch all options and let UpdateCameraStorageStatusCallback
                // refresh the storage keys and post the storage events.
                case 5:
                case 6:
                    sLogger.d("Response: STORAGE_UPDATE, type: " + type + ", error: " + error);
                    mOne2CameraGetOptionsCompleteCallbackMap.put(mOneCamera.getAllOptionsAsync(), new UpdateCameraStorageStatusCallback(One2Camera.this));
                    break;

                case 2:
                    sLogger.d("Response: BATTERY_UPDATE");
                    // Only the battery level is copied from the refetched options, and the status
                    // callback runs only when that fetch succeeds.
                    mOne2CameraGetOptionsCompleteCallbackMap.put(mOneCamera.getAllOptionsAsync(), new IOne2CameraGetOptionsCompleteCallback() {
                        @Override
                        public void onOne2CameraGetOptionsComplete(int errorCode, Options options) {
                            if (errorCode == 0) {
                                mUpdatedCache.put("BATTERY_LEVEL", options.getBatteryStatusBatteryLevel());

                                if (mOne2CameraCallback != null) {
                                    mOne2CameraCallback.onOne2CameraStatusChange();
                                }
                            }
                        }
                    });
                    break;

                case 77:
                    sLogger.d("Response: CAMERA_STATUS_NOTIFY, type: " + type + ", error: " + error);
                    // Notifications with a non-zero error are ignored; for state 8 all options are
                    // refetched before the working state is updated.
                    if (error == 0) {
                        CameraCaptureStatus status = (CameraCaptureStatus) object;
                        sLogger.d("state: " + status.state + ", capture_time: "  + status.capture_time);

                        if (status.state == 8) {
                            // 重新获取options
                            syncCameraOptions();
                        }

                        syncCameraCaptureStatus(status);
                    }
                    break;

                // 同步相机支持的所有options
                case 54:

                    sLogger.d("Response: GET_OPTIONS, type: " + type + ", error: " + error);
                    GetOptionsResp getOptionsResp = (GetOptionsResp) object;
                    // The callback is removed before it runs, so a duplicate reply with the same
                    // id finds nothing and is dropped.
                    IOne2CameraGetOptionsCompleteCallback getOptionsCompleteCallback = mOne2CameraGetOptionsCompleteCallbackMap.get(getOptionsResp.requestID);
                    mOne2CameraGetOptionsCompleteCallbackMap.remove(getOptionsResp.requestID);
                    if (getOptionsCompleteCallback != null) {
                        getOptionsCompleteCallback.onOne2CameraGetOptionsComplete(error, getOptionsResp.result);
                    }
                    break;

                case 59:
                    GetFileListResp getFileListResp = (GetFileListResp) object;
                    sLogger.d("Response: GET_FILE_LIST, type: " + type + ", error: " + error + ", file list size: " + getFileListResp.mUriList.size());
                    // The URI list is passed through as received; the callback gets the notify
                    // error code alongside it.
                    IOne2CameraFileOperationResultCallback getFileListCallback = mOne2CameraFileOperationResultCallbackMap.get(getFileListResp.requestID);
                    mOne2CameraFileOperationResultCallbackMap.remove(getFileListResp.requestID);
                    if (getFileListCallback != null) {
                        getFileListCallback.onOne2CameraGetFiles(error, getFileListResp.mUriList);
                    }
                    break;

                case 76:
                    GetFileInfoListResp getFileInfoListResp = (GetFileInfoListResp) object;
                    sLogger.d("Response: GET_FILEINFO_LIST, type: " + type + ", error: " + error + ", file info list size: " + getFileInfoListResp.mFileInfoList.size());
                    // Same lookup-remove-call order as the other replies, delivering the FileInfo
                    // list to onOne2CameraGetFileInfos.
                    IOne2CameraFileOperationResultCallback getFileInfoListCallback = mOne2CameraFileOperationResultCallbackMap.get(getFileInfoListResp.requestID);
                    mOne2CameraFileOperationResultCallbackMap.remove(getFileInfoListResp.requestID);
                    if (getFileInfoListCallback != null) {
                        getFileInfoListCallback.onOne2CameraGetFileInfos(error, getFileInfoListResp.mFileInfoList);
                    }
                    break;

                case 64:
                    sLogger.d("Response: ERASE_SD_CARD, type: " + type + ", error: " + error);
                    // After an erase reply, options are refetched to refresh the free space, and
                    // the erase callback then receives the erase's own error code, even when the
                    // refetch fails.
                    mOne2CameraGetOptionsCompleteCallbackMap.put(mOneCamera.getAllOptionsAsync(), new IOne2CameraGetOptionsCompleteCallback() {
                        @Override
                        public void onOne2CameraGetOptionsComplete(int errorCode, Options options) {
                            if (errorCode == 0) {
                                mUpdatedCache.put("STORAGE_FREE_SPACE", options.getStorageFreeSpace());
                            }

                            if (mOne2CameraEraseSDCardCallback != null) {
                                mOne2CameraEraseSDCardCallback.onEraseSDCard(error);
                            }
                        }
                    });
                    break;

                case 58:
                    DeleteFilesResp deleteFilesResp = (DeleteFilesResp) object;
                    sLogger.d("Response: DELETE_FILE_LIST, type: " + type + ", error: " + error);
                    // The caller's delete callback is resolved before the storage refresh is
                    // requested.
                    IOne2CameraFileOperationResultCallback deleteFileListCallback = mOne2CameraFileOperationResultCallbackMap.get(deleteFilesResp.requestID);
                    mOne2CameraFileOperationResultCallbackMap.remove(deleteFilesResp.requestID);
                    if (deleteFileListCallback != null) {
                        deleteFileListCallback.onOne2CameraDeleteFiles(error);
                    }

                    // 删除后刷新SD卡存储信息
                    mOne2CameraGetOptionsCompleteCallbackMap.put(mOneCamera.getAllOptionsAsync(), new UpdateCameraStorageStatusCallback(One2Camera.this));
                    break;

                case 53:
                    sLogger.d("Response: SET_OPTIONS, type: " + type + ", error: " + error);
                    SetOptionsResp setOptionsResp = (SetOptionsResp) object;
                    // The callback receives setOptionsResp.result rather than the notify error;
                    // the setters in this class treat 0 as success and restore their cached value
                    // otherwise.
                    IOne2CameraSetOptionsCompleteCallback setOptionsCompleteCallback = mOne2CameraSetOptionsCompleteCallbackMap.get(setOptionsResp.requestID);
                    mOne2CameraSetOptionsCompleteCallbackMap.remove(setOptionsResp.requestID);
                    if (setOptionsCompleteCallback != null) {
                        setOptionsCompleteCallback.onOne2CameraSetOptionsComplete(setOptionsResp.result);
                    }
                    break;
                case 57:
                    GetFileExtraResp getFileExtraResp = (GetFileExtraResp) object;
                    sLogger.d("Response: GET_FILE_EXTRA, type: " + type + ", error: " + error);
                    // Extra-data replies return raw bytes to onOne2CameraGetFileExtra, whichever
                    // extra_type the request asked for.
                    IOne2CameraFileOperationResultCallback getFileExtraCallback = mOne2CameraFileOperationResultCallbackMap.get(getFileExtraResp.requestID);
                    mOne2CameraFileOperationResultCallbackMap.remove(getFileExtraResp.requestID);
                    if (getFileExtraCallback != null) {
                        getFileExtraCallback.onOne2CameraGetFileExtra(error, getFileExtraResp.extraData);
                    }
                    break;

                case 60:
                    SetFileExtraResp setFileExtraResp = (SetFileExtraResp) object;
                    sLogger.d("Response: SET_FILE_EXTRA, type: " + type + ", error: " + error);
                    // A set-extra reply carries only the error code, passed to
                    // onOne2CameraSetFileExtra.
                    IOne2CameraFileOperationResultCallback setFileExtraCallback = mOne2CameraFileOperationResultCallbackMap.get(setFileExtraResp.requestID);
                    mOne2CameraFileOperationResultCallbackMap.remove(setFileExtraResp.requestID);
                    if (setFileExtraCallback != null) {
                        setFileExtraCallback.onOne2CameraSetFileExtra(error);
                    }
                    break;
            }
        }
    }

    /**
     * Refreshes the card state and the four storage values in mUpdatedCache from a full option
     * fetch, posting CameraStorageStateChangeEvent when the card state number changes and
     * CameraStorageSpaceChangeEvent after every successful refresh. Card states 1, 3 and 5 store
     * zero for all four values, whatever the camera reported. The camera instance is held weakly,
     * and the callback returns early if it is gone.
     */
    private static class UpdateCameraStorageStatusCallback implements IOne2CameraGetOptionsCompleteCallback {
        private WeakReference<One2Camera> mWeakOne2Camera;

        private UpdateCameraStorageStatusCallback(One2Camera one2Camera) {
            mWeakOne2Camera = new WeakReference<>(one2Camera);
        }

        @Override
        public void onOne2CameraGetOptionsComplete(int errorCode, Options options) {
            if (errorCode == 0) {
                One2Camera one2Camera = mWeakOne2Camera.get();
                if (one2Camera == null) {
                    return;
                }
                HashMap<String, Object> updatedCache = one2Camera.mUpdatedCache;
                if (updatedCache == null) {
                    return;
                }
                // The old state is read before the put, through getStorageCardState, so on the
                // first refresh it falls back to mOptionsCache or -1; for example, -1 followed by
                // 0 counts as a change and posts the event.
                int oldStorageState = one2Camera.getStorageCardState();
                int newStorageState = options.getStorageCardState();
                updatedCache.put("STORAGE_CARD_STATE", newStorageState);
                if (oldStorageState != newStorageState) {
                    EventBus.getDefault().post(new CameraStorageStateChangeEvent(-113));
                }
                if (options.getStorageCardState() == 1
                        || options.getStorageCardState() == 3
                        || options.getStorageCardState() == 5) {
                    updatedCache.put("STORAGE_TOTAL_SPACE", 0L);
                    updatedCache.put("STORAGE_FREE_SPACE", 0L);
                    updatedCache.put("STORAGE_REMAIN_PICTURES", 0L);
                    updatedCache.put("STORAGE_REMAIN_CAPTURE_TIME", 0L);
                } else {
                    updatedCache.put("STORAGE_TOTAL_SPACE", options.getStorageTotalSpace());
                    updatedCache.put("STORAGE_FREE_SPACE", options.getStorageFreeSpace());
                    updatedCache.put("STORAGE_REMAIN_PICTURES", options.getRemainPictures());
                    updatedCache.put("STORAGE_REMAIN_CAPTURE_TIME", options.getRemainCaptureTime());
                }

                EventBus.getDefault().post(new CameraStorageSpaceChangeEvent(-119));
            }
        }
    }

    /**
     * Background looper that, once started, calls sendHeartBeatIfNeed and reschedules itself every
     * HEART_BEAT_INTERVAL ms. startHeartBeat can run before the looper exists; the flag is kept,
     * and onLooperPrepared starts the loop then. Its methods synchronize on the thread object, so
     * the flag and the handler are read consistently across threads.
     */
    private class HeartBeatHandlerThread extends HandlerThread {

        private HeartBeatHandler mHeartBeatHandler;
        private boolean mIsStartHeartBeat = false;
        private static final int MSG_SEND_HEART_BEAT = 111;

        private HeartBeatHandlerThread(String name) {
            super(name);
        }

        @Override
        protected synchronized void onLooperPrepared() {
            // The handler is bound to this thread's own looper, so every beat runs off the main
            // thread.
            mHeartBeatHandler = new HeartBeatHandler(getLooper());
            if (mIsStartHeartBeat) {
                sendHeartBeatIfNeed();
                postNextHeartBeat();
            }
            super.onLooperPrepared();
        }

        private synchronized void startHeartBeat() {
            mIsStartHeartBeat = true;
            // Before the looper is ready only the flag is set; onLooperPrepared sends the first
            // beat.
            if (mHeartBeatHandler == null) {
                return;
            }

            sendHeartBeatIfNeed();
            postNextHeartBeat();
        }

        /**
         * Removing the queued messages ends the chain; a beat already running checks the flag in
         * postNextHeartBeat and does not reschedule.
         */
        private synchronized void stopHeartBeat() {
            mIsStartHeartBeat = false;
            if (mHeartBeatHandler == null) {
                return;
            }

            mHeartBeatHandler.removeMessages(MSG_SEND_HEART_BEAT);
        }

        /**
         * Each beat queues the next one only while the flag is set, which is how stopHeartBeat
         * ends the loop.
         */
        private synchronized void postNextHeartBeat() {
            if (mIsStartHeartBeat) {
                mHeartBeatHandler.sendEmptyMessageDelayed(MSG_SEND_HEART_BEAT, HEART_BEAT_INTERVAL);
            }
        }

        private class HeartBeatHandler extends Handler {
            private HeartBeatHandler(Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // One beat per message, then the next beat is queued, giving a fixed-delay
                    // loop.
                    case MSG_SEND_HEART_BEAT:
                        sendHeartBeatIfNeed();
                        postNextHeartBeat();
                        break;
                }
            }
        }
    }

    /**
     * Internal result of a full option fetch; on errorCode 0 options holds the values, and on
     * close any pending ones receive -14009 with null.
     */
    private interface IOne2CameraGetOptionsCompleteCallback {
        void onOne2CameraGetOptionsComplete(int errorCode, Options options);
    }

    /**
     * Internal result of an option set; the setters restore their cached value when errorCode is
     * not 0.
     */
    private interface IOne2CameraSetOptionsCompleteCallback {
        void onOne2CameraSetOptionsComplete(int errorCode);
    }

    /**
     * Callers pass one instance per request; a reply calls only the method for that request kind,
     * but on close every pending instance gets all five methods with -14009.
     */
    public interface IOne2CameraFileOperationResultCallback {
        void onOne2CameraGetFiles(int errorCode, List<String> urls);

        void onOne2CameraDeleteFiles(int errorCode);

        void onOne2CameraGetFileExtra(int errorCode, byte[] extraData);

        void onOne2CameraSetFileExtra(int errorCode);

        void onOne2CameraGetFileInfos(int errorCode, List<FileInfo> fileInfos);
    }

    /**
     * Receives the error code of an SD card erase, called after the options refetch that follows
     * it.
     */
    public interface IOne2CameraEraseSDCardCallback {
        void onEraseSDCard(int errorCode);
    }

    /**
     * Carries no arguments; implementations read the getters, including the read-and-clear ones,
     * to learn what changed.
     */
    public interface IOne2CameraStatusChangeCallback {
        void onOne2CameraStatusChange();
    }

    /**
     * Starts the preview only when READY and the preview is CLOSED; the status moves to OPENING at
     * once and to OPENED when the matching START_LIVE_STREAM reply arrives. The render mode, the
     * pano offset from getMediaOffset, the audio source and the gyro stabilizer are set on
     * OneCamera before startStreaming, and the returned id is kept in mStartStreamingId.
     * secondStreamResolution is passed to getVideoParam even when isSpeedUpPreview is false, so it
     * must be non-null.
     */
    public void openPreviewStream(CameraStreamResolution cameraStreamResolution, CameraStreamResolution secondStreamResolution, int audioCodec, RenderMode mode, boolean enableAudio, int previewNum, boolean isSpeedUpPreview) {
        if (cameraStreamResolution == null) {
            sLogger.d("openPreviewStream cameraStreamResolution is null");
        } else {
            sLogger.d("openPreviewStream width=" + cameraStreamResolution.mWidth + ", height=" + cameraStreamResolution.mHeight);
        }

        // A null first resolution is only logged before returning, and calls outside READY do
        // nothing.
        if (!isReady() || cameraStreamResolution == null) {
            return;
        }
        if (mPreviewStatus == PreviewStatus.CLOSED) {
            sLogger.d("preview status is set to OPENING");
            mPreviewStatus = PreviewStatus.OPENING;
            mIsPreviewStatusChanged = true;

            if (mOne2CameraCallback != null) {
                mOne2CameraCallback.onOne2CameraStatusChange();
            }

            this.mCameraStreamResolution = cameraStreamResolution;
            this.mRenderMode = mode;
            mOneCamera.switchRenderMode(this.mRenderMode);
            mOneCamera.updatePanoOffset(getMediaOffset());
            if (enableAudio) {
                mOneCamera.setAudioSource(AudioSource.AUDIO_CAMERA);
            } else {
                mOneCamera.setAudioSource(AudioSource.AUDIO_NONE);
            }
            mOneCamera.suggestApplyGyroStabilizer(true, false);
            StartStreamingParam startStreamingParam = new StartStreamingParam();
            startStreamingParam.setDualStream(isSpeedUpPreview);
            //设置Gyro数据格式
            startStreamingParam.setGyroType(GyroType.One2);

            startStreamingParam.setFirstVideoParam(getVideoParam(cameraStreamResolution));
            startStreamingParam.setSecVideoParam(getVideoParam(secondStreamResolution));

            // Codec 0 is logged as RAW and any other value as ADTS; the number itself goes into
            // AudioParam unchanged.
            sLogger.d("audio codec is set to " + (audioCodec == 0 ? "RAW" : "ADTS"));
            this.mAudioCodec = audioCodec;
            AudioParam audioParam = new AudioParam();
            audioParam.codec = mAudioCodec;
            // With audio on, the stream asks for 48000 Hz at 128000 bit/s; with audio off only
            // enable is set, and the codec still goes into the request.
            if (enableAudio) {
                audioParam.enable = true;
                audioParam.sampleRate = 48 * 1000;
                audioParam.bitrate = 128 * 1000;
            } else {
                audioParam.enable = false;
            }
            startStreamingParam.setAudioParam(audioParam);

            this.mPreviewNum = previewNum;
            startStreamingParam.setPreviewNum(this.mPreviewNum);

            mStartStreamingId = mOneCamera.startStreaming(startStreamingParam);
        }
    }

    /**
     * Builds one stream's parameters from a resolution: its width, height and fps, gyro enabled
     * and bitrate 0.
     */
    private VideoParam getVideoParam(CameraStreamResolution resolution) {
        VideoParam videoParam = new VideoParam();
        videoParam.bitrate = 0;
        videoParam.fps = resolution.mFps;
        videoParam.enableGyro = true;
        videoParam.width = resolution.mWidth;
        videoParam.height = resolution.mHeight;
        return videoParam;
    }

    /**
     * Safe to call repeatedly, since it acts only when the preview is not CLOSED; it notifies the
     * status callback before stopping the stream.
     */
    public void closePreviewStream() {
        sLogger.d("closePreviewStream");
        if (mPreviewStatus != PreviewStatus.CLOSED) {
            sLogger.d("preview status is set to CLOSED");
            mPreviewStatus = PreviewStatus.CLOSED;
            mIsPreviewStatusChanged = true;

            if (mOne2CameraCallback != null) {
                mOne2CameraCallback.onOne2CameraStatusChange();
            }

            mOneCamera.stopStreaming(null);
        }
    }

    public PreviewStatus getPreviewStatus() {
        return mPreviewStatus;
    }

    /**
     * Read-and-clear flag: it returns true once per batch of preview status changes, then false
     * until the next change.
     */
    public boolean onPreviewStatusChanged() {
        boolean wasPreviewStatusChanged = mIsPreviewStatusChanged;
        mIsPreviewStatusChanged = false;
        return wasPreviewStatusChanged;
    }

    public CameraWorkingType getCameraWorkingType() {
        return mCameraWorkingType;
    }

    public CameraWorkingStatus getCameraWorkingStatus() {
        return mCameraWorkingStatus;
    }

    /**
     * Read-and-clear, so only the first reader after a change sees the changed type.
     */
    public CameraWorkingType getChangedCameraWorkingType() {
        CameraWorkingType ret = mChangedCameraWorkingType;
        mChangedCameraWorkingType = CameraWorkingType.IDLE;
        return ret;
    }

    /**
     * Read-and-clear, like getChangedCameraWorkingType.
     */
    public int getCameraWorkingErrorCode() {
        int ret = mCameraWorkingErrorCode;
        mCameraWorkingErrorCode = 0;
        return ret;
    }

    /**
     * Prefers the value from the latest storage refresh, falls back to the full options, and
     * returns -1 before any options have arrived; the two storage space getters below follow the
     * same order.
     */
    public int getStorageCardState() {
        Object storageStateCache = mUpdatedCache.get("STORAGE_CARD_STATE");
        return storageStateCache != null ? (int) storageStateCache : (mOptionsCache != null ? mOptionsCache.getStorageCardState() : -1);
    }

    public long getStorageTotalSpace() {
        Object storageTotalSpaceCache = mUpdatedCache.get("STORAGE_TOTAL_SPACE");
        return storageTotalSpaceCache != null ? (long) storageTotalSpaceCache : (mOptionsCache != null ? mOptionsCache.getStorageTotalSpace() : -1);
    }

    public long getStorageFreeSpace() {
        Object storageFreeSpaceCache = mUpdatedCache.get("STORAGE_FREE_SPACE");
        return storageFreeSpaceCache != null ? (long) storageFreeSpaceCache : (mOptionsCache != null ? mOptionsCache.getStorageFreeSpace() : -1);
    }

    /**
     * The erase reply (type 64) triggers an options refetch and then the erase callback; when not
     * READY, nothing is sent and no callback runs.
     */
    public void formatStorage() {
        if (!isReady()) {
            return;
        }
        mOneCamera.eraseSDCard();
    }

    public void setOne2CameraEraseSDCardCallback(IOne2CameraEraseSDCardCallback one2CameraEraseSDCardCallback) {
        mOne2CameraEraseSDCardCallback = one2CameraEraseSDCardCallback;
    }

    public void setOne2CameraCallback(IOne2CameraStatusChangeCallback one2CameraCallback) {
        this.mOne2CameraCallback = one2CameraCallback;
    }

    /**
     * When not READY the callback runs at once with -14009; otherwise the request asks for every
     * file from index 0 (limit Integer.MAX_VALUE), and the callback is stored under the returned
     * request id.
     */
    public void getFileList(int mediaType, final IOne2CameraFileOperationResultCallback resultCallback) {
        if (!isReady()) {
            resultCallback.onOne2CameraGetFiles(-14009, null);
            return;
        }

        GetFileList getFileListReq = new GetFileList();
        getFileListReq.media_type = mediaType;
        getFileListReq.limit = Integer.MAX_VALUE;
        getFileListReq.start = 0;
        long requestId = mOneCamera.getFileList(getFileListReq);
        mOne2CameraFileOperationResultCallbackMap.put(requestId, resultCallback);
    }

    /**
     * Same pattern as getFileList; the reply arrives as type 76 and goes to
     * onOne2CameraGetFileInfos.
     */
    public void getFileInfoList(IOne2CameraFileOperationResultCallback resultCallback) {
        if (!isReady()) {
            resultCallback.onOne2CameraGetFileInfos(-14009, null);
            return;
        }
        long requestId = mOneCamera.getFileInfoList();
        mOne2CameraFileOperationResultCallbackMap.put(requestId, resultCallback);
    }

    /**
     * Sends the given URIs for deletion; the reply resolves this callback and then refreshes the
     * storage values.
     */
    public void deleteFileList(IOne2CameraFileOperationResultCallback resultCallback, List<String> urlList) {
        if (!isReady()) {
            resultCallback.onOne2CameraDeleteFiles(-14009);
            return;
        }
        DeleteFiles deleteFilesReq = new DeleteFiles();
        deleteFilesReq.mDeleteUris = urlList;
        long requestId = mOneCamera.deleteFileList(deleteFilesReq);
        mOne2CameraFileOperationResultCallbackMap.put(requestId, resultCallback);
    }

    /**
     * Requests extra data of type 2 for one file with empty gyro ranges; the reply goes to
     * onOne2CameraGetFileExtra as raw bytes.
     */
    public void getFileExtraThumb(String uri, IOne2CameraFileOperationResultCallback resultCallback) {
        if (!isReady()) {
            resultCallback.onOne2CameraGetFileExtra(-14009, null);
            return;
        }
        GetFileExtra getFileExtraReq = new GetFileExtra();
        getFileExtraReq.uri = uri;
        getFileExtraReq.extra_type = 2;
        getFileExtraReq.mGyroOptionIndexRange = new GyroOptionIndexRange();
        getFileExtraReq.mGyroOptionTimeRange = new GyroOptionTimeRange();
        long requestId = mOneCamera.getFileExtra(getFileExtraReq);
        mOne2CameraFileOperationResultCallbackMap.put(requestId, resultCallback);
    }

    /**
     * Same request as getFileExtraThumb with extra_type 5.
     */
    public void getFileExtraExtThumb(String uri, IOne2CameraFileOperationResultCallback resultCallback) {
        if (!isReady()) {
            resultCallback.onOne2CameraGetFileExtra(-14009, null);
            return;
        }
        GetFileExtra getFileExtraReq = new GetFileExtra();
        getFileExtraReq.uri = uri;
        getFileExtraReq.extra_type = 5;
        getFileExtraReq.mGyroOptionIndexRange = new GyroOptionIndexRange();
        getFileExtraReq.mGyroOptionTimeRange = new GyroOptionTimeRange();
        long requestId = mOneCamera.getFileExtra(getFileExtraReq);
        mOne2CameraFileOperationResultCallbackMap.put(requestId, resultCallback);
    }

    /**
     * Same request shape with extra_type 4.
     */
    public void getFileExposureTimeData(String uri, IOne2CameraFileOperationResultCallback resultCallback) {
        if (!isReady()) {
            resultCallback.onOne2CameraGetFileExtra(-14009, null);
            return;
        }
        GetFileExtra getFileExtraReq = new GetFileExtra();
        getFileExtraReq.uri = uri;
        getFileExtraReq.extra_type = 4;
        getFileExtraReq.mGyroOptionIndexRange = new GyroOptionIndexRange();
        getFileExtraReq.mGyroOptionTimeRange = new GyroOptionTimeRange();
        long requestId = mOneCamera.getFileExtra(getFileExtraReq);
        mOne2CameraFileOperationResultCallbackMap.put(requestId, resultCallback);
    }

    /**
     * Requests extra data of type 3 with a time range built from time and duration; unlike the
     * other extra getters, no index range is attached.
     */
    public void getFileGyroData(long time, long duration, String uri, IOne2CameraFileOperationResultCallback resultCallback) {
        if (!isReady()) {
            resultCallback.onOne2CameraGetFileExtra(-14009, null);
            return;
        }
        GetFileExtra getFileExtraReq = new GetFileExtra();
        getFileExtraReq.uri = uri;
        getFileExtraReq.extra_type = 3;
        GyroOptionTimeRange gyroOptionTimeRange = new GyroOptionTimeRange();
        gyroOptionTimeRange.start = time;
        gyroOptionTimeRange.duration = duration;
        getFileExtraReq.mGyroOptionTimeRange = gyroOptionTimeRange;
        long requestId = mOneCamera.getFileExtra(getFileExtraReq);
        mOne2CameraFileOperationResultCallbackMap.put(requestId, resultCallback);
    }

    /**
     * Same request shape with extra_type 1, the type that setFileExtraMetaData writes.
     */
    public void getFileExtraMetaData(String uri, IOne2CameraFileOperationResultCallback resultCallback) {
        if (!isReady()) {
            resultCallback.onOne2CameraGetFileExtra(-14009, null);
            return;
        }
        GetFileExtra getFileExtraReq = new GetFileExtra();
        getFileExtraReq.uri = uri;
        getFileExtraReq.extra_type = 1;
        getFileExtraReq.mGyroOptionIndexRange = new GyroOptionIndexRange();
        getFileExtraReq.mGyroOptionTimeRange = new GyroOptionTimeRange();
        long requestId = mOneCamera.getFileExtra(getFileExtraReq);
        mOne2CameraFileOperationResultCallbackMap.put(requestId, resultCallback);
    }

    /**
     * Unlike the getters, when not READY it returns without calling the callback; otherwise the
     * reply (type 60) reaches onOne2CameraSetFileExtra.
     */
    public void setFileExtraMetaData(String uri, byte[] data, IOne2CameraFileOperationResultCallback resultCallback) {
        if (!isReady())
            return;
        SetFileExtra setFileExtra = new SetFileExtra();
        setFileExtra.data = data;
        setFileExtra.extra_type = 1;
        setFileExtra.uri = uri;
        long requestId = mOneCamera.setFileExtra(setFileExtra);
        mOne2CameraFileOperationResultCallbackMap.put(requestId, resultCallback);
    }

    /**
     * Only logs; the open is completed by onUsbState state 0 followed by the option sync.
     */
    @Override
    public void onOpenComplete() {
        sLogger.d("openComplete");
    }

    /**
     * Only an error during OPENING ends the open with ERROR and a close; later errors are just
     * logged.
     */
    @Override
    public void onError(int level, int code, String type) {
        sLogger.d("onError " + level + ": " + type);

        if (mCameraStatus == CameraStatus.OPENING) {
            changeCameraStatus(CameraStatus.ERROR, -14043);
            closeCamera();
        }
    }

    @Override
    public void onStillImageCaptured(int errorCode, String uri) {
    }

    @Override
    public void onPhotoCaptured(int error, String uri) {
    }

    @Override
    public void onStillImageWithStorageNotify(TakePictureResponse takePictureResponse) {
    }

    @Override
    public void onRecordVideoStateNotify(int state, VideoResult videoResult) {
    }

    @Override
    public void onTimelapseNotify(int state, VideoResult videoResult) {
    }

    /**
     * Destroys the adapter connection whenever a camera is present; destroyCamera ignores the call
     * if another method is current, and otherwise may fall back to a Wi-Fi link.
     */
    @Override
    public void onDetached() {
        sLogger.d("onDetached");
        if (isPlugin()) {
            destroyCamera(ConnectMethod.ADAPTER);
        }
    }

    /**
     * State 0 while OPENING means the link is up: the timeout is cancelled, syncing starts, and
     * Wi-Fi links start heartbeats. State 1 while opened sets ERROR with -14044; Wi-Fi links are
     * also closed, while the adapter is left in ERROR, from which openCamera can retry.
     */
    @Override
    public void onUsbState(int state, int errorCode) {
        sLogger.d("onUsbState, state: " + state + ", error: " + errorCode);
        switch (state) {
            case 0:
                if (mCameraStatus == CameraStatus.OPENING) {
                    mHandler.removeCallbacks(mOpenTimeOutRunnable);

                    syncCamera();

                    // WIFI连接需要心跳
                    if (mConnectMethod == ConnectMethod.WIFI_P2P || mConnectMethod == ConnectMethod.WIFI_AP) {
                        mHeartBeatHandlerThread.startHeartBeat();
                    }
                }
                break;

            case 1:
                if (isOpened()) {
                    changeCameraStatus(CameraStatus.ERROR, -14044);
                    if (mConnectMethod != ConnectMethod.ADAPTER) {
                        closeCamera();
                    }
                }
                break;
        }
    }

    @Override
    public void onRecordError(int error, RecordType recordType, String message) {
    }

    @Override
    public void onRecordComplete(RecordType recordType, String uri) {
    }

    @Override
    public void onUsbSpeedTest(String result) {
    }

    /**
     * Most camera operations in this class check this first.
     */
    public boolean isReady() {
        return mCameraStatus == CameraStatus.READY;
    }

    /**
     * True from OPENING through READY, and in ERROR.
     */
    public boolean isOpened() {
        return mCameraStatus != CameraStatus.ABSENT && mCameraStatus != CameraStatus.PLUGIN && mCameraStatus != CameraStatus.CLOSING;
    }

    /**
     * True from AUTHORIZATION through READY; OPENING and ERROR do not count, so option sets and
     * heartbeats need a sync to have started.
     */
    public boolean isUsbAttached() {
        return mCameraStatus == CameraStatus.AUTHORIZATION || mCameraStatus == CameraStatus.SYNCING || mCameraStatus == CameraStatus.CHECKING || mCameraStatus == CameraStatus.READY;
    }

    /**
     * True for every status except ABSENT, including ERROR and CLOSING.
     */
    public boolean isPlugin() {
        return mCameraStatus != CameraStatus.ABSENT;
    }

    /**
     * STOPPING counts as not working.
     */
    public boolean isCameraWorking() {
        return mCameraWorkingStatus == CameraWorkingStatus.STARTING ||
                mCameraWorkingStatus == CameraWorkingStatus.WORKING;
    }

    public CameraStatus getCameraStatus() {
        return mCameraStatus;
    }

    public ConnectMethod getConnectMethod() {
        return mConnectMethod;
    }

    public CameraStreamResolution getCameraStreamResolution() {
        return mCameraStreamResolution;
    }

    public int getAudioCodec() {
        return mAudioCodec;
    }

    public int getPreviewNum() {
        return mPreviewNum;
    }

    public RenderMode getRenderMode() {
        return mRenderMode;
    }

    /**
     * Ignored unless READY; mRenderMode is updated only when the switch is sent.
     */
    public void setRenderMode(RenderMode renderMode) {
        if (!isReady()) {
            return;
        }
        mRenderMode = renderMode;
        mOneCamera.switchRenderMode(mRenderMode);
    }

    /**
     * Ignored unless READY; the two-surface form below follows the same rule.
     */
    public void setCameraSurface(Object surface) {
        if (!isReady()) {
            return;
        }
        mOneCamera.setSurface(surface);
    }

    public void setCameraSurface(Object surface, Object secondSurface) {
        if (!isReady()) {
            return;
        }
        mOneCamera.setSurface(surface, secondSurface);
    }

    /**
     * Clears both the single and the dual surface slot, and runs whatever the status, as long as
     * the handle exists.
     */
    public void releaseSurface() {
        if (mOneCamera != null) {
            mOneCamera.setSurface(null);
            mOneCamera.setSurface(null, null);
        }
    }

    /**
     * Returns null unless the camera is READY and the preview is OPENED.
     */
    public OneLatestIDR getLatestIDRFrame() {
        if (isReady() && mPreviewStatus == PreviewStatus.OPENED) {
            return mOneCamera.getLatestIDRFrame();
        }
        return null;
    }

    /**
     * Returns the locally set or refreshed offset first, then the synced option value, and null
     * before any sync.
     */
    public String getMediaOffset() {
        Object mediaOffsetCache = mUpdatedCache.get("MEDIA_OFFSET");
        return mediaOffsetCache != null ? (String) mediaOffsetCache : (mOptionsCache != null ? mOptionsCache.getMediaOffset() : null);
    }

    /**
     * Optimistic update: the new offset goes into mUpdatedCache at once, so getMediaOffset returns
     * it, and it is then sent to the camera. On failure the earlier cached value is put back and a
     * CameraOperationFailEvent is posted; that earlier value may be null, which makes
     * getMediaOffset fall back to mOptionsCache. With realTime set, a successful set also updates
     * the live preview's offset.
     */
    public void setMediaOffset(String mediaOffset, boolean realTime) {
        if (!isUsbAttached()) {
            return;
        }

        String oldMediaOffset = (String) mUpdatedCache.get("MEDIA_OFFSET");
        mUpdatedCache.put("MEDIA_OFFSET", mediaOffset);

        Options options = new Options();
        options.setMediaOffset(mediaOffset);
        mOne2CameraSetOptionsCompleteCallbackMap.put(mOneCamera.setOptionsAsync(options), new IOne2CameraSetOptionsCompleteCallback() {
            @Override
            public void onOne2CameraSetOptionsComplete(int errorCode) {
                if (errorCode == 0) {
                    if (realTime) {
                        mOneCamera.updatePanoOffset(mediaOffset);
                    }
                } else {
                    sLogger.e("setMediaOffset fail");
                    mUpdatedCache.put("MEDIA_OFFSET", oldMediaOffset);

                    sendCameraOperationFailEvent(errorCode, "setMediaOffset fail");
                }
            }
        });
    }

    /**
     * Same lookup order as getMediaOffset, using the ORIGIN_OFFSET key.
     */
    public String getOriginOffset() {
        Object originOffsetCache = mUpdatedCache.get("ORIGIN_OFFSET");
        return originOffsetCache != null ? (String) originOffsetCache : (mOptionsCache != null ? mOptionsCache.getOriginOffset() : null);
    }

    /**
     * Same optimistic update and rollback as setMediaOffset, with no live preview update.
     */
    public void setOriginOffset(String originOffset) {
        if (!isUsbAttached()) {
            return;
        }

        String oldOriginOffset = (String) mUpdatedCache.get("ORIGIN_OFFSET");
        mUpdatedCache.put("ORIGIN_OFFSET", originOffset);

        Options options = new Options();
        options.setOriginOffset(originOffset);
        mOne2CameraSetOptionsCompleteCallbackMap.put(mOneCamera.setOptionsAsync(options), new IOne2CameraSetOptionsCompleteCallback() {
            @Override
            public void onOne2CameraSetOptionsComplete(int errorCode) {
                if (errorCode != 0) {
                    sLogger.e("setOriginOffset fail");
                    mUpdatedCache.put("ORIGIN_OFFSET", oldOriginOffset);

                    sendCameraOperationFailEvent(errorCode, "setOriginOffset fail");
                }
            }
        });
    }

    /**
     * Same lookup order as the other getters; no code here writes FW_VERSION into mUpdatedCache,
     * so the value comes from the synced options.
     */
    public String getFWVersion() {
        Object fwVersionCache = mUpdatedCache.get("FW_VERSION");
        return fwVersionCache != null ? (String) fwVersionCache : (mOptionsCache != null ? mOptionsCache.getFWVersion() : null);
    }

    public static String getCameraTypeForExtraData() {
        return "Insta360 One2";
    }

    public static String getUSBStreamName() {
        return "usb://.insv";
    }

    /**
     * Returns the scheme and host ending in a colon, ready for getPort's value to be appended;
     * null while the connect method is NONE.
     */
    public String getCameraHost() {
        switch (mConnectMethod) {
            case ADAPTER:
                return CAMERA_HOST_ADAPTER;
            case WIFI_AP:
                return "http://" + One2CameraDetector.getWifiAPIp() + ":";
            case WIFI_P2P:
                return "http://" + One2CameraDetector.getWifiP2pIp() + ":";
        }
        return null;
    }

    /**
     * For the adapter it returns the tunnel port cached at sync, else the live value when READY,
     * else 8080; every other method uses 80.
     */
    public int getPort() {
        switch (mConnectMethod) {
            case ADAPTER:
                Object portCache = mUpdatedCache.get("PORT");
                return portCache != null ? (int) portCache : (isReady() ? mOneCamera.getTunelPort() : 8080);
        }
        return 80;
    }

    /**
     * Sends the time and the zone offset in seconds, for example a zone of UTC+8 gives 28800000 /
     * 1000 = 28800. The new time is not put into mUpdatedCache; on failure the earlier LOCAL_TIME
     * entry is written back and a fail event is posted.
     */
    private void setLocalTime(long timeStamp, TimeZone timezone) {
        if (!isOpened()) {
            return;
        }
        Long oldTime = (Long) mUpdatedCache.get("LOCAL_TIME");

        Options options = new Options();
        options.setLocalTime(timeStamp);
        options.setTimezoneSecodeFromGMT(timezone.getRawOffset() / 1000);
        mOne2CameraSetOptionsCompleteCallbackMap.put(mOneCamera.setOptionsAsync(options), new IOne2CameraSetOptionsCompleteCallback() {
            @Override
            public void onOne2CameraSetOptionsComplete(int errorCode) {
                sLogger.i("setLocalTime errorCode " + errorCode);
                if (errorCode != 0) {
                    sLogger.e("setLocalTime fail");
                    mUpdatedCache.put("LOCAL_TIME", oldTime);

                    sendCameraOperationFailEvent(errorCode, "setLocalTime fail");
                }
            }
        });
    }

    /**
     * Sends the adoption-system option; the result is only logged.
     */
    private void setAdoptionSystem(int adoptionSystem) {
        if (!isOpened()) {
            return;
        }
        Options options = new Options();
        options.setAdoptionSystem(adoptionSystem);
        mOne2CameraSetOptionsCompleteCallbackMap.put(mOneCamera.setOptionsAsync(options), new IOne2CameraSetOptionsCompleteCallback() {
            @Override
            public void onOne2CameraSetOptionsComplete(int errorCode) {
                sLogger.d("setAdoptionSystem, errorCode: " + errorCode);
            }
        });
    }

    // 出错时返回null
    @Deprecated
    public float[] getCurrentGyroMatrix() {
        // Any exception from the library is swallowed and null returned, including the
        // NullPointerException thrown when there is no handle.
        try {
            return mOneCamera.getCurrentGyroMatrix();
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Assigned and started in the constructor; closeCamera stops it and onUsbState starts it for
     * Wi-Fi links.
     */
    private HeartBeatHandlerThread mHeartBeatHandlerThread;

    /**
     * Posts an event with code -115 carrying the failing setter's error code and text.
     */
    private void sendCameraOperationFailEvent(int errorCode, String errorText) {
        CameraOperationFailEvent cameraOperationFailEvent = new CameraOperationFailEvent(-115);
        cameraOperationFailEvent.setErrorText(errorText);
        cameraOperationFailEvent.setErrorCode(errorCode);
        EventBus.getDefault().post(cameraOperationFailEvent);
    }

    /**
     * Posts an event with code -121 and error code 0 when a capture ends with no status callback
     * registered.
     */
    private void sendCameraStopCaptureWithoutListenerEvent() {
        CameraStopCaptureWithoutListenerEvent cameraStopCaptureWithoutListenerEvent = new CameraStopCaptureWithoutListenerEvent(-121);
        cameraStopCaptureWithoutListenerEvent.setErrorCode(0);
        EventBus.getDefault().post(cameraStopCaptureWithoutListenerEvent);
    }

    /**
     * Status change with no error, posted with error code 0.
     */
    private synchronized void changeCameraStatus(CameraStatus cameraStatus) {
        changeCameraStatus(cameraStatus, 0);
    }

    /**
     * The only place mCameraStatus is written; each call posts a CameraStatusChangeEvent carrying
     * the old status and the error code, even when the status does not actually change.
     */
    private synchronized void changeCameraStatus(CameraStatus cameraStatus, int errorCode) {
        sLogger.d("camera status is set to " + cameraStatus + " from " + mCameraStatus);
        CameraStatus oldCameraStatus = mCameraStatus;
        mCameraStatus = cameraStatus;

        CameraStatusChangeEvent cameraStatusChangeEvent = new CameraStatusChangeEvent(-100);
        cameraStatusChangeEvent.setErrorCode(errorCode);
        cameraStatusChangeEvent.setOldCameraStatus(oldCameraStatus);
        EventBus.getDefault().post(cameraStatusChangeEvent);
    }

    /**
     * Declaration order is the priority used by init and destroyCamera: a higher ordinal replaces
     * a lower one, and destroyCamera falls back by ordinal, so reordering the constants changes
     * both.
     */
    public enum ConnectMethod {
        NONE,
        WIFI_AP,
        WIFI_P2P,
        ADAPTER
    }

    public enum CameraStatus {
        ABSENT, // 相机已经从usb拔除, Adapter方式即为已经从usb拔除, WIFI方式即已经从wifi断开
        PLUGIN, // 相机已经接入
        OPENING, // 相机正在连接中
        AUTHORIZATION, // 正在进入相机app
        SYNCING, // 已经进入相机app, 正在同步信息
        CHECKING, //已经同步信息完毕, 正在检查同步信息是否完整
        READY, // 同步信息完毕, 可以进行操作
        ERROR, // 其中发生了错误
        /**
         * Transient state inside closeCamera; it blocks re-entry into closeCamera and is the state
         * in which resetIfCloseNeeded acts.
         */
        CLOSING
    }

    public enum CameraWorkingType {
        IDLE, // 空闲
        CAPTURE, // 正在拍摄图像
        HDR_CAPTURE, // 正在拍摄HDR图像
        INTERVAL_SHOOTING, // 正在拍摄间隔拍摄
        NORMAL_RECORD, // 正在录制视频
        TIMELAPSE_RECORD, // 正在录制延时摄影
        BULLET_TIME, // 正在录制子弹时间
        LIVE, // 正在直播
    }

    /**
     * isCameraWorking counts STARTING and WORKING; syncCameraCaptureStatus sets only IDLE and
     * WORKING.
     */
    public enum CameraWorkingStatus {
        IDLE, // 相机已经停止工作
        STARTING, // 相机正在开始工作
        WORKING, // 相机已经正在工作
        STOPPING, // 相机正在停止工作
    }

    /**
     * CLOSED goes to OPENING in openPreviewStream, OPENING goes to OPENED on the matching stream
     * reply, and any state goes back to CLOSED in closePreviewStream.
     */
    public enum PreviewStatus {
        CLOSED, // 预览结束
        OPENING, // 预览正在开启
        OPENED, // 预览已经开启
    }
}
