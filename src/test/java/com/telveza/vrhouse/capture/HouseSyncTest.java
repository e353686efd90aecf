/*
 * Exercises VRHouse.processHouse and uploadHouse against a local ObjectStoreServer whose bucket is
 * a temporary folder. setUp points the China endpoint property at that server, picks region and
 * version, and clears SyncManager's cached client. capture writes a house with two panoramas and
 * their thumbnails. processHouse tiles them synchronously, while uploadHouse reports through
 * uploadListener into the shared progress and results lists, which awaitResult polls. Assertions
 * compare the bucket's keys and bytes with the files under HousePath's root.
 */
package com.telveza.vrhouse.capture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.telveza.vrhouse.capture.model.HouseData;
import com.telveza.vrhouse.capture.utils.FileHelper;
import com.telveza.vrhouse.capture.utils.HousePath;
import com.telveza.vrhouse.capture.utils.Region;
import com.telveza.vrhouse.capture.utils.Version;
import com.telveza.vrhouse.stubs.ObjectStoreServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/**
 * processHouse and uploadHouse as the page's bridge calls them, against the object-store
 * stand-in for the China region's bucket.
 */
@RunWith(RobolectricTestRunner.class)
public class HouseSyncTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because the listener may add from a sync thread while the test thread reads.
     */
    private final List<Integer> progress = Collections.synchronizedList(new ArrayList<>());
    private final List<Boolean> results = Collections.synchronizedList(new ArrayList<>());
    private final VRHouse.OnUploadListener uploadListener = new VRHouse.OnUploadListener() {
        @Override
        public void onUpload(String houseID, boolean success) {
            results.add(success);
        }

        @Override
        public void onProgress(String houseID, int percent) {
            progress.add(percent);
        }
    };
    private File bucket;
    private ObjectStoreServer store;

    @Before
    public void setUp() throws Exception {
        bucket = tmp.newFolder("vrhouse");
        store = new ObjectStoreServer("vrhouse", bucket, "YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET");
        System.setProperty("vrhouse.oss.cn", store.getEndpoint());
        Region.setCurrentRegion(Region.CHINA);
        Version.currentVersion = Version.CAPTURE;
        // As in a fresh process: no client built yet.
        Field oss = SyncManager.class.getDeclaredField("oss");
        oss.setAccessible(true);
        oss.set(null, null);
        HousePath.init(context);
    }

    @After
    public void tearDown() {
        store.stop();
        // Both region properties are cleared because the unreachable-store test also sets the
        // Japan one.
        System.clearProperty("vrhouse.oss.cn");
        System.clearProperty("vrhouse.oss.jp");
    }

    /** A captured house: two rooms, each with a drawn panorama and its thumbnail. */
    private void capture(String house) {
        // Each room has one panorama, named by FileName, and those names (p1.jpg, p2.jpg) are the
        // files written below.
        new FileHelper().write(HousePath.getPanoramaDataPath(house), "{\"ID\":\"" + house + "\",\"Name\":\"Flat\",\"Floors\":[{\"Name\":\"1F\",\"Rooms\":["
                + "{\"Name\":\"Kitchen\",\"PanoramaImages\":[{\"ID\":\"1\",\"Name\":\"Kitchen\",\"FileName\":\"p1.jpg\"}]},"
                + "{\"Name\":\"Hall\",\"PanoramaImages\":[{\"ID\":\"2\",\"Name\":\"Hall\",\"FileName\":\"p2.jpg\"}]}]}]}");
        Bitmap panorama = Panoramas.panorama(512, 256);
        Bitmap thumbnail = (Bitmap) new ImageProcessor().extractThumbnailFromPanoramaImageNormalSize(panorama);
        // The same panorama and thumbnail serve both rooms, saved at JPEG quality 93 under the
        // panorama and thumbnail folders.
        for (String name : new String[]{"p1.jpg", "p2.jpg"}) {
            ImageUtils.saveBitmap(panorama, HousePath.getPanoramaImagesPath(house) + name, 93);
            ImageUtils.saveBitmap(thumbnail, HousePath.getThumbnailImagesPath(house) + name, 93);
        }
    }

    /**
     * Puts one unrelated key into the bucket, because processHouse returns false while the bucket
     * is empty. The upload test expects this key to survive alongside the new ones.
     */
    private void storeHoldsAHouse() {
        new FileHelper().write(new File(bucket, "earlier").getPath(), "{}");
    }

    private void awaitResult() throws InterruptedException {
        // Polls for up to 30 s, idling the main looper each round so that callbacks posted there
        // run, until the first upload result arrives.
        for (long end = System.currentTimeMillis() + 30000; results.isEmpty() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The extra wait and idle let late progress callbacks, or a second result, land before the
        // assertions, so a duplicate onUpload would fail the singleton check.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void processHouseTilesEachPanoramaIntoSixFaces() {
        storeHoldsAHouse();
        capture("h1");
        assertTrue(VRHouse.processHouse(context, "h1", (house, percent) -> progress.add(percent)));
        // There is one callback per tile: 2 panoramas × 6 faces = 12, ending at 100.
        assertEquals(12, progress.size());
        assertEquals(100, (int) progress.get(11));
        for (String name : new String[]{"p1", "p2"}) {
            for (String face : new String[]{"u", "d", "l", "r", "f", "b"}) {
                Bitmap tile = BitmapFactory.decodeFile(HousePath.getPanoramaTileImagesPath("h1") + name + "_" + face + ".jpg");
                // 128 px is a quarter of the 512 px panorama width.
                assertEquals(128, tile.getWidth());
                Panoramas.assertFace(tile, face);
            }
        }
        HouseData single = JSON.parseObject(new FileHelper().read(HousePath.getSingleViewDataPath("h1")), HouseData.class);
        // HotSpots follow the rooms' order, so index 1 is the Hall panorama p2.
        assertEquals("PanoramaImages/p2.jpg", single.HotSpots.get(1).ImagePath);

        // A house with no panoramas is done at once.
        progress.clear();
        // Nothing was written for this ID, yet the result is still true and the callback is never
        // called.
        assertTrue(VRHouse.processHouse(context, "empty", (house, percent) -> progress.add(percent)));
        assertTrue(progress.isEmpty());
    }

    @Test
    public void processHouseTilesNothingWhileTheBucketIsEmpty() {
        capture("h1");
        // Without storeHoldsAHouse the bucket is empty. A null callback is accepted, and the tiles
        // folder exists but holds nothing.
        assertFalse(VRHouse.processHouse(context, "h1", null));
        assertEquals(0, new File(HousePath.getPanoramaTileImagesPath("h1")).list().length);
    }

    @Test
    public void processedHouseUploadsIntoTheBucket() throws Exception {
        storeHoldsAHouse();
        capture("h2");
        assertTrue(VRHouse.processHouse(context, "h2", null));
        VRHouse.uploadHouse(context, "h2", false, uploadListener);
        awaitResult();

        assertEquals(Collections.singletonList(true), results);
        // There is one callback per uploaded file: the 6 data, panorama and thumbnail files plus
        // 12 tiles make 18.
        assertEquals(18, progress.size());
        // Takes the maximum rather than the last entry, since the order in which callbacks arrive
        // is not asserted.
        assertEquals(100, (int) new TreeSet<>(progress).last());
        TreeSet<String> want = new TreeSet<>();
        want.add("earlier");
        for (String file : new String[]{"PanoramaData.txt", "SingleViewData.txt", "PanoramaImages/p1.jpg", "PanoramaImages/p2.jpg",
                "ThumbnailImages/p1.jpg", "ThumbnailImages/p2.jpg"}) {
            want.add("h2/" + file);
        }
        for (String name : new String[]{"p1", "p2"}) {
            for (String face : new String[]{"u", "d", "l", "r", "f", "b"}) {
                want.add("h2/PanoramaTileImages/" + name + "_" + face + ".jpg");
            }
        }
        System.out.println("bucket vrhouse holds " + store.keys());
        assertEquals(want, new TreeSet<>(store.keys()));
        // Keys sort as "earlier" < "h2" < "h2/…", so tailSet("h2") holds exactly the uploaded
        // keys, and each must match its local file byte for byte.
        for (String key : want.tailSet("h2")) {
            assertArrayEquals(key, Files.readAllBytes(new File(HousePath.getRootPath(), key).toPath()),
                    Files.readAllBytes(new File(bucket, key).toPath()));
        }
    }

    @Test
    public void measurementUploadSendsTheViewAndPanoramaData() throws Exception {
        Version.currentVersion = Version.MEASUREMENT;
        // The measurement version needs only the panorama and view data, and there is no
        // storeHoldsAHouse: the upload goes ahead into an empty bucket.
        new FileHelper().write(HousePath.getPanoramaDataPath("m1"), "{\"ID\":\"m1\"}");
        new FileHelper().write(HousePath.getViewDataPath("m1"), "{\"Views\":[]}");
        VRHouse.uploadHouse(context, "m1", true, uploadListener);
        awaitResult();

        assertEquals(Collections.singletonList(true), results);
        assertEquals(List.of("m1/PanoramaData.txt", "m1/ViewData.txt"), store.keys());
    }

    @Test
    public void uploadToAnUnreachableStoreReportsFailure() throws Exception {
        capture("h3");
        Region.setCurrentRegion(Region.JAPAN);
        // The Japan endpoint names the same server, which is stopped next, so every request fails
        // to connect.
        System.setProperty("vrhouse.oss.jp", store.getEndpoint());
        store.stop();
        VRHouse.uploadHouse(context, "h3", false, uploadListener);
        awaitResult();

        // Expects at least one result, none of them true, and no progress before the failure.
        assertFalse(results.isEmpty());
        assertFalse(results.contains(true));
        assertTrue(progress.isEmpty());
    }
}
