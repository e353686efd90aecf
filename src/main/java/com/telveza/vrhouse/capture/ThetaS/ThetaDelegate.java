/*
 * Runs the capture screen for a 360 camera reached over Wi-Fi. onCreate reads the panorama record
 * and house id from the intent, then either starts the preview or starts a Wi-Fi scan. The preview
 * asks for camera info, starts a session, plays an MJPEG stream into the activity's view, and then
 * shows the battery level. takePhoto stops the preview, stamps location and heading on the image,
 * and has the camera shoot. A background thread then downloads and saves the photo and its
 * thumbnail, hands the result to the web view and closes the activity. Subclasses change behaviour
 * only through the editMode, onOKImageName, onUpdateWebView and onFinished hooks.
 */
package com.telveza.vrhouse.capture.ThetaS;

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

import com.alibaba.fastjson.JSON;
import com.telveza.vrhouse.capture.ExtraConstants;
import com.telveza.vrhouse.capture.ImageProcessor;
import com.telveza.vrhouse.capture.ImageUtils;
import com.telveza.vrhouse.capture.JavaScriptAPI;
import com.telveza.vrhouse.capture.R;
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

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.greenrobot.eventbus.EventBus;

/**
 * Base delegate that holds the per-screen capture state; its subclasses override only the no-op
 * hooks.
 */
class ThetaDelegate
{
    protected ThetaActivity _activity;
    protected ThetaCameraManager _camera;

    /**
     * Both fields are set in onCreate, which must run before takePhoto, because takePhoto
     * dereferences panoImage and builds save paths from houseId.
     */
    protected String houseId;
    protected PanoramaImage panoImage;
    /**
     * Copied from the activity in onCreate; MODE_FIRST resets the space counter before a shot and
     * MODE_CONTINUE increments it.
     */
    private int takePhotoMode;
    /**
     * Passed as the room height to both capture callbacks; nothing in this class assigns it, so it
     * stays 0.
     */
    private int currentRoomHeight = 0;

    public boolean outTimeTake = false;
    /**
     * Used only to cut the thumbnail out of the downsampled panorama.
     */
    private ImageProcessor processor  = new ImageProcessor();

    public ThetaDelegate(ThetaActivity _activity)
    {
        this._activity = _activity;
        _camera = new ThetaCameraManager(_activity.getBaseContext());
    }

    public void onCreate()
    {
        // When no panorama comes with the intent, a placeholder with ID, file name and house id
        // "test" is used so the save paths still resolve.
        panoImage = (PanoramaImage) _activity.getIntent().getSerializableExtra("panoImage");
        houseId = _activity.getIntent().getStringExtra("houseId");

        if (panoImage == null) {
            Log.i("ThetaDelegate", "Create test PanoImageObject");
            panoImage = new PanoramaImage();
            panoImage.ID = "test";
            panoImage.FileName = "test.jpg";
            houseId = "test";
        }
        // The mode is read before the network check because that check may start the preview
        // straight away.
        takePhotoMode = _activity.getTakePhotoMode();
        checkNetworkStateOnTheta();
    }

    public void connect()
    {
        startPreview();
    }

