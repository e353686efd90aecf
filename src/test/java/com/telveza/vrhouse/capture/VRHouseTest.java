/*
 * Checks the VRHouse entry points under Robolectric against houses written fresh before each test:
 * two readable houses and one whose data file path is a directory. The tests cover listing and
 * parsing house data, the WebViewActivity pages opened in the chosen language, completion status,
 * removal, stored credentials, crash records, GPS fixes read through LocationUtils, and mail sent
 * to a local GreenMail SMTP server. Tests that change process-wide state, such as the default
 * uncaught-exception handler or system properties, put it back in finally blocks so later tests
 * see the usual setup.
 */
package com.telveza.vrhouse.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.telveza.vrhouse.capture.model.HotSpot;
import com.telveza.vrhouse.capture.model.HouseData;
import com.telveza.vrhouse.capture.utils.HousePath;
import com.telveza.vrhouse.capture.utils.LocationUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import jakarta.mail.internet.MimeMessage;

@RunWith(RobolectricTestRunner.class)
public class VRHouseTest {
    /**
     * The application context every VRHouse call and HouseFiles write resolves its paths from.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void writeHouses() {
        // The boolean is the completed flag that getHouseStatus reads back later: true for A,
        // false for B.
        HouseFiles.write(context, "A", "Flat", true);
        HouseFiles.write(context, "B", "Villa", false);
        // A folder in the house file's place: unreadable, even for root.
        new File(HousePath.getPanoramaDataPath("Broken")).mkdirs();
    }

    @Test
    public void listsHousesAndReadsOneHotSpotPerRoom() {
        // Compared as sets because no listing order is asserted; Broken is listed even though its
        // data cannot be read, so listing does not depend on parsing.
        assertEquals(new HashSet<>(Arrays.asList("A", "B", "Broken")), new HashSet<>(VRHouse.listLocalHouses(context)));

        HouseData data = VRHouse.getHouseData(context, "A");
        assertEquals("Flat", data.Name);
        assertEquals("C-Flat", data.CustomerHouseId);
        // Three hotspots come out of house A, one per room.
        assertEquals(3, data.HotSpots.size());
        HotSpot kitchen = data.HotSpots.get(0);
        // Image and thumbnail paths are built from the house's local path, a PanoramaImages or
        // ThumbnailImages folder and the hotspot ID plus .jpg.
        String home = VRHouse.getHouseLocalPath(context, "A");
        assertEquals("p1", kitchen.ID);
        assertEquals(home + "/PanoramaImages/p1.jpg", kitchen.ImagePath);
        assertEquals(home + "/ThumbnailImages/p1.jpg", kitchen.ThumbnailPath);
        assertEquals("Hall", data.HotSpots.get(1).Name);
        // The Hall hotspot keeps its name but has no image path.
        assertNull(data.HotSpots.get(1).ImagePath);
        assertEquals("p3", data.HotSpots.get(2).ID);
        // An unreadable house yields null rather than an exception.
        assertNull(VRHouse.getHouseData(context, "Broken"));
    }

    @Test
    public void captureEditAndShowOpenTheirPagesInTheChosenLanguage() {
        // A live host activity is needed because captureHouse and showPanoramaImage start
        // activities from it, and its shadow records the intents.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The locale is set before any page opens, so every URL below carries language=ja.
        VRHouse.setLocale(context, Locale.JAPANESE);
        String houseId = VRHouse.captureHouse(host, "Flat");
        // Ids start with the given name and an underscore, and two captures of the same name get
        // different ids; the second capture's intent is skipped below.
        assertTrue(houseId.startsWith("Flat_") && !houseId.equals(VRHouse.captureHouse(host, "Flat")));
        VRHouse.showPanoramaImage(host, "Kitchen", "/data/p 1.jpg");
        // The latest start comes first.
        Intent single = shadowOf(host).getNextStartedActivity();
        // Drops the intent of the second captureHouse call made in the assertion above.
        shadowOf(host).getNextStartedActivity();
        Intent capture = shadowOf(host).getNextStartedActivity();
        // The capture page gets the house id and language as query parameters.
        assertEquals("file:///android_asset/WebView/index.html?houseId=" + houseId + "&language=ja", loadedUrl(capture));
        // In single mode the space in the image path is sent as %20, followed by the image name,
        // the mode and the language.
        assertEquals("file:///android_asset/WebView/index.html?panoImagePath=/data/p%201.jpg&panoImageName=Kitchen&mode=single&language=ja", loadedUrl(single));
        // getLanguageContext returns a context whose resources resolve to the Japanese strings.
        assertEquals("もう一度押すと終了します", VRHouse.getLanguageContext(context, Locale.JAPANESE).getString(R.string.btnReturn));
    }

    /**
     * Starts a WebViewActivity from the intent, reads the last URL its WebView loaded and tears
     * the activity down before returning, so no page outlives the call.
     */
    private static String loadedUrl(Intent intent) {
        ActivityController<WebViewActivity> web = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        String url = shadowOf(web.get().<WebView>findViewById(R.id.webview)).getLastLoadedUrl();
        web.pause().stop().destroy();
        return url;
    }

