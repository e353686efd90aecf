/*
 * Drives one panorama capture for a house on a camera opened over an AP link, from countdown to
 * handing the result to the web view. takeWithDelay counts down on a Timer and, if SensorLisener
 * reports the phone steady, calls takePhoto. takePhoto names the image, stamps location and
 * heading, and asks InstaCameraManager to shoot. Each downloaded picture is saved on one
 * background thread into imageArray, and getTargetImage exports those paths into a single merged
 * image. It then writes a thumbnail, sends the image and roadmap as JSON through JavaScriptAPI and
 * finishes the activity. panoImage and imageArray are the state shared along this path.
 */
package com.telveza.vrhouse.capture.Insta;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.telveza.vrhouse.capture.ExtraConstants;
import com.telveza.vrhouse.capture.ImageProcessor;
import com.telveza.vrhouse.capture.ImageUtils;
import com.telveza.vrhouse.capture.JavaScriptAPI;
import com.telveza.vrhouse.capture.R;
import com.telveza.vrhouse.capture.SensorLisener;
import com.telveza.vrhouse.capture.StepTracker;
import com.telveza.vrhouse.capture.model.GeoLocationObject;
import com.telveza.vrhouse.capture.model.PanoramaImage;
import com.telveza.vrhouse.capture.model.RoadSign;
import com.telveza.vrhouse.capture.model.Roadmap;
import com.telveza.vrhouse.capture.utils.HousePath;
import com.telveza.vrhouse.capture.utils.ProgressInputStream;
import com.telveza.vrhouse.capture.widget.RemindDialog;

import insta360.arashivision.com.sdk.support.SDKApi;
import insta360.arashivision.com.sdk.support.work.LocalWork;
import insta360.arashivision.com.sdk.support.work.OneWork;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Timer;
import java.util.TimerTask;

public class InstaDelegate {

    /**
     * Metadata for the image being shot, taken from the intent; takePhoto and setPanoImageLocation
     * fill in name, heading and location before it is sent as JSON.
     */
    protected PanoramaImage panoImage;
    protected String houseId;
    NewInstaActivity mActivity;
    protected InstaCameraManager mCamera;

    private Handler backgroundHandler;
    private HandlerThread thread;
    private Timer countdown;
    private int currentRoomHeight = 0;
    /**
     * Paths of the saved source pictures, passed in index order to LocalWork for the merge; only
     * the background thread writes them.
     */
    private String[] imageArray = new String[3];
    private ImageProcessor processor = new ImageProcessor();

    /**
     * Set when the countdown reaches zero while the sensors still report the phone as not ready,
     * so no photo was taken.
     */
    public boolean outTimeTake = false;


    public InstaDelegate(NewInstaActivity activity) {
        mActivity = activity;

        mCamera = new InstaCameraManager(mActivity.getApplicationContext());

        // Without a panoImage extra a placeholder with ID "test" and file "test.jpg" is used, so
        // the save paths below still resolve under house "test".
        panoImage = (PanoramaImage) mActivity.getIntent().getSerializableExtra("panoImage");
        houseId = mActivity.getIntent().getStringExtra("houseId");
        if (panoImage == null) {
            panoImage = new PanoramaImage();
            panoImage.ID = "test";
            panoImage.FileName = "test.jpg";
            houseId = "test";
        }

        // Name is cleared so it is set afresh in takePhoto; in modes other than first or continue
        // it stays null.
        panoImage.Name = null;

        // 以 AP 连接方式打开相机
        SDKApi.getInstance().openCamera(mActivity.getApplicationContext(), SDKApi.ConnectBy.AP);
    }

    public void onCancel() {
        // In continue mode leaving means ending the whole capture session, so the user must
        // confirm; only position 1 reports completion, stops step tracking and closes.
        if (mActivity.mode == ExtraConstants.MODE_CONTINUE) {
            mActivity.showTwoTouchDialog(mActivity.getStringResource(R.string.finish_image_desc), new RemindDialog.Callback() {
                @Override
                public void callback(RemindDialog dialog, int position) {
                    if (position == 1) {
                        JavaScriptAPI.getInstance().onCaptureDoneCallback();
                        StepTracker.stop();
                        mActivity.finish();
                    }
                }
            });
        } else {
            mActivity.finish();
        }
    }

    // 开启预览流
    protected void startPreview() {
        SDKApi.getInstance().startPreviewStream();
    }

    /**
     * Cancelling the countdown stops a pending shot after the screen goes away, and quitSafely
     * ends the save thread once the messages already due have run.
     */
    public void onDestroy() {
        // 关闭 AP 连接的相机
        SDKApi.getInstance().closeCamera(SDKApi.ConnectBy.AP);
        if (countdown != null) {
            countdown.cancel();
        }
        if (thread != null) {
            thread.quitSafely();
        }
    }


