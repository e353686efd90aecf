/*
 * Drives a camera capture screen: it wires the buttons, the live preview player, the floor and
 * room labels and a looping tilt hint animation, then hands capture actions to an InstaDelegate
 * built with this activity. Camera state arrives two ways. The One2Camera status callback starts
 * or releases the preview player, and a main-thread event bus subscriber starts the preview or
 * reports an open failure. Messages sent back through the Toaster methods can take the photo when
 * "gyro_done" arrives, open one of three reminder dialogs that each dismiss the other two, or show
 * a throttled toast. The single toast object is shared by both message paths, so whichever creates
 * it first fixes its duration and styling.
 */
package com.telveza.vrhouse.capture.Insta;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telveza.vrhouse.capture.ExtraConstants;
import com.telveza.vrhouse.capture.R;
import com.telveza.vrhouse.capture.utils.BaseActivity;
import com.telveza.vrhouse.capture.utils.LocationUtils;
import com.telveza.vrhouse.capture.utils.PanoramaInfoManagementUtil;
import com.telveza.vrhouse.capture.utils.Toaster;
import com.telveza.vrhouse.capture.widget.RemindDialog;

import insta360.arashivision.com.sdk.support.camera.CameraStatusChangeEvent;
import insta360.arashivision.com.sdk.support.camera.One2Camera;
import insta360.arashivision.com.sdk.support.preview.CapturePlayerView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NewInstaActivity extends BaseActivity implements View.OnClickListener, Toaster, One2Camera.IOne2CameraStatusChangeCallback {

    private CapturePlayerView mPlayer;

    public RelativeLayout counterBg;
    public TextView counterText;
    public TextView mTvState;
    private InstaDelegate instaDelegate;
    /**
     * Created lazily by whichever of showMessage or showToast runs first and reused afterwards; it
     * stays null until then, which cancelToast tolerates.
     */
    private Toast mToast = null;

    public PanoramaInfoManagementUtil panoramaInfoManagementUtil;
    public TextView mTVBattery;

    /**
     * Read from the "TakePhotoMode" intent extra and 0 when absent; MODE_FIRST selects
     * first-capture floor setup, and any other value continues with the existing capture info.
     */
    public int mode;
    public RemindDialog noTouchDialog, oneTouchDialog, twoTouchDialog;
    private ValueAnimator anim;
    /**
     * Time in ms of the last toast shown by showToast, or -1, meaning the next message may be
     * shown at once.
     */
    private final long[] toastStartShowTime = {-1};
    public LocationUtils locationUtils = LocationUtils.getLocationUtilsInstance();
    /**
     * While true, the back and room buttons do not cancel through the delegate.
     */
    protected boolean isTakePhoto = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insta);

        counterBg = (RelativeLayout) findViewById(R.id.insta_counter_bg);
        counterBg.setOnClickListener(this);

        counterText = (TextView) findViewById(R.id.insta_counter_tv);
        mTvState = (TextView) findViewById(R.id.insta_message);
        mPlayer = (CapturePlayerView) findViewById(R.id.insta_preview_player);

        findViewById(R.id.insta_back).setOnClickListener(this);
        findViewById(R.id.insta_add_floor_bottom).setOnClickListener(this);
        findViewById(R.id.insta_rename_bottom).setOnClickListener(this);
        findViewById(R.id.insta_start_shoot).setOnClickListener(this);
        findViewById(R.id.insta_time_bottom).setOnClickListener(this);
        findViewById(R.id.insta_room_bottom).setOnClickListener(this);
        findViewById(R.id.insta_add_floor).setOnClickListener(this);
        findViewById(R.id.insta_add_room).setOnClickListener(this);

        // Registers this activity for preview status changes, which are handled in
        // onOne2CameraStatusChange.
        One2Camera.getInstance().setOne2CameraCallback(this);

        panoramaInfoManagementUtil = new PanoramaInfoManagementUtil(this, this);
        panoramaInfoManagementUtil.textFloorName = (TextView) findViewById(R.id.insta_add_floor_tv);
        panoramaInfoManagementUtil.textRoomName = (TextView) findViewById(R.id.insta_add_room_tv);

        mode = getIntent().getIntExtra("TakePhotoMode", 0);
        if (mode == ExtraConstants.MODE_FIRST) {
            panoramaInfoManagementUtil.modifyFloorInfoOnModeFirst();
        } else {
            panoramaInfoManagementUtil.confirmInfoWhenContinueCapture();
        }

        // onClick, showMessage and onDestroy all dereference the delegate, so it must exist before
        // any of them can run.
        instaDelegate = new InstaDelegate(this);

        final ImageView phone = (ImageView) findViewById(R.id.gyro_phone);
        final ImageView arrow = (ImageView) findViewById(R.id.gyro_arrow);
        final ImageView circle = (ImageView) findViewById(R.id.gyro_arc);

        final ClipDrawable arcClip = (ClipDrawable) circle.getDrawable();
        // ClipDrawable levels run from 0 to 10000; starting at 10000 shows the whole arc before
        // the first animation frame.
        arcClip.setLevel(10000);
        // Each 2000 ms cycle sweeps from 0 to 90 degrees and repeats until the screen is destroyed.
        anim = ValueAnimator.ofFloat(0f, 90f);
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.setDuration(2000);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float value = (Float) animation.getAnimatedValue();
                phone.setRotation(value);
                // The arrow turns at half the phone's angle plus 45, from 45 at value 0 to just
                // under 82.5 near 75. It is hidden for the last 15 degrees of each cycle.
                if (value < 75) {
                    arrow.setAlpha(1);
                    arrow.setRotation(45 + value / 2);
                } else {
                    arrow.setAlpha(0);
                }
                // The visible arc shrinks with the sine of the tilt: at 0 degrees the level is
                // 10000 (full), at 30 degrees 10000 - 5000 = 5000, and at 90 degrees it is 0.
                arcClip.setLevel(10000 - (int) (Math.sin(value * Math.PI / 180.0f) * 10000));
            }
        });
        anim.start();
        // Runs after the mode branch, so these defaults overwrite any text the branch set on the
        // labels.
        panoramaInfoManagementUtil.textFloorName.setText(panoramaInfoManagementUtil.getDefaultFloor());
        panoramaInfoManagementUtil.textRoomName.setText(panoramaInfoManagementUtil.getDefaultRoom());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.insta_back) {

            // Back cancels through the delegate only when no photo is in progress; otherwise the
            // press is ignored.
            if (!isTakePhoto)
                instaDelegate.onCancel();

        } else if (id == R.id.insta_add_floor_bottom) {

            panoramaInfoManagementUtil.showAddNewFloorDialog();

        } else if (id == R.id.insta_rename_bottom) {

            panoramaInfoManagementUtil.showAddNewRoomDialog();

        } else if (id == R.id.insta_start_shoot) {

            // Both shoot buttons take a delayed photo: this one passes 5 as the delay argument and
            // the timer button passes 10.
            instaDelegate.takeWithDelay(5);

        } else if (id == R.id.insta_time_bottom) {

            instaDelegate.takeWithDelay(10);

        } else if (id == R.id.insta_room_bottom) {

            if (!isTakePhoto)
                instaDelegate.onCancel();

        } else if (id == R.id.insta_add_floor) {

            panoramaInfoManagementUtil.showFloorSelectItems();

        } else if (id == R.id.insta_add_room) {

            panoramaInfoManagementUtil.showRoomSelectItems();

        }
    }

    @Override
    public void onOne2CameraStatusChange() {

        One2Camera one2CamInstance = One2Camera.getInstance();
        // Acts only when onPreviewStatusChanged returns true. Then OPENED starts playback and
        // CLOSED releases the player's resources, each guarded against a missing player view.
        if (one2CamInstance.onPreviewStatusChanged()) {
            switch (one2CamInstance.getPreviewStatus()) {

                case OPENED:
                    if (mPlayer != null) {
                        mPlayer.playSource();
                    }
                    break;
                case CLOSED:
                    if (mPlayer != null) {
                        mPlayer.destroyResources();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The delegate is shut down first. The endless animation is then cancelled so its listener
        // stops updating the views, and only after that does the base class tear down.
        instaDelegate.onDestroy();
        anim.cancel();
        super.onDestroy();
    }

    @Override
    public void tweakToast(String message) {}

    @Override
    public void showMessage(final String message) {
        // The toast and dialog work runs on the UI thread through runOnUiThread, whatever thread
        // calls this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mToast == null) {
                    mToast = Toast.makeText(NewInstaActivity.this, message, Toast.LENGTH_LONG);
                    mToast.setGravity(Gravity.CENTER, 0, 0);
                    // Looks up the platform's "message" view id by name to center the toast text;
                    // if that view is not found, the gravity step is skipped.
                    int toastMessageId = Resources.getSystem().getIdentifier("message", "id", "android");
                    TextView toastMessage = (TextView) mToast.getView().findViewById(toastMessageId);

                    if (toastMessage != null) {
                        toastMessage.setGravity(Gravity.CENTER);
                    }
                }

                // Only two texts act. "gyro_done" takes the photo if the delegate's outTimeTake
                // flag is set and then closes the no-touch hint. "gyro_failed" shows a
                // confirmation dialog. Any other text, including "gyro_tip" and "gyro_progress",
                // is ignored.
                if (message.equals("gyro_tip") || message.equals("gyro_progress")) {
                    // nothing to do for these messages
                } else if (message.equals("gyro_done")) {
                    if (instaDelegate.outTimeTake)
                        instaDelegate.takePhoto();
                    localdismissDialog(noTouchDialog);
                } else if ((message.equals("gyro_failed"))) {
                    showOneTouchDialog(getString(R.string.confirm_no_shake));
                }
            }
        });
    }

    /**
     * NoTouchDialog，仅仅作为提示
     */
    public void showNoTouchDialog(String content) {
        // Closes the other two dialogs first, so only this hint is left showing among the three.
        // It is built once without a callback and cannot be dismissed by touching outside.
        localdismissDialog(oneTouchDialog);
        localdismissDialog(twoTouchDialog);
        if (noTouchDialog == null) {
            noTouchDialog = new RemindDialog(this, null);
        }
        noTouchDialog.setNoTouch(true);
        noTouchDialog.setContent(content);
        noTouchDialog.setCanceledOnTouchOutside(false);
        noTouchDialog.show();
    }

    /**
     * OneTouchDialog,仅仅做信息提示，需要手动点击确定才能消失
     */
    public void showOneTouchDialog(String content) {
        localdismissDialog(noTouchDialog);
        localdismissDialog(twoTouchDialog);
        // Built once; its callback dismisses the dialog on any action. setCancleShow(false) is
        // applied again on each show.
        if (oneTouchDialog == null) {
            oneTouchDialog = new RemindDialog(this, new RemindDialog.Callback() {
                @Override
                public void callback(RemindDialog dialog, int action) {
                    dialog.dismiss();
                }
            });
        }
        oneTouchDialog.setContent(content);
        oneTouchDialog.setCancleShow(false);
        oneTouchDialog.show();
    }

    /**
     * TwoTouchDialog 带手动点击，点击确定和取消时候回有相应的操作。
     */
    public void showTwoTouchDialog(String content, RemindDialog.Callback callback) {
        localdismissDialog(noTouchDialog);
        localdismissDialog(oneTouchDialog);
        // The dialog is built once, so the callback from the first call stays attached; later
        // calls only change the content and show it again.
        if (twoTouchDialog == null) {
            twoTouchDialog = new RemindDialog(this, callback);
        }
        twoTouchDialog.setCancleShow(true);
        twoTouchDialog.setContent(content);
        twoTouchDialog.show();
    }

    public void localdismissDialog(Dialog dialog) {
        // Accepts null, so dialogs that have not been created yet can be passed.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCameraStatusChangeEvent(CameraStatusChangeEvent cameraStatusChangeEvent) {

        // The event's own data is not read. The current status comes from the camera singleton:
        // READY starts the preview and ERROR is reported.
        switch (One2Camera.getInstance().getCameraStatus()) {

            case READY:

                instaDelegate.startPreview();
                break;
            case ERROR:
                // The camera could not be opened (or dropped while opening): the user is told.
                showOneTouchDialog(getString(R.string.insta_open_failed));
                break;
            default:
                break;
        }
    }

    @Override
    public String getStringResource(int resId) {

        return getResources().getString(resId);
    }

    @Override
    public void cancelToast() {
        if (null != mToast)
            mToast.cancel();
    }

    @Override
    public void showToast(final int stringResource) {

        // phoneStateOK clears the toast instead of showing one: any toast is cancelled and the
        // timestamp reset, so the next warning shows at once.
        if (stringResource == R.string.phoneStateOK) {
            cancelToast();
            toastStartShowTime[0] = -1;
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // First use builds the shared toast with white text on a black background,
                // centered, and shows it immediately.
                if (mToast == null) {
                    mToast = Toast.makeText(NewInstaActivity.this, stringResource, Toast.LENGTH_SHORT);
                    View mToastRoot = mToast.getView();
                    mToastRoot.setAlpha(1.0f);
                    mToastRoot.setBackgroundColor(Color.BLACK);

                    TextView messageTextView = (TextView) mToastRoot.findViewById(android.R.id.message);
                    messageTextView.setTextColor(Color.WHITE);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        mToastRoot.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mToastRoot.setForegroundGravity(Gravity.CENTER);
                    }

                    mToast.setView(mToastRoot);
                    mToast.setGravity(Gravity.CENTER, 0, 0);
                    toastStartShowTime[0] = System.currentTimeMillis();
                    mToast.show();

                } else {
                    // After that, a new text replaces the current one only if the timestamp was
                    // reset or at least 1000 ms have passed. For example, after a toast shown at
                    // t=0, a call at t=600 is dropped and one at t=1200 is shown.
                    if (toastStartShowTime[0] == -1) {
                        mToast.setText(stringResource);
                        toastStartShowTime[0] = System.currentTimeMillis();
                        mToast.show();
                    } else if (System.currentTimeMillis() - toastStartShowTime[0] >= 1000) {
                        mToast.setText(stringResource);
                        toastStartShowTime[0] = System.currentTimeMillis();
                        mToast.show();
                    }
                }
            }
        });
    }


    @Override
    protected boolean isInitEventBus() {
        // Returns true to BaseActivity's isInitEventBus check. The @Subscribe handler above only
        // receives events while this activity is registered with the event bus.
        return true;
    }
}