    @Test
    public void statusIsCompletedFlagAndFalseWhereUnreadable() {
        // The completed flag comes back for readable houses; an unreadable or missing house gives
        // false instead of throwing.
        assertTrue(VRHouse.getHouseStatus(context, "A"));
        assertFalse(VRHouse.getHouseStatus(context, "B"));
        assertFalse(VRHouse.getHouseStatus(context, "Broken"));
        assertFalse(VRHouse.getHouseStatus(context, "Missing"));
    }

    @Test
    public void removesOneHouseThenAll() throws Exception {
        // Removing one house leaves the others, including the unreadable one.
        VRHouse.removeLocalFiles(context, "B");
        assertEquals(new HashSet<>(Arrays.asList("A", "Broken")), new HashSet<>(VRHouse.listLocalHouses(context)));
        // removeAllHouses also clears Broken, whose data path is a directory.
        VRHouse.removeAllHouses(context);
        assertEquals(Collections.emptyList(), VRHouse.listLocalHouses(context));
    }

    @Test
    public void credentialsKeptEncryptedAndSecondPairNotWrittenOverFirst() {
        // With nothing saved, both entries come back as empty strings, not null.
        assertEquals(Arrays.asList("", ""), VRHouse.getSavedUserNameAndPassword(context));
        VRHouse.saveUserNameAndPassword(context, "agent", "s3cret");
        // A second save does not overwrite the first: the first pair is still read back.
        VRHouse.saveUserNameAndPassword(context, "other", "pw2");
        assertEquals(Arrays.asList("agent", "s3cret"), VRHouse.getSavedUserNameAndPassword(context));
        // The stored password preference does not hold the plain text.
        assertNotEquals("s3cret", PreferenceManager.getDefaultSharedPreferences(context).getString("password", null));

        VRHouse.removeSavedUserNameAndPassword(context);
        assertEquals(Arrays.asList("", ""), VRHouse.getSavedUserNameAndPassword(context));
    }

