/*
 * Holds the shared keys and codes for the capture screens: intent-extra key names, photo-taking
 * mode numbers, permission request codes, string event names, token error codes, Wi-Fi and camera
 * type numbers, sensor thresholds and network state numbers. Every member is public static final,
 * so callers read them by name without an instance. Numbers in different groups reuse the same
 * values, so a value means something only within its own group.
 */
package com.telveza.vrhouse.capture;

public class ExtraConstants {

    /**
     * Declared as a boxed Boolean, so it is not a compile-time constant and reading it in a
     * condition unboxes it; its value is fixed at false.
     */
    public static final Boolean To_CHECK_PHONE_STATE = false;
    public static final String MODE_KEY = "TakePhotoMode";
    public static final String IMAGE_PATH = "panoImagePath";
    public static final String IMAGE_NAME = "panoImageName";
    public static final String HOUSE_ID = "houseId";
    public static final String PANO_IMAGE = "panoImage";
    /**
     * The four MODE_ values are distinct, 0 to 3, so they can be switched on directly.
     */
    public static final int MODE_FIRST = 0;
    public static final int MODE_CONTINUE = 1;
    public static final int MODE_RETRY = 2;
    public static final int MODE_EDIT = 3;

    public static final int REQUEST_LOCATION_CODE = 1;
    public static final int REQUEST_WIFI_CODE = 2;


    public static final String START_PREVIEW = "startPreview";
    public static final String GET_LOCATION_PERMISSION = "getLocationPermission";
    public static final String REQUEST_LOCATION_PERMISSION = "requestLocationPermission";
    public static final String LOCATION_ENABLED = "locationEnabled";
    public static final String LOCATION_DISABLED = "locationDisabled";
    public static final String ALLOW_MOBILE_DATA = "allowMobileData";
    public static final String DISALLOW_MOBILE_DATA = "disallowMobileData";
    public static final String NO_SWITCH_NETWORK = "noSwitchNetwork";
    public static final String SWITCH_NETWORK = "switchNetwork";
    public static final String CONNECTING_WIFI = "connectingWifi";
    public static final String FINISH_SCAN_WIFI = "finishScanWifi";
    public static final String CONNECT_SLR = "connectSony";
    public static final String CONNECT_RICOH = "connectRicoh";
    public static final String CONNECT_FINISH = "connectFinish";
    public static final String MATCH_NETWORK = "matchNetwork";
    public static final String MATCH_FAIL = "matchNetFail";
    public static final String MATCH_SUCCESS = "matchSuccess";
    public static final String SCANING_WIFI = "scaningWifi";
    public static final String SCAN_WIFI_TIMEOUT = "scanWifiTimeout";
    public static final String START_MANUAL_SET = "startManualSet";

    /**
     * Both token codes are strings, so they must be compared with equals against a string code;
     * "4011" starts with "401", so a prefix test could not tell them apart.
     */
    public static final String TOKEN_ERROR_CODE = "401";
    public static final String TOKEN_DEATH_CODE = "4011";

    public static final String LOGIN = "login";

    /**
     * Wi-Fi type codes and camera type codes are separate number spaces: 3 is WIFI_RICOH here but
     * CAMERA_THETAWITHSCANNER below, and 4 and 5 also appear in both groups, so compare a value
     * only with constants of its own group.
     */
    public static final int WIFI_NORMAL = 0;
    public static final int WIFI_RICOH = 3;
    public static final int WIFI_SLR = 4;
    public static final int WIFI_INSTA = 5;
    public static final int WIFI_INSTA_PRO = 6;

    public static final int CAMERA_FISH = 1;
    public static final int CAMERA_THETA = 2;
    public static final int CAMERA_THETAWITHSCANNER = 3;
    public static final int CAMERA_SLR = 4;

    public static final int CAMERA_INSTA = 5;

    /**
     * Multiplies out to 600000; the trailing note makes that ten minutes, so the unit is
     * milliseconds.
     */
    public final static int GYRO_ADJUST_INTERNAL = 1000*60*10; //10 min
    public final static float GYRO_VARIANCE_THRESHOLD = 0.25f;
    public final static int SENSOR_DATA_COUNT_MIN = 100;
    public final static int SENSOR_DATA_COUNT_MAX = 300;
    public final static int ROOM_HEIGHT_MIN = 1000;
    public final static int ROOM_HEIGHT_MAX = 5000;
    public final static float ROTATION_RATE_MAX = 3;
    public final static float USER_ACCELERATION_AVERAGE_THRESHOLD = 0.0015f;
    public final static float GRAVITY_VARIANCE_THRESHOLD = 0.2f;
    public final static float GRAVITY_AVERAGE_THRESHOLD = 8;

    public final static int FISH_PICTURE_COUNT = 4;

    /**
     * Three distinct network-state codes, 0 to 2; NOT_CAMERA shares 0 with WIFI_NORMAL and
     * MODE_FIRST but belongs to its own group.
     */
    public final static int NOT_CAMERA = 0;
    public final static int NO_CONNECTION = 1;
    public final static int MOBILE = 2;

}
