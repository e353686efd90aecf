/*
 * Static entry points that an app calls to capture, edit, list, inspect, delete, upload and
 * process houses, and to keep login, language, crash-log and location settings. Methods that work
 * on house files or open a screen call HousePath.init(context) first, and the screen and upload
 * methods also call SyncManager.init, before handing the work on. Each screen is WebViewActivity,
 * told apart by its extras: "houseId", "login", or the panorama name and path. Language and
 * credentials live in the default SharedPreferences under "locale", "userName" and "password", and
 * credentials pass through EncryptUtil when written and read. The read methods build their results
 * from the HouseModel that HousePath.readHouse returns, and fall back to false or null when it
 * returns null.
 */
package com.telveza.vrhouse.capture;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.telveza.vrhouse.capture.model.Floor;
import com.telveza.vrhouse.capture.model.HotSpot;
import com.telveza.vrhouse.capture.model.HouseData;
import com.telveza.vrhouse.capture.model.HouseModel;
import com.telveza.vrhouse.capture.model.Room;
import com.telveza.vrhouse.capture.utils.EncryptUtil;
import com.telveza.vrhouse.capture.utils.HousePath;
import com.telveza.vrhouse.capture.utils.LanguageUtil;
import com.telveza.vrhouse.capture.utils.LocationUtils;
import com.telveza.vrhouse.capture.utils.Region;
import com.telveza.vrhouse.capture.utils.SimpleMailSender;
import com.telveza.vrhouse.capture.utils.Version;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class VRHouse {

    //主方法，拍摄房源
    public static String captureHouse(Context context, String houseName) {
        //生成房源ID
        String houseID = houseName + "_" + UUID.randomUUID().toString();
        // The caller gets back the same ID passed here, for example "Villa_" followed by a random
        // UUID for houseName "Villa", and needs it for every later call about this house.
        editHouse(context, houseID);
        return houseID;
    }

    //编辑房源信息
    public static void editHouse(Context context, String houseID) {
        HousePath.init(context);
        com.telveza.vrhouse.capture.SyncManager.init(context);

        Intent intent = new Intent(context, com.telveza.vrhouse.capture.WebViewActivity.class);
        intent.putExtra("houseId", houseID);
        context.startActivity(intent);
    }

    //登录方法
    public static void login(Context context) {
        HousePath.init(context);
        com.telveza.vrhouse.capture.SyncManager.init(context);

        Intent intent = new Intent(context, com.telveza.vrhouse.capture.WebViewActivity.class);
        // This launch sets the boolean "login" extra and no "houseId", which is what sets it apart
        // from editHouse.
        intent.putExtra("login", true);
        context.startActivity(intent);
    }

    //设置语言
    public static void setLocale(Context context, Locale locale) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        // Stored in Locale.toString form with an underscore, so getLocale has to turn that into a
        // hyphen before it can parse the value as a language tag.
        editor.putString("locale", locale.toString());
        editor.apply();
    }

    //获取语言
    public static Locale getLocale(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String storedLocale = sp.getString("locale", null);
        if (storedLocale == null) {
            return null;
        }
        // Returns null when no locale has been saved; "zh_CN" comes back as language zh, country CN.
        return Locale.forLanguageTag(storedLocale.replace('_', '-'));
    }

    //保存用户名和密码
    public static void saveUserNameAndPassword(Context context, String userName, String password) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        //获取用户信息
        String savedUserName = sp.getString("userName", null);
        String savedPassword = sp.getString("password", null);
        // Credentials are written only when none are stored yet, so new values are ignored until
        // removeSavedUserNameAndPassword has cleared the old ones.
        if (savedUserName != null && savedPassword != null) {
            return;
        }

        SharedPreferences.Editor editor = sp.edit();
        // Both values are encrypted before being written, and getSavedUserNameAndPassword decrypts
        // them with the same EncryptUtil instance source.
        EncryptUtil encryptUtil = EncryptUtil.getInstance(context);
        //加密存储
        editor.putString("userName", encryptUtil.encrypt(userName));
        editor.putString("password", encryptUtil.encrypt(password));
        editor.apply();
    }

    //获取用户名和密码
    public static ArrayList<String> getSavedUserNameAndPassword(Context context) {
        // Always returns a two-element list, with the user name at index 0 and the password at
        // index 1.
        ArrayList<String> userNameAndPassword = new ArrayList<>();
        userNameAndPassword.clear();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String userName = sp.getString("userName", null);
        String password = sp.getString("password", null);
        // If only one of the two keys is stored, both are reported as empty strings rather than
        // decrypting the one that exists.
        if (userName == null || password == null) {
            userName = "";
            password = "";
        } else {
            EncryptUtil encryptUtil = EncryptUtil.getInstance(context);
            userName = encryptUtil.decrypt(userName);
            password = encryptUtil.decrypt(password);
        }

        userNameAndPassword.add(userName);
        userNameAndPassword.add(password);
        return userNameAndPassword;
    }

    //删除存储的用户名和密码
    public static void removeSavedUserNameAndPassword(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        // Removing both keys lets the next saveUserNameAndPassword call store new credentials.
        editor.remove("userName");
        editor.remove("password");
        editor.apply();
    }

    //返回一个可将客户设置的语言生效的wrapper
    public static ContextWrapper getLanguageContext(Context context, Locale local) {
        return LanguageUtil.wrap(context, local);
    }

    //列出本地所有房源的HouseID
    public static List<String> listLocalHouses(Context context) {
        HousePath.init(context);
        return HousePath.listLocalHouses();
    }

    //获取某个房源的本地存储地址
    public static String getHouseLocalPath(Context context, String houseID) {
        HousePath.init(context);
        return HousePath.getHousePath(houseID);
    }

    //判断某个房源是否已经完成
    public static Boolean getHouseStatus(Context context, String houseID) {
        HousePath.init(context);
        HouseModel houseModel = HousePath.readHouse(houseID);
        // An unreadable or missing house and an unfinished house both report false, so false alone
        // does not prove the house exists.
        if (houseModel != null) {
            return houseModel.IsCompleted;
        }
        return false;
    }

    //删除某个房源
    public static void removeLocalFiles(Context context, String houseID) throws IOException {
        HousePath.init(context);
        HousePath.removeHouse(houseID);
    }

    //删除所有房源
    public static void removeAllHouses(Context context) throws IOException {
        HousePath.init(context);
        HousePath.removeAllHouses();
    }

    //获取House数据，包括热点信息和客户房源ID
    public static HouseData getHouseData(Context context, String houseID) {
        HousePath.init(context);
        // Returns null when the house cannot be read; otherwise copies the name, customer ID,
        // photographed flag and photo date.
        HouseModel houseModel = HousePath.readHouse(houseID);
        if (houseModel != null) {
            HouseData houseData = new HouseData();
            // Flattens every floor into one hotspot list with one entry per room, in floor then
            // room order; a null Floors leaves HotSpots unset and a floor with null Rooms adds
            // nothing.
            if (houseModel.Floors != null) {
                List<HotSpot> hotSpots = new ArrayList<>();
                for (Floor floor : houseModel.Floors) {
                    if (floor.Rooms != null) {
                        for (Room room : floor.Rooms) {
                            HotSpot hotSpot = new HotSpot();
                            hotSpot.Name = room.Name;
                            // Only the first panorama image of a room sets the hotspot's image
                            // path, thumbnail path and ID; a room without images still gets a
                            // hotspot carrying just its name.
                            if (room.PanoramaImages != null && room.PanoramaImages.size() > 0) {
                                // The folder and file name are joined by plain concatenation, so
                                // any separator between them must already be in the string
                                // HousePath returns.
                                hotSpot.ImagePath = HousePath.getPanoramaImagesPath(houseID)
                                        + room.PanoramaImages.get(0).FileName;
                                hotSpot.ThumbnailPath = HousePath.getThumbnailImagesPath(houseID)
                                        + room.PanoramaImages.get(0).FileName;
                                hotSpot.ID = room.PanoramaImages.get(0).ID;
                            }
                            hotSpots.add(hotSpot);
                        }
                    }
                }
                houseData.HotSpots = hotSpots;
            }
            houseData.Name = houseModel.Name;
            houseData.CustomerHouseId = houseModel.CustomerHouseId;
            houseData.IsPhotographed = houseModel.IsPhotographed;
            houseData.TakePhotoDate = houseModel.TakePhotoDate;

            return houseData;
        }
        return null;
    }

    //显示房源全景图
    public static void showPanoramaImage(Context context, String title, String url) {
        HousePath.init(context);
        // Only HousePath is initialised here, not SyncManager; the title and URL travel to
        // WebViewActivity as extras.
        Intent intent = new Intent(context, com.telveza.vrhouse.capture.WebViewActivity.class);
        intent.putExtra("panoImageName", title);
        intent.putExtra("panoImagePath", url);
        context.startActivity(intent);
    }

    //将房源文件上传服务器
    public static void uploadHouse(Context context, String houseGuid, Boolean overwrite, OnUploadListener onUploadListener) {
        com.telveza.vrhouse.capture.SyncManager.init(context);
        HousePath.init(context);
        // The result and progress of the upload arrive through onUploadListener, not through a
        // return value.
        com.telveza.vrhouse.capture.SyncManager.uploadHouse(houseGuid, overwrite, onUploadListener);
    }

    //对某个房源生成图块以显示三维全景
    public static boolean processHouse(Context context, String houseID, OnProcessListener listener) {
        HousePath.init(context);
        com.telveza.vrhouse.capture.SyncManager.init(context);

        //首先生成全景
        HouseProcessor processor = new HouseProcessor();
        // Tiles are generated only after the single-view data step succeeds, so false means one of
        // the two steps failed. Progress is reported to the listener only during tile generation.
        boolean successful = processor.createSingleViewData(houseID);
        //生成全景图块
        if (successful) {
            successful = processor.generatePanoramaTileImages(houseID, listener);
        }
        return successful;
    }

    //回调接口，获取房源上传状态
    public interface OnUploadListener {
        void onUpload(String houseID, boolean success);

        void onProgress(String houseID, int progress);
    }

    //回调接口，获取全景和图块生成状态
    public interface OnProcessListener {
        void onProgress(String houseID, int progress);
    }

    //当前区域索引
    public static int getCurrentRegionIndex() {
        return Region.getCurrentRegionIndex();
    }

    //SDK版本号
    public static int getCurrentVersionIndex() {
        return Version.getCurrentVersionIndex();
    }

    //获取应用崩溃日志信息
    public static String getCrashLogsRecords(Context context) {
        HousePath.init(context);
        return HousePath.getCrashLogRecord();
    }

    //打开全局崩溃信息捕获
    public static void initCrashLogRecords(Context context) {
        CrashHandler.getUncaughtExceptionHandler().initCrashHandler(context);
    }

    //初始化定位
    public static void initLocationUtils(Activity activity) {
        new LocationUtils(activity);
    }

    //开启定位
    public static void startUpdatingLocations() {
        // Unlike stopUpdatingLocations, this makes no null check on the instance, so the instance
        // must already exist when it is called.
        LocationUtils.getLocationUtilsInstance().startUpdatingLocation();
    }

    //关闭定位
    public static void stopUpdatingLocations() {
        // Nothing to stop where location updates were never set up (the first launch).
        if (LocationUtils.getLocationUtilsInstance() != null)
            LocationUtils.getLocationUtilsInstance().stopUpdatingLocation();
    }

    /**
     * Sends the mail on a new thread so the caller's thread is not held up by the send; nothing
     * reports success or failure back to the caller.
     */
    public static void sendEmailTest(final String logId, final String msg) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                new SimpleMailSender(logId, msg, true).sendTextMail();
            }
        }).start();
    }
}