    @Test
    public void uncaughtExceptionIsWrittenUnderCrashLogsWhichIsNoHouse() throws Exception {
        // Kept so the process-wide handler can be put back whatever happens below.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The platform's handler, which ends the process, gets the exception after the log.
        List<Throwable> passedOn = new ArrayList<>();
        // Records the exception in place of the platform handler, so the test process is not
        // ended.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        // Installs VRHouse's crash handler over the recording one; it writes a record and then
        // passes the exception on to it.
        VRHouse.initCrashLogRecords(context);
        IllegalStateException crash = new IllegalStateException("camera lost");
        try {
            // Calls the handler directly on the test thread, so the record is written before the
            // next line runs.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // The crash record path's parent folder holds the records, and exactly one ending in
        // _crash.txt is expected.
        File folder = new File(VRHouse.getCrashLogsRecords(context)).getParentFile();
        File[] records = folder.listFiles();
        assertEquals(1, records.length);
        assertTrue(records[0].getName().endsWith("_crash.txt"));
        String text = new String(Files.readAllBytes(records[0].toPath()), StandardCharsets.UTF_8);
        // The record carries the app name with version 1.0, the exception class and its message.
        assertTrue(text, text.contains("App name : 1.0") && text.contains("IllegalStateException: camera lost"));
        assertEquals(Collections.singletonList(crash), passedOn);
        // The crash log folder is not listed as a house.
        assertEquals(new HashSet<>(Arrays.asList("A", "B", "Broken")), new HashSet<>(VRHouse.listLocalHouses(context)));
    }

    @Test
    public void gpsFixIsReadBackUntilUpdatesStop() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Fine location is granted before updates start, so the request is not refused.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        VRHouse.initLocationUtils(activity);
        VRHouse.startUpdatingLocations();
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        // fix takes latitude, longitude, accuracy in metres and time in milliseconds.
        shadowOf(manager).simulateLocation(fix(31.23, 121.47, 5, 1000));
        // Within 3 s of the first, a less accurate fix loses to it.
        shadowOf(manager).simulateLocation(fix(31.24, 121.48, 50, 2000));
        // Location callbacks are delivered on the main looper, so it is drained before the fix is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Location location = LocationUtils.getLocationUtilsInstance().getCurrentLocation();
        assertEquals(31.23, location.getLatitude(), 1e-9);
        assertEquals(121.47, location.getLongitude(), 1e-9);

        // This fix is 8000 ms after the kept one, beyond the 3 s window, so it replaces it
        // although its accuracy of 50 m is worse than 5 m.
        shadowOf(manager).simulateLocation(fix(31.25, 121.49, 50, 9000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(31.25, LocationUtils.getLocationUtilsInstance().getCurrentLocation().getLatitude(), 1e-9);

        // After updates stop, a newer and more accurate fix at 20000 ms is ignored and the last
        // fix stays.
        VRHouse.stopUpdatingLocations();
        shadowOf(manager).simulateLocation(fix(40.0, 116.0, 5, 20000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(31.25, LocationUtils.getLocationUtilsInstance().getCurrentLocation().getLatitude(), 1e-9);
    }

    /**
     * Builds a GPS-provider fix with the given coordinates, accuracy and time.
     */
    private static Location fix(double latitude, double longitude, float accuracy, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }

    @Test
    public void mailReachesTheSmtpServerWithSubjectAndBody() throws Exception {
        // Port 0 with dynamicPort picks a free port, and authentication is turned off so any
        // credentials the sender uses are accepted.
        GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort())
                .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        smtp.start();
        try {
            // System properties point VRHouse's mail sending at the local server; they are cleared
            // in finally.
            System.setProperty("vrhouse.mail.host", "127.0.0.1");
            System.setProperty("vrhouse.mail.port", String.valueOf(smtp.getSmtp().getPort()));
            // Arguments are the subject and the body.
            VRHouse.sendEmailTest("log 42", "crashed at start");
            // One copy for the To and each of the five Cc addresses; the mail goes out on its own thread.
            long deadline = System.currentTimeMillis() + 20000;
            while (smtp.getReceivedMessages().length < 6 && System.currentTimeMillis() < deadline) Thread.sleep(50);
            // Six messages are required after polling for up to 20 s.
            assertEquals(6, smtp.getReceivedMessages().length);
            // Every copy carries the same subject and body, so the first is checked.
            MimeMessage mail = smtp.getReceivedMessages()[0];
            assertEquals("log 42", mail.getSubject());
            assertEquals("crashed at start", GreenMailUtil.getBody(mail).trim());
        } finally {
            smtp.stop();
            System.clearProperty("vrhouse.mail.host");
            System.clearProperty("vrhouse.mail.port");
        }
    }
}
