/*
 * Shows a fisheye capture screen that opens the camera when it resumes and closes it when it
 * pauses. Each shutter press goes through the delegate, which calls takePhoto; the JPEG bytes come
 * back on a dedicated HandlerThread and go to the delegate's onPictureTaken. The isTaking flag is
 * shared with the delegate, which clears it when the picture has been taken in. The activity also
 * shows the delegate's messages, forwards both fragments' dialog answers, and closes when
 * CircleDetectActivity returns RESULT_CANCELED.
 */
package com.telveza.vrhouse.capture;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telveza.vrhouse.capture.utils.BaseActivity;
import com.telveza.vrhouse.capture.utils.Toaster;
import com.telveza.vrhouse.capture.utils.UiUtils;

/**
 * Screen for the phone's own fisheye capture: the camera preview, the shutter and the guides.
 * Behaviour that depends on the capture mode lives in mDelegate, and fragment callbacks are
 * forwarded to it.
 */
public class TakePhotoActivity extends BaseActivity implements Toaster,
        ImageNameFragment.OnFragmentInteractionListener, FinishImageFragment.OnFragmentInteractionListener {
    private static final String TAG = "TakePhotoActivity";

    /**
     * Package-private so the delegates in this package can reach the preview and its size.
     */
    SurfaceView mCameraView;
    /**
     * True from the shutter until the delegate has taken the picture in.
     */
    volatile boolean isTaking = false;
    /**
     * Chosen once in onCreate from the Intent's mode and used for the activity's whole life.
     */
    private TakePhotoDelegate mDelegate;
    private Camera mCamera;
    private HandlerThread pictureThread;
    private Handler pictureHandler;

    @Override
    protected boolean isInitEventBus() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_photo);
        UiUtils.hideStatusBarAndToolBar(this);
        mCameraView = (SurfaceView) findViewById(R.id.cameraView);

        // Pictures are taken in off the UI thread, as the delegate expects.
        pictureThread = new HandlerThread("TakePhoto");
        pictureThread.start();
        pictureHandler = new Handler(pictureThread.getLooper());

        findViewById(R.id.take_picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a picture is still being taken in, further shutter presses are ignored.
                if (!isTaking) {
                    mDelegate.onBtnAddClicked();
                }
            }
        });
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDelegate.onBtnCancelClicked();
            }
        });

        // Any mode other than first, continue and retry is edit.
        int captureMode = getIntent().getIntExtra(ExtraConstants.MODE_KEY, ExtraConstants.MODE_FIRST);
        if (captureMode == ExtraConstants.MODE_FIRST) {
            mDelegate = new TakePhotoDelegateFirst(this);
        } else if (captureMode == ExtraConstants.MODE_CONTINUE) {
            mDelegate = new TakePhotoDelegateContinue(this);
        } else if (captureMode == ExtraConstants.MODE_RETRY) {
            mDelegate = new TakePhotoDelegateRetry(this);
        } else {
            mDelegate = new TakePhotoDelegateEdit(this);
        }
        // Runs only after the delegate has been chosen, and before the first onResume.
        mDelegate.onCreate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.hideStatusBarAndToolBar(this);
        // The delegate resumes before the camera opens, so its onCameraOpened comes after its
        // onResume.
        mDelegate.onResume();
        // The preview and the guides need the view's size, which it has only after layout.
        mCameraView.post(new Runnable() {
            @Override
            public void run() {
                // Posted to the view's queue, so this runs after layout and may run after the
                // activity has started to finish.
                openCamera();
            }
        });
    }

    @Override
    protected void onPause() {
        // Closing first means the delegate hears onCameraClosed before onPause.
        closeCamera();
        mDelegate.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mDelegate.onDestroy();
        // quitSafely lets messages already due, such as a queued onPictureTaken, run before the
        // thread ends.
        pictureThread.quitSafely();
        super.onDestroy();
    }

    private void openCamera() {
        // Skips a second open, or an open from a posted runnable that runs after finish().
        if (mCamera != null || isFinishing()) {
            return;
        }
        try {
            // Camera.open() returns null when there is no back camera, and the next call then
            // throws into the catch below.
            mCamera = Camera.open();
            // Turns the preview by 90 degrees for a portrait screen.
            mCamera.setDisplayOrientation(90);
            // The camera writes the turn into the picture's EXIF orientation.
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setRotation(90);
            mCamera.setParameters(parameters);
            mCamera.setPreviewDisplay(mCameraView.getHolder());
            mCamera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "Cannot open the camera", e);
            // On any failure the delegate is not told that the camera opened.
            return;
        }
        mDelegate.onCameraOpened();
    }

    private void closeCamera() {
        if (mCamera != null) {
            // The preview is stopped before the camera is released.
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            mDelegate.onCameraClosed();
        }
    }

    /**
     * Hides the guides and takes one picture, which reaches the delegate's onPictureTaken off the
     * UI thread.
     */
    void takePhoto() {
        // With no open camera nothing happens and isTaking stays false.
        if (mCamera == null) {
            return;
        }
        // Set before takePicture, so a second press arriving before the callback is already
        // blocked.
        isTaking = true;
        findViewById(R.id.overlayFrame).setVisibility(View.INVISIBLE);
        // Only the JPEG callback is given; the shutter and raw callbacks are null.
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(final byte[] data, Camera camera) {
                // The preview stops with each picture.
                camera.startPreview();
                // The callback runs on the UI thread, so the byte array is handed to the picture
                // thread for the delegate's work.
                pictureHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mDelegate.onPictureTaken(data);
                    }
                });
            }
        });
    }

    /**
     * CircleDetectActivity ends a merge with RESULT_CANCELED and its cancel with
     * RESULT_FIRST_USER, which returns here to take the shots again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the only one handled; RESULT_FIRST_USER and other results leave this
        // screen open.
        if (requestCode == 1 && resultCode == RESULT_CANCELED) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back never finishes the activity by itself; the delegate
        // decides.
        mDelegate.onBtnCancelClicked();
    }

    @Override
    public void showMessage(final String message) {
        // May be called off the UI thread. The keys "gyro_tip", "gyro_progress", "gyro_done" and
        // "gyro_failed" drive the gyro overlay; any other text is shown as a toast.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final View gyroView = findViewById(R.id.check_gyro);
                final View shutter = findViewById(R.id.take_picture);
                TextView tip = (TextView) findViewById(R.id.gyro_tip);
                if (message.equals("gyro_tip") || message.equals("gyro_progress")) {
                    gyroView.setVisibility(View.VISIBLE);
                    // The shutter stays disabled while the gyro overlay shows, and it is enabled
                    // again only after "gyro_done".
                    shutter.setEnabled(false);
                    tip.setText(message.equals("gyro_tip") ? R.string.gyro_tip : R.string.gyro_progress);
                } else if (message.equals("gyro_done")) {
                    // The overlay stays up 1 s after the done text appears.
                    tip.setText(R.string.gyro_done_theta);
                    gyroView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            gyroView.setVisibility(View.INVISIBLE);
                            shutter.setEnabled(true);
                        }
                    }, 1000);
                } else if (message.equals("gyro_failed")) {
                    gyroView.setVisibility(View.INVISIBLE);
                    // The dialog cannot be cancelled, so its confirm, which finishes the activity,
                    // is the only way out.
                    new AlertDialog.Builder(TakePhotoActivity.this)
                            .setTitle(R.string.GyroAdjustFailTitle)
                            .setMessage(R.string.GyroAdjustFailMessage)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .setCancelable(false)
                            .show();
                } else {
                    Toast.makeText(TakePhotoActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public String getStringResource(int id) {
        return getResources().getString(id);
    }

    @Override
    public void showToast(int id) {
    }

    @Override
    public void tweakToast(String message) {
    }

    @Override
    public void cancelToast() {
    }

    /**
     * The delegate must implement this listener; otherwise the cast throws ClassCastException.
     */
    @Override
    public void onOKImageName(String name) {
        ((ImageNameFragment.OnFragmentInteractionListener) mDelegate).onOKImageName(name);
    }

    @Override
    public void onCancelImageName() {
        ((ImageNameFragment.OnFragmentInteractionListener) mDelegate).onCancelImageName();
    }

    /**
     * The same rule holds for FinishImageFragment's listener.
     */
    @Override
    public void onFinishImageConfirm() {
        ((FinishImageFragment.OnFragmentInteractionListener) mDelegate).onFinishImageConfirm();
    }

    @Override
    public void onFinishImageCancel() {
        ((FinishImageFragment.OnFragmentInteractionListener) mDelegate).onFinishImageCancel();
    }
}
