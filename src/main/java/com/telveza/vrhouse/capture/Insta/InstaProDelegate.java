/*
 * Runs one panorama capture with an Insta360 Pro camera over Wi-Fi for the capture activity. It
 * checks the network, starts an MJPEG live preview, and after a countdown takes a shot once
 * VRSensorHelper's state check passes. The image is streamed from the camera into the house's
 * panorama folder on one background thread, and a downscaled copy is saved as a thumbnail. The
 * image record is then handed as JSON to the web layer and the activity closes. Subclasses change
 * this flow only through the hooks onOKImageName, onFinished, editMode and onUpdateWebView.
 */
package com.telveza.vrhouse.capture.Insta;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.telveza.vrhouse.capture.ExtraConstants;
import com.telveza.vrhouse.capture.ImageProcessor;
import com.telveza.vrhouse.capture.ImageUtils;
import com.telveza.vrhouse.capture.JavaScriptAPI;
import com.telveza.vrhouse.capture.R;
import com.telveza.vrhouse.capture.ThetaS.MjpegInputStream;
import com.telveza.vrhouse.capture.VRSensorHelper;
import com.telveza.vrhouse.capture.eventbus.ThetaEvents;
import com.telveza.vrhouse.capture.model.GeoLocationObject;
import com.telveza.vrhouse.capture.model.PanoramaImage;
import com.telveza.vrhouse.capture.model.RoadSign;
import com.telveza.vrhouse.capture.model.Roadmap;
import com.telveza.vrhouse.capture.utils.HousePath;
import com.telveza.vrhouse.capture.utils.NetUtils;
import com.telveza.vrhouse.capture.utils.ProgressInputStream;
import com.telveza.vrhouse.capture.utils.WifiUtils;
import com.telveza.vrhouse.capture.widget.RemindDialog;

import org.greenrobot.eventbus.EventBus;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

class InstaProDelegate {

    protected InstaProActivity _activity;
    protected InstaProCameraManager _camera;

    public InstaProDelegate(InstaProActivity activity) {
        _activity = activity;
        // The camera manager is built from the activity's base context and lives as long as this
        // delegate.
        _camera = new InstaProCameraManager(activity.getBaseContext());
    }

    /**
     * Filled in during capture with name, location, heading and fish-eye flag, then serialized to
     * JSON for the web layer; its FileName names both the saved panorama and its thumbnail.
     */
    protected PanoramaImage panoImage;
    protected String houseId;

    public void onCreate() {
        // Both values come from the starting intent; when there is no panoImage extra, a
        // placeholder record and house "test" are used so the screen still works.
        panoImage = (PanoramaImage)_activity.getIntent().getSerializableExtra("panoImage");
        houseId = _activity.getIntent().getStringExtra("houseId");

        if (panoImage == null)
        {
            Log.i("ThetaDelegate", "Create test PanoImageObject");
            panoImage = new PanoramaImage();
            panoImage.ID = "test";
            panoImage.FileName = "test.jpg";
            houseId = "test";
        }
        // Cached for takePhoto, which branches on it to update the space count and name the image.
        takePhotoMode = _activity.getTakePhotoMode();
        checkNetworkStateOnTheta();
    }

    public void onConnected() {

        // The request is issued from the UI thread, but the reply may arrive on another thread, so
        // each result is posted to the text view. The level is a fraction: 0.87 shows "87%", and
        // the int cast truncates, so 0.875 also shows 87%.
        _activity.runOnUiThread(() -> _camera.getBatteryLevel(new InstaProCameraManager.HttpCallback<Double>() {
            @Override
            public void callback(Double level) {
                _activity.mTVBattery.post(() -> _activity.mTVBattery.setText(_activity.getStringResource(R.string.batteryLevel) + " " + (int) (level.doubleValue()*100) + "%"));
            }

            @Override
            public void onException(Exception e) {

                // A failed read shows the low-battery text instead of a level.
                Log.e("instaProDelegate", "Get Battery Level Failed", e);
                _activity.mTVBattery.post(new Runnable() {
                    @Override
                    public void run() {
                        _activity.mTVBattery.setText(_activity.getString(R.string.batteryLowLevel));
                    }
                });

            }
        }));
    }

