/*
 * Shows a scaled preview of a captured image and lets the user cancel or save it. onCreate reads
 * the panorama record and house id from the launching intent, falling back to a placeholder record
 * when none was sent. It wires two buttons: cancel just closes, while save opens the web view
 * through the JavaScriptAPI singleton, hands it the record as JSON, then closes.
 */
package com.telveza.vrhouse.capture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.telveza.vrhouse.capture.model.PanoramaImage;
import com.telveza.vrhouse.capture.utils.BaseActivity;

public class FishPreviewActivity extends BaseActivity {
    private PanoramaImage panoImage = null;
    private String houseId;
    private int measurementHeight;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fish_preview);

        panoImage = (PanoramaImage) getIntent().getSerializableExtra(ExtraConstants.PANO_IMAGE);
        houseId = getIntent().getStringExtra(ExtraConstants.HOUSE_ID);
        // With no record in the intent, a placeholder with id, file name and house id set to test
        // lets the screen run on its own.
        if (panoImage == null) {
            Log.i("TakePhotoActivity", "Create test PanoImageObject");
            panoImage = new PanoramaImage();
            panoImage.ID = "test";
            panoImage.FileName = "test.jpg";
            houseId = "test";
        }

        FloatingActionButton cancelFish = findViewById(R.id.cancelFish);
        cancelFish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FishPreviewActivity.this.finish();
            }
        });
        FloatingActionButton saveFish = findViewById(R.id.saveFish);
        saveFish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The web view is started before the capture callback is sent, and the activity
                // closes only after both calls.
                JavaScriptAPI.getInstance().startWebView();

                JavaScriptAPI.getInstance().onCaptureCallback(JSON.toJSONString(panoImage),
                        null, "", measurementHeight);
                FishPreviewActivity.this.finish();
            }
        });
        final ImageView fishPreview = findViewById(R.id.fishPreview);
        // Posted to the view's queue so it runs after layout, when getWidth returns the measured
        // width instead of 0.
        fishPreview.post(new Runnable() {
            @Override
            public void run() {
                // The image path arrives under the literal key fishImage, not a name from
                // ExtraConstants.
                String fishImagePath = getIntent().getStringExtra("fishImage");
                Bitmap fishImage = BitmapFactory.decodeFile(fishImagePath);
                // Without a readable image the preview stays empty; cancel and save still work.
                if (fishImage == null)
                    return;

                int height = fishImage.getHeight();
                int width = fishImage.getWidth();
                // Keeps the aspect ratio at the view's width: a 4000 by 3000 image in a 1080-wide
                // view gives 3000 * 1080 / 4000 = 810.
                int newHeight = height * fishPreview.getWidth() / width;
                // Create a bitmap with the correct aspect ratio
                Bitmap scaledImage = ThumbnailUtils.extractThumbnail(fishImage,
                        fishPreview.getWidth(), newHeight);
                // The full-size decoded bitmap is recycled once the thumbnail has been taken, to
                // free its pixel memory.
                fishImage.recycle();
                fishPreview.setImageBitmap(scaledImage);
            }
        });
    }

    /**
     * Answers BaseActivity's hook with false; nothing in this screen uses an event bus.
     */
    @Override
    protected boolean isInitEventBus() {
        return false;
    }
}
