/*
 * Runs a remote-camera capture of a series of fish-eye shots for one panorama, each aimed 90
 * degrees further round from the phone heading at the first shot. onCreate starts an SSDP search,
 * and a found device yields the remote API and event observer. prepareOpenConnection and
 * openConnection then query the camera's APIs, enter shooting mode and start live view, each step
 * on one background HandlerThread. After the first manual shot, a 16 ms timer compares the phone
 * heading with the next target and, once the gyro stays still, calls takeAndFetchPicture. That
 * method configures the camera, shoots, downloads the picture and records a section with its
 * orientation. mImageCount, mIsTaking and the gyro sample lists are shared by the UI, timer,
 * sensor and background threads.
 */
package com.telveza.vrhouse.capture.slr;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.telveza.vrhouse.capture.BorderedImageView;
import com.telveza.vrhouse.capture.ExtraConstants;
import com.telveza.vrhouse.capture.ImageNameFragment;
import com.telveza.vrhouse.capture.ImageUtils;
import com.telveza.vrhouse.capture.JavaScriptAPI;
import com.telveza.vrhouse.capture.R;
import com.telveza.vrhouse.capture.SensorLisener;
import com.telveza.vrhouse.capture.VRCaptureApplication;
import com.telveza.vrhouse.capture.model.FishEyeImage;
import com.telveza.vrhouse.capture.model.FishEyeSection;
import com.telveza.vrhouse.capture.model.PanoramaImage;
import com.telveza.vrhouse.capture.model.RoadSign;
import com.telveza.vrhouse.capture.model.Roadmap;
import com.telveza.vrhouse.capture.model.Vector3;
import com.telveza.vrhouse.capture.slr.sony.ServerDevice;
import com.telveza.vrhouse.capture.slr.sony.SimpleCameraEventObserver;
import com.telveza.vrhouse.capture.slr.sony.SimpleRemoteApi;
import com.telveza.vrhouse.capture.slr.sony.SimpleSsdpClient;
import com.telveza.vrhouse.capture.slr.sony.SimpleStreamSurfaceView;
import com.telveza.vrhouse.capture.utils.HousePath;
import com.telveza.vrhouse.capture.utils.MathUtil;
import com.telveza.vrhouse.capture.utils.ProgressInputStream;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to ImageNameFragment so the room-name dialog reports back through onOKImageName and
 * onCancelImageName; subclasses can change behaviour through the protected hooks editMode,
 * getCurrentMode, onUpdateUI, onFinished and onUpdateWebView.
 */
public class SLRDelegate implements ImageNameFragment.OnFragmentInteractionListener{
    private static final String TAG = "SLRDelegate";
    /**
     * Created in the device-found callback and null before it, which is why prepareOpenConnection
     * finishes the activity and stopLiveview returns early when it is null.
     */
    private ExtendedRemoteApi mRemoteApi;

    protected SLRActivity mActivity;

    private SimpleStreamSurfaceView mLiveviewSurface;

    private Button mAddRoomBtn;
    private Button mTakePhotoBtn;
    private TextView mCameraMessage;

    private View mAimView;
    private View mFieldOfView;

    /**
     * Filled by initAfterDeviceFound in order 1 to 4, like mNumbers and mThumbs; after each shot
     * the entry at mImageCount - 1 is shown, so list order must match shot order.
     */
    private List<View> mScallops = new ArrayList<>();
    private List<TextView> mNumbers = new ArrayList<>();
    private List<BorderedImageView> mThumbs = new ArrayList<>();

    /**
     * Index of the thumbnail whose border is shown in the review gallery; set to 0 after the last
     * shot and moved by thumbnail clicks.
     */
    private int mSelIndex;

    /**
     * File names of the full-size images saved so far; stopUpdateUI empties it, so it is also
     * cleared on pause and after the last shot.
     */
    private List<String> mImageNames = new ArrayList<>();

    /**
     * One downsampled postview per accepted shot, in shot order, so index i serves both thumbnail
     * i and the selected-photo view in the gallery.
     */
    private List<Drawable> mPhotoDrawables = new ArrayList<>();

    /**
     * These three guide views exist only between the first and the last shot; createLinesAndAcross
     * sets them and clearLinesAndAcross nulls them, and the timer checks mVerticalLine for null
     * before moving it.
     */
    private View mHorizentalLine;
    private View mVerticalLine;
    private View mCross;

    /**
     * Singleton fetched right after SensorLisener.start in onCreate; the timer and each shot read
     * the phone heading, pitch and gravity from it.
     */
    protected SensorLisener mSensor;

    /**
     * The initial degree of phone
     */
    protected float mBaseDegree = 0.0f;

    /**
     * Target server device to operate camera remotely.
     */
    private ServerDevice mTargetServer;

    /**
     * Set of camera API names.
     */
    private final Set<String> mAvailableCameraApiSet = new HashSet<String>();

    /**
     * Names of methods the camera reports in its method-type replies; loadSupportedApiList only
     * adds to it, and reads and writes lock on the set itself.
     */
    private final Set<String> mSupportedApiSet = new HashSet<String>();

    /**
     * Time at which the phone was first judged still near the current target; null whenever the
     * last check was not still, and a shot fires once it is more than 500 ms old.
     */
    private Long mLastStillTimestamp = null;

    /**
     * Non-null only while polling runs, so a second startUpdateUI call does not start a second
     * timer.
     */
    private Timer mUpdateTimer = null;

    /**
     * Set before a shot is posted and cleared in its finally block; the timer thread, the button
     * and the background thread all read it, which keeps two shots from overlapping.
     */
    volatile boolean mIsTaking = false;

    /**
     * Number of accepted shots; it picks the next target heading as base + count * 90 and, minus
     * one, the index into the view and drawable lists.
     */
    volatile int mImageCount = 0;

    private SimpleSsdpClient mSsdpClient;

    /**
     * Handler of change event.
     */
    private SimpleCameraEventObserver mEventObserver;
    /**
     * Built on the UI thread right after prepareOpenConnection posts its work; openConnection
     * installs it on the observer, replacing any temporary listener.
     */
    private SimpleCameraEventObserver.ChangeListener mEventListener;

    /**
     * Read from the intent extra "panoImage"; the part of its FileName before the first dot names
     * every shot file, and its FishEyeImage collects the sections.
     */
    protected PanoramaImage mPanoImage;

    protected String mHouseId;

    /**
     * Only keeps the activity; views, sensors and the camera connection are set up in onCreate.
     */
    public SLRDelegate(SLRActivity activity){
        this.mActivity = activity;
    }