    public void takeWithDelay(int delaySeconds) {
        // Steadiness checking starts before the countdown so that isReady2Photo has a value by the
        // time the count reaches zero.
        SensorLisener.start(mActivity,mActivity, ExtraConstants.To_CHECK_PHONE_STATE);
        SensorLisener.beforePhoto = true;
        mActivity.isTakePhoto = true;
        mActivity.counterBg.setVisibility(View.VISIBLE);
        mActivity.counterText.setText(Integer.toString(delaySeconds));

        //开始拍照计时
        final Timer timer = new Timer();
        countdown = timer;
        // The first tick comes one second after the call and then one every second, each moved to
        // the UI thread because it touches views. With delaySeconds 5 the ticks show 4, 3, 2, 1,
        // 0, so the shot comes about five seconds later.
        timer.scheduleAtFixedRate(new TimerTask() {
            private int count = delaySeconds;

            @Override
            public void run() {
                mActivity.runOnUiThread(() -> {
                    count--;
                    // The sensor preparation step runs at count 4, which is reached only when
                    // delaySeconds is at least 5.
                    if(count == 4) {
                        SensorLisener.toPrepareBeforePhoto();
                    }
                    mActivity.counterText.setText(Integer.toString(count));
                    if (count == 0) {
                        mActivity.counterBg.setVisibility(View.GONE);
                        // Cancelling the timer stops the countdown and ends its thread.
                        timer.cancel();
                        SensorLisener.beforePhoto = false;
                        if(SensorLisener.isReady2Photo) {
                            takePhoto();
                        } else {
                            outTimeTake = true;
                            mActivity.showNoTouchDialog(mActivity.getString(R.string.stil_check_shake));
                        }
                    }
                });
            }
        }, 1000, 1000);
    }

