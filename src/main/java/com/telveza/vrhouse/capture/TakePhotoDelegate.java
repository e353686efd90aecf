/*
 * Runs a four-shot fish-eye capture for one panorama on top of TakePhotoActivity's camera.
 * onCreate reads the panorama and house from the intent, hides the shot markers and starts a UI
 * timer. onCameraOpened adds the green guide lines and a cross, which the timer then moves by
 * pitch, bank and heading. The first shot comes from the add button. After that, the timer calls
 * takePhoto by itself each time the device faces the next 90° step and is level. onPictureTaken
 * records each shot as a FishEyeSection and saves the rotated image, and after the last shot it
 * opens CircleDetectActivity; subclasses hook in through the empty protected methods.
 */
package com.telveza.vrhouse.capture;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telveza.vrhouse.capture.model.FishEyeImage;
import com.telveza.vrhouse.capture.model.FishEyeSection;
import com.telveza.vrhouse.capture.model.PanoramaImage;
import com.telveza.vrhouse.capture.model.Vector3;
import com.telveza.vrhouse.capture.utils.HousePath;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TakePhotoDelegate {
    private static final String TAG = "TakePhotoDelegate";
    TakePhotoActivity mActivity;

    protected SensorLisener mSensor;

    private View fieldOfView;
    /**
     * Arc markers, one per shot; onPictureTaken shows the one at index imageCount - 1.
     */
    private List<View> scallops = new ArrayList<>();
    /**
     * Destination paths of the saved shots in capture order; handed to CircleDetectActivity and
     * emptied by clear().
     */
    ArrayList<String> images = new ArrayList<String>();
    /**
     * Sensor rotation at the first shot; the fov indicator and every later target heading are
     * measured from it.
     */
    protected float baseDegree = 0;
    private List<TextView> numbers = new ArrayList<>();
    private Long lastTimestamp = null;
    /**
     * Heading the next automatic shot waits for; null until the first shot is processed, so the
     * timer takes no photo before then.
     */
    protected Float expectedDgree = null;

    protected PanoramaImage panoImage;
    protected String houseId;
    protected View cross;
    protected View horizentalLine;
    protected View verticalLine;

    /**
     * Room names keyed by panorama ID, static so every delegate instance in the process shares the
     * same map.
     */
    protected static Map<String, String> s_roomNames = new HashMap<>();

    public TakePhotoDelegate(TakePhotoActivity mActivity) {
        this.mActivity = mActivity;
    }

    public void onCreate() {
        panoImage = (PanoramaImage)mActivity.getIntent().getSerializableExtra("panoImage");
        houseId = mActivity.getIntent().getStringExtra("houseId");
        // Without a panoImage extra, a placeholder with ID "test" is used so the screen still
        // works on its own.
        if(panoImage == null){
            Log.i("TakePhotoActivity", "Create test PanoImageObject");
            panoImage = new PanoramaImage();
            panoImage.ID = "test";
            panoImage.FileName = "test.jpg";
            houseId = "test";
        }

        final ImageView scallop1 = (ImageView)mActivity.findViewById(R.id.scallop1);
        final ImageView scallop2 = (ImageView)mActivity.findViewById(R.id.scallop2);
        final ImageView scallop3 = (ImageView)mActivity.findViewById(R.id.scallop3);
        final ImageView scallop4 = (ImageView)mActivity.findViewById(R.id.scallop4);
        final ImageView fieldOfView = (ImageView)mActivity.findViewById(R.id.fov);

        scallops.add(scallop1);
        scallops.add(scallop2);
        scallops.add(scallop3);
        scallops.add(scallop4);

        this.fieldOfView = fieldOfView;

        fieldOfView.setVisibility(View.INVISIBLE);
        scallop1.setVisibility(View.INVISIBLE);
        scallop2.setVisibility(View.INVISIBLE);
        scallop3.setVisibility(View.INVISIBLE);
        scallop4.setVisibility(View.INVISIBLE);

        // views only have a size after layout
        final RelativeLayout overlayLayout = (RelativeLayout) mActivity.findViewById(R.id.overlayFrame);
        overlayLayout.post(new Runnable() {
            @Override
            public void run() {
                // The pivot is the aim view's centre, so the four scallops sit at 45°, 135°, 225°
                // and 315° around it, one per quarter turn, and fov turns about the same point.
                View aimView = mActivity.findViewById(R.id.aimView);
                int x = aimView.getWidth() / 2;
                int y = aimView.getHeight() / 2;

                scallop1.setPivotX(x);
                scallop1.setPivotY(y);
                scallop1.setRotation(45);

                scallop2.setPivotX(x);
                scallop2.setPivotY(y);
                scallop2.setRotation(135);

                scallop3.setPivotX(x);
                scallop3.setPivotY(y);
                scallop3.setRotation(225);

                scallop4.setPivotX(x);
                scallop4.setPivotY(y);
                scallop4.setRotation(315);

                fieldOfView.setPivotX(x);
                fieldOfView.setPivotY(y);
            }
        });

        numbers.add((TextView)mActivity.findViewById(R.id.number1));
        numbers.add((TextView)mActivity.findViewById(R.id.number2));
        numbers.add((TextView)mActivity.findViewById(R.id.number3));
        numbers.add((TextView)mActivity.findViewById(R.id.number4));

        for(TextView number : numbers) {
            number.setVisibility(View.INVISIBLE);
        }
        // mSensor is assigned before startUpdateUI because the timer's UI runnable reads it.
        SensorLisener.start(mActivity, mActivity, false);

        mSensor = SensorLisener.getInstance();

        startUpdateUI();
    }

    volatile int imageCount = 0;

    protected boolean editMode() {
        return false;
    }

    public void onBtnAddClicked() {
        // Incremented before takePhoto, so the manual first shot reaches onPictureTaken with
        // imageCount 1, which is the case that anchors baseDegree.
        imageCount++;
        mActivity.takePhoto();
    }

    public void onBtnCancelClicked(){
        // onUpdateWebView runs before finish so a subclass can tell the web layer about the
        // cancel.
        onUpdateWebView();
        mActivity.finish();
    }

    protected void onUpdateWebView() {
    }

    /**
     * Returns markers, shot list, counter and target heading to the state before a first shot, and
     * recentres the vertical line the timer moved.
     */
    public void clear() {
        for(View view:scallops){
            view.setVisibility(View.INVISIBLE);
        }
        for(TextView view:numbers){
            view.setVisibility(View.INVISIBLE);
        }

        fieldOfView.setVisibility(View.INVISIBLE);
        images.clear();
        imageCount = 0;
        lastTimestamp = null;
        expectedDgree = null;

        // reset vertical line
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                2, 300);

        // A 2x300 line with these margins is centred on the camera view: 1 px left of centre and
        // 150 px above it.
        lp.leftMargin = mActivity.mCameraView.getWidth() / 2 - 1;
        lp.topMargin = mActivity.mCameraView.getHeight() / 2 - 150;
        verticalLine.setLayoutParams(lp);
    }

    private Timer updateTimer = null;

    /**
     * Creates at most one timer; the period is 1000/60 = 16 ms in integer division, about 60 ticks
     * a second. Each tick hops to the UI thread because it moves views.
     */
    private void startUpdateUI() {
        if(updateTimer == null) {
            updateTimer = new Timer();

            updateTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // cross stays null until onCameraOpened, so before then a tick only
                            // calls onUpdateUI.
                            if(cross != null) {
                                // update UI
                                RelativeLayout.LayoutParams lp
                                        = new RelativeLayout.LayoutParams(200, 200);
                                lp.leftMargin = mActivity.mCameraView.getWidth() / 2 - 100;

                                float pitch = mSensor.userPitch();

                                // pitchOffset keeps the raw pitch in radians, before the dead zone
                                // below, for the next section's GyroInfo.
                                pitchOffset = (float)Math.toRadians(mSensor.userPitch());

                                // ignore small pitch so the cross stays still
                                if(Math.abs(pitch) <= 2) {
                                    pitch = 0;
                                }

                                // The int cast binds before * 2, so pitch is truncated and then
                                // doubled: 7.6° moves the cross 14 px down.
                                lp.topMargin = mActivity.mCameraView.getHeight() / 2 - 100 + (int) pitch * 2;

                                RelativeLayout.LayoutParams lastLp = (RelativeLayout.LayoutParams) cross.getLayoutParams();
                                if (lastLp != null) {
                                    int last = lastLp.topMargin;
                                    float target = lp.topMargin;
                                    // move a tenth of the way, snap to the target when close
                                    float smoothed = last + (target - last) / 10;
                                    // From a top margin of 400 toward 500, the next ticks give
                                    // 410, then 419; from 499 toward 500 it snaps straight to 500.
                                    lp.topMargin = (int) (Math.abs(smoothed - target) <= 2 ? target : smoothed);
                                } else {
                                    lp.topMargin = mActivity.mCameraView.getHeight() / 2 - 100 + (int) pitch * 2;
                                }

                                cross.setLayoutParams(lp);

                                cross.setPivotX(100);
                                cross.setPivotY(100);

                                // Roll from the filtered gravity vector, truncated to whole
                                // degrees and kept in (-180, 180]: -10 becomes 350, then -10
                                // again.
                                int bank = (int)Math.toDegrees(Math.atan2(mSensor.m_lastGravityFiltered[0],mSensor.m_lastGravityFiltered[1]));
                                bank = (bank + 360) % 360;
                                if(bank > 180){
                                    bank = bank - 360;
                                }
                                // The same angle in radians without the 2° dead zone, used by the
                                // auto-shot check and stored in GyroInfo.
                                bankOffset = (float)Math.atan2(mSensor.m_lastGravityFiltered[0], mSensor.m_lastGravityFiltered[1]);

                                if(Math.abs(bank) <= 2)
                                    bank = 0;
                                cross.setRotation(bank);


                                // Turn since the first shot plus 45, so the indicator lines up
                                // with scallop1 at the start. Example: base 100 and rotation 190
                                // give 135, scallop2's angle.
                                float userDegree = (mSensor.getRotationDegree() + 45 - baseDegree + 360) % 360;
                                fieldOfView.setRotation(userDegree);

                                if(expectedDgree != null) {
                                    float rotationDegree = mSensor.getRotationDegree();
                                    // Signed gap between target and current rotation in (-180,
                                    // 180]: target 10 and rotation 350 give 20; target 350 and
                                    // rotation 10 give 340, folded to -20.
                                    float heading = (expectedDgree - rotationDegree + 360) % 360;
                                    if(heading > 180){
                                        heading = heading - 360;
                                    }

                                    RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
                                            2, 300);
                                    // The vertical line shifts 2 px per degree of heading gap, so
                                    // it meets the cross when the target is faced.
                                    lp2.leftMargin = mActivity.mCameraView.getWidth() / 2 - 1 + (int)heading * 2;
                                    lp2.topMargin = mActivity.mCameraView.getHeight() / 2 - 150;
                                    verticalLine.setLayoutParams(lp2);


                                    // Bank in degrees shifted by 540 into [-180, 180), taken from
                                    // the unrounded bankOffset rather than the zeroed bank.
                                    double adjustBank = (Math.toDegrees(bankOffset) + 540) % 360 - 180;
                                    // Shoots only when rotation is slow, heading, bank and pitch
                                    // are all within 3°, and shots remain.
                                    if(!mSensor.rotateTooFast() && Math.abs(heading) <= 3 && imageCount < ExtraConstants.FISH_PICTURE_COUNT
                                            && Math.abs(adjustBank) <= 3 &&
                                            Math.abs(pitch) <= 3) {

                                        // Heading error at the moment of shooting, in radians;
                                        // this branch is the only place headingOffset is set.
                                        headingOffset = (float)Math.toRadians(expectedDgree - rotationDegree);

                                        mActivity.takePhoto();
                                        imageCount++;

                                        // Next target is another 90° from the first shot; with
                                        // base 100, after the second shot it is 280.
                                        expectedDgree = (baseDegree + 90 * imageCount) % 360;
                                    }
                                }
                            }

                            // Subclass hook, run on every tick whether or not the guides exist
                            // yet.
                            onUpdateUI();
                        }
                    });
                }
            }, 0, 1000/60);
        }
    }

    protected void onUpdateUI() {
    }

    /**
     * Nulling the timer lets a later startUpdateUI, as in onResume, create a new one.
     */
    private void stopUpdateUI() {
        if(updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }
    }

    public void onResume() {
        // start UI update
        startUpdateUI();
    }

    public void onPause() {
        // stop UI update
        stopUpdateUI();
    }

    public void onDestroy() {
        stopUpdateUI();
    }

    public void onCameraOpened() {
        // Guides are built once, so reopening the camera adds no second set; all three are centred
        // on the camera view's size at this moment.
        if(cross == null) {
            final RelativeLayout layout = (RelativeLayout)mActivity.findViewById(R.id.root);

            final View hLine = new View(mActivity);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, 2);

            hLine.setBackgroundColor(Color.GREEN);
            lp.leftMargin = 0;
            lp.topMargin = mActivity.mCameraView.getHeight() / 2;
            layout.addView(hLine, lp);

            horizentalLine = hLine;

            final View vLine = new View(mActivity);
            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
                    2, 300);

            vLine.setBackgroundColor(Color.GREEN);
            lp2.leftMargin = mActivity.mCameraView.getWidth() / 2 - 1;
            lp2.topMargin = mActivity.mCameraView.getHeight() / 2 - 150;
            layout.addView(vLine, lp2);

            verticalLine = vLine;

            final View cross = new View(mActivity);
            cross.setBackgroundResource(R.drawable.cross);
            RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(200, 200);

            lp3.leftMargin = mActivity.mCameraView.getWidth() / 2 - 100;
            lp3.topMargin = mActivity.mCameraView.getHeight() / 2 - 100;

            layout.addView(cross, lp3);

            this.cross = cross;
        }

    }

    /**
     * Angles in radians from the timer; onPictureTaken stores them as each section's GyroInfo in
     * the order pitch, heading, bank.
     */
    private float headingOffset = 0;
    private float pitchOffset = 0;
    private float bankOffset = 0;

    public void onPictureTaken(byte[] data) {
        // Text before the first dot of the panorama file name plus the shot number: room.jpg with
        // shot 3 gives room_3.jpg.
        String imageName = panoImage.FileName.split("\\.")[0]
                + "_" + imageCount + ".jpg";
        final String destinationPath = HousePath.getFishEyeImagesPath(houseId) + imageName;

        images.add(destinationPath);

        // The first shot of a series starts a fresh fish-eye record; its heading comes from
        // that shot only.
        if(panoImage.FishEyeImage == null || imageCount == 1) {
            panoImage.FishEyeImage = new FishEyeImage();

            panoImage.FishEyeImage.Heading = mSensor.rollPitchYawRemapped.yaw;
        }

        FishEyeSection section = new FishEyeSection();
        section.FileName = imageName;
        section.GyroInfo = new Vector3(pitchOffset, headingOffset,
                bankOffset);

        panoImage.FishEyeImage.Sections.add(section);

        // after the last photo the next activity is started only once the file is saved
        boolean finished = imageCount >= ExtraConstants.FISH_PICTURE_COUNT;
        // For a shot before the last, shooting is re-enabled and this shot's marker and number are
        // shown.
        if(!finished) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mActivity.isTaking = false;
                    mActivity.findViewById(R.id.overlayFrame).setVisibility(View.VISIBLE);
                    scallops.get(imageCount - 1).setVisibility(View.VISIBLE);
                    numbers.get(imageCount - 1).setVisibility(View.VISIBLE);
                    fieldOfView.setVisibility(View.VISIBLE);
                    // Only the first shot anchors baseDegree, so the first target is 90° on: base
                    // 30 gives 120.
                    if(imageCount == 1) {
                        baseDegree = mSensor.getRotationDegree();

                        expectedDgree = (baseDegree + 90 * imageCount) % 360;
                    }

                    lastTimestamp = System.currentTimeMillis();
                }
            });
        }

        {
            // Raw bytes go to a scratch picture.jpg, rewritten every shot, because the orientation
            // is read from a file path; a failed write is only logged and decoding still uses
            // data.
            final File file = new File(mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "picture.jpg");
            OutputStream os = null;
            try {
                os = new FileOutputStream(file);
                os.write(data);
            } catch(IOException e) {
                Log.w(TAG, "Cannot write to " + file, e);
            } finally {
                if(os != null) {
                    try { os.close(); } catch(IOException e) {}
                }
            }

            int orientation = ImageUtils.getBitmapOrientation(file.getAbsolutePath());
            Bitmap origin = BitmapFactory.decodeByteArray(data, 0, data.length);

            // The bitmap decoded from data is turned by that orientation and written to
            // destinationPath.
            Bitmap rotatedBitmap = ImageUtils.rotateBitmap(origin, orientation);

            ImageUtils.saveBitmap(rotatedBitmap, destinationPath, 100);

            rotatedBitmap.recycle();
        }

        if(finished) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mActivity.isTaking = false;
                    scallops.get(imageCount - 1).setVisibility(View.VISIBLE);
                    numbers.get(imageCount - 1).setVisibility(View.VISIBLE);
                    fieldOfView.setVisibility(View.VISIBLE);

                    // mark end timestamp when all 4 photos are taken
                    lastTimestamp = System.currentTimeMillis();
                    // Stopping the timer first means no further automatic shot can fire while the
                    // next screen opens.
                    stopUpdateUI();

                    onNextActivity();

                    Intent intent = new Intent(mActivity, CircleDetectActivity.class);

                    // images is copied because clear() just below empties it before the activity
                    // starts.
                    ArrayList<String> temp = new ArrayList<>();
                    temp.addAll(images);
                    intent.putStringArrayListExtra("images", temp);
                    intent.putExtra("houseId", houseId);
                    intent.putExtra("panoImage", panoImage);
                    intent.putExtra("EditMode", editMode());

                    TakePhotoDelegate.this.clear();

                    mActivity.startActivityForResult(intent, 1);
                }
            });
        }
    }

    protected void onNextActivity() {
    }

    public void onCameraClosed() {
    }
}