    /**
     * Starts device discovery, reads the intent extras, wires the cancel and add-room buttons,
     * sets the button visibility and starts the sensor listener; camera views are bound later,
     * when a device is found.
     */
    public void onCreate() {
        mSsdpClient = new SimpleSsdpClient();
        mSsdpClient.search(new SimpleSsdpClient.SearchResultHandler() {
            @Override
            public void onDeviceFound(final ServerDevice device) {
                Log.d(TAG, ">> Search device found: " + device.getFriendlyName());
                // Discovery results are handled on the UI thread, since the work below touches
                // views and the application object.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The device, remote API and event observer are stored on the application
                        // object so other components get the same instances.
                        VRCaptureApplication app = (VRCaptureApplication) mActivity.getApplication();
                        app.setTargetServerDevice(device);
                        mTargetServer = app.getTargetServerDevice();
                        mRemoteApi = new ExtendedRemoteApi(mTargetServer);
                        app.setRemoteApi(mRemoteApi);

                        // Create Camera EventObserver instance.
                        mEventObserver = new SimpleCameraEventObserver(mActivity.getApplicationContext(), mRemoteApi);
                        app.setCameraEventObserver(mEventObserver);

                        // prepareOpenConnection returns right after posting its camera calls to
                        // the background thread; initAfterDeviceFound then wires the shutter
                        // button, binds the overlay views and starts the UI timer.
                        prepareOpenConnection();
                        initAfterDeviceFound();
                        mEventListener = new SimpleCameraEventObserver.ChangeListenerTmpl() {
                            @Override
                            public void onShootModeChanged(String shootMode) {
                                Log.d(TAG, "onShootModeChanged() called: " + shootMode);

                            }

                            @Override
                            public void onCameraStatusChanged(String status) {
                                Log.d(TAG, "onCameraStatusChanged() called: " + status);
                            }

                            @Override
                            public void onApiListModified(List<String> apis) {
                                Log.d(TAG, "onApiListModified() called");
                                // Replaces the available set under its lock; if live view is not
                                // running but has become allowed, it is started, provided the
                                // surface is bound and not already streaming.
                                synchronized (mAvailableCameraApiSet) {
                                    mAvailableCameraApiSet.clear();
                                    for (String api : apis) {
                                        mAvailableCameraApiSet.add(api);
                                    }

                                    if (!mEventObserver.getLiveviewStatus() && isCameraApiAvailable("startLiveview")) {
                                        if (mLiveviewSurface != null && !mLiveviewSurface.isStarted()) {
                                            startLiveview();
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onZoomPositionChanged(int zoomPosition) {
                                Log.d(TAG, "onZoomPositionChanged() called = " + zoomPosition);
                            }

                            @Override
                            public void onLiveviewStatusChanged(boolean status) {
                                Log.d(TAG, "onLiveviewStatusChanged() called = " + status);
                            }

                            @Override
                            public void onStorageIdChanged(String storageId) {
                                Log.d(TAG, "onStorageIdChanged() called: " + storageId);
                            }
                        };
                    }
                });
            }

            @Override
            public void onFinished() {
                Log.d(TAG, ">> Search finished.");
                // Both the normal and the error end of the search go to onSearchDeviceFinished,
                // which complains only if no device was stored on the application.
                onSearchDeviceFinished();
            }

            @Override
            public void onErrorFinished() {
                Log.d(TAG, ">> Search Error finished.");
                onSearchDeviceFinished();
            }
        });

        // The panorama and house id come from the launching intent; mHouseId selects the folders
        // the shot files are saved into.
        mPanoImage = (PanoramaImage)mActivity.getIntent().getSerializableExtra("panoImage");
        mHouseId = mActivity.getIntent().getStringExtra("houseId");

        mActivity.findViewById(R.id.slrCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCancel();
            }
        });

