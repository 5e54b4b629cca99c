/*
 * Keeps map settings in a private SharedPreferences file (per-app-id version numbers and one
 * last-check time) and holds three data directory paths. getInstance builds one shared instance
 * from the application context. The constructor opens the preferences and picks a storage root
 * once through resolveStorageRoot, which uses getAvailableSizeMb to compare free space. The render
 * and satellite directories sit under that root, while the config directory is always under the
 * app's internal files directory. The paths are fixed at construction, so a storage permission
 * granted later does not move them.
 */
package com.tencent.tencentmap.mapsdk.maps.engine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

public class MapConfigStore {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private volatile static MapConfigStore instance = null;

    /**
     * Only the first call's context is used; later calls return the same instance whatever context
     * they pass. Construction uses the application context, and the store keeps no reference to
     * the context it was given.
     */
    public static MapConfigStore getInstance(Context context) {
        if (instance == null) {
            synchronized (MapConfigStore.class) {
                if (instance == null) {
                    instance = new MapConfigStore(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private String renderDir;
    private String satDir;
    private String configDir;

    private SharedPreferences prefs = null;
    private MapConfigStore(Context context) {
        prefs = context.getSharedPreferences("com.tencent.tencentmap.mapsdk.maps.offlinemap", Context.MODE_PRIVATE);
        final String strPath = resolveStorageRoot(context);
        this.renderDir = strPath + "/tencentmapsdk/data/v3/render/";
        this.satDir = strPath + "/tencentmapsdk/data/sat/";
        this.configDir = context.getFilesDir().getAbsolutePath() + "/config/";
    }

    /**
     * 获取本地存储的地图配置版本
     * @param appId 键后缀
     * @return 当前配置版本号，未存储时为0
     */
    public int getMapConfigVersion(String appId){
        // The key is the prefix, an underscore and appId, so appId "a" reads mapConfigVersion_a,
        // and a null appId gives the suffix "null". Returns 0 when nothing was stored.
        return prefs.getInt("mapConfigVersion" + "_" + appId, 0);
    }

    /**
     * 本地持久化当前配置版本
     * @param version 配置版本
     * @param appId 键后缀
     * @return 是否成功存储
     */
    public boolean setMapConfigVersion(int version, String appId){
        // commit() writes synchronously, and its success flag is what this method returns.
        return prefs.edit().putInt("mapConfigVersion" + "_" + appId, version).commit();
    }

    public long getLastCheckTime() {
        // Unlike the version keys, this key has no appId suffix, so one value is shared by every
        // appId using this store.
        return prefs.getLong("mapConfigLastCheckTime", 0);
    }

    public boolean setLastCheckTime(long current) {
        return prefs.edit().putLong("mapConfigLastCheckTime", current).commit();
    }

    /**
     * The four POI icon versions below follow the same prefix_appId key scheme and 0 default as
     * the map config version, each with its own prefix.
     */
    public int getPoiIconVersion(String appId){
        return prefs.getInt("mapPoiIcon" +"_" + appId, 0);
    }

    public boolean setPoiIconVersion(int version, String appId){
        return prefs.edit().putInt("mapPoiIcon"+ "_" + appId, version).commit();
    }

    public int getPoiIconNaviVersion(String appId){
        return prefs.getInt("mapPoiIconNavi" +"_" + appId, 0);
    }

    public boolean setPoiIconNaviVersion(int version, String appId){
        return prefs.edit().putInt("mapPoiIconNavi"+ "_" + appId, version).commit();
    }

    public int getPoiIconSatVersion(String appId){
        return prefs.getInt("mapPoiIconSat" +"_" + appId, 0);
    }

    public boolean setPoiIconSatVersion(int version, String appId){
        return prefs.edit().putInt("mapPoiIconSat"+ "_" + appId, version).commit();
    }

    public int getPoiIconDarkVersion(String appId){
        return prefs.getInt("mapPoiIconDark" + "_" + appId, 0);
    }

    public boolean setPoiIconDarkVersion(int version, String appId){
        return prefs.edit().putInt("mapPoiIconDark"+ "_" + appId, version).commit();
    }

    public String getRenderDir() {
        return this.renderDir;
    }

    public String getSatDir() {
        return this.satDir;
    }

    public String getConfigDir() {
        return this.configDir;
    }


    /**
     * Picks external storage when it is mounted, access is allowed and at least 5 MB is free;
     * otherwise it picks internal files. Example: external mounted with 3 MB free and internal
     * with 20 MB gives internal. If internal also has under 5 MB, external is returned anyway.
     */
    @SuppressLint({
            "NewApi"
    })
    private String resolveStorageRoot(Context context) {
        boolean boSdcard = false;
        String state = Environment.getExternalStorageState();
        boSdcard = state.equals("mounted");
        // 还需要判断是否有对外部存储卡的读写权限
        boolean externalSdCardPermission = false;
        // From API 23 both storage permissions are checked at runtime; on older versions access is
        // treated as granted.
        if (Build.VERSION.SDK_INT >= 23) {
            int permissionWrite = context.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
            int permissionRead = context.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE");
            if (permissionWrite == PackageManager.PERMISSION_GRANTED
                    && permissionRead == PackageManager.PERMISSION_GRANTED) {
                externalSdCardPermission = true;
            }
        } else {
            externalSdCardPermission = true;
        }
        String strSdkDirectory = null;
        if (boSdcard && externalSdCardPermission) {
            strSdkDirectory = Environment.getExternalStorageDirectory().getPath();
            long lAvailableSize = 0;
            lAvailableSize = getAvailableSizeMb(strSdkDirectory);
            // 如果sdcard的空间不足，则依然采用内存存储数据
            if (lAvailableSize < 5) {
                strSdkDirectory = context.getFilesDir().getPath();
                lAvailableSize = getAvailableSizeMb(strSdkDirectory);
                // 如果手机的空间也不足，尝试使用sdcard
                if (lAvailableSize < 5) {
                    strSdkDirectory = Environment.getExternalStorageDirectory().getPath();
                }
            }
        } else {
            strSdkDirectory = context.getFilesDir().getPath();
        }
        return strSdkDirectory;
    }

    /**
     * Returns free space in whole megabytes, rounded down: 4096-byte blocks with 2560 available
     * give 4096*2560/1024/1024 = 10. Any failure, such as a path StatFs cannot read, yields 0,
     * which resolveStorageRoot treats as too small.
     */
    public long getAvailableSizeMb(String strPath) {
        try {
            StatFs stat = new StatFs(strPath);
            long lblockSize = stat.getBlockSize();
            long lavailableBlocks = stat.getAvailableBlocks();
            return lblockSize * lavailableBlocks / 1024L / 1024L;
        } catch (Exception e) {
            return 0L;
        }

    }
}