    /**
     * Room height sent to the web layer with every capture result.
     */
    int currentRoomHeight = 0;


    @SuppressLint("NewApi")
    protected void showProgress(final String progress) {
        _activity.mTvState.post(() -> _activity.mTvState.setText(progress));
    }

    private Handler backgroundHandler;
    private HandlerThread thread;
    private CountDownTimer countdown;

    /**
     * Creates the SavePhoto thread lazily on first use. Every later save reuses it, so posted
     * saves run one at a time in order. onDestroy quits it.
     */
    final Handler getBackgroundHandler() {
        if (backgroundHandler == null) {


            thread = new HandlerThread("SavePhoto");
            thread.start();
            backgroundHandler = new Handler(thread.getLooper());

        }
        return backgroundHandler;
    }


    public boolean outTimeTake = false;
    ImageProcessor processor = new ImageProcessor();
    /**
     * Order matters here. The space count and name are set first. The preview is stopped, and
     * location and heading are stamped on panoImage. The yaw is read before the sensors stop
     * listening.
     */
    void takePhoto() {


        _activity.isTakePhoto = true;

        // MODE_CONTINUE bumps the space count for a new room, MODE_FIRST restarts it, and other
        // modes leave it as it is.
        if (takePhotoMode == ExtraConstants.MODE_CONTINUE)
            _activity.panoramaInfoManagementUtil.increaseSpaceCount();
        else if (takePhotoMode == ExtraConstants.MODE_FIRST)
            _activity.panoramaInfoManagementUtil.resetSpaceCount();



        if (takePhotoMode == ExtraConstants.MODE_FIRST || takePhotoMode == ExtraConstants.MODE_CONTINUE) {

            String roomName = _activity.panoramaInfoManagementUtil.textRoomName.getText().toString().trim();

            // An empty room field falls back to the space count, so the third space is named "3".
            if (roomName.equals(null) || roomName.equals("")) {
                roomName = "" + _activity.panoramaInfoManagementUtil.getSpaceCount();
            }
            // The base class ignores the name; the first and continue delegates store it on
            // panoImage.
            onOKImageName(roomName);

        }

        stopPreview();
        setPanoImageLocation();
        panoImage.Heading = VRSensorHelper.getInstance().getRollPitchYawRemapped().yaw;
        VRSensorHelper.getInstance().stopSensorListen();



        // showProgress doubles as the camera's progress reporter, and tells of a failure too.
        _camera.takePhoto(this::showProgress, new InstaProCameraManager.HttpCallback<HttpURLConnection>() {
            @Override
            public void callback(HttpURLConnection connection) {
                // Save photo in background thread

                getBackgroundHandler().post( () -> {
                    InputStream inputStream = null;
                    Log.e("take remindCallback", "start ");
                    try {
                        showProgress(_activity.getStringResource(R.string.startLoadImage));
                        inputStream = connection.getInputStream();


                        // Size in thousands of bytes for the progress text: 2,500,000 bytes gives
                        // 2500, and integer division drops the remainder.
                        final int totalKB = connection.getContentLength()/1000;
                        if (totalKB >= 0) {
                            // Each read fires a change event that rewrites the progress as bytes
                            // read so far over the total, both in KB.
                            final ProgressInputStream progressStream = new ProgressInputStream(inputStream, connection.getContentLength());
                            progressStream.addPropertyChangeListener(new PropertyChangeListener() {
                                @Override
                                public void propertyChange(PropertyChangeEvent event) {
                                    showProgress(_activity.getStringResource(R.string.loadImage) + " " +
                                            (progressStream.getTotalNumBytesRead() / 1000L) + "KB/" + totalKB + "KB ...");
                                }
                            });
                            inputStream = progressStream;
                        }

                        // save image to sdcard
                        String imageFilePath = HousePath.getPanoramaImagesPath(houseId) + panoImage.FileName;

                        // The file must be fully written before it is decoded below.
                        ImageUtils.saveExifImage(inputStream, imageFilePath);
                        inputStream.close();

                        BitmapFactory.Options option = new BitmapFactory.Options();
                        // Decodes at one sixteenth of the width and height, which is one 256th of
                        // the pixels. That is enough for a thumbnail and uses far less memory than
                        // the full panorama.
                        option.inSampleSize = 16;

                        Bitmap bitmap = BitmapFactory.decodeFile(imageFilePath, option);

                        // Routed to onException below, which tells the user. The activity stays open.
                        if (bitmap==null)throw new IOException(_activity.getStringResource(R.string.failLoadImage));

                        // create thumbnail and save
                        Bitmap thumBitmap = (Bitmap)processor.extractThumbnailFromPanoramaImageNormalSize(bitmap);
                        // The source bitmap is not used after the thumbnail is made, so its memory
                        // is released straight away.
                        bitmap.recycle();
                        String thumbailImageFilePath = HousePath.getThumbnailImagesPath(houseId) + panoImage.FileName;
                        ImageUtils.saveBitmap(thumBitmap, thumbailImageFilePath, 93);
                        thumBitmap.recycle();

                        // The web callbacks and finishing the activity run on the UI thread.
                        _activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                panoImage.IsFishEyeImage = false;
                                JavaScriptAPI.getInstance().startWebView();
                                // Edit delegates report an edited capture. All others send the
                                // image plus the current road signs wrapped in a roadmap, then run
                                // onFinished.
                                if (editMode()) {
                                    JavaScriptAPI.getInstance().onCaptureEditDoneCallback(JSON.toJSONString(panoImage),
                                            _activity.panoramaInfoManagementUtil.getDefaultFloor() ,
                                            currentRoomHeight);
                                } else {
                                    Roadmap roadmap = new Roadmap();
                                    roadmap.RoadSigns = RoadSign.s_roadSigns;
                                    JavaScriptAPI.getInstance().onCaptureCallback(JSON.toJSONString(panoImage), JSON.toJSONString(roadmap),
                                            _activity.panoramaInfoManagementUtil.getDefaultFloor(),currentRoomHeight);
                                    onFinished();
                                }
                                // The activity closes after either callback.
                                _activity.setResult(Activity.RESULT_CANCELED);
                                _activity.finish();
                            }
                        });


                    } catch (IOException e) {
                        onException(e);

                    } finally {
                        // Runs on success and on failure, so the stream is closed and the
                        // connection is dropped either way.
                        if (inputStream != null) {
                            try { inputStream.close(); } catch (IOException e) { Log.e("ThetaCamera", "Close stream failed", e); }
                        }

                        if (connection != null) connection.disconnect();
                    }
                });
            }