        mAddRoomBtn = (Button)mActivity.findViewById(R.id.slrAddRoom);
        mAddRoomBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addRoom();
            }
        });

        mTakePhotoBtn = (Button)mActivity.findViewById(R.id.slrTakePhoto);
        // Shows either the add-room button or the take-photo button, depending on whether the
        // panorama already has a name.
        setButtonStatus();

        // The listener is started with the activity before the singleton is read, so mSensor
        // refers to the started instance.
        SensorLisener.start(mActivity, mActivity, false);
        mSensor = SensorLisener.getInstance();
    }

    /**
     * Reached when discovery ends; if no device was stored, a non-cancelable dialog is shown whose
     * only button finishes the activity.
     */
    private void onSearchDeviceFinished() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VRCaptureApplication app = (VRCaptureApplication) mActivity.getApplication();
                ServerDevice target = app.getTargetServerDevice();
                if (target == null) {
                    new AlertDialog.Builder(mActivity)
                            .setTitle(mActivity.getStringResource(R.string.slrError))
                            .setMessage(mActivity.getStringResource(R.string.slrConnectCameraFirst))
                            .setPositiveButton(mActivity.getStringResource(R.string.confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    mActivity.finish();
                                }
                            })
                            .setCancelable(false)
                            .show();
                }

            }
        });
    }

    /**
     * Runs on the UI thread from the device-found callback; the shutter button gets its listener
     * only here, so it does nothing before a camera is found.
     */
    private void initAfterDeviceFound() {
        mTakePhotoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Button finishBtn = (Button)mActivity.findViewById(R.id.slrFinish);
                if (finishBtn.getVisibility() == View.VISIBLE) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finishBtn.setVisibility(View.GONE);
                        }
                    });
                }
                // A manual shot passes 2 to the camera's self timer, while automatic shots from
                // the timer pass 0.
                takeAndFetchPicture(2);
            }
        });
        mLiveviewSurface = (SimpleStreamSurfaceView)mActivity.findViewById(R.id.slrPreview);

        mCameraMessage = (TextView)mActivity.findViewById(R.id.slrMessage);


        ImageView scallop1 = (ImageView)mActivity.findViewById(R.id.slrScallop1);
        ImageView scallop2 = (ImageView)mActivity.findViewById(R.id.slrScallop2);
        ImageView scallop3 = (ImageView)mActivity.findViewById(R.id.slrScallop3);
        ImageView scallop4 = (ImageView)mActivity.findViewById(R.id.slrScallop4);

        mFieldOfView = mActivity.findViewById(R.id.slrFov);
        mScallops.add(scallop1);
        mScallops.add(scallop2);
        mScallops.add(scallop3);
        mScallops.add(scallop4);

        mAimView = mActivity.findViewById(R.id.slrAimView);

        // Pivot is the centre of the aim view at its current size; the scallops and field-of-view
        // indicator all turn about this same point.
        int px = mAimView.getWidth() / 2;
        int py = mAimView.getHeight() / 2;

        // The four scallops sit at 45, 135, 225 and 315 degrees, the middle of each 90-degree
        // sector, one for each target heading.
        scallop1.setPivotX(px);
        scallop1.setPivotY(py);

        scallop1.setRotation(45);

        scallop2.setPivotX(px);
        scallop2.setPivotY(py);

        scallop2.setRotation(135);

        scallop3.setPivotX(px);
        scallop3.setPivotY(py);

        scallop3.setRotation(225);

        scallop4.setPivotX(px);
        scallop4.setPivotY(py);

        scallop4.setRotation(315);


        // The field-of-view indicator shares the pivot, so the rotation set by the timer turns it
        // about the same centre as the scallops.
        mFieldOfView.setPivotX(px);
        mFieldOfView.setPivotY(py);

        mNumbers.add((TextView)mActivity.findViewById(R.id.slrNumber1));
        mNumbers.add((TextView)mActivity.findViewById(R.id.slrNumber2));
        mNumbers.add((TextView)mActivity.findViewById(R.id.slrNumber3));
        mNumbers.add((TextView)mActivity.findViewById(R.id.slrNumber4));

        mThumbs.add((BorderedImageView)mActivity.findViewById(R.id.slrThumb1));
        mThumbs.add((BorderedImageView)mActivity.findViewById(R.id.slrThumb2));
        mThumbs.add((BorderedImageView)mActivity.findViewById(R.id.slrThumb3));
        mThumbs.add((BorderedImageView)mActivity.findViewById(R.id.slrThumb4));

        startUpdateUI();
    }

    /**
     * Hook called on the UI thread on every timer tick once a shot has been taken; empty here, for
     * subclasses to extend.
     */
    protected void onUpdateUI() {

    }

    /**
     * Polls at a fixed rate of 16 ms, starting at once, on the Timer's own thread; UI work is
     * posted to the UI thread from inside the task.
     */
    private void startUpdateUI() {
        if (mUpdateTimer == null) {
            mUpdateTimer = new Timer();
            mUpdateTimer.scheduleAtFixedRate(new TimerTask() {
                // Root layout is looked up once, when the task is created, and reused on every
                // tick to place the vertical guide line.
                RelativeLayout layout = (RelativeLayout) mActivity.findViewById(R.id.slrRoot);
                @Override
                public void run() {

                    // Ticks before the first shot do nothing, so the first shot can only come from
                    // the shutter button, and that shot fixes mBaseDegree.
                    if (mImageCount > 0) {
                        final float degree = mSensor.getRotationDegree();
                        // Target heading for the next shot: with base 30 and two shots taken it is
                        // (30 + 180) % 360 = 210.
                        float currentBase =  (mBaseDegree + mImageCount * 90) % 360;
                        // Offset from the phone heading to the target; example target 350, phone
                        // 10: 340, (340 + 360) % 360 = 340, above 180 so -20; target 10, phone
                        // 350: -340 becomes 20.
                        float delta = currentBase - degree;
                        // Normalize the offset to (-180, 180]
                        delta = (delta + 360) % 360;
                        if (delta > 180) {
                            delta = delta - 360;
                        }
                        final float deltaFin = delta;

                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Turns the indicator by the phone heading relative to the base
                                // plus 45; at the base heading it reads 45, matching the first
                                // scallop.
                                mFieldOfView.setRotation((degree + 45.f - mBaseDegree + 360) % 360);

                                if (mVerticalLine != null && mImageCount < ExtraConstants.FISH_PICTURE_COUNT) {
                                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(2, 300);
                                    params.leftMargin = layout.getWidth() / 2 - 1 + (int)deltaFin * 2;
                                    params.topMargin = layout.getHeight() / 2 - 150;
                                    mVerticalLine.setLayoutParams(params);
                                }

                                onUpdateUI();
                            }
                        });

                        // Within 20 degrees of the target, with no shot running and shots
                        // remaining, gyro samples start being collected through
                        // updateSensorRotationRate.
                        if (Math.abs(delta) < 20 && !mIsTaking && mImageCount < ExtraConstants.FISH_PICTURE_COUNT) {
                            mHoldSensorRotationValues = true;
                            Float stableThreshold = ExtraConstants.GYRO_VARIANCE_THRESHOLD;
                            Float rotationRateXVariance = MathUtil.getVariance(mRotationRateXs);
                            Float rotationRateYVariance = MathUtil.getVariance(mRotationRateYs);
                            Float rotationRateZVariance = MathUtil.getVariance(mRotationRateZs);
                            // Stability is judged only on ticks where all three variances are
                            // non-null.
                            if (rotationRateXVariance != null && rotationRateYVariance != null && rotationRateZVariance != null) {
                                // Still means within 10 degrees of the target and each axis's rate
                                // variance below GYRO_VARIANCE_THRESHOLD.
                                boolean isStable = Math.abs(delta) < 10
                                        && rotationRateXVariance < stableThreshold
                                        && rotationRateYVariance < stableThreshold
                                        && rotationRateZVariance < stableThreshold;
                                // Fallback once at least SENSOR_DATA_COUNT_MIN samples exist:
                                // small running means on all three axes also count as still,
                                // without the 10-degree limit, though still inside the 20-degree
                                // gate.
                                if (!isStable && mRecordCount >= ExtraConstants.SENSOR_DATA_COUNT_MIN) {
                                    isStable = Math.abs(mAvgRotationRate[0]) < stableThreshold
                                            && Math.abs(mAvgRotationRate[1]) < stableThreshold
                                            && Math.abs(mAvgRotationRate[2]) < stableThreshold;
                                }
                                // On an unstable tick the sample lists restart, but the running
                                // mean keeps its count until SENSOR_DATA_COUNT_MAX samples, and
                                // only then restarts.
                                if (!isStable) {
                                    mRotationRateXs.clear();
                                    mRotationRateYs.clear();
                                    mRotationRateZs.clear();
                                    if (mRecordCount >= ExtraConstants.SENSOR_DATA_COUNT_MAX) {
                                        mRecordCount = 0;
                                    }
                                }
                                // Stillness must hold across ticks: the first still tick stamps
                                // the time, and a still tick more than 500 ms later shoots, e.g.
                                // stamp at t, shot on the tick near t + 512 ms.
                                if (isStable) {
                                    if (mLastStillTimestamp == null) {
                                        mLastStillTimestamp = System.currentTimeMillis();
                                    }
                                    else {
                                        if (System.currentTimeMillis() - mLastStillTimestamp > 500) {
                                            // Called on the timer thread; takeAndFetchPicture sets
                                            // mIsTaking before returning, so later ticks skip
                                            // until that shot ends.
                                            takeAndFetchPicture(0);
                                        }
                                    }
                                }
                                else {
                                    mLastStillTimestamp = null;
                                }
                            }
                        }

                    }
                }
            }, 0, 16);
        }
    }

    /**
     * Besides stopping the timer, clears the list of saved image names; startUpdateUI can start a
     * fresh timer afterwards.
     */
    private void stopUpdateUI() {
        mImageNames.clear();

        if (mUpdateTimer != null) {
            mUpdateTimer.cancel();
            mUpdateTimer = null;
        }
    }

    /**
     * Adds, on the UI thread, a green horizontal line across the centre, a 2 x 300 green vertical
     * line centred on it and a 200 x 200 cross image, keeping references so the timer can move the
     * line and clearLinesAndAcross can remove them.
     */
    private void createLinesAndAcross() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RelativeLayout layout = (RelativeLayout) mActivity.findViewById(R.id.slrRoot);

                View hLine = new View(mActivity);
                RelativeLayout.LayoutParams hParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 2);
                hLine.setBackgroundColor(Color.GREEN);
                hParams.leftMargin = 0;
                hParams.topMargin = layout.getHeight() / 2;
                layout.addView(hLine, hParams);

                mHorizentalLine = hLine;

                View vLine = new View(mActivity);
                RelativeLayout.LayoutParams vParams = new RelativeLayout.LayoutParams(2, 300);
                vLine.setBackgroundColor(Color.GREEN);
                vParams.leftMargin = layout.getWidth() / 2 - 1;
                vParams.topMargin = layout.getHeight() / 2 - 150;
                layout.addView(vLine, vParams);

                mVerticalLine = vLine;

                View cross = new View(mActivity);
                cross.setBackgroundResource(R.drawable.cross);
                RelativeLayout.LayoutParams crossParams = new RelativeLayout.LayoutParams(200, 200);
                crossParams.leftMargin = layout.getWidth() / 2 - 100;
                crossParams.topMargin = layout.getHeight() / 2 - 100;
                layout.addView(cross, crossParams);

                cross.setPivotX(100);
                cross.setPivotY(100);

                mCross = cross;
            }
        });
    }

    /**
     * Removes the three guide views on the UI thread and nulls their fields, which also stops the
     * timer from moving the vertical line.
     */
    private void clearLinesAndAcross() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RelativeLayout layout = (RelativeLayout) mActivity.findViewById(R.id.slrRoot);
                layout.removeView(mHorizentalLine);
                layout.removeView(mVerticalLine);
                layout.removeView(mCross);

                mHorizentalLine = null;
                mVerticalLine = null;
                mCross = null;
            }
        });
    }

    /**
     * Copy-on-write lists, since the sensor callback adds samples while the timer thread computes
     * variances and clears them.
     */
    private final List<Float> mRotationRateXs = new CopyOnWriteArrayList<>();
    private final List<Float> mRotationRateYs = new CopyOnWriteArrayList<>();
    private final List<Float> mRotationRateZs = new CopyOnWriteArrayList<>();

    /**
     * Running mean of each axis's rate in degrees; it is never zeroed directly, because with
     * mRecordCount at 0 the next update weighs the old mean by zero.
     */
    private double[] mAvgRotationRate = new double[3];

    private int mRecordCount = 0;
    /**
     * Gate for sample collection: set true while the phone is within 20 degrees of the target,
     * false once a shot is accepted.
     */
    private boolean mHoldSensorRotationValues = false;

    /**
     * Takes a three-element rate array in radians, converts each axis to degrees and appends it;
     * e.g. a mean of 2 over 3 samples and a new 6 gives (2 * 3 + 6) / 4 = 3.
     */
    public void updateSensorRotationRate(float[] rotationRate) {
        if (!mHoldSensorRotationValues) {
            return;
        }

        mRotationRateXs.add((float)Math.toDegrees(rotationRate[0]));
        mRotationRateYs.add((float)Math.toDegrees(rotationRate[1]));
        mRotationRateZs.add((float)Math.toDegrees(rotationRate[2]));

        mAvgRotationRate[0] = (mAvgRotationRate[0] * mRecordCount + Math.toDegrees(rotationRate[0])) / (mRecordCount + 1);
        mAvgRotationRate[1] = (mAvgRotationRate[1] * mRecordCount + Math.toDegrees(rotationRate[1])) / (mRecordCount + 1);
        mAvgRotationRate[2] = (mAvgRotationRate[2] * mRecordCount + Math.toDegrees(rotationRate[2])) / (mRecordCount + 1);

        mRecordCount++;
    }

    /**
     * Shoots one picture of the series; null selfTimer is sent to the camera as 0, and the call is
     * ignored while a shot runs or once the series is complete.
     */
    private void takeAndFetchPicture(@Nullable final Integer selfTimer) {

        // Without a started live view no shot is tried; the message is shown and mIsTaking is left
        // untouched.
        if (mLiveviewSurface == null || !mLiveviewSurface.isStarted()) {
            showCameraMessage("无法预览，拍照失败");
            return;
        }

        if (!mIsTaking && mImageCount < ExtraConstants.FISH_PICTURE_COUNT) {
            mIsTaking = true;
            // All camera calls run on the single background looper, so they queue behind any
            // connection work already posted.
            getBackgroundHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The count this shot starts from; a shot whose picture does not arrive goes
                    // back to it.
                    int countBefore = mImageCount;
                    try {

                        mActivity.showMessage("");
                        showCameraMessage(mActivity.getStringResource(R.string.setThetaProperty));

                        // The first shot of a series fixes the base heading that every later
                        // target and heading offset is measured from.
                        if (mImageCount == 0) {
                            mBaseDegree = mSensor.getRotationDegree();
                        }
                        JSONObject replyJson = null;
                        // Set WhiteBalance.
                        replyJson = mRemoteApi.setWhiteBalance("Auto WB", false, -1);
                        if (replyJson.has("error") && replyJson.getJSONArray("error").getInt(0) != 0) {
                            Log.e(TAG, "run: setWhiteBalance failed, status: " + replyJson.getJSONArray("error").getInt(0) + ", code: " + replyJson.getJSONArray("error").getString(1));
                        }
                        // Set ISO speed.
                        replyJson = mRemoteApi.setIsoSpeedRate("100");
                        if (replyJson.has("error") && replyJson.getJSONArray("error").getInt(0) != 0) {
                            Log.e(TAG, "run: setIsoSpeedRate failed, status: " + replyJson.getJSONArray("error").getInt(0) + ", code: " + replyJson.getJSONArray("error").getString(1));
                        }
                        // Set postview image size.
                        replyJson = mRemoteApi.setPostviewImageSize("Original");
                        if (replyJson.has("error") && replyJson.getJSONArray("error").getInt(0) != 0) {
                            Log.e(TAG, "run: setPostviewImageSize failed, status: " + replyJson.getJSONArray("error").getInt(0) + ", code: " + replyJson.getJSONArray("error").getString(1));
                        }
                        // Set self timer.
                        replyJson = mRemoteApi.setSelfTimer(selfTimer != null ? selfTimer : 0);
                        if (replyJson.has("error") && replyJson.getJSONArray("error").getInt(0) != 0) {
                            Log.e(TAG, "run: setSelfTimer failed, status: " + replyJson.getJSONArray("error").getInt(0) + ", code: " + replyJson.getJSONArray("error").getString(1));
                        }
                        showCameraMessage(mActivity.getStringResource(R.string.startShoot));

                        // Take picture.
                        String postImageUrl = null;
                        // The reply's result holds an array of image URLs, of which only the first
                        // is used.
                        replyJson = mRemoteApi.actTakePicture();
                        JSONArray resultsObj = replyJson.getJSONArray("result");
                        JSONArray imageUrlsObj = resultsObj.getJSONArray(0);
                        if (1 <= imageUrlsObj.length()) {
                            postImageUrl = imageUrlsObj.getString(0);
                        }
                        if (postImageUrl != null) {
                            showCameraMessage(mActivity.getStringResource(R.string.processImage));

                            // Name is the panorama file stem plus the shot number: with FileName
                            // "room.jpg" and two shots done, "room_3.jpg".
                            final String postviewFileName = mPanoImage.FileName.split("\\.")[0] + "_" + (mImageCount + 1) + ".jpg";
                            // The fish-eye record and its yaw heading are created afresh on the
                            // first successful shot of a series.
                            if (mPanoImage.FishEyeImage == null || mImageCount == 0) {
                                mPanoImage.FishEyeImage = new FishEyeImage();
                                mPanoImage.FishEyeImage.Heading = mSensor.getRollPictchYawRemapped().yaw;
                            }
                            FishEyeSection postImageSection = new FishEyeSection();
                            postImageSection.FileName = postviewFileName;

                            // The count advances before the download. The UI timer therefore aims
                            // at the next target at once, and the UI code below indexes with
                            // mImageCount - 1. If an IOException occurs after this point, the
                            // catch below takes the count back.
                            mImageCount++;
                            // Guide lines appear with the first accepted shot and are removed once
                            // the last one is counted.
                            if (mImageCount == 1) {
                                createLinesAndAcross();
                            }
                            if (mImageCount < ExtraConstants.FISH_PICTURE_COUNT) {
                                // The next-photo tip is shown 500 ms later from a separate
                                // one-shot Timer.
                                new Timer().schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        mActivity.showMessage(mActivity.getStringResource(R.string.slrNextPhotoTip));
                                    }
                                }, 500);
                            }
                            else {
                                clearLinesAndAcross();
                            }
                            // The heading is this shot's target less the phone's heading, not
                            // wrapped, so it can be negative: with a base of 30, the first shot
                            // taken at 30 gives 0, and the second taken at 125 gives 120 - 125 = -5
                            // degrees.
                            float heading = (float)Math.toRadians((mBaseDegree + (mImageCount - 1) * 90) % 360 - mSensor.getRotationDegree());
                            // Pitch comes from the sensor in degrees and is stored in radians,
                            // like heading and roll, in the order pitch, heading, roll.
                            float pitch = (float)Math.toRadians(mSensor.userPitch());
                            float[] acceData = mSensor.getLastGravityFiltered();
                            // Roll from the filtered gravity's first two axes: (0, 9.8) gives 0,
                            // (9.8, 0) gives pi / 2.
                            float roll = (float)Math.atan2(acceData[0], acceData[1]);
                            postImageSection.GyroInfo = new Vector3(pitch, heading, roll);
                            mPanoImage.FishEyeImage.Sections.add(postImageSection);


                            // Stops gyro collection and resets the samples and the stillness
                            // timestamp, so the next target's stability check starts empty.
                            mHoldSensorRotationValues = false;
                            mLastStillTimestamp = null;
                            mRotationRateXs.clear();
                            mRotationRateYs.clear();
                            mRotationRateZs.clear();
                            mRecordCount = 0;

                            // Transfer postview image to file.
                            URL postviewImageUrl = new URL(postImageUrl);
                            InputStream istream = new BufferedInputStream(postviewImageUrl.openStream());
                            BitmapFactory.Options opt = new BitmapFactory.Options();
                            opt.inSampleSize = 8;
                            Bitmap bmp = BitmapFactory.decodeStream(istream, null, opt);
                            // A failed decode throws, so the catch below takes back the count and
                            // section just added.
                            if (bmp == null) {
                                throw new IOException("postview image not decoded");
                            }
                            mPhotoDrawables.add(new BitmapDrawable(mActivity.getResources(), bmp));
                            ImageUtils.saveBitmap(bmp, HousePath.getSmallFishEyeImagesPath(mHouseId) + postviewFileName, 93);
                            istream.close();

                            showCameraMessage(mActivity.getStringResource(R.string.loadImage));
                            // Transfer original image to file.
                            int filesize = postviewImageUrl.openConnection().getContentLength();
                            final ProgressInputStream progressStream = new ProgressInputStream(new BufferedInputStream(postviewImageUrl.openStream()), filesize);
                            final int totalBytes = filesize;
                            progressStream.addPropertyChangeListener(new PropertyChangeListener() {
                                @Override
                                public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
                                    if (progressStream.getTotalNumBytesRead() >= totalBytes) {
                                        showCameraMessage("");
                                    } else {
                                        // Progress in KB by integer division: 2,500,000 of
                                        // 8,000,000 bytes reads 2500KB/8000KB.
                                        showCameraMessage(mActivity.getStringResource(R.string.loadImage) + progressStream.getTotalNumBytesRead() / 1000 + "KB/" + totalBytes/1000 + "KB…");
                                    }
                                }
                            });
                            // The second read writes the full-size image into the fish-eye folder,
                            // and only then is its name recorded.
                            ImageUtils.saveExifImage(progressStream, HousePath.getFishEyeImagesPath(mHouseId) + postviewFileName);
                            mImageNames.add(postviewFileName);
                            progressStream.close();

                            // UI updates for the shot just counted run on the UI thread, indexing
                            // the lists with mImageCount - 1.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mThumbs.get(mImageCount - 1).setVisibility(View.VISIBLE);
                                    mThumbs.get(mImageCount - 1).setBorderStyle(2, Color.argb(255, 255, 135, 0));
                                    mThumbs.get(mImageCount - 1).setImageDrawable(mPhotoDrawables.get(mImageCount - 1));

                                    mScallops.get(mImageCount - 1).setVisibility(View.VISIBLE);
                                    mNumbers.get(mImageCount - 1).setVisibility(View.VISIBLE);

                                    if (mImageCount == 1) {
                                        mFieldOfView.setVisibility(View.VISIBLE);
                                        mAimView.setVisibility(View.VISIBLE);
                                    }

                                    // After the last shot, polling, live view and event
                                    // observation stop and the screen switches to a review
                                    // gallery.
                                    if (mImageCount == ExtraConstants.FISH_PICTURE_COUNT) {
                                        mTakePhotoBtn.setVisibility(View.INVISIBLE);
                                        stopUpdateUI();

                                        mLiveviewSurface.stop();
                                        stopLiveview();
                                        if (mEventObserver != null) {
                                            mEventObserver.release();
                                        }


                                        // Gallery starts on the first photo with its thumbnail
                                        // bordered, and the live view is hidden behind it.
                                        final ImageView selPhoto = (ImageView) mActivity.findViewById(R.id.slrSelectedPhoto);
                                        selPhoto.setImageDrawable(mPhotoDrawables.get(0));
                                        mLiveviewSurface.setVisibility(View.INVISIBLE);
                                        selPhoto.setVisibility(View.VISIBLE);

                                        mThumbs.get(0).setShowBorder(true);
                                        mSelIndex = 0;
                                        // Each thumbnail's click listener is posted to its own
                                        // view queue; a click on another thumbnail swaps the large
                                        // image and moves the border.
                                        for (int i = 0; i < mThumbs.size(); i++) {
                                            final BorderedImageView thumbnail = mThumbs.get(i);
                                            final int index = i;
                                            thumbnail.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    thumbnail.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            if (mSelIndex != index) {
                                                                selPhoto.setImageDrawable(mPhotoDrawables.get(index));
                                                                mThumbs.get(mSelIndex).setShowBorder(false);
                                                                thumbnail.setShowBorder(true);
                                                                mSelIndex = index;
                                                            }
                                                        }
                                                    });
                                                }
                                            });

                                        }
                                        Button btnNext = (Button) mActivity.findViewById(R.id.slrNext);
                                        // Next sends the panorama JSON: edit mode reports an
                                        // edit-done callback; otherwise the panorama and a roadmap
                                        // of the static road signs are sent, onFinished runs and a
                                        // new panorama capture starts in continue mode; both paths
                                        // set RESULT_CANCELED and finish.
                                        btnNext.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if (editMode()) {
                                                    JavaScriptAPI.getInstance().onCaptureEditDoneCallback(JSON.toJSONString(mPanoImage),
                                                            mActivity.panoramaInfoManagementUtil.getDefaultFloor(), measurementHeight);
                                                }
                                                else {
                                                    Roadmap roadmap = new Roadmap();
                                                    roadmap.RoadSigns = RoadSign.s_roadSigns;
                                                    JavaScriptAPI.getInstance().onCaptureCallback(JSON.toJSONString(mPanoImage),
                                                            JSON.toJSONString(roadmap), mActivity.panoramaInfoManagementUtil.getDefaultFloor(),
                                                            measurementHeight);

                                                    onFinished();
                                                    JavaScriptAPI.getInstance().capturePano(mHouseId, createPanoImage(), ExtraConstants.MODE_CONTINUE);
                                                }
                                                mActivity.setResult(Activity.RESULT_CANCELED);
                                                mActivity.finish();
                                            }
                                        });
                                        // Floor controls are hidden so the gallery shows only the
                                        // Next button.
                                        hideFloorName();
                                        btnNext.setVisibility(View.VISIBLE);

                                        // The thumbnail for the whole series is generated on the
                                        // background thread from the panorama file stem.
                                        getBackgroundHandler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                ImageUtils.generateSLRThumbnail(mHouseId, mPanoImage.FileName.split("\\.")[0]);
                                            }
                                        });
                                    }
                                }
                            });
                        } else {
                            // No image URL: a message is shown and nothing is counted, so the same
                            // target can be shot again.
                            Log.w(TAG, "takeAndFetchPicture: post image URL is null.");
                            showCameraMessage(mActivity.getStringResource(R.string.slrImageUrlError));
                            mIsTaking = false;
                        }
                    } catch (IOException e) {
                        Log.w(TAG, "IOException while closing slicer: " + e.getMessage());
                        showCameraMessage(mActivity.getStringResource(R.string.slrTakePhotoError));
                        // A shot counted before its picture failed to arrive is taken back, with
                        // its section, drawable and guide lines, so its target is shot again.
                        if (mImageCount > countBefore) {
                            mImageCount = countBefore;
                            mPanoImage.FishEyeImage.Sections.remove(countBefore);
                            if (mPhotoDrawables.size() > countBefore) {
                                mPhotoDrawables.remove(countBefore);
                            }
                            // If countBefore is 0 the guides were made by this shot and are
                            // removed; if 3, the shot brought the count to 4, and if that reached
                            // FISH_PICTURE_COUNT the guides were cleared, so they are restored.
                            if (countBefore == 0) {
                                clearLinesAndAcross();
                            } else if (countBefore == 3) {
                                createLinesAndAcross();
                            }
                        }
                    } catch (JSONException e) {
                        Log.w(TAG, "JSONException while closing slicer");
                        showCameraMessage(mActivity.getStringResource(R.string.slrTakePhotoError));
                    } finally {
                        // Runs on every path, letting the timer or the button start the next shot.
                        mIsTaking = false;
                    }
                }
            });
        }
    }

    /**
     * Invoke camera APIs which are necessary to open connection.
     * Following APIs are invoked.
     * - getCameraMethodTypes
     * - getApplicationInfo
     * - getAvailableApiList
     * - startRecMode
     * - EventObserver.start
     * - LiveviewSurface.start
     * - setCameraFunction
     * <p/>
     * In this method, the above APIs are not invoked synchronously.
     * LiveviewSurface.start is invoked asynchronously when available api is updated.
     */
    private void prepareOpenConnection() {
        Log.d(TAG, "prepareToOpenConection() exec");
        // Finishes the activity if no remote API exists, since every step below calls it.
        if (mRemoteApi == null) {
            mActivity.finish();
            return;
        }

        getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // get supported camera API
                    JSONObject replyJson = mRemoteApi.getCameraMethodTypes();
                    loadSupportedApiList(replyJson);

                    try {
                        // get supported AvContent API
                        replyJson = mRemoteApi.getAvcontentMethodTypes();
                        loadSupportedApiList(replyJson);
                    } catch (IOException e) {
                        Log.d(TAG, "AvContent is not support.");
                    }

                    VRCaptureApplication app = (VRCaptureApplication) mActivity.getApplication();
                    // Supported API set is shared through the application object once both replies
                    // are loaded.
                    app.setSupportedApiList(mSupportedApiSet);

                    // Cameras without setCameraFunction connect directly; those with it but
                    // without getEvent do too.
                    if (!isApiSupported("setCameraFunction")) {
                        openConnection();
                    } else {
                        Log.d(TAG, "this device support set camera function");
                        if (!isApiSupported("getEvent")) {
                            Log.e(TAG, "this device is not support getEvent");
                            openConnection();
                        } else {
                            // Expects the second element of the event result to be the camera
                            // status; any other type goes to the IOException handler, which only
                            // logs, so no connection is opened.
                            replyJson = mRemoteApi.getEvent(false);
                            JSONObject eventObj = replyJson.getJSONArray("result").getJSONObject(1);
                            String type = eventObj.getString("type");
                            if (!"cameraStatus".equals(type)) {
                                throw new IOException();
                            }

                            String cameraStatus = eventObj.getString("cameraStatus");
                            // A shooting status means the camera is already in remote shooting and
                            // the connection opens at once.
                            if (isShootingStatus(cameraStatus)) {
                                Log.d(TAG, "camera function is Remote Shooting.");
                                openConnection();
                            } else {
                                // Open the connection once the camera reports a shooting-ready state.
                                startOpenConnectionAfterChangeCameraState();

                                // Function switch is requested after the temporary status listener
                                // is queued on the UI thread.
                                mRemoteApi.setCameraFunction("Remote Shooting");
                            }
                        }
                    }
                } catch (IOException e) {
                    Log.w(TAG, "prepareToStartContentsListMode: IOException: " + e.getMessage());
                } catch (JSONException e) {
                    Log.w(TAG, "prepareToStartContentsListMode: JSONException: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Hook read by the Next button; false here, so the capture callback path is taken.
     */
    protected boolean editMode() {
        return false;
    }

    /**
     * Installs mEventListener on the calling thread, then runs the connection steps on the
     * background thread; an IOException finishes the activity.
     */
    private void openConnection() {
        // set change listener
        mEventObserver.setEventChangeListener(mEventListener);

        getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "openConnection(): exec.");

                try {
                    JSONObject replyJson = null;

                    // Get available API list.
                    replyJson = mRemoteApi.getAvailableApiList();
                    loadAvailableCameraApiList(replyJson);

                    // Without getApplicationInfo the method returns quietly and live view is never
                    // started from here.
                    if (!isCameraApiAvailable("getApplicationInfo")) {
                        return;
                    }
                    // Get ApplicationInfo.
                    Log.d(TAG, "openConnection(): getApplicationInfo()");
                    replyJson = mRemoteApi.getApplicationInfo();
                    // Servers whose major version is below 2, or whose reply cannot be read, end
                    // the activity.
                    if (!isSupportedServerVersion(replyJson)) {
                        mActivity.finish();
                        return;
                    }

                    // startRecMode changes which APIs are available, so the list is fetched and
                    // loaded again.
                    if (isCameraApiAvailable("startRecMode")) {
                        // Call startRecMode if necessary.
                        Log.d(TAG, "openConnection(): startRecMode()");
                        replyJson = mRemoteApi.startRecMode();

                        // Call again.
                        replyJson = mRemoteApi.getAvailableApiList();
                        loadAvailableCameraApiList(replyJson);
                    }

                    if (isCameraApiAvailable("getEvent")) {
                        // start EventObserver.
                        Log.d(TAG, "openConnection(): EventObserver.start()");
                        mEventObserver.start();
                    }

                    if (isCameraApiAvailable("startLiveview")) {
                        // start Liveview.
                        Log.d(TAG, "openConnection(): LiveviewSurface.start()");
                        startLiveview();
                    }

                    Log.d(TAG, "openConnection(): completed.");
                } catch (IOException e) {
                    Log.w(TAG, "openConnection : IOException: " + e.getMessage());
                    mActivity.finish();
                }
            }
        });
    }

    /**
     * Installs, on the UI thread, a temporary listener that calls openConnection when the status
     * becomes IDLE or NotReady; openConnection then swaps in mEventListener.
     */
    private void startOpenConnectionAfterChangeCameraState() {
        Log.d(TAG, "startOpenConectiontAfterChangeCameraState() exec");

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mEventObserver.setEventChangeListener(new SimpleCameraEventObserver.ChangeListenerTmpl() {
                    @Override
                    public void onCameraStatusChanged(String status) {
                        Log.d(TAG, "onCameraStatusChanged:" + status);
                        if ("IDLE".equals(status) || "NotReady".equals(status)) {
                            openConnection();
                        }
                    }

                    @Override
                    public void onShootModeChanged(String shootMode) {
                    }

                    @Override
                    public void onStorageIdChanged(String storageId) {
                    }
                });
                mEventObserver.start();
            }
        });
    }

    /**
     * Nulls mLiveviewSurface, which makes takeAndFetchPicture refuse and onApiListModified skip
     * live view until onResume binds it again.
     */
    private void closeConnection() {
        Log.d(TAG, "closeConnection(): exec.");

        Log.d(TAG, "closeConnection(): LiveviewSurface.stop()");
        if (mLiveviewSurface != null) {
            mLiveviewSurface.stop();
            mLiveviewSurface = null;
            stopLiveview();
        }

        Log.d(TAG, "closeConnection(): EventObserver.release()");
        if (mEventObserver != null) {
            mEventObserver.release();
        }

        Log.d(TAG, "closeConnection(): completed.");
    }

    /**
     * Asks the camera for a live view at size "L"; an error reply or an empty result ends quietly,
     * otherwise the stream URL goes to the surface on the UI thread, and a stream error stops live
     * view on the camera.
     */
    private void startLiveview() {
        if (mLiveviewSurface == null) {
            Log.e(TAG, "startLiveview mLiveviewSurface is null.");
            return;
        }

        getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject replyJson = null;

                    // Start live view.
                    replyJson = mRemoteApi.startLiveviewWithSize("L");
                    if (SimpleRemoteApi.isErrorReply(replyJson)) {
                        return;
                    }
                    JSONArray urlObj = replyJson.getJSONArray("result");
                    if (1 > urlObj.length()) {
                        return;
                    }
                    final String liveviewUrl = urlObj.getString(0);
                    // Set and start Liveview.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mLiveviewSurface.start(liveviewUrl, new SimpleStreamSurfaceView.StreamErrorListener() {
                                @Override
                                public void onError(SimpleStreamSurfaceView.StreamErrorListener.StreamErrorReason reason) {
                                    stopLiveview();
                                }
                            });
                        }
                    });
                } catch (IOException e) {
                    Log.w(TAG, "startLiveview IOException: " + e.getMessage());
                } catch (JSONException e) {
                    Log.w(TAG, "startLiveview JSONException: " + e.getMessage());
                }

            }
        });
    }

    /**
     * Stops live view on the camera from the background thread; any IOException is only logged.
     */
    private void stopLiveview() {
        if (mRemoteApi == null) {
            return;
        }

        getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    mRemoteApi.stopLiveview();
                } catch (IOException e) {
                    Log.w(TAG, "stopLiveview IOException: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Clears the set before parsing, so a malformed reply leaves it empty and every
     * isCameraApiAvailable check false.
     */
    private void loadAvailableCameraApiList(JSONObject replyJson) {
        synchronized (mAvailableCameraApiSet) {
            mAvailableCameraApiSet.clear();
            try {
                JSONArray apiListArrayJson = replyJson.getJSONArray("result").getJSONArray(0);

                for (int i=0; i<apiListArrayJson.length(); i++) {
                    mAvailableCameraApiSet.add(apiListArrayJson.getString(i));
                }
            } catch (JSONException e) {
                Log.w(TAG, "loadAvailableCameraApiList: JSON format error.");
            }
        }
    }

    /**
     * Reads under the same lock that loadAvailableCameraApiList and onApiListModified hold while
     * replacing the set.
     */
    private boolean isCameraApiAvailable(String apiName) {
        synchronized (mAvailableCameraApiSet) {
            if (mAvailableCameraApiSet.contains(apiName)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * True only for the shoot modes "still" and "movie".
     */
    private boolean isSupportedShootMode(String currentShootMode) {
        if ("still".equals(currentShootMode) ||
                "movie".equals(currentShootMode)) {
            return true;
        }

        return false;
    }

    /**
     * Locks on the supported set, like loadSupportedApiList.
     */
    private boolean isApiSupported(String apiName) {
        synchronized (mSupportedApiSet) {
            return mSupportedApiSet.contains(apiName);
        }
    }

    /**
     * Reads "results" as an array of arrays whose first element is a method name; names are added
     * without clearing, so duplicates collapse and earlier names stay.
     */
    private void loadSupportedApiList(JSONObject replyJson) {
        synchronized (mSupportedApiSet) {
            try {
                JSONArray resultsObj = replyJson.getJSONArray("results");
                for (int i = 0; i < resultsObj.length(); i++) {
                    JSONArray apiListArrayJson = resultsObj.getJSONArray(i);
                    mSupportedApiSet.add(apiListArrayJson.getString(0));
                }
            } catch (JSONException e) {
                Log.w(TAG, "loadSupportedApiList: JSON format error.");
            }
        }
    }

    /**
     * Builds the status set on each call; true when the camera status is one of these shooting
     * states.
     */
    private static boolean isShootingStatus(String cameraStatus) {
        Set<String> shootingStatusSet = new HashSet<String>();
        shootingStatusSet.add("IDLE");
        shootingStatusSet.add("NotReady");
        shootingStatusSet.add("StillCapturing");
        shootingStatusSet.add("StillSaving");
        shootingStatusSet.add("MovieWaitRecStart");
        shootingStatusSet.add("MovieRecording");
        shootingStatusSet.add("MovieWaitRecStop");
        shootingStatusSet.add("MovieSaving");
        shootingStatusSet.add("IntervalWaitRecStart");
        shootingStatusSet.add("IntervalRecording");
        shootingStatusSet.add("IntervalWaitRecStop");
        shootingStatusSet.add("AudioWaitRecStart");
        shootingStatusSet.add("AudioRecording");
        shootingStatusSet.add("AudioWaitRecStop");
        shootingStatusSet.add("AudioSaving");

        return shootingStatusSet.contains(cameraStatus);
    }

    /**
     * Takes the major number from the second result element: "2.1.4" gives 2 and passes, "1.0"
     * fails, and a missing or non-numeric version returns false.
     */
    private boolean isSupportedServerVersion(JSONObject replyJson) {
        try {
            JSONArray resultsObj = replyJson.getJSONArray("result");
            String version = resultsObj.getString(1);
            String[] separated = version.split("\\.");
            int major = Integer.valueOf(separated[0]);
            return 2 <= major;
        } catch (JSONException e) {
            Log.w(TAG, "isSupportedServerVersion: JSON format error.");
            return false;
        } catch (NumberFormatException e) {
            Log.w(TAG, "isSupportedServerVersion: Number format error.");
            return false;
        }
    }


    /**
     * Opens the naming dialog only while the panorama has no name; the name arrives in
     * onOKImageName.
     */
    public void addRoom() {
        if (mPanoImage.Name == null || mPanoImage.Name.isEmpty()) {
            FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
            ImageNameFragment dialogFragment = ImageNameFragment.newInstance();
            dialogFragment.show(fragmentManager, "");
        }
    }

    @Override
    public void onOKImageName(String imageName) {
        // Trimmed name goes into the panorama and into the static map keyed by panorama ID, then
        // the buttons switch to the shooting layout.
        mPanoImage.Name = imageName.trim();
        mRoomNames.put(mPanoImage.ID, mPanoImage.Name);
        setButtonStatus();
        mActivity.showMessage(mActivity.getStringResource(R.string.slrMoveCamera));
    }

    @Override
    public void onCancelImageName() {
    }

    /**
     * Mode is read on the calling thread; on the UI thread a named panorama hides add-room and
     * shows take-photo, and the floor controls follow the name only in continue or first mode.
     */
    protected void setButtonStatus() {
        final int mode = getCurrentMode();
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean named = (mPanoImage != null && mPanoImage.Name != null && !mPanoImage.Name.isEmpty());
                mAddRoomBtn.setVisibility(named ? View.GONE : View.VISIBLE);
                mTakePhotoBtn.setVisibility(named ? View.VISIBLE : View.GONE);
                if (mode == ExtraConstants.MODE_CONTINUE || mode == ExtraConstants.MODE_FIRST) {
                    mActivity.panoramaInfoManagementUtil.textFloorName.setVisibility(named ? View.VISIBLE : View.GONE);
                    mActivity.panoramaInfoManagementUtil.btnSelectFloor.setVisibility(named ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    /**
     * Hook for subclasses; the default first mode lets setButtonStatus show the floor controls.
     */
    protected int getCurrentMode() {
        return ExtraConstants.MODE_FIRST;
    }

    /**
     * Hides the floor label and selector on the UI thread regardless of mode.
     */
    protected void hideFloorName() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                mActivity.panoramaInfoManagementUtil.textFloorName.setVisibility(View.GONE);
                mActivity.panoramaInfoManagementUtil.btnSelectFloor.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Hook called on the non-edit Next path before the next capture starts; empty here.
     */
    protected void onFinished() {

    }

    /**
     * Hook called by onCancel before the activity finishes; empty here.
     */
    protected void onUpdateWebView() {

    }

    /**
     * Callable from the background and timer threads, since the text is set on the UI thread.
     */
    protected void showCameraMessage(final String msg) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCameraMessage.setText(msg);
            }
        });
    }

    /**
     * Created lazily by getBackgroundHandler; one thread means posted camera tasks run one at a
     * time in posting order.
     */
    private HandlerThread thread;
    private Handler backgroundHandler;

    private Handler getBackgroundHandler() {
        if (backgroundHandler == null) {
            thread = new HandlerThread("SavePhoto");
            thread.start();
            backgroundHandler = new Handler(thread.getLooper());
        }
        return backgroundHandler;
    }

    /**
     * Binds the surface again after closeConnection nulled it; reconnection and the UI timer
     * restart only once a device has been found and the observer exists.
     */
    public void onResume() {
        mLiveviewSurface = (SimpleStreamSurfaceView)mActivity.findViewById(R.id.slrPreview);
        if (mEventObserver != null) {
            mEventObserver.activate();
            prepareOpenConnection();
            startUpdateUI();
        }
    }

    /**
     * Stops polling, live view and event observation; onResume reverses this if a device is known.
     */
    public void onPause() {
        stopUpdateUI();
        closeConnection();
    }

    /**
     * quitSafely lets tasks already due on the background thread finish before its looper stops.
     */
    public void onDestroy() {
        stopUpdateUI();
        closeConnection();
        if (thread != null) {
            thread.quitSafely();
        }
    }

    /**
     * Lets a subclass update its web view, then closes the capture screen.
     */
    public void onCancel() {
        onUpdateWebView();
        mActivity.finish();
    }

    /**
     * Static, so room names set by any instance stay for the life of the process.
     */
    protected static Map<String, String> mRoomNames = new HashMap<String, String>();
    /**
     * Not assigned in this class, so both capture callbacks receive 0.
     */
    private int measurementHeight = 0;
    /**
     * New panorama for the next capture: fish-eye, space-changing, a fresh ID from UUID8Bit, and a
     * file name of the current local time as 14 digits (year, month, day, hour, minute, second)
     * plus ".jpg".
     */
    protected PanoramaImage createPanoImage() {
        PanoramaImage image = new PanoramaImage();
        image.IsFishEyeImage = true;
        image.ID = MathUtil.UUID8Bit();
        image.FileName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";
        image.IsChangeSpace = true;
        return image;
    }
}
