/*
 * Runs the SLR capture screen. It picks one capture delegate from the "TakePhotoMode" intent extra
 * and passes lifecycle events, back presses, naming and finish-dialog callbacks, and sensor rates
 * to that delegate. It also drives a gyro-calibration overlay. The strings "gyro_tip",
 * "gyro_progress", "gyro_done" and "gyro_failed" arriving through showMessage start, freeze, close
 * or fail a looping phone-tilt animation. Any other message becomes the shooting tip. Floor
 * selection and image naming go through a PanoramaInfoManagementUtil whose view fields are wired
 * here.
 */
package com.telveza.vrhouse.capture.slr;

import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.graphics.drawable.ClipDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telveza.vrhouse.capture.ExtraConstants;
import com.telveza.vrhouse.capture.FinishImageFragment;
import com.telveza.vrhouse.capture.GyroAdjustFragment;
import com.telveza.vrhouse.capture.ImageNameFragment;
import com.telveza.vrhouse.capture.R;
import com.telveza.vrhouse.capture.SensorLisener;
import com.telveza.vrhouse.capture.utils.BaseActivity;
import com.telveza.vrhouse.capture.utils.PanoramaInfoManagementUtil;
import com.telveza.vrhouse.capture.utils.Toaster;

public class SLRActivity extends BaseActivity implements ImageNameFragment.OnFragmentInteractionListener,
        FinishImageFragment.OnFragmentInteractionListener, GyroAdjustFragment.OnFragmentInteractionListener, Toaster {

    private SLRDelegate mDelegate;
    private ValueAnimator anim;
    /**
     * Package-private and created in onCreate. Its view fields are assigned right after
     * construction, before any of its methods run there.
     */
    PanoramaInfoManagementUtil panoramaInfoManagementUtil = null;

    @Override
    protected boolean isInitEventBus() { return false; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slr);

        final ImageView phone = (ImageView) findViewById(R.id.phone);
        final ImageView arrow = (ImageView) findViewById(R.id.arrow);
        final ClipDrawable arcClip = (ClipDrawable) ((ImageView) findViewById(R.id.arc)).getDrawable();
        // Level 10000 shows the whole arc, which matches the animation's starting angle of 0.
        arcClip.setLevel(10000);

        // The angle sweeps from 0 to 90 degrees every 2 s and repeats until "gyro_progress"
        // or onDestroy cancels it.
        anim = ValueAnimator.ofFloat(0, 90);
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.setDuration(2000);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame the phone rotates by the current angle, which runs from 0 to 90.
                Float animationValue = (Float) animation.getAnimatedValue();
                phone.setRotation(animationValue);

                if (animationValue < 75) {
                    arrow.setAlpha(1f);
                    // Sweeps the arrow from 45 degrees at angle 0 to 82 degrees at angle 74. From
                    // 75 onward the arrow is hidden.
                    float rotation = 45 + animationValue / 2;
                    arrow.setRotation(rotation);
                } else {
                    arrow.setAlpha(0f);
                }
                // The arc shrinks with the sine of the angle. At 0 the level is 10000 (full), at
                // 30 it is 5000, and at 90 it is 0 (empty).
                arcClip.setLevel(10000 - (int) (10000 * Math.sin(animationValue.floatValue() * Math.PI / 180)));
            }
        });

        panoramaInfoManagementUtil = new PanoramaInfoManagementUtil(this, this);
        panoramaInfoManagementUtil.btnSelectFloor = findViewById(R.id.btnSelectSlrFloor);
        panoramaInfoManagementUtil.btnSelectFloor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                panoramaInfoManagementUtil.showFloorSelectItems();
            }
        });
        panoramaInfoManagementUtil.textFloorName = findViewById(R.id.slrFloorName);
        panoramaInfoManagementUtil.editTextImageName = findViewById(R.id.image_name_text);

        View cancelBtn = findViewById(R.id.cancelAdjust);
        cancelBtn.setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        // Closes the calibration overlay without waiting for "gyro_done" and
                        // re-enables shooting.
                        findViewById(R.id.check_gyro).setVisibility(View.INVISIBLE);
                        ((Button)findViewById(R.id.slrTakePhoto)).setEnabled(true);
                    }

                }
        );

        // A missing extra means first mode. Any value that matches none of the three named modes
        // falls through to edit mode.
        int captureMode = getIntent().getIntExtra("TakePhotoMode", ExtraConstants.MODE_FIRST);
        if (captureMode == ExtraConstants.MODE_FIRST)  {
            // First mode creates the delegate before updating floor info. The other modes confirm
            // the info first and then create the delegate.
            mDelegate = new SLRDelegateFirst(this);
            panoramaInfoManagementUtil.modifyFloorInfoOnModeFirst();
        } else if (captureMode == ExtraConstants.MODE_CONTINUE) {
            panoramaInfoManagementUtil.confirmInfoWhenContinueCapture();
            mDelegate = new SLRDelegateContinue(this);
        } else if (captureMode == ExtraConstants.MODE_RETRY) {
            panoramaInfoManagementUtil.confirmInfoWhenContinueCapture();
            mDelegate = new SLRDelegateRetry(this);
        } else {
            panoramaInfoManagementUtil.confirmInfoWhenContinueCapture();
            mDelegate = new SLRDelegateEdit(this);
        }
        // Runs once the delegate is chosen, so every mode starts through the same delegate entry
        // point.
        mDelegate.onCreate();
        // The label reads the currentFloor string, a space, and then the util's default floor.
        panoramaInfoManagementUtil.textFloorName.setText(getString(R.string.currentFloor) + " " + panoramaInfoManagementUtil.getDefaultFloor());
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    private void addRoom() {
        mDelegate.addRoom();
    }

    /**
     * The dialog cannot be dismissed, and its only button finishes the activity, so a failed
     * calibration ends the screen.
     */
    private void AlertGyroAjustFailed() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.GyroAdjustFailTitle)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setMessage(R.string.GyroAdjustFailMessage)
                .setCancelable(false)
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mDelegate.onResume();
    }

    @Override
    protected void onPause() {
        // The delegate pauses before the activity does, mirroring onResume, where the activity
        // resumes first.
        mDelegate.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mDelegate.onDestroy();
        // Cancelling stops the repeating animation so its listener no longer updates views after
        // the delegate is torn down.
        anim.cancel();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the delegate's onCancel alone decides whether the screen closes.
        onCancel();
    }

    private void onCancel() {
        mDelegate.onCancel();
    }

    @Override
    public void showMessage(final String message) {
        // The UI work is posted to the main thread, so any thread may call this.
        runOnUiThread(new Runnable() {
            String lastMessage = null;
            final TextView shootTip = (TextView) findViewById(R.id.slrShootTip);
            @Override
            public void run() {
                if (message.equals("gyro_tip")) {
                    // Only a stopped animation is restarted. A repeated "gyro_tip" during
                    // calibration does nothing.
                    if (!anim.isStarted()) {
                        ((Button) findViewById(R.id.slrTakePhoto)).setEnabled(false);
                        findViewById(R.id.check_gyro).setVisibility(View.VISIBLE);
                        // The cancel button is shown only when SensorLisener reports that a first
                        // calibration has already succeeded.
                        if (SensorLisener.getInstance().firstTimeAdjustGyroSucceed())
                            findViewById(R.id.cancelAdjust).setVisibility(View.VISIBLE);
                        findViewById(R.id.arrow).setVisibility(View.VISIBLE);
                        findViewById(R.id.arc).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.gyro_tip)).setText(R.string.gyro_tip);
                        anim.start();
                    }
                } else if (message.equals("gyro_progress")) {
                    // Only a running animation is frozen. The phone is then fixed at 90 degrees
                    // with the arrow and arc hidden, and a later "gyro_tip" can start it again.
                    if (anim.isStarted()) {
                        anim.cancel();
                        findViewById(R.id.phone).setRotation(90f);
                        findViewById(R.id.arrow).setVisibility(View.INVISIBLE);
                        findViewById(R.id.arc).setVisibility(View.INVISIBLE);
                        ((TextView) findViewById(R.id.gyro_tip)).setText(R.string.gyro_progress);
                    }
                } else if (message.equals("gyro_done")) {
                    final View gyroView = findViewById(R.id.check_gyro);
                    // Acts only while the overlay is visible. The done text stays up for 1000 ms,
                    // and then the overlay hides and shooting is re-enabled.
                    if (gyroView.getVisibility() == View.VISIBLE) {
                        ((TextView) findViewById(R.id.gyro_tip)).setText(R.string.gyro_done_theta);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                gyroView.setVisibility(View.INVISIBLE);
                                ((Button) findViewById(R.id.slrTakePhoto)).setEnabled(true);
                            }
                        }, 1000);
                    }
                } else if (message.equals("gyro_failed")) {
                    findViewById(R.id.check_gyro).setVisibility(View.INVISIBLE);
                    AlertGyroAjustFailed();
                } else if (lastMessage == null || !lastMessage.equals(message)) {
                    // Any message other than the four gyro keys is shown as the shooting tip.
                    shootTip.setText(message);
                    lastMessage = message;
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
    public void tweakToast(String capturePhotoFailed) {

    }

    @Override
    public void cancelToast() {

    }

    @Override
    public void onFinishImageCancel() {
        // The continue delegate, which opens the finish dialog, implements this listener. The cast
        // requires that the current delegate does.
        FinishImageFragment.OnFragmentInteractionListener delegate = (FinishImageFragment.OnFragmentInteractionListener) mDelegate;
        if (delegate != null) {
            delegate.onFinishImageCancel();
        }
    }

    @Override
    public void onFinishImageConfirm() {
        FinishImageFragment.OnFragmentInteractionListener delegate = (FinishImageFragment.OnFragmentInteractionListener) mDelegate;
        if (delegate != null) {
            delegate.onFinishImageConfirm();
        }
    }

    @Override
    public void onCancelImageName() {
        if (mDelegate != null) {
            mDelegate.onCancelImageName();
        }
    }

    @Override
    public void onOKImageName(String name) {
        if (mDelegate != null) {
            mDelegate.onOKImageName(name);
        }
    }

    /**
     * Passes the rates array straight to the current delegate. It needs mDelegate to be set, which
     * happens in onCreate.
     */
    public void updateSensorRotationRate(float[] rotationRate) {
        mDelegate.updateSensorRotationRate(rotationRate);
    }
}
