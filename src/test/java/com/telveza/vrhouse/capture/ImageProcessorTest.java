/*
 * Checks ImageProcessor on synthetic images from the Panoramas helper. The thumbnail must be a
 * panorama's front view, and four fisheye shots with known yaw and pitch errors must stitch into a
 * panorama whose pixels show the expected directions. detectCircle must recover a bright disc's
 * centre and radius.
 */
package com.telveza.vrhouse.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageProcessorTest {
    private final ImageProcessor processor = new ImageProcessor();

    @Test
    public void thumbnailIsThePanoramasFrontView() {
        Bitmap thumbnail = (Bitmap) processor.extractThumbnailFromPanoramaImageNormalSize(Panoramas.panorama(512, 256));
        // A 512×256 panorama gives a 256×256 thumbnail.
        assertEquals(256, thumbnail.getWidth());
        assertEquals(256, thumbnail.getHeight());
        Panoramas.assertFace(thumbnail, "f");
    }

    @Test
    public void fourFisheyeShotsMakeThePanorama() {
        // The native image is created before any shot is processed and released at the end. Here
        // it is 256×128, while getOutput fills a 512×256 bitmap.
        processor.createNativeImage(256, 128);
        // A quarter turn apart; the second stopped 0.2 rad short of its target, the third tilted up.
        double[] yaw = {0, 0.2, 0, -0.1};
        double[] pitch = {0, 0, 0.15, 0};
        for (int i = 0; i < 4; i++) {
            // Shot i faces i quarter turns minus its yaw error. processImage gets the same 140,
            // 200, 150 and the error, so the stitcher has to undo it.
            Bitmap shot = Panoramas.fisheye(400, 300, 200, 150, 140, i * Math.PI / 2 - yaw[i], pitch[i]);
            processor.processImage(shot, i, 140, 200, 150, (float) yaw[i], (float) pitch[i], 0);
        }
        Bitmap output = Bitmap.createBitmap(512, 256, Bitmap.Config.ARGB_8888);
        processor.getOutput(output);
        // Samples a 24 px grid, leaving out the top 20 and bottom 16 rows.
        for (int v = 20; v < 256 - 16; v += 24) {
            for (int u = 8; u < 512; u += 24) {
                // Maps a pixel centre to longitude and latitude on the 512×256 output. For
                // example, (256, 128) gives lon ≈ 0.006 and lat ≈ −0.006, a direction of about (0,
                // 0, 1).
                double lon = (u + 0.5) * Math.PI / 256 - Math.PI, lat = Math.PI / 2 - (v + 0.5) * Math.PI / 256;
                Panoramas.assertShows(output, u, v, Math.cos(lat) * Math.sin(lon), Math.sin(lat), Math.cos(lat) * Math.cos(lon));
            }
        }
        Panoramas.assertFace((Bitmap) processor.extractThumbnailFromPanoramaImage(), "f");
        processor.releaseNativeImage();
    }

    @Test
    public void detectCircleFindsTheBrightDisc() {
        // A whole disc, and one cut by the top and bottom edges as wide fisheye circles are.
        for (int[] disc : new int[][]{{400, 290, 230}, {384, 288, 330}}) {
            int[] px = new int[768 * 576];
            for (int i = 0; i < px.length; i++) {
                // Pixels are white inside the radius, measured from pixel centres. The second
                // disc, radius 330 at y 288, runs past both the top and the bottom of the 576 px
                // height.
                px[i] = Math.hypot(i % 768 + 0.5 - disc[0], i / 768 + 0.5 - disc[1]) < disc[2] ? Color.WHITE : Color.BLACK;
            }
            Bitmap image = Bitmap.createBitmap(px, 768, 576, Bitmap.Config.ARGB_8888);
            FishEyeImageParameters params = new FishEyeImageParameters();
            assertTrue(processor.detectCircle(image, params));
            assertEquals(disc[0], params.getCenterX(), 2);
            assertEquals(disc[1], params.getCenterY(), 2);
            assertEquals(disc[2], params.getRadius(), 2);
        }
        Bitmap black = Bitmap.createBitmap(768, 576, Bitmap.Config.ARGB_8888);
        black.eraseColor(Color.BLACK);
        // An all-black image has no disc, so detection fails.
        assertFalse(processor.detectCircle(black, new FishEyeImageParameters()));
    }
}