    public void takePhoto() {
        // Continue mode adds one to the room count and first mode resets it, so a room without a
        // typed name is named by its position in the session.
        if (mActivity.mode == ExtraConstants.MODE_CONTINUE) {
            mActivity.panoramaInfoManagementUtil.increaseSpaceCount();
        } else if (mActivity.mode == ExtraConstants.MODE_FIRST) {
            mActivity.panoramaInfoManagementUtil.resetSpaceCount();
        }

        if (mActivity.mode == ExtraConstants.MODE_FIRST || mActivity.mode == ExtraConstants.MODE_CONTINUE) {
            String roomName = mActivity.panoramaInfoManagementUtil.textRoomName.getText().toString().trim();
            if (!roomName.equals(null) && !roomName.equals("")) {
                panoImage.Name = roomName.trim();
            } else {
                panoImage.Name = mActivity.panoramaInfoManagementUtil.getSpaceCount() + "";
            }
        }
        //panoImage Location Set
        setPanoImageLocation();
        // The heading is the remapped yaw read at the moment of shooting.
        panoImage.Heading = SensorLisener.getInstance().getRollPictchYawRemapped().yaw;

        // 拍照 获取图片
        mCamera.takePhoto(new InstaCameraManager.ProgressCallback() {
            @Override
            public void progress(String text) {
                showProgress(text);
            }
        }, new InstaCameraManager.HttpDownLoadCallback<HttpURLConnection>() {
            @Override
            public void callback(final HttpURLConnection conn, final int picIndex) {

                // All downloads are queued on the single "SavePhoto" thread, so they are saved one
                // after another, in the order the callbacks post them.
                getBackgroundHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("take remindCallback", "start ");
                        InputStream is = null;
                        try {
                            showProgress(mActivity.getStringResource(R.string.startLoadImage));
                            is = conn.getInputStream();
                            // The size is turned into KB by integer division for the progress
                            // text, e.g. 2,500,000 bytes gives 2500.
                            final int total = conn.getContentLength() / 1000;
                            if (total >= 0) {
                                // Wrapping the stream lets each read fire a property change, which
                                // updates the "read/total KB" text on the state view.
                                final ProgressInputStream pis = new ProgressInputStream(is, conn.getContentLength());

                                pis.addPropertyChangeListener(new PropertyChangeListener() {
                                    public void propertyChange(PropertyChangeEvent evt) {
                                        showProgress(mActivity.getStringResource(R.string.loadImage) + " "+(pis.getTotalNumBytesRead() / 1000) + "KB/" + total + "KB ...");
                                    }
                                });
                                is = pis;
                            }

                            // Each source picture gets its index as a prefix, e.g. index 1 with
                            // FileName "a.jpg" gives "1_a.jpg"; the merged image later takes the
                            // unprefixed name in the same folder.
                            String path = HousePath.getPanoramaImagesPath(houseId) + picIndex + "_" + panoImage.FileName;
                            ImageUtils.saveExifImage(is, path);
                            is.close();
                            // Index 3 is stored in slot 0 and index 2 in slot 2, and both start a
                            // merge into the unprefixed path; any other index goes into its own
                            // slot with no merge.
                            if (picIndex == 3) {
                                imageArray[0] = path;
                                String mergedPath = HousePath.getPanoramaImagesPath(houseId) + panoImage.FileName;
                                getTargetImage(mergedPath);
                            } else if(picIndex == 2) {
                                imageArray[2] = path;
                                String mergedPath = HousePath.getPanoramaImagesPath(houseId) + panoImage.FileName;
                                getTargetImage(mergedPath);
                            } else {
                                imageArray[picIndex] = path;
                            }
                        } catch (IOException e) {
                            onException(e);
                        } finally {
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException e) {
                                    Log.e("ThetaCamera", "Close stream failed", e);
                                }
                            }
                            if (conn != null) {
                                conn.disconnect();
                            }
                        }
                    }
                });

            }

            @Override
            public void onException(Exception e) {
                Log.e("ThetaDelegate", "Taking Photo Failed", e);
                // The user is told, and may shoot again or leave.
                mActivity.isTakePhoto = false;
                showProgress(mActivity.getStringResource(R.string.takePhotoFail));
            }
        });
    }

    private void getTargetImage(String imagePath) {
        // 拼接参数对象
        OneWork oneWork = new OneWork();
        oneWork.setLocalWork(new LocalWork(imageArray));
        // The SDK merges the paths in imageArray into one 2048 by 1024 image, a 2:1 frame, written
        // at imagePath.
        SDKApi.getInstance().export(mActivity.getApplicationContext(), oneWork, imagePath, 2048, 1024, new SDKApi.IOperationResult() {
            @Override
            public void onSuccess() {
                // 解析合成后的图片并生成缩略图
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 16 decodes the 2048 by 1024 result at about 128 by 64, enough
                // to build the thumbnail without loading the full bitmap.
                options.inSampleSize = 16;
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
                if (bitmap == null) {
                    showProgress(mActivity.getStringResource(R.string.failLoadImage));
                    return;
                }
                Bitmap thumb = (Bitmap) processor.extractThumbnailFromPanoramaImageNormalSize(bitmap);
                bitmap.recycle();
                String thumbPath = HousePath.getThumbnailImagesPath(houseId) + panoImage.FileName;
                // The thumbnail keeps the panorama's file name under the thumbnail folder so both
                // can be found from the same FileName.
                ImageUtils.saveBitmap(thumb, thumbPath, 93);
                thumb.recycle();
                // The JavaScript bridge and the activity are driven on the UI thread, because the
                // SDK callback may come from another thread.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        panoImage.IsFishEyeImage = false;
                        JavaScriptAPI.getInstance().startWebView();
                        Roadmap roadmap = new Roadmap();
                        roadmap.RoadSigns = RoadSign.s_roadSigns;
                        // currentRoomHeight is never assigned in this class, so it is sent as 0;
                        // the road signs go along wrapped in a Roadmap.
                        JavaScriptAPI.getInstance().onCaptureCallback(JSON.toJSONString(panoImage),
                                JSON.toJSONString(roadmap), mActivity.panoramaInfoManagementUtil.getDefaultFloor(), currentRoomHeight);
                        // Only the first shot of a session creates a road sign for this image and
                        // starts step tracking, so later shots are linked from it.
                        if (mActivity.mode == ExtraConstants.MODE_FIRST) {
                            RoadSign.newRoadSign(panoImage.ID);
                            //开始步长记录
                            StepTracker.start();
                        }
                        // The activity closes with RESULT_CANCELED even on success; the result
                        // reaches the web side through the bridge call above.
                        mActivity.setResult(Activity.RESULT_CANCELED);
                        mActivity.finish();
                    }
                });
            }

            @Override
            public void onFail(int errorCode) {
                // The user is told, and may shoot again or leave.
                mActivity.isTakePhoto = false;
                showProgress(mActivity.getStringResource(R.string.insta_export_failed));
            }
        });
    }

    protected void showProgress(final String text) {
        // Posting to the state view lets callers on the timer, download or SDK threads update the
        // text on the UI thread.
        mActivity.mTvState.post(new Runnable() {
            @Override
            public void run() {
                mActivity.mTvState.setText(text);
            }
        });
    }

    private Handler getBackgroundHandler() {
        // The thread is created on first use and then reused for every download; onDestroy quits
        // it only if it was ever created.
        if (backgroundHandler == null) {
            thread = new HandlerThread("SavePhoto");
            thread.start();
            backgroundHandler = new Handler(thread.getLooper());
        }
        return backgroundHandler;
    }


    //拍照时设置照片的位置信息
    public void setPanoImageLocation() {
        GeoLocationObject location = new GeoLocationObject();
        Location currentLocation = null;
        // With no location helper, or no current fix, the image falls back to latitude and
        // longitude 0, so GeoLocation is never null after this call.
        if (mActivity.locationUtils == null) {
            Log.e("ThetaDelegate","setPanoImageLocation: locationUtils = null");
        } else {
            currentLocation = mActivity.locationUtils.getCurrentLocation();
        }
        if (currentLocation != null) {
            location.Latitude = currentLocation.getLatitude();
            location.Longitude = currentLocation.getLongitude();
        } else {
            location.Latitude = 0;
            location.Longitude = 0;
        }
        panoImage.GeoLocation = location;
    }
}