    /**
     * Called on the UI thread once playback starts; the battery level arrives as a fraction and is
     * shown as a truncated percent, e.g. 0.876 gives 87%.
     */
    public void onConnected()
    {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _camera.getBatteryLevel(new ThetaCameraManager.HttpCallback<Double>() {
                    @Override
                    public void callback(final Double content) {
                        _activity.mTVBattery.post(new Runnable() {
                            @Override
                            public void run() {
                                _activity.mTVBattery.setText(_activity.getStringResource(R.string.batteryLevel) + " " + (int)(content * 100) + "%");
                            }
                        });
                    }

                    @Override
                    public void onException(Exception e) {
                        Log.e("ThetaDelegate", "Get Battery Level Failed", e);
                        _activity.mTVBattery.post(new Runnable() {
                            @Override
                            public void run() {
                                // Any failure to read the level is shown as the low-battery text
                                // rather than left blank.
                                _activity.mTVBattery.setText(_activity.getString(R.string.batteryLowLevel));
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Posts to the view, so it can be called from the save thread or from camera callbacks as well
     * as the UI thread.
     */
    protected void showProgress(final String msg)
    {
        _activity.mTvState.post(new Runnable() {
            @Override
            public void run() {
                _activity.mTvState.setText(msg);
            }
        });
    }

    private HandlerThread thread;
    private Handler backgroundHandler;

    /**
     * Creates one "SavePhoto" thread on first use, so posted saves run one at a time off the UI
     * thread; onDestroy quits it.
     */
    private Handler getBackgroundHandler()
    {
        if (backgroundHandler == null) {
            thread = new HandlerThread("SavePhoto");
            thread.start();
            backgroundHandler = new Handler(thread.getLooper());
        }
        return backgroundHandler;
    }

    //take photo
    void takePhoto(){
        // Shoots only on the camera's own Wi-Fi type; otherwise it clears the busy flag and starts
        // a scan, and thetaHandleBroadcastInfos takes over the reconnect.
        if (NetUtils.checktNet() != ExtraConstants.WIFI_RICOH)
        {
            _activity.isTakePhoto = false;
            WifiUtils.startScan(3);
        }else {
            _activity.isTakePhoto = true;
            if (takePhotoMode == ExtraConstants.MODE_CONTINUE) {
                _activity.panoramaInfoManagementUtil.increaseSpaceCount();
            } else if (takePhotoMode == ExtraConstants.MODE_FIRST) {
                _activity.panoramaInfoManagementUtil.resetSpaceCount();
            }

            // The image name is the trimmed room text or, when that is empty, the space count,
            // e.g. count 3 gives "3"; the base onOKImageName ignores it.
            if (takePhotoMode == ExtraConstants.MODE_FIRST || takePhotoMode == ExtraConstants.MODE_CONTINUE) {
                String roomName = _activity.panoramaInfoManagementUtil.textRoomName.getText().toString().trim();
                if (!roomName.equals(null) && !roomName.equals("")) {
                    onOKImageName(roomName);
                } else {
                    onOKImageName("" + _activity.panoramaInfoManagementUtil.getSpaceCount());
                }
            }

            // The preview is stopped before the shot, and the heading is the current sensor yaw at
            // this moment.
            stopPreview();
            setPanoImageLocation();
            panoImage.Heading = VRSensorHelper.getInstance().getRollPitchYawRemapped().yaw;

            // Sensor listening, started during the countdown, is not needed once the heading is
            // taken.
            VRSensorHelper.getInstance().stopSensorListen();

            //**拍照**
            _camera.takePhoto(new ThetaCameraManager.ProgressCallback() {
                @Override
                public void progress(final String content) {
                    showProgress(content);
                }
            }, new ThetaCameraManager.HttpCallback<HttpURLConnection>() {
                @Override
                public void callback(final HttpURLConnection content) {
                    // Download and file work run on the save thread. Any IOException, including a
                    // failed decode, goes to this callback's onException, which tells the user and
                    // leaves the activity open.
                    getBackgroundHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            InputStream input = null;
                            try {
                                Log.e("take remindCallback", "start ");
                                showProgress(_activity.getStringResource(R.string.startLoadImage));
                                input = content.getInputStream();

                                //from camera
                                final int totalKB = (content.getContentLength() / 1000);
                                if (totalKB >= 0) {
                                    final ProgressInputStream progressInput = new ProgressInputStream(input, content.getContentLength());
                                    progressInput.addPropertyChangeListener(new PropertyChangeListener() {
                                        @Override
                                        public void propertyChange(PropertyChangeEvent evt) {
                                            // Shown as, e.g., "1200KB/4500KB ..." after the
                                            // load-image text.
                                            showProgress(_activity.getStringResource(R.string.loadImage) + " " + (progressInput.getTotalNumBytesRead() / 1000) + "KB/" + totalKB + "KB ...");
                                        }
                                    });
                                    input = progressInput;
                                }
                                // The panorama and its thumbnail share the same file name, under
                                // the panorama and thumbnail folders of the house.
                                String fileName = HousePath.getPanoramaImagesPath(houseId) + panoImage.FileName;
                                ImageUtils.saveExifImage(input, fileName);
                                input.close();

                                //Thumbnail
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // BitmapFactory decodes at 1/16 of the width and height, which
                                // keeps memory small; decodeFile returns null for an unreadable
                                // file, and that is turned into an IOException.
                                options.inSampleSize = 16;
                                Bitmap bitmap = BitmapFactory.decodeFile(fileName, options);
                                if (bitmap == null)
                                    throw new IOException(_activity.getStringResource(R.string.failLoadImage));
                                Bitmap thumbnail = (Bitmap) processor.extractThumbnailFromPanoramaImageNormalSize(bitmap);
                                // The large bitmaps are recycled as soon as they are used, since
                                // this can run once per shot.
                                bitmap.recycle();
                                ImageUtils.saveBitmap(thumbnail, HousePath.getThumbnailImagesPath(houseId) + panoImage.FileName, 93);
                                thumbnail.recycle();

                                // The web view callbacks and finish run on the UI thread; the
                                // activity closes with RESULT_CANCELED on both branches.
                                _activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        panoImage.IsFishEyeImage = false;

                                        JavaScriptAPI.getInstance().startWebView(); //跳回webview

                                        // Edit mode sends only the image JSON. Full mode also
                                        // sends a roadmap built from the static road-sign list and
                                        // then runs the onFinished hook.
                                        if (editMode()) {
                                            // edit mode onCaptureEditDoneCallback
                                            JavaScriptAPI.getInstance().onCaptureEditDoneCallback(JSON.toJSONString(panoImage), _activity.panoramaInfoManagementUtil.getDefaultFloor(), currentRoomHeight);
                                        } else {
                                            // full mode onCaptureCallback
                                            Roadmap roadmap = new Roadmap();
                                            roadmap.RoadSigns = RoadSign.s_roadSigns;
                                            JavaScriptAPI.getInstance().onCaptureCallback(JSON.toJSONString(panoImage), JSON.toJSONString(roadmap), _activity.panoramaInfoManagementUtil.getDefaultFloor(), currentRoomHeight);
                                            onFinished();
                                        }
                                        _activity.setResult(Activity.RESULT_CANCELED);
                                        _activity.finish();
                                    }
                                });
                            } catch (IOException e) {
                                onException(e);
                            } finally {
                                // Whether the save succeeds or not, the stream is closed and the
                                // camera connection is released here.
                                if (input != null) {
                                    try {
                                        input.close();
                                    } catch (IOException e) {
                                        Log.e("ThetaCamera", "Close stream failed", e);
                                    }
                                }
                                if (content != null) {
                                    content.disconnect();
                                }
                            }
                        }
                    });
                }

                @Override
                public void onException(Exception e) {
                    Log.e("ThetaDelegate", "Taking Photo Failed", e);
                    _activity.isTakePhoto = false;
                    showProgress(_activity.getStringResource(R.string.takePhotoFail));
                    // The shot stopped the preview; it comes back for the next try.
                    startPreview();
                }
            });
        }
    }

    /**
     * Marks a capture in progress at once. The timer runs one second longer than the count, e.g. 5
     * gives 6000 ms with a tick each second.
     */
    public void takeWithDelay(int seconds)
    {
        _activity.isTakePhoto = true;
        _activity.counterBg.setVisibility(View.VISIBLE);
        _activity.counterText.setText(Integer.toString(seconds));
        new ShotCountDownTimer((seconds + 1)*1000L, 1000L).start();
    }

    /**
     * Shows the countdown, checks that the phone is held still, and then shoots.
     */
    class ShotCountDownTimer extends CountDownTimer
    {
        public ShotCountDownTimer(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
            _activity.counterText.setText(""+(int)(millisUntilFinished/1000));
            // Sensor listening starts when four whole seconds remain, so shake data builds up
            // before the shot; with a delay under four seconds this tick never comes.
            if ((int)(millisUntilFinished/1000) == 4)
                VRSensorHelper.getInstance().startSensorListen(_activity);
        }

        @Override
        public void onFinish()
        {
            _activity.counterBg.setVisibility(View.GONE);
            // If the sensor reports the phone is steady, it shoots at once. Otherwise a blocking
            // dialog is shown and the state is checked again about every 3 s for 10 s.
            if (VRSensorHelper.getInstance().toCheckState()){
                takePhoto();
                VRSensorHelper.getInstance().stopSensorListen();
            }else {
                _activity.showNoTouchDialog(_activity.getStringResource(R.string.stil_check_shake));
                new CountDownTimer(10000L, 3000L) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        if(VRSensorHelper.getInstance().toCheckState()){
                            takePhoto();
                            VRSensorHelper.getInstance().stopSensorListen();
                            _activity.localdismissDialog(_activity.noTouchDialog);
                            this.cancel();
                        }
                        // Shake data is cleared after each check, so each 3-second window is
                        // judged on its own.
                        VRSensorHelper.getInstance().clearShakeData();
                    }

                    @Override
                    public void onFinish() {
                        // If the phone never became steady in 10 s, listening stops, the busy flag
                        // is cleared and a one-button dialog tells the user.
                        VRSensorHelper.getInstance().stopSensorListen();
                        _activity.isTakePhoto = false;
                        _activity.showOneTouchDialog(_activity.getStringResource(R.string.confirm_no_shake));
                    }
                }.start();
            }
        }
    }

    /**
     * Stops the preview and the camera session, then lets the save thread finish what is already
     * queued before it quits.
     */
    public void onDestroy()
    {
        stopPreview();
        _camera.stopSession();
        if (thread != null) thread.quitSafely();
    }

    /**
     * Any running preview is stopped first. Info, session and play are chained callbacks run off
     * the UI thread. Each failure is only logged, so on error the preview simply stays blank.
     */
    protected void startPreview()
    {//Starts previewing
        stopPreview();
        new Thread(new Runnable() {
            @Override
            public void run() {
                _camera.getInfo(new ThetaCameraManager.HttpCallback<String>() {
                    @Override
                    public void callback(final String content) {
                        Log.e("ThetaDelegate", "Get Info success: " + content);
                        _camera.startSession(new ThetaCameraManager.HttpCallback<String>() {
                            @Override
                            public void callback(String content) {
                                _camera.play(new ThetaCameraManager.HttpCallback<InputStream>() {
                                    @Override
                                    public void callback(final InputStream content) {
                                        _activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The stream is wrapped and attached on the UI
                                                // thread because it drives the preview view.
                                                MjpegInputStream mjpegInputStream = new MjpegInputStream(content);
                                                _activity.mPreview.setSource(mjpegInputStream);
                                                _activity.mPreview.startPlayback();
                                                onConnected();
                                            }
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

    /**
     * The camera is stopped at once, but the view's playback is stopped on a separate thread, so
     * the call returns without waiting.
     */
    protected void stopPreview()
    {
        _camera.stop();
        new Thread(new Runnable() {
            @Override
            public void run() {
                _activity.mPreview.stopPlayback();
            }
        }).start();
    }

    /**
     * Chooses the edit-done callback in takePhoto; only the edit subclass returns true.
     */
    protected boolean editMode()
    {
        return false;
    }

    /**
     * Receives the trimmed room name or the space count before each shot; the first and continue
     * subclasses store it as the image name.
     */
    public void onOKImageName(String imageName)
    {

    }

    /**
     * Runs first in onCancel; the edit and retry subclasses send their cancel callbacks here.
     */
    protected void onUpdateWebView(){

    }

    public void onCancel()
    {
        onUpdateWebView();
        stopPreview();
        _activity.finish();
    }

    /**
     * Runs only after a full-mode capture has sent its callback; the first-shot subclass starts
     * road-sign and step tracking here.
     */
    protected void onFinished()
    {
    }

    /**
     * Button 1 opens the system settings with request code 1211, and button 0 closes the screen;
     * any other index does nothing.
     */
    private RemindDialog.Callback remindCallback = new RemindDialog.Callback() {
        @Override
        public void callback(RemindDialog dialog, int index) {
            if (index == 1) {//jump to settings page
                _activity.startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 1211);
            } else if (index == 0) {
                _activity.finish();
            }
        }
    };

    /**
     * Each broadcast string moves the Wi-Fi flow on a step: permission leads to a scan, a finished
     * scan to auto-connect, and a finished connect to a sticky startPreview event. Unknown strings
     * are ignored.
     */
    public void thetaHandleBroadcastInfos(String what) {
        if (what.equals("getLocationPermission")) {
            WifiUtils.startScan(3);
        } else if (what.equals("switchNetwork") || what.equals("scaningWifi") || what.equals("connectingWifi")) {
            _activity.showNoTouchDialog(_activity.getStringResource(R.string.connectCamera));
        } else if (what.equals("scanWifiTimeout")) {
            _activity.showTwoTouchDialog(_activity.getStringResource(R.string.scanWifiTimeout), remindCallback);
        } else if (what.equals("finishScanWifi")) {
            WifiUtils.autoConnectTakePhotoDevices(2);
        } else if (what.equals("connectFinish")) {
            _activity.showNoTouchDialog(_activity.getStringResource(R.string.connectCameraSuccess));
            // The success message is dismissed right after it is shown, so this step leaves no
            // dialog open.
            _activity.localdismissDialog(_activity.noTouchDialog);
            EventBus.getDefault().postSticky(new ThetaEvents("startPreview"));
        } else if (what.equals("matchNetFail")) {
            _activity.showTwoTouchDialog(_activity.getStringResource(R.string.connectCameraFailTheta), remindCallback);
        } else if (what.equals("startManualSet")) {
            WifiUtils.checkNetAfterManualSwitch(3);
        } else if (what.equals("startPreview")) {
            startPreview();
        }
    }

    /**
     * The preview starts on either camera Wi-Fi type, but takePhoto itself accepts only
     * WIFI_RICOH.
     */
    public void checkNetworkStateOnTheta() {
        if (NetUtils.checktNet() == ExtraConstants.WIFI_RICOH || NetUtils.checktNet() == ExtraConstants.WIFI_INSTA) {
            startPreview();
        } else {
            WifiUtils.startScan(3);
        }
    }

    /**
     * Stamps the current latitude and longitude, or 0 and 0 when there is no location helper or
     * fix. Each call also appends the location to the activity's list, so that list grows by one
     * for each shot.
     */
    public void setPanoImageLocation() {
        GeoLocationObject location = new GeoLocationObject();
        Location currentLocation = null;

        if (_activity.locationUtils == null) {
            Log.e("ThetaDelegate", "setPanoImageLocation: locationUtils = null");
        } else {
            currentLocation = _activity.locationUtils.getCurrentLocation();
        }
        if (currentLocation != null) {
            location.Latitude = currentLocation.getLatitude();
            location.Longitude = currentLocation.getLongitude();
        } else {
            location.Latitude = 0;
            location.Longitude = 0;
        }
        panoImage.GeoLocation = location;
        _activity.imageLocations.add(location);
    }

}
