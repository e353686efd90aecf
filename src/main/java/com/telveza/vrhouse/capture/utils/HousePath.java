package com.telveza.vrhouse.capture.utils;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.telveza.vrhouse.capture.model.HouseModel;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * All paths live under <external files dir>/Houses/<houseName>. init must run before any other
 * call, or mContext is null and getRootPath throws NullPointerException.
 */
public class HousePath {
    private static Context mContext;
    private static String TAG = HousePath.class.getName();

    public static void init(Context context){
        mContext = context;
    }

    public static String getRootPath() {
        // getExternalFilesDir returns null when external storage is unavailable, and this line
        // then throws NullPointerException.
        return mContext.getExternalFilesDir(null).getAbsolutePath() + "/Houses";
    }

    public static String getUserData() {
        return getRootPath() + "/" + Resources.UserData;
    }

    public static String getHousePath(String houseName) {
        // Asking for a house path creates its folder as a side effect, even for lookups such as
        // readHouse or removeHouse.
        final String housePath = getRootPath() + "/" + houseName;
        createDirIfNotExist(housePath);

        return housePath;
    }

    public static String getCrashLogPath() {
        final String crashLogPath = getRootPath() + "/" + Resources.CrashLogs;
        createDirIfNotExist(crashLogPath);

        return crashLogPath;
    }

    public static String getCrashLogRecord() {
        // The time has one-second resolution, so two crashes within the same second map to the
        // same file name.
        final SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HH:mm:ss");
        final String time = df.format(new Date().getTime());
        final String crashLogFilePath = getCrashLogPath() + "/" + time + "_" + "crash.txt";

        return crashLogFilePath;
    }

    public static String getImagesLocationRecord(String houseName, Context context) {
        // Replaces the stored context with this one before building the path.
        init(context);
        return getHousePath(houseName) + "/locationRecord.txt";
    }

    /**
     * Only folders directly under the root count as houses; plain files are skipped. A missing
     * root gives an empty list and is not created.
     */
    public static List<String> listLocalHouses() {
        List<String> houses = new ArrayList<>();

        final String rootPath = getRootPath();
        final File rootDir = new File(rootPath);
        final File[] files = rootDir.listFiles();
        if (files != null)
            for (File file : files)
                if (file.isDirectory())
                    houses.add(file.getName());

        return houses;
    }

    public static String getPanoramaDataPath(String houseName) {
        return getHousePath(houseName) + "/" + Resources.PanoramaData;
    }

    public static String getViewDataPath(String houseName) {
        return getHousePath(houseName) + "/" + Resources.ViewData;
    }

    public static String getProcessDataPath(String houseName) {
        return getHousePath(houseName) + "/" + Resources.ProcessData;
    }

    public static String getSingleViewDataPath(String houseName) {
        return getHousePath(houseName) + "/" + Resources.SingleViewData;
    }

    /**
     * Unlike getPanoramaImagesPath, this has no trailing "/" and does not create the
     * PanoramaImages folder.
     */
    public static String getPanoramaPath(String houseName) {
        return getHousePath(houseName) + "/" + Resources.PanoramaImages;
    }

    public static String getPanoramaImagesPath(String houseName) {
        return getResourceFullPath(houseName, Resources.PanoramaImages);
    }

    public static String getPanoramaTileImagesPath(String houseName) {
        return getResourceFullPath(houseName, Resources.PanoramaTileImages);
    }

    public static String getThumbnailImagesPath(String houseName) {
        return getResourceFullPath(houseName, Resources.ThumbnailImages);
    }

    public static String getFishEyeImagesPath(String houseName) {
        return getResourceFullPath(houseName, Resources.FishEyeImages);
    }

    public static String getSmallFishEyeImagesPath(String houseName) {
        return getResourceFullPath(houseName, Resources.SmallFishEyeImages);
    }

    /**
     * For house "A" and PanoramaImages this gives <root>/A/PanoramaImages/ and creates that
     * folder.
     */
    private static String getResourceFullPath(String houseName, String resource) {
        String imagePath = getHousePath(houseName) + "/" + resource + "/";
        createDirIfNotExist(imagePath);

        return imagePath;
    }

    /**
     * The result of mkdirs is not looked at, so callers get the path even when the folder could
     * not be made.
     */
    private static void createDirIfNotExist(String filePath) {
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Exception e) {
            Log.e(HousePath.class.getName(), "createDirIfNotExist: " + e);
        }

    }

    /**
     * Returns null when the data file is missing or unreadable. Parse errors from fastjson reach
     * the caller.
     */
    public static HouseModel readHouse(String houseName) {
        String jsonFilePath = HousePath.getPanoramaDataPath(houseName);
        final FileHelper fileHelper = new FileHelper();
        final String jsonText = fileHelper.read(jsonFilePath);
        if (jsonText != null)
            return JSON.parseObject(jsonText, HouseModel.class);
        else
            return null;
    }

    /**
     * getHousePath creates the folder first, so removing a house that does not exist makes the
     * folder and then deletes it.
     */
    public static void removeHouse(String houseName) throws IOException {
        File houseDir = new File(HousePath.getHousePath(houseName));
        FileHelper fileHelper = new FileHelper();
        fileHelper.deleteRecursive(houseDir);
    }

    /**
     * Stops at the first house that fails to delete, and the later houses stay.
     */
    public static void removeAllHouses() throws IOException {
        List<String> allHouses = HousePath.listLocalHouses();
        if (allHouses != null) {
            for (String houseName : allHouses) {
                removeHouse(houseName);
            }
        }
    }

    /**
     * Folder and file names inside each house folder. CrashLogs and UserData sit directly under
     * the root instead.
     */
    public class Resources {
        public static final String CrashLogs = "CrashLogs";

        public static final String PanoramaImages = "PanoramaImages";
        public static final String PanoramaTileImages = "PanoramaTileImages";
        public static final String ThumbnailImages = "ThumbnailImages";
        public static final String FishEyeImages = "FishEyeImages";
        public static final String SmallFishEyeImages = "SmallFishEyeImages";

        public static final String UserData = "User.txt";
        public static final String PanoramaData = "PanoramaData.txt";
        public static final String ViewData = "ViewData.txt";
        public static final String ProcessData = "ProcessData.txt";
        public static final String SingleViewData = "SingleViewData.txt";
    }

    /**
     * Deletes only plain files whose name starts with filter; folders are never touched. Failures
     * are logged, not thrown.
     */
    public static void removeFiles(Collection<File> files, String filter) {
        for (File file : files) {
            if (!file.isDirectory() && file.getName().startsWith(filter)) {
                final boolean deleteRes = FileUtils.deleteQuietly(file);
                Log.i("HousePath", String.format("Delete file %s with result %b", file.getAbsolutePath(), deleteRes));
            }
        }
    }

    public static void removeSubFiles(String folderPath, String filter) {
        File folder = new File(folderPath);
        // A null extension list means every file counts, and false limits the search to direct
        // children of the folder.
        Collection<File> files = FileUtils.listFiles(folder, null, false);
        removeFiles(files, filter);
    }
}
