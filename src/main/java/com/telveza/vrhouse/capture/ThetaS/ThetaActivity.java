/*
 * Runs a panorama capture screen with a live camera preview, a looping tilt-guide animation and
 * floor and room naming. The "TakePhotoMode" intent extra selects one of four ThetaDelegate
 * variants, and all mode-specific work goes to it: creation, delayed shots from two buttons,
 * cancel, events from the EventBus and destruction. Views and capture state are public fields
 * beside the delegate, which is built with this activity. Three RemindDialog variants are kept
 * mutually exclusive, and one shared Toast is reused, with warning text changing at most once per
 * second.
 */
package com.telveza.vrhouse.capture.ThetaS;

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
import com.telveza.vrhouse.capture.Insta.InstaProActivity;
import com.telveza.vrhouse.capture.Insta.NewInstaActivity;
import com.telveza.vrhouse.capture.R;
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

public class ThetaActivity extends BaseActivity implements View.OnClickListener,Toaster
{
    /**
     * While true, onClick ignores the back and room buttons so the delegate's cancel cannot run
     * mid-capture; onCreate resets it to false.
     */
    public boolean isTakePhoto;
    public RelativeLayout counterBg;
    public TextView counterText;
    public TextView mTVBattery;
    public TextView mTvState;
    public MjpegView mPreview;
    /**
     * Shared singleton instance, not a per-screen object.
     */
    public LocationUtils locationUtils = LocationUtils.getLocationUtilsInstance();
    public PanoramaInfoManagementUtil panoramaInfoManagementUtil;
    /**
     * Cleared only when the screen opens in first-capture mode; other modes keep whatever the list
     * holds.
     */
    public ArrayList<GeoLocationObject> imageLocations = new ArrayList<>();
    /**
     * Read from the intent in onCreate with default 0, and forwarded unchanged to the Insta
     * screens in onActivityResult.
     */
    private int mode;//take photo mode
    /**
     * Assigned exactly once in onCreate; onClick, theta_deal and onDestroy all dereference it, so
     * they depend on onCreate having run.
     */
    private ThetaDelegate _delegate;
    /**
     * Shared by showMessage and showToast: whichever creates it first fixes its duration and
     * styling, and the other only reuses it.
     */
    private Toast mToast = null;
    // When showToast last showed the reused toast, kept across calls; -1 before that and after
    // the OK state.
    private final long[] toastStartShowTime = {-1};
    private ValueAnimator anim;
    private ThetaCameraManager thetaCamera;
    /**
     * Each is built lazily on first use and then reused; each show method dismisses the other two
     * first.
     */
    public RemindDialog noTouchDialog, oneTouchDialog, twoTouchDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theta);
        mPreview=(MjpegView)findViewById(R.id.theta_preview);
        findViewById(R.id.theta_back).setOnClickListener(this);
        counterBg=(RelativeLayout)findViewById(R.id.theta_counter_bg);
        counterText=(TextView) findViewById(R.id.theta_counter_tv);
        mTVBattery=(TextView)findViewById(R.id.theta_battery);
        mTvState=(TextView)findViewById(R.id.theta_message);
        findViewById(R.id.theta_add_floor_bottom).setOnClickListener(this);
        findViewById(R.id.theta_rename_bottom).setOnClickListener(this);
        findViewById(R.id.theta_start_shoot).setOnClickListener(this);
        findViewById(R.id.theta_time_bottom).setOnClickListener(this);
        findViewById(R.id.theta_room_bottom).setOnClickListener(this);
        findViewById(R.id.theta_add_floor).setOnClickListener(this);
        findViewById(R.id.theta_add_room).setOnClickListener(this);
        findViewById(R.id.theta_gyro).setOnClickListener(this);
        isTakePhoto = false;
        // Must exist before the mode branches below, because every branch calls into it.
        panoramaInfoManagementUtil = new PanoramaInfoManagementUtil(this, this);
        panoramaInfoManagementUtil.textFloorName = (TextView)findViewById(R.id.theta_add_floor_tv);
        panoramaInfoManagementUtil.textRoomName = (TextView)findViewById(R.id.theta_add_room_tv);
        mode = getIntent().getIntExtra("TakePhotoMode", 0);
        // Any mode value matching none of the three constants falls through to the edit delegate.
        if(mode == ExtraConstants.MODE_FIRST)
        {
            panoramaInfoManagementUtil.modifyFloorInfoOnModeFirst();
            imageLocations.clear();
            _delegate = new ThetaDelegateFirst(this);
        }
        else if (mode == ExtraConstants.MODE_CONTINUE)
        {
            panoramaInfoManagementUtil.confirmInfoWhenContinueCapture();
            _delegate = new ThetaDelegateContinue(this);
        }
        else if (mode == ExtraConstants.MODE_RETRY)
        {
            panoramaInfoManagementUtil.confirmInfoWhenContinueCapture();
            _delegate = new ThetaDelegateRetry(this);
        }else {
            panoramaInfoManagementUtil.confirmInfoWhenContinueCapture();
            _delegate = new ThetaDelegateEdit(this);
        }
        // Runs only after the delegate is chosen and the floor and room info has been prepared for
        // the mode.
        _delegate.onCreate();

        // 加载动画
        final ImageView phone = (ImageView)findViewById(R.id.gyro_phone);
        final ImageView arrow = (ImageView)findViewById(R.id.gyro_arrow);
        ImageView arc = (ImageView)findViewById(R.id.gyro_arc);
        final ClipDrawable arcClip = (ClipDrawable)arc.getDrawable();
        // ClipDrawable levels run 0 to 10000, so the arc starts fully visible.
        arcClip.setLevel(10000);
        // The sweep runs from 0 to 90 degrees every 2000 ms and repeats until the screen is destroyed.
        anim = ValueAnimator.ofFloat(0, 90);
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.setDuration(2000);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float value = (Float)animation.getAnimatedValue();

                // rotate the phone
                phone.setRotation(value);

                // animate the arrow
                if (value < 75) {
                    arrow.setAlpha(1.0f);
                    arrow.setRotation(45 + value / 2);
                } else {
                    arrow.setAlpha(0.0f);
                }

                // animate arc
                arcClip.setLevel(10000 - (int) (Math.sin(value * Math.PI / 180) * 10000));
            }
        });
        anim.start();

        thetaCamera = new ThetaCameraManager(getApplicationContext());
        // Set after the delegate's onCreate, so these defaults replace any floor or room text
        // written earlier in onCreate.
        panoramaInfoManagementUtil.textFloorName.setText(panoramaInfoManagementUtil.getDefaultFloor());
        panoramaInfoManagementUtil.textRoomName.setText(panoramaInfoManagementUtil.getDefaultRoom());
    }

    @Override
    protected boolean isInitEventBus()
    {
        // Tells BaseActivity to use the event bus; theta_deal is this screen's subscriber.
        return true;
    }

    @Override
    public void tweakToast(String msg) {

    }

    @Override
    public void onClick(View v)
    {
        // Dispatches on view id; a click on any registered view not matched below does nothing.
        int id=v.getId();
        if(id==R.id.theta_back)
        {
            if(!isTakePhoto)
            _delegate.onCancel();
        }
        else if(id==R.id.theta_add_floor_bottom)
        {
            panoramaInfoManagementUtil.showAddNewFloorDialog();
        }
        else if (id == R.id.theta_rename_bottom)
        {
            panoramaInfoManagementUtil.showAddNewRoomDialog();
        }
        else if(id == R.id.theta_start_shoot)
        {
            // Both shooting buttons use the same delegate call and differ only in the delay
            // argument, 5 here and 10 below.
            _delegate.takeWithDelay(5);
        }
        else if(id == R.id.theta_time_bottom)
        {
            _delegate.takeWithDelay(10);
        }
        else if(id == R.id.theta_room_bottom)
        {
            if(!isTakePhoto)
            _delegate.onCancel();
        }
        else if(id == R.id.theta_add_floor)
        {
            panoramaInfoManagementUtil.showFloorSelectItems();
        }
        else if(id == R.id.theta_add_room)
        {
            panoramaInfoManagementUtil.showRoomSelectItems();
        }

    }

    /**
     * Built with a null callback, marked no-touch and not closable by an outside touch, so it goes
     * away when another show method here or localdismissDialog dismisses it.
     */
    public void showNoTouchDialog(String s)
    {
        localdismissDialog(oneTouchDialog);
        localdismissDialog(twoTouchDialog);
        if (noTouchDialog == null)
            noTouchDialog = new RemindDialog(this, null);
        noTouchDialog.setNoTouch(true);
        noTouchDialog.setContent(s);
        noTouchDialog.setCanceledOnTouchOutside(false);
        noTouchDialog.show();
    }

    public void showOneTouchDialog(String s)
    {
        localdismissDialog(noTouchDialog);
        localdismissDialog(twoTouchDialog);
        if (oneTouchDialog == null)
        {
            // Its callback dismisses the dialog whatever button type is reported.
            oneTouchDialog = new RemindDialog(this, new RemindDialog.Callback()
            {
                @Override
                public void callback(RemindDialog dialog, int btnType)
                {
                    dialog.dismiss();
                }
            });
        }
        oneTouchDialog.setContent(s);
        oneTouchDialog.setCancleShow(false);
        oneTouchDialog.show();

    }
    public void showTwoTouchDialog(String s, RemindDialog.Callback c)
    {
        localdismissDialog(noTouchDialog);
        localdismissDialog(oneTouchDialog);
        // The callback is bound only when this dialog is first built; a different c passed on
        // later calls is not used.
        if (twoTouchDialog == null)
            twoTouchDialog = new RemindDialog(this, c);
        twoTouchDialog.setCancleShow(true);
        twoTouchDialog.setContent(s);
        twoTouchDialog.show();
    }
    public void localdismissDialog(Dialog dialog)
    {
        // Null check lets callers pass dialogs that were never created.
        if (dialog != null)
        {
            dialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 1211:
                // The next screen depends on the current network type from NetUtils.checktNet;
                // both Insta screens get the same houseId, panoImage and mode extras.
                if(NetUtils.checktNet() == ExtraConstants.WIFI_INSTA)
                {
                    Intent intent = new Intent(ThetaActivity.this,NewInstaActivity.class);
                    intent.putExtra("houseId",getIntent().getStringExtra("houseId"));
                    intent.putExtra("panoImage",getIntent().getSerializableExtra("panoImage"));
                    intent.putExtra("TakePhotoMode",mode);
                    startActivity(intent);
                }

                else if(NetUtils.checktNet() == ExtraConstants.WIFI_INSTA_PRO)
                {

                    Intent intent = new Intent(ThetaActivity.this,InstaProActivity.class);
                    intent.putExtra("houseId",getIntent().getStringExtra("houseId"));
                    intent.putExtra("panoImage",getIntent().getSerializableExtra("panoImage"));
                    intent.putExtra("TakePhotoMode",mode);
                    startActivity(intent);
                }
                else
                {
                    // Any other network type posts "startManualSet", which theta_deal in this
                    // activity receives on the main thread and passes to the delegate.
                    ThetaEvents event = new ThetaEvents("startManualSet");
                    EventBus.getDefault().post(event);
                }
                break;
            default:
                super.onActivityResult(requestCode,resultCode,data);
                break;
        }

    }


    @Override
    protected void onDestroy()
    {
        // The delegate is torn down before the animator stops and before the base class finishes
        // destruction.
        _delegate.onDestroy();
        anim.cancel();
        super.onDestroy();
    }

    @Override
    public void showMessage(final String msg) {

        // Runs on the UI thread so callers on background threads may use it; the Toast is created
        // here only if showToast has not created it already.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (mToast == null)
                {
                    mToast = Toast.makeText(ThetaActivity.this, msg, Toast.LENGTH_LONG);
                    mToast.setGravity(Gravity.CENTER, 0, 0);
                    // center the text itself (works only for 'formatted' toast text)
                    int resid = Resources.getSystem().getIdentifier("message", "id", "android");
                    TextView tv = (TextView) mToast.getView().findViewById(resid);
                    if (tv != null)
                    {
                        tv.setGravity(Gravity.CENTER);
                    }
                }

                if (msg.equals("gyro_tip"))
                {
                } else if (msg.equals("gyro_progress"))
                {
                } else if (msg.equals("gyro_done"))
                {
                } else if (msg.equals("gyro_failed"))
                {
                } else
                {
                }
            }
        });
    }
    @Override
    public String getStringResource(int strID)
    {
        return getResources().getString(strID);
    }
    @Override
    public void cancelToast()
    {
        if(mToast != null)
        {
            // Only hides the toast; the object stays in mToast and is reused by later calls.
            mToast.cancel();
        }
    }

    public int getTakePhotoMode()
    {
        return mode;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void theta_deal(ThetaEvents event)
    {
        Log.e("marlow",event.getEvent());
        // Events arrive on the main thread and only the event string is passed on, so each
        // delegate interprets the strings itself.
        _delegate.thetaHandleBroadcastInfos(event.getEvent());
    }

    @Override
    public void showToast(final int strID)
    {
        // The OK state cancels at once on the caller's thread and resets the timestamp to -1, so
        // the next warning shows without waiting.
        if(strID == R.string.phoneStateOK)
        {
            cancelToast();
            toastStartShowTime[0] = -1;
        }
        else
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // First creation styles the view once with white text on black and centers the
                    // toast; later calls only change its text.
                    if (mToast == null)
                    {
                        mToast = Toast.makeText(ThetaActivity.this, strID, Toast.LENGTH_SHORT);
                        View view = mToast.getView();
                        view.setAlpha(1.0f);
                        view.setBackgroundColor(Color.BLACK);

                        // 设置提示文字图层的颜色
                        TextView tv = (TextView) view.findViewById(android.R.id.message);
                        tv.setTextColor(Color.WHITE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                        {
                            // center the text itself (works only for 'formatted' toast text)
                            view.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        {
                            view.setForegroundGravity(Gravity.CENTER);
                        }
                        mToast.setView(view);
                        // center the toast on the screen
                        mToast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                        toastStartShowTime[0] = System.currentTimeMillis();
                        mToast.show();
                    } else
                    {
                        // A timestamp of -1 means nothing has been shown since the last reset, so
                        // the new text shows immediately.
                        if(toastStartShowTime[0] == -1)
                        {
                            toastStartShowTime[0] = System.currentTimeMillis();
                            mToast.setText(strID);
                            mToast.show();
                        }
                        else if (System.currentTimeMillis() - toastStartShowTime[0] >= 1000)
                        {
                            Log.e("ThetaActivity: ","run: >= 1s");
                            mToast.setText(strID);
                            toastStartShowTime[0] = System.currentTimeMillis();

                            mToast.show();
                        }
                    }


                }
            });
        }


    }


}
