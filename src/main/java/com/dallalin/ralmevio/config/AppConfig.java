/*
 * Holds app-wide settings in static fields. init reads the saved model id, background name and
 * first-start flag from the "config" preferences, fixes the database version, builds storage paths
 * and fills the tap-target map, so it must run before any getter or put method, since prefs and
 * the other fields stay null until then. Setters for model id, background name and two-finger mode
 * change only memory, while putBoolean and putString write preferences and isFrontCamera and
 * getCustomBgPath read them on every call.
 */
package com.dallalin.ralmevio.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.util.HashMap;

public class AppConfig {

    private  static String modelId;
    private  static String bgName;

    //是否第一次启动
    private static Boolean firstStart;

    private static SharedPreferences prefs;

    private static Integer databaseVersion;
    private static String downloadDir;
    private static String modelDir;
    private static String databaseDir;
    private static String databasePath;

    private static HashMap<String, String> tapTargets;

    private static Boolean twoFingerMode = false;

    public static String getModelId() {
        return modelId;
    }

    public static void init(Context context) {

        prefs = context.getSharedPreferences("config",Context.MODE_PRIVATE);

        // Defaults "8" and "default_bg" apply when nothing has been saved under these keys.
        modelId = prefs.getString("appModelID","8");
        bgName  = prefs.getString("appBgName","default_bg");

        // Read once here; a later putBoolean on "isFirstStart" does not change the cached value
        // until init runs again.
        firstStart = prefs.getBoolean("isFirstStart",true);

        databaseVersion = 1;

        // Every directory ends with "/" so file names can be appended directly, e.g. databasePath
        // is <external storage>/Android/data/com.dallalin.ralmevio/Database/ralmevio.db.
        String rootPath = Environment.getExternalStorageDirectory()+"/Android/data/com.dallalin.ralmevio/";
        downloadDir = rootPath +"Download/";
        modelDir    = rootPath +"Model/";
        databaseDir = rootPath +"Database/";
        databasePath = databaseDir + "ralmevio.db";

        //点击触发位置

        tapTargets = new HashMap<>();
        tapTargets.put("head","tap_head");
        tapTargets.put("body","tap_body");
        tapTargets.put("chest","tap_chest");
        tapTargets.put("belly","tap_belly");
        tapTargets.put("headwear","tap_headwear");
        tapTargets.put("arm_left","tap_arm_left");
        tapTargets.put("leg_right","tap_leg_right");
    }

    public static void setTwoFingerMode(Boolean twoFingerMode) {
        AppConfig.twoFingerMode = twoFingerMode;
    }

    public  static void setModelId(String modelID) {
        // Changes only the in-memory value; the stored "appModelID" is left as it was.
        modelId = modelID;
    }

    public static void putBoolean(String key,Boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key,value);
        // commit writes synchronously and blocks until done; its boolean result is ignored.
        editor.commit();
    }

    public static void putString(String key,String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key,value);
        editor.commit();
    }

    public static String getBgName() {
        return bgName;
    }

    public static void setBgName(String bgName) {
        AppConfig.bgName = bgName;
    }

    public static Boolean isFirstStart() {
        return  firstStart;
    }

    public static Boolean isFrontCamera() {
        return prefs.getBoolean("isFrontCamera",false);
    }

    public static void setCustomBgPath(String path) {
        AppConfig.putString("customBgPath",path);
    }

    public static String getCustomBgPath() {
        // Empty string when no custom background path has been saved.
        return prefs.getString("customBgPath","");
    }

    public static Integer getDatabaseVersion() {
        return databaseVersion;
    }

    public static String getDownloadDir() {
        return downloadDir;
    }

    public static String getModelDir() {
        return modelDir;
    }

    public static String getDatabaseDir() {
        return databaseDir;
    }

    public static String getDatabasePath() {
        return databasePath;
    }

    public static HashMap<String, String> getTapTargets() {
        // Returns the live map, so changes made by one caller are seen by every other.
        return tapTargets;
    }

    public static Boolean isTwoFingerMode() {
        return twoFingerMode;
    }
}