            @Override
            public void onException(Exception e) {
                Log.e("ThetaDelegate", "Taking Photo Failed", e);
                // Clears the flag set at the start of takePhoto so another shot can be started.
                _activity.isTakePhoto = false;
                showProgress(_activity.getStringResource(R.string.takePhotoFail));
                // The shot stopped the preview; it comes back for the next try.
                startPreview();
            }
        });
    }

    /**
     * Shows the counter and runs the timer for one second more than delayTime: a delay of 5 gives
     * a 6000 ms timer ticking every 1000 ms, and the shot is tried in onFinish. The timer is kept
     * in countdown so onDestroy can cancel it.
     */
    public void takeWithDelay(int delayTime) {
        _activity.isTakePhoto = true;

        _activity.counterBg.setVisibility(View.VISIBLE);
        _activity.counterText.setText(Integer.toString(delayTime));

        countdown = new MyCountDownTimer((delayTime + 1) * 1000L, 1000L).start();

    }

    /**
     * Cancelling the countdown keeps a pending timer from calling takePhoto after teardown.
     * quitSafely lets saves that are already due finish and drops later ones.
     */
    public void onDestroy() {
        stopPreview();
        _camera.stopSession();
        if (countdown != null) {
            countdown.cancel();
        }
        if (thread != null) {
            thread.quitSafely();
        }
    }

    /**
     * Any running preview is stopped first. The getInfo, startSession and play calls are chained
     * on a new thread, each starting only after the previous one succeeds. Failures are only
     * logged, so the preview stays blank until startPreview is called again.
     */
    protected void startPreview() {
        stopPreview();

        new Thread(new Runnable() {
            @Override
            public void run() {
                _camera.getInfo(new InstaProCameraManager.HttpCallback<String>() {
                    @Override
                    public void callback(String info) {
                        Log.e("ThetaDelegate", "Get Info success: " + info);
                                _camera.startSession(new InstaProCameraManager.HttpCallback<String>() {
                                    @Override
                                    public void callback(String reply) {
                                         _camera.play(new InstaProCameraManager.HttpCallback<InputStream>() {
                                             @Override
                                             public void callback(final InputStream stream) {
                                                 // The stream is wrapped as MJPEG and attached to the
                                                 // preview view on the UI thread; the battery level
                                                 // is then read through onConnected.
                                                 _activity.runOnUiThread(() -> {
                                                     MjpegInputStream mjpegInputStream = new MjpegInputStream(stream);
                                                     _activity.mPreview.setSource(mjpegInputStream);
                                                     _activity.mPreview.startPlayback();
                                                     _activity.mTvState.setText(R.string.already_connect_insta360);
                                                     onConnected();
                                                 });
                                             }

                                             @Override
                                             public void onException(Exception e) {
                                                 Log.e("ThetaDelegate", "Play failed", e);
                                             }
                                         });
                                    }

                                    @Override
                                    public void onException(Exception e) {
                                        Log.e("ThetaDelegate", "Start Session Failed", e);
                                    }
                                });
                    }

                    @Override
                    public void onException(Exception e) {
                        Log.e("ThetaDelegate", "Get Info Failed", e);
                    }

                });

            }
        }).start();
    }

    protected void stopPreview() {
        // The camera is stopped on the calling thread, while stopping playback runs on its own
        // thread so the caller does not wait for it.
        _camera.stop();
        new Thread(new Runnable() {
            @Override
            public void run() {
                _activity.mPreview.stopPlayback();
            }
        }).start();
    }

    public void onCancel() {
        // Subclasses tell the web layer about the cancel before the preview stops and the activity
        // closes.
        onUpdateWebView();
        stopPreview();
        _activity.finish();
    }

    /**
     * Hook: the base class sends nothing; the edit and retry delegates report their cancel.
     */
    protected void onUpdateWebView() {

    }

    private int takePhotoMode;
    /**
     * Hook: the base class drops the name.
     */
    public void onOKImageName(String imageName) {

    }

    /**
     * Hook run after a non-edit capture is reported.
     */
    protected void onFinished() {
        // do nothing
    }

    /**
     * Hook that picks the edit callback in takePhoto; true only for the edit delegate.
     */
    protected boolean editMode() {
        return false;
    }



    // Reacts to Wi-Fi connection progress broadcasts
    public void thetaHandleBroadcastInfos(String message){
        if(message.equals("getLocationPermission")){
            // Each message is one step of connecting to the camera's Wi-Fi; unknown messages are
            // ignored.
            WifiUtils.startScan(3);
        }else if(message.equals("switchNetwork") || message.equals("scaningWifi") || message.equals("connectingWifi")){
            _activity.showNoTouchDialog(_activity.getStringResource(R.string.connectCamera));
        }else if(message.equals("scanWifiTimeout")){
            _activity.showTwoTouchDialog(_activity.getStringResource(R.string.scanWifiTimeout), remindCallback);
        }else if(message.equals("finishScanWifi")){
            WifiUtils.autoConnectTakePhotoDevices(2);
        }else if(message.equals("connectFinish")){
            // The success text is shown and then the no-touch dialog is dismissed. The sticky
            // event stays with EventBus, so a subscriber registering later still receives it.
            _activity.showNoTouchDialog(_activity.getStringResource(R.string.connectCameraSuccess));
            _activity.localdismissDialog(_activity.noTouchDialog);
            EventBus.getDefault().postSticky( new ThetaEvents("startPreview"));
        }
        else if(message.equals("matchNetFail")){
            _activity.showTwoTouchDialog(_activity.getStringResource(R.string.connectCameraFailTheta), remindCallback);
        }else if(message.equals("startManualSet")){
            WifiUtils.checkNetAfterManualSwitch(3);
        }else if(message.equals("startPreview")){
            startPreview();
        }
    }

    private RemindDialog.Callback remindCallback = new RemindDialog.Callback() {
        @Override
        public void callback(RemindDialog dialog, int which) {
            // Choice 1 opens system settings with request code 1211 so the user can join the
            // camera's network by hand; choice 0 closes the activity.
            if (which == 1) {
                // open system settings
                _activity.startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 1211);
            }else if (which == 0){
                _activity.finish();
            }
        }
    };


    public void checkNetworkStateOnTheta(){
        // The preview starts only on the camera's Wi-Fi; on any other network a toast is shown and
        // nothing starts.
        if (NetUtils.checktNet() == ExtraConstants.WIFI_INSTA_PRO)
            startPreview();
        else
            Toast.makeText(_activity,"请连接insta360pro",Toast.LENGTH_SHORT).show();
    }

    public void setPanoImageLocation() {

        GeoLocationObject geoLocation = new GeoLocationObject();
        Location current = null;
        if (_activity.locationUtils == null)
            Log.e("ThetaDelegate", "setPanoImageLocation: locationUtils = null");
        else
            current = _activity.locationUtils.getCurrentLocation();
        // Without a location helper or a fix, the coordinates fall back to 0.0, 0.0.
        if (current != null) {
            geoLocation.Latitude = current.getLatitude();
            geoLocation.Longitude = current.getLongitude();
        } else {
            // use default parameters
            geoLocation.Latitude = 0.0;
            geoLocation.Longitude = 0.0;
        }
        panoImage.GeoLocation = geoLocation;
        // Each call adds one entry, so the activity's list grows by one per shot.
        _activity.imageLocations.add(geoLocation);
    }

    /**
     * Drives the visible countdown before a delayed shot.
     */
    class MyCountDownTimer extends CountDownTimer {

        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

            // Shows the whole seconds left, truncated: 3999 ms shows 3.
            _activity.counterText.setText("" + (int)(millisUntilFinished/1000));

            // Sensor listening starts on the tick that reads 4, so data has built up before
            // onFinish checks it; a delay below 4 skips this branch.
            if ((int)(millisUntilFinished/1000) == 4) {
                VRSensorHelper.getInstance().startSensorListen(_activity);
            }

        }

        @Override
        public void onFinish() {
            _activity.counterBg.setVisibility(View.GONE);
            // When the check passes, the photo is taken at once; otherwise a dialog is shown and a
            // second timer retries.
            if (VRSensorHelper.getInstance().toCheckState()) {
                takePhoto();
                VRSensorHelper.getInstance().stopSensorListen();
            }else {
                _activity.showNoTouchDialog(_activity.getStringResource(R.string.stil_check_shake));
                // Retries for up to 10 s, checking about every 3 s.
                countdown = new CountDownTimer(10000, 3000){
                    public void onTick(long millisUntilFinished)
                    {
                        if (VRSensorHelper.getInstance().toCheckState()) {
                            takePhoto();
                            VRSensorHelper.getInstance().stopSensorListen();
                            _activity.localdismissDialog(_activity.noTouchDialog);
                            this.cancel();
                        }
                        // Shake data is cleared on every tick so each check judges only the
                        // readings since the previous tick.
                        VRSensorHelper.getInstance().clearShakeData();
                    }
                    public void onFinish() {
                        // After 10 s without a passing check, the sensors stop and the user is
                        // asked to confirm; no photo is taken.
                        VRSensorHelper.getInstance().stopSensorListen();
                        _activity.showOneTouchDialog(_activity.getStringResource(R.string.confirm_no_shake));
                    }
                }.start();
            }
        }
    }
}
