/*
 * Runs the panorama capture screen: onCreate reads the "TakePhotoMode" extra, prepares floor and
 * room naming through PanoramaInfoManagementUtil, then picks one delegate that does the actual
 * shooting, cancelling and camera-event handling. Button clicks and ThetaEvents from EventBus are
 * forwarded to that delegate, while the activity itself supplies the three reminder dialogs and
 * the Toaster methods it and the util use. A looping rotation animation is shown as a gyro hint.
 * The delegate and animation are both created in onCreate and released together in onDestroy.
 */
package com.telveza.vrhouse.capture.Insta;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telveza.vrhouse.capture.ExtraConstants;
import com.telveza.vrhouse.capture.R;
import com.telveza.vrhouse.capture.ThetaS.MjpegView;
import com.telveza.vrhouse.capture.eventbus.ThetaEvents;
import com.telveza.vrhouse.capture.model.GeoLocationObject;
import com.telveza.vrhouse.capture.utils.BaseActivity;
import com.telveza.vrhouse.capture.utils.LocationUtils;
import com.telveza.vrhouse.capture.utils.NetUtils;
import com.telveza.vrhouse.capture.utils.PanoramaInfoManagementUtil;
import com.telveza.vrhouse.capture.utils.Toaster;
import com.telveza.vrhouse.capture.widget.RemindDialog;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 相机拍照控制界面
 */
