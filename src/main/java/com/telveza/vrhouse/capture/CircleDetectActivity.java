/*
 * Lets the user fit a circle over fisheye photos and then turns the photos into one 4096x2048
 * panorama. One background HandlerThread decodes a 128-wide thumbnail for each image path from the
 * intent, and the 768-wide preview of the chosen image. On the first preview it also runs circle
 * detection, or it reuses the circle kept from an earlier merge. The first preview records the
 * matrices of the preview and circle views, and both updateCircle and mergeImage rely on that
 * baseline. Merging turns the circle view's matrix back into image pixels and sends each image
 * with its gyro angles to ImageProcessor. It then saves the panorama and its thumbnail and reports
 * the result through JavaScriptAPI.
 */
package com.telveza.vrhouse.capture;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.FloatingActionButton;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.telveza.vrhouse.capture.model.PanoramaImage;
import com.telveza.vrhouse.capture.model.RoadSign;
import com.telveza.vrhouse.capture.model.Roadmap;
import com.telveza.vrhouse.capture.model.Vector2;
import com.telveza.vrhouse.capture.model.Vector3;
import com.telveza.vrhouse.capture.utils.BaseActivity;
import com.telveza.vrhouse.capture.utils.HousePath;
import com.telveza.vrhouse.capture.utils.Toaster;
import com.telveza.vrhouse.capture.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CircleDetectActivity extends BaseActivity implements Toaster {
    private String TAG = CircleDetectActivity.class.getName();
    /**
     * The position and size of the circle live only in this view's image matrix, as its scale and
     * translation.
     */
    private ImageTouchView circle;
    private FloatingActionButton btnDetect;
    private ImageButton btnCancel;
    private Button btnMerge;
    /**
     * Index into images of the image shown in the preview. It is set on the UI thread and read by
     * background tasks.
     */
    private int current = 0;
    private ImageView selected;
    private ArrayList<String> images = new ArrayList<>();
    private List<BorderedImageView> thumbImages = new ArrayList<>();
    /**
     * Null until the first preview is shown, so the baseline is captured once. It is the preview
     * view's matrix scale from preview pixels (768 wide) to view pixels.
     */
    private Float baseScale;
    private float offsetX;
    private float offsetY;
    /**
     * Original image width divided by 768, taken from the image most recently selected. For
     * example, a photo 3072 pixels wide gives 4.
     */
    private float resizeScale;
    /**
     * Baseline translation and scale of the circle view's matrix. mergeImage divides the current
     * scale by circleBaseScale to find the radius.
     */
    private float circleOffsetX;
    private float circleOffsetY;
    private float circleBaseScale;
    float aspectRatio;
    private ImageProcessor processor = new ImageProcessor();
    /**
     * Created lazily by getBackgroundHandler. With one thread, thumbnail loading, preview
     * decoding, detection and merging run one at a time, in the order they were posted.
     */
    private Handler backgroundHandler;
    private HandlerThread thread;
    private PanoramaImage panoImage;
    private String houseId;
    private final float IMAGE_W = 768;
    /**
     * Thumbnails loaded so far. It enables the widgets only when it reaches exactly 4.
     */
    private int countThumbImage = 0;
    private boolean editMode = false;
    private int measurementHeight = 0;
    /**
     * Stays null when the reflective lookup in onCreate fails, and then onWindowFocusChanged
     * leaves the views where they are.
     */
    private Integer statusBarHeight;
    /**
     * While this is true, toastTimer shows mToast again every 500 ms so the message stays on
     * screen.
     */
    private volatile boolean isTweakToast = false;
    private Timer toastTimer = new Timer();
    private Toast mToast = null;

    private Handler getBackgroundHandler() {
        if(backgroundHandler == null) {
            thread = new HandlerThread("SavePhoto");
            thread.start();
            backgroundHandler = new Handler(thread.getLooper());
        }
        return backgroundHandler;
    }

    /**
     * Static, so it outlives this activity instance. mergeImage stores the circle in preview
     * pixels, and the next setSelected reuses it instead of running detection again.
     */
    private static FishEyeImageParameters s_circlrParam;

    @Override
    protected boolean isInitEventBus() {
        return false;
    }

    /**
     * Turns a circle given in preview pixels into the circle view's matrix. Example: baseScale
     * 1.5, centre (384, 256) and radius 200 give view centre (576, 384) and radius 300. Then
     * transX is 276 + offsetX. With a 600-pixel view and circleBaseScale 1, the scale is 300 / 600
     * / 0.5 = 1, so the drawable spans the 600-pixel diameter.
     */
    private void updateCircle(FishEyeImageParameters param) {
        float radius = param.getRadius();
        float x = param.getCenterX();
        float y = param.getCenterY();

        x = x * baseScale;
        y = y * baseScale;
        radius = radius * baseScale;

        int size = Math.min(circle.getHeight(), circle.getWidth());
        float transX = x - radius + offsetX;
        float transY = y - radius + offsetY;
        // The drawable fills size pixels at circleBaseScale, so this scales it to a diameter of 2
        // * radius.
        float scale = radius * circleBaseScale / size / 0.5f;

        // The matrix starts as identity, so skew and perspective stay neutral and only scale and
        // translation change.
        Matrix m = new Matrix();
        float[] v = new float[9];
        m.getValues(v);
        v[Matrix.MSCALE_X] = scale;
        v[Matrix.MTRANS_X] = transX;
        v[Matrix.MSCALE_Y] = scale;
        v[Matrix.MTRANS_Y] = transY;
        v[Matrix.MPERSP_2] = 1;

        m.setValues(v);
        circle.setImageMatrix(m);
    }

    /**
     * current changes at once, but the new preview appears only after the background decode
     * finishes.
     */
    private void setSelected(final int index){
        current = index;
        getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                String file = images.get(current);
                Bitmap b = BitmapFactory.decodeFile(file);
                // Keeps the aspect ratio at a width of 768. For example, 3072x2048 becomes
                // 768x512.
                final Bitmap sl = ThumbnailUtils.extractThumbnail(b, (int)IMAGE_W,(int)(b.getHeight() * IMAGE_W / b.getWidth()));

                resizeScale = b.getWidth() / IMAGE_W;
                b.recycle();
                b = null;
                // Posted to the view because bitmaps and borders can only be changed on the UI
                // thread.
                selected.post(new Runnable() {
                    @Override
                    public void run() {
                        selected.setImageBitmap(sl);
                        for(int j = 0; j < thumbImages.size(); j++){
                            thumbImages.get(j).setShowBorder(j == current);
                        }
                        // The baseline is read once, after the first preview has been set. Later
                        // selections reuse the same offsets and scales.
                        if(baseScale == null){
                            circle.setScaleType(ImageView.ScaleType.MATRIX);
                            Matrix matrix = selected.getImageMatrix();
                            float[] value = new float[9];
                            matrix.getValues(value);
                            offsetX = value[Matrix.MTRANS_X];
                            offsetY = value[Matrix.MTRANS_Y];
                            baseScale = value[Matrix.MSCALE_X];

                            circle.getImageMatrix().getValues(value);
                            circleOffsetX = value[Matrix.MTRANS_X];
                            circleOffsetY = value[Matrix.MTRANS_Y];
                            circleBaseScale = value[Matrix.MSCALE_X];

                            // Restores the circle from an earlier merge if there is one. Otherwise
                            // it detects a circle on the image just selected.
                            if(s_circlrParam != null) {
                                updateCircle(s_circlrParam);
                            }else{
                                detect();
                            }
                        }
                    }
                });
            }
        });
    }

    private void setWidgetStatus(boolean enabled){
        for(int i = 0; i< thumbImages.size(); i++){
            thumbImages.get(i).setEnabled(enabled);
        }
        if (enabled) {
            selected.clearColorFilter();
        } else {
            // Disabled widgets dim the preview with a half-transparent black filter.
            selected.setColorFilter(0x7f000000);
        }
        btnCancel.setEnabled(enabled);
        btnMerge.setEnabled(enabled);
        circle.setEnabled(enabled);
    }

    /**
     * Safe to call from any thread because the work runs through runOnUiThread. It disables the
     * widgets, but hideProgress does not enable them again.
     */
    private void showProgress(final String text){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView textView = (TextView)findViewById(R.id.mergeTip);
                textView.setVisibility(View.VISIBLE);
                textView.setText(text);
                setWidgetStatus(false);
            }
        });
    }

    private void hideProgress(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View view = findViewById(R.id.mergeTip);
                view.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Detection runs on the same 768-wide preview size, so the result is already in the preview
     * pixels that updateCircle expects.
     */
    private void detect(){
        setWidgetStatus(false);
        final String path = images.get(current);
        getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                Bitmap b = BitmapFactory.decodeFile(path);
                final Bitmap sl = ThumbnailUtils.extractThumbnail(b, (int)IMAGE_W,(int)(b.getHeight() * IMAGE_W / b.getWidth()));
                b.recycle();
                b = null;

                final FishEyeImageParameters params = new FishEyeImageParameters();
                final boolean result = processor.detectCircle(sl, params);
                sl.recycle();

                Log.i("Detect Circle", "result = " + result + String.format(" r: %d, x: %d, y: %d", params.getRadius(), params.getCenterX(), params.getCenterY()));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        setWidgetStatus(true);
                        // If detection fails, the circle is left where it was, but the widgets are
                        // still enabled again.
                        if(result) {
                            updateCircle(params);
                        }
                    }
                });
            }
        });
    }

    // Fisheye image to pano image
    private void mergeImage(){
        // The message and the disabled widgets stay until the activity finishes. A merge is only
        // possible once the merge button is visible.
        showProgress(getStringResource(R.string.fish2Pano));
        getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                final FishEyeImageParameters param = new FishEyeImageParameters();
                // The inverse of updateCircle. With the numbers from there, scale 1 / 1 gives
                // radius 0.5 * 600 = 300. Left 276 + offsetX gives x = 276 + 300 = 576 view
                // pixels, which is 384 preview pixels after dividing by baseScale.
                Matrix m = circle.getImageMatrix();
                float[] v = new float[9];
                m.getValues(v);

                float scale = v[Matrix.MSCALE_X]/ circleBaseScale;
                float left = v[Matrix.MTRANS_X];
                float top = v[Matrix.MTRANS_Y];
                final float radius = 0.5f * Math.min(circle.getHeight(), circle.getWidth()) * scale;

                final float x = (left - offsetX) + radius;
                final float y = (top - offsetY) + radius;
                // The native buffer must exist before processImage. It is released only after the
                // thumbnail has been taken from it.
                processor.createNativeImage(4096, 2048);

                // Stored in preview pixels so the next activity instance can draw it again through
                // updateCircle.
                s_circlrParam = new FishEyeImageParameters(x / baseScale, y / baseScale, radius / baseScale);

                int i = 0;

                // Image i is paired with Sections entry i, so Sections needs at least as many
                // entries as images.
                for (String path: images){
                    Bitmap b = BitmapFactory.decodeFile(path);
                    aspectRatio =  (float)b.getWidth() / b.getHeight();
                    final Bitmap sl = ThumbnailUtils.extractThumbnail(b, (int)IMAGE_W * 2,(int)(2 * IMAGE_W * b.getHeight() / b.getWidth()));
                    b.recycle();
                    b = null;

                    Vector3 v3 = (panoImage.FishEyeImage.Sections.get(i).GyroInfo);
                    // Converts view pixels to pixels at the 1536 width decoded above. For example,
                    // x = 576 with baseScale 1.5 gives 576 * 2 / 1.5 = 768.
                    float scale2 = 2 / baseScale;
                    int r = (int)(radius * scale2);   // images are processed at twice the preview width
                    int x2 = (int)(x * scale2);
                    int y2 = (int)(y * scale2);
                    Log.i("Image", String.format("w: %d, h: %d, r: %d, x: %d, y: %d，yaw: %f, pitch: %f, roll: %f", sl.getWidth(), sl.getHeight(), r, x2, y2, v3.y, v3.x, v3.z));
                    // Sends gyro y, x and z as yaw, pitch and roll, following the labels in the
                    // log line.
                    processor.processImage(sl, i, r, x2, y2, v3.y, v3.x, v3.z);
                    // After use, the stored GyroInfo is replaced by the negated values in degrees,
                    // in the same x, y, z order. That is the form serialised into the JSON sent to
                    // JavaScriptAPI.
                    panoImage.FishEyeImage.Sections.get(i).GyroInfo = new Vector3(Math.toDegrees(-v3.x), Math.toDegrees(-v3.y), Math.toDegrees(-v3.z));
                    i += 1;

                    sl.recycle();
                }

                // Same size as the native image, and getOutput fills it.
                final Bitmap output = Bitmap.createBitmap(4096, 2048, Bitmap.Config.ARGB_8888);

                processor.getOutput(output);

                long st = System.currentTimeMillis();

                // Reads from the native image, so it must come before releaseNativeImage.
                Bitmap tbs = (Bitmap) processor.extractThumbnailFromPanoramaImage();
                ImageUtils.saveBitmap(tbs, HousePath.getThumbnailImagesPath(houseId) + panoImage.FileName, 93);

                tbs.recycle();
                tbs = null;

                long st2 = System.currentTimeMillis();
                Log.i(TAG, "extract thumbnail consumed time: " + (st2 - st) + "ms");
                processor.releaseNativeImage();

                ImageUtils.saveBitmap(output, HousePath.getPanoramaImagesPath(houseId) + panoImage.FileName, 93);
                output.recycle();
                showProgress(getStringResource(R.string.fish2PanoDone));
                Log.i("Fish2Pano Done", "");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        // Reports the circle in original image pixels: divide by baseScale, then
                        // multiply by resizeScale. Example: 300 / 1.5 * 4 = 800.
                        panoImage.FishEyeImage.Radius = radius * resizeScale / baseScale;
                        panoImage.FishEyeImage.CenterPoint = new Vector2(x * resizeScale / baseScale, y * resizeScale / baseScale);

                        JavaScriptAPI.getInstance().startWebView();
                        // Edit mode sends only the panorama. Otherwise the road signs held in
                        // RoadSign.s_roadSigns go along as a Roadmap.
                        if(editMode){
                            JavaScriptAPI.getInstance().onCaptureEditDoneCallback(JSON.toJSONString(panoImage), "", measurementHeight);
                        }else{
                            Roadmap roadmap = new Roadmap();
                            roadmap.RoadSigns = RoadSign.s_roadSigns;
                            JavaScriptAPI.getInstance().onCaptureCallback(JSON.toJSONString(panoImage), JSON.toJSONString(roadmap), "", measurementHeight);
                        }
                        // A finished merge ends with RESULT_CANCELED, while the cancel button uses
                        // RESULT_FIRST_USER, so a caller can tell the two apart by these codes.
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_circle_detect);
        try {
            // Reads the platform's internal status_bar_height dimen by reflection. Any failure is
            // logged and statusBarHeight stays null.
            Class<?> clazz = Class.forName("com.android.internal.R$dimen");
            Object object = clazz.newInstance();
            int height = Integer.parseInt(clazz.getField("status_bar_height")
                    .get(object).toString());
            statusBarHeight = getResources().getDimensionPixelSize(height);
            Log.d(TAG, "statusBarHeight: " + statusBarHeight);
        } catch (Exception e) {
            Log.d(TAG, "get status bar height fail");
        }

        UiUtils.hideStatusBarAndToolBar(this);
        circle = (ImageTouchView) findViewById(R.id.circle);
        btnCancel = (ImageButton)findViewById(R.id.cancelCircle);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_FIRST_USER);
                finish();
            }
        });

        btnMerge = (Button)findViewById(R.id.mergeImage);
        btnMerge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mergeImage();
            }
        });

        // Hidden until every thumbnail has loaded.
        btnMerge.setVisibility(View.INVISIBLE);

        thumbImages.add((BorderedImageView) findViewById(R.id.thumbnail1));
        thumbImages.add((BorderedImageView) findViewById(R.id.thumbnail2));
        thumbImages.add((BorderedImageView) findViewById(R.id.thumbnail3));
        thumbImages.add((BorderedImageView) findViewById(R.id.thumbnail4));
        selected = (ImageView) findViewById(R.id.selectedImage);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // On screens narrower than 720 pixels, the width left after 70 dp is split into five
        // square cells. Example: 480 px at density 1.5 gives (480 - 105) / 5 = 75 px.
        if(dm.widthPixels < 720) {
            int width = (int)(dm.widthPixels  - 70 * dm.density) / 5;
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) btnMerge.getLayoutParams();
            params.width = width;
            params.height = width;
            btnMerge.setLayoutParams(params);
            for (int j = 0; j < thumbImages.size(); j++) {
                ConstraintLayout.LayoutParams p = (ConstraintLayout.LayoutParams) thumbImages.get(j).getLayoutParams();
                p.width = width;
                p.height = width;
                thumbImages.get(j).setLayoutParams(p);
            }
        }

        for(int i = 0; i < thumbImages.size(); i++) {
            // Every thumbnail gets the same orange border, and setSelected shows it only on the
            // current one.
            thumbImages.get(i).setBorderStyle(2, Color.argb(0xff, 0xff, 0x87, 0x00));
        }

        final Intent intent = getIntent();
        if(intent != null){
            // This local list shadows the field. Its paths are copied into this.images in order,
            // so thumbnail j always matches image j.
            ArrayList<String> images = intent.getStringArrayListExtra("images");
            editMode = intent.getBooleanExtra("EditMode", false);
            panoImage = (PanoramaImage)getIntent().getSerializableExtra("panoImage");
            houseId = getIntent().getStringExtra("houseId");

            // Without a panoImage extra, a placeholder object with fixed "test" names is used for
            // the output paths.
            if (panoImage == null)
            {
                Log.i("TakePhotoActivity", "Create test PanoImageObject");

                panoImage = new PanoramaImage();
                panoImage.ID = "test";
                panoImage.FileName = "test.jpg";
                houseId = "test";
            }

            // The widgets stay disabled until the thumbnail count reaches FISH_PICTURE_COUNT.
            setWidgetStatus(false);

            for(int i = 0; i < images.size(); i++) {
                final int j = i;
                final String p = images.get(i);
                this.images.add(p);

                getBackgroundHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap b = BitmapFactory.decodeFile(p);
                        // A file that cannot be decoded gets no thumbnail and is not counted, so
                        // the widgets and the merge button stay off.
                        if (b != null) {
                            final Bitmap sl = ThumbnailUtils.extractThumbnail(b, 128, b.getHeight() * 128 / b.getWidth());
                            b.recycle();
                            b = null;

                            thumbImages.get(j).post(new Runnable() {
                                @Override
                                public void run() {
                                    thumbImages.get(j).setImageBitmap(sl);
                                    thumbImages.get(j).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // set selected
                                            ImageView imageView = (ImageView) v;
                                            // The position in thumbImages is also the index into
                                            // images, because both lists were filled in the same
                                            // order.
                                            final int index = thumbImages.indexOf(imageView);
                                            if (index >= 0) {
                                                setSelected(index);
                                            }

                                        }
                                    });

                                    // Counted only on the UI thread, because each increment runs
                                    // in a posted Runnable.
                                    countThumbImage += 1;
                                    if (countThumbImage == ExtraConstants.FISH_PICTURE_COUNT) {
                                        setWidgetStatus(true);
                                        btnMerge.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }

        // Posted so the first selection runs after the view is attached, and setSelected then
        // reads that view's matrix.
        selected.post(new Runnable() {
            @Override
            public void run() {
                setSelected(0);
            }
        });

        // Returns false, so touches on the preview are not consumed.
        selected.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        // Sends touches to the circle view's own handler. mergeImage later reads whatever matrix
        // that view ends up with.
        circle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return circle.onTouchEvent(event);
            }
        });

        // Starts at once and repeats every 500 ms until onDestroy cancels the timer. Each tick
        // hops to the UI thread before touching mToast.
        toastTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mToast != null && isTweakToast) {
                            mToast.show();
                        }
                    }
                });
            }
        }, 0, 500);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            UiUtils.hideStatusBarAndToolBar(this);
            if (statusBarHeight != null) {
                findViewById(R.id.detect_tip).setTranslationY(-statusBarHeight);
                final View view = findViewById(R.id.thumbnails);
                view.setTranslationY(-statusBarHeight);
            }
        } else {
            if (statusBarHeight != null) {
                findViewById(R.id.detect_tip).setTranslationY(statusBarHeight);
                final View view = findViewById(R.id.thumbnails);
                view.setTranslationY(statusBarHeight);
            }
        }
    }

    /**
     * Show message from other thread.
     */
    @Override
    public void showMessage(final String message) {
        // One Toast is created and then reused; later calls only change its text. The message
        // TextView is looked up by the system "message" id and centred only if it is found.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mToast == null) {
                    mToast = Toast.makeText(CircleDetectActivity.this, message, Toast.LENGTH_LONG);
                    mToast.setGravity(Gravity.CENTER, 0, 0);

                    int resId = Resources.getSystem().getIdentifier("message", "id", "android");
                    TextView textView = (TextView) mToast.getView().findViewById(resId);
                    if (textView != null) {
                        textView.setGravity(Gravity.CENTER);
                    }
                }
                mToast.setText(message);
                mToast.show();
            }
        });
    }

    @Override
    public void showToast(int stringResId) {
    }

    @Override
    public String getStringResource(int strId) {
        return getResources().getString(strId);
    }

    @Override
    public void cancelToast() {
        // The flag is cleared first so the timer stops showing the toast again.
        isTweakToast = false;
        if (mToast != null) {
            mToast.cancel();
        }
    }

    @Override
    public void tweakToast(String message) {
        // The flag is set before showing, so the timer keeps the message on screen until
        // cancelToast.
        isTweakToast = true;
        showMessage(message);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the bars again, since returning to the activity can bring them back.
        UiUtils.hideStatusBarAndToolBar(this);
    }

    /**
     * Stops the toast timer and lets the background thread end once the work posted so far is done.
     */
    @Override
    protected void onDestroy() {
        toastTimer.cancel();
        if (thread != null) {
            thread.quitSafely();
        }
        super.onDestroy();
    }
}