public class InstaProActivity extends BaseActivity
        implements View.OnClickListener,Toaster {

    /**
     * Set exactly once in onCreate, since the final else branch catches every mode value, so
     * onClick, theta_deal and onDestroy can call it without a null check.
     */
    private InstaProDelegate _delegate;

    /**
     * Copy of the "TakePhotoMode" extra (0 when absent); it is also passed on to NewInstaActivity
     * and returned by getTakePhotoMode.
     */
    private int mode;

    /**
     * The three dialogs are created lazily on first use and then reused; each show method
     * dismisses the other two first, so at most one of them is open at a time.
     */
    public RemindDialog noTouchDialog;
    public RemindDialog oneTouchDialog;
    public RemindDialog twoTouchDialog;

    public MjpegView mPreview;
    public TextView counterText;
    public TextView mTVBattery;
    public TextView mTvState;
    public RelativeLayout counterBg;
    public LocationUtils locationUtils = LocationUtils.getLocationUtilsInstance();
    public PanoramaInfoManagementUtil panoramaInfoManagementUtil;
    /**
     * Emptied only when a MODE_FIRST capture starts; the other modes keep whatever it already
     * holds.
     */
    public ArrayList<GeoLocationObject> imageLocations = new ArrayList<GeoLocationObject>();
    // 为true时不允许返回
    public boolean isTakePhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theta);

        mPreview = findViewById(R.id.theta_preview);
        findViewById(R.id.theta_back).setOnClickListener(this);
        counterBg = findViewById(R.id.theta_counter_bg);
        counterText = findViewById(R.id.theta_counter_tv);
        mTVBattery = findViewById(R.id.theta_battery);
        mTvState = findViewById(R.id.theta_message);
        findViewById(R.id.theta_add_floor_bottom).setOnClickListener(this);
        findViewById(R.id.theta_rename_bottom).setOnClickListener(this);
        findViewById(R.id.theta_start_shoot).setOnClickListener(this);
        findViewById(R.id.theta_time_bottom).setOnClickListener(this);
        findViewById(R.id.theta_room_bottom).setOnClickListener(this);
        findViewById(R.id.theta_add_floor).setOnClickListener(this);
        findViewById(R.id.theta_add_room).setOnClickListener(this);
        findViewById(R.id.theta_gyro).setOnClickListener(this);

        isTakePhoto = false;
        // The util receives this activity both as context and as its Toaster; its two name views
        // are attached here, before any mode-specific call and before the setText calls at the end
        // of onCreate.
        panoramaInfoManagementUtil = new PanoramaInfoManagementUtil(this, this);
        panoramaInfoManagementUtil.textFloorName = findViewById(R.id.theta_add_floor_tv);
        panoramaInfoManagementUtil.textRoomName = findViewById(R.id.theta_add_room_tv);
        mode = getIntent().getIntExtra("TakePhotoMode", 0);

        // MODE_CONTINUE and MODE_RETRY share the same info confirmation and differ only in
        // delegate; any other value, including unknown ones, gets the edit delegate.
        if (mode == ExtraConstants.MODE_FIRST) {
            panoramaInfoManagementUtil.modifyFloorInfoOnModeFirst();
            imageLocations.clear();
            _delegate = new InstaProDelegateFirst(this);
        }
        else if (mode == ExtraConstants.MODE_CONTINUE) {
            panoramaInfoManagementUtil.confirmInfoWhenContinueCapture();
            _delegate = new InstaProDelegateContinue(this);
        }
        else if(mode == ExtraConstants.MODE_RETRY){
            panoramaInfoManagementUtil.confirmInfoWhenContinueCapture();
            _delegate = new InstaProDelegateRetry(this);
        }
        else {
            // 编辑信息
            panoramaInfoManagementUtil.confirmInfoWhenContinueCapture();
            _delegate = new InstaProDelegateEdit(this);
        }

        _delegate.onCreate();

        ImageView phone = findViewById(R.id.gyro_phone);
        ImageView arrow = findViewById(R.id.gyro_arrow);
        // ClipDrawable levels run from 0 to 10000, where 10000 shows the whole arc.
        ClipDrawable clip = (ClipDrawable) ((ImageView) findViewById(R.id.gyro_arc)).getDrawable();
        clip.setLevel(10000);
        // Sweeps 0 to 90 degrees every 2000 ms and repeats until the screen is destroyed.
        anim = ValueAnimator.ofFloat(0, 90);
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.setDuration(2000);
        // Example: at v = 30 the phone turns 30 degrees, the arrow is visible at 30/2+45 = 60
        // degrees and the clip level is 10000-10000*sin(30°) = 5000; at v = 75 or more the arrow
        // is hidden, and at v = 90 the level reaches 0.
        anim.addUpdateListener(animation -> {
            Float v = (Float) animation.getAnimatedValue();
            phone.setRotation(v);
            if (v < 75) {
                arrow.setAlpha(1);
                arrow.setRotation(v / 2 + 45);
            } else {
                arrow.setAlpha(0);
            }
            clip.setLevel(10000 - (int)(10000 * Math.sin(v * Math.PI / 180)));
        });
        anim.start();

        panoramaInfoManagementUtil.textFloorName.setText(panoramaInfoManagementUtil.getDefaultFloor());
        panoramaInfoManagementUtil.textRoomName.setText(panoramaInfoManagementUtil.getDefaultRoom());
    }

    /**
     * Shared by showMessage and showToast; whichever creates it first fixes its duration and
     * styling, and later calls only replace the text.
     */
    private Toast mToast = null;
    private ValueAnimator anim;
    // 上次弹出Toast的时间，-1表示尚未弹出
    private final long[] toastStartShowTime = {-1};

    @Override

    public void onClick(View v) {
        // Both the back button and theta_room_bottom cancel only while isTakePhoto is false; the
        // two shoot buttons differ only in the delay passed to the delegate.
        switch (v.getId()) {
            case R.id.theta_back:
                if (!isTakePhoto)
                    _delegate.onCancel();
                break;
            case R.id.theta_add_floor_bottom:// 添加楼层
                panoramaInfoManagementUtil.showAddNewFloorDialog();
                break;
            case R.id.theta_rename_bottom:// 添加房间
                panoramaInfoManagementUtil.showAddNewRoomDialog();
                break;
            case R.id.theta_start_shoot:
                _delegate.takeWithDelay(5);
                break;
            case R.id.theta_time_bottom:
                _delegate.takeWithDelay(10);
                break;
            case R.id.theta_room_bottom:
                if (!isTakePhoto)
                    _delegate.onCancel();
                break;
            case R.id.theta_add_floor:// 楼层,选择楼层
                panoramaInfoManagementUtil.showFloorSelectItems();
                break;
            case R.id.theta_add_room:// 房间,选择房间
                panoramaInfoManagementUtil.showRoomSelectItems();
                break;
        }
    }

    /**
     * The no-touch variant has a null callback and cannot be closed by touching outside it.
     */
    public void showNoTouchDialog(String str) {
        localdismissDialog(oneTouchDialog);
        localdismissDialog(twoTouchDialog);
        if (noTouchDialog == null)
            noTouchDialog = new RemindDialog(this, null);
        noTouchDialog.setNoTouch(true);
        noTouchDialog.setContent(str);
        noTouchDialog.setCanceledOnTouchOutside(false);
        noTouchDialog.show();
    }

    public void showOneTouchDialog(String str) {
        localdismissDialog(noTouchDialog);
        localdismissDialog(twoTouchDialog);
        if (oneTouchDialog == null)
            oneTouchDialog = new RemindDialog(this, new RemindDialog.Callback() {
                @Override
                public void callback(RemindDialog dialog, int id) {
                    dialog.dismiss();
                }
            });
        oneTouchDialog.setContent(str);
        oneTouchDialog.setCancleShow(false);
        oneTouchDialog.show();
    }

    public void showTwoTouchDialog(String str, RemindDialog.Callback call) {
        localdismissDialog(noTouchDialog);
        localdismissDialog(oneTouchDialog);
        // The callback is bound only when the dialog is first built, so later calls reuse the
        // first callback and change only the text.
        if (twoTouchDialog == null)
            twoTouchDialog = new RemindDialog(this, call);
        twoTouchDialog.setCancleShow(true);
        twoTouchDialog.setContent(str);
        twoTouchDialog.show();
    }

    /**
     * Tolerates dialogs that have not been created yet.
     */
    public void localdismissDialog(Dialog dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * 请求码1211返回后，根据网络状态决定下一步
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request 1211 the resultCode and data are not read; only the current network check
        // decides the next step.
        switch (requestCode) {
            case 1211:
                int checkValue = NetUtils.checktNet();
                if (checkValue == ExtraConstants.WIFI_INSTA) {
                    // houseId and panoImage are copied unchanged from this activity's own intent.
                    Intent intent = new Intent(this, NewInstaActivity.class);
                    intent.putExtra("houseId", getIntent().getStringExtra("houseId"));
                    intent.putExtra("panoImage", getIntent().getSerializableExtra("panoImage"));
                    intent.putExtra("TakePhotoMode", mode);
                    this.startActivity(intent);

                } else {
                    // Posted on the default EventBus, the same bus theta_deal subscribes on, so
                    // the delegate receives "startManualSet".
                    EventBus.getDefault().post(new ThetaEvents("startManualSet"));

                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // The delegate is torn down before the animation is stopped and the base class finishes
        // destruction.
        _delegate.onDestroy();
        anim.cancel();
        super.onDestroy();
    }

    @Override
    public void showMessage(final String message) {
        // Runs on the UI thread, so callers may use any thread; the text is centred through the
        // system "message" view id, which is skipped when it cannot be found.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mToast == null) {
                    mToast = Toast.makeText(InstaProActivity.this, message, Toast.LENGTH_LONG);
                    mToast.setGravity(Gravity.CENTER, 0, 0);
                    int id = Resources.getSystem().getIdentifier("message", "id", "android");
                    TextView tv = (TextView) mToast.getView().findViewById(id);
                    if (tv != null)
                        tv.setGravity(Gravity.CENTER);
                }
                mToast.setText(message);
                mToast.show();
            }
        });
    }

    @Override
    public String getStringResource(int id) {
        return getResources().getString(id);
    }

    @Override
    public void cancelToast() {
        if (mToast != null) {
            mToast.cancel();
        }
    }
    public int getTakePhotoMode() {
        return mode;
    }

    /**
     * With MAIN thread mode the delegate always handles events on the main thread, whichever
     * thread posted them; every event name is logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void theta_deal(ThetaEvents event) {
        Log.e("robin", event.getEvent());
        _delegate.thetaHandleBroadcastInfos(event.getEvent());
    }

    @Override
    protected boolean isInitEventBus() {
        return true;
    }

    @Override
    public void tweakToast(String mess) {

    }

    /**
     * Repeated warnings are throttled to one showing per second. Example: a warning at t=0 ms is
     * shown, one at 600 ms is dropped, and one at 1200 ms is shown and resets the time to 1200.
     */
    @Override
    public void showToast(final int messageId) {
        // The OK state hides any showing warning and resets toastStartShowTime, so the next warning appears
        // at once.
        if (messageId == R.string.phoneStateOK) {
            cancelToast();
            toastStartShowTime[0] = -1;
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Black background and white text are applied only when the toast is created
                    // here; a toast first built by showMessage keeps its look and long duration.
                    if (mToast==null) {
                        mToast = Toast.makeText(InstaProActivity.this, messageId, Toast.LENGTH_SHORT);
                        View view = mToast.getView();
                        view.setAlpha(1);
                        view.setBackgroundColor(Color.BLACK);
                        // 消息文字设为白色
                        TextView tvmsg = view.findViewById(android.R.id.message);
                        tvmsg.setTextColor(Color.WHITE);
                        //Gravity of text
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            view.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            view.setForegroundGravity(Gravity.CENTER);
                        }
                        mToast.setView(view);
                        mToast.setGravity(Gravity.CENTER,0,0);
                        toastStartShowTime[0] = System.currentTimeMillis();
                        mToast.show();
                    }
                    else if (toastStartShowTime[0] == -1) {
                        mToast.setText(messageId);
                        toastStartShowTime[0] = System.currentTimeMillis();
                        mToast.show();
                    }
                    // 只有间隔多于1S才进行弹出。
                    else if (System.currentTimeMillis() - toastStartShowTime[0] >= 1000) {
                        Log.e("ThetaActivity: ","run: >= 1s");
                        mToast.setText(messageId);
                        toastStartShowTime[0] = System.currentTimeMillis();
                        mToast.show();
                    }
                }
            });
        }
    }
}
