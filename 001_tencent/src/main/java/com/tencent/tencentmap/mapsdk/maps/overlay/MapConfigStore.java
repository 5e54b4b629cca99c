/*
 * Keeps one process-wide store of map SDK settings: integer versions for the map config and three
 * POI icon sets, plus a last-check timestamp, all held in a private SharedPreferences file, along
 * with three directory paths fixed when the store is built. getInstance creates the store lazily
 * with double-checked locking on a volatile field and keeps only the application context. The
 * render and satellite directories sit under a storage root that resolveStorageDir picks once,
 * from external storage state, read/write permission and the free space that getAvailableSizeMb
 * reports. The config directory is always under the app's internal files dir, and none of the
 * paths change afterwards.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;

public class MapConfigStore
{
  /**
   * Volatile, so a thread that sees a non-null value outside the lock also sees a fully
   * constructed store.
   */
  private static volatile MapConfigStore instance;

  public static MapConfigStore getInstance(Context c)
  {
    // The unlocked check skips synchronization once the store exists. The locked re-check stops
    // two threads that both saw null from building two stores. The context is used only on the
    // first call; later calls ignore it.
    if (instance == null)
      synchronized(MapConfigStore.class)
      {
        if (instance == null) {
          instance = new MapConfigStore(c.getApplicationContext());
        }
      }
    return instance;
  }

  private SharedPreferences prefs = null;
  private String renderDir;
  private String satDir;
  private String configDir;

  private MapConfigStore(Context c)
  {
    // Mode 0 is Context.MODE_PRIVATE.
    this.prefs = c.getSharedPreferences("com.tencent.tencentmap.mapsdk.maps.offlinemap", 0);
    String strPath = resolveStorageDir(c);
    // Both data directories end in a slash, so callers can append file names directly.
    this.renderDir = (strPath + "/tencentmapsdk/data/v3/render/");
    this.satDir = (strPath + "/tencentmapsdk/data/sat/");

    this.configDir = (c.getFilesDir().getAbsolutePath() + "/config/");
  }

  public int getMapConfigVersion()
  {
    // Returns 0 when the key was never written, and the other getters do the same. The setters use
    // commit, which writes synchronously and returns false if the write failed.
    return this.prefs.getInt("mapConfigVersion", 0);
  }

  public boolean setMapConfigVersion(int version) {
    return this.prefs.edit().putInt("mapConfigVersion", version).commit();
  }

  public long getMapConfigLastCheckTime() {
    return this.prefs.getLong("mapConfigLastCheckTime", 0L);
  }

  public boolean setMapConfigLastCheckTime(long current) {
    return this.prefs.edit().putLong("mapConfigLastCheckTime", current).commit();
  }

  public int getPoiIconVersion() {
    return this.prefs.getInt("mapPoiIcon", 0);
  }

  public boolean setPoiIconVersion(int version) {
    return this.prefs.edit().putInt("mapPoiIcon", version).commit();
  }

  public int getPoiIconNaviVersion() {
    return this.prefs.getInt("mapPoiIconNavi", 0);
  }

  public int getPoiIconSatVersion() {
    return this.prefs.getInt("mapPoiIconSat", 0);
  }

  public boolean setPoiIconNaviVersion(int version) {
    return this.prefs.edit().putInt("mapPoiIconNavi", version).commit();
  }

  public boolean setPoiIconSatVersion(int version) {
    return this.prefs.edit().putInt("mapPoiIconSat", version).commit();
  }

  public String getRenderDir()
  {
    return this.renderDir;
  }

  public String getSatDir() {
    return this.satDir;
  }

  public String getConfigDir() {
    return this.configDir;
  }

  // Prefers external storage when mounted and permitted; falls back to internal files dir when space is low (< 5 MB).
  private String resolveStorageDir(Context contex) {
    int read = 0;
    int write = 0;
    boolean externalSdCardPermission = false;
    String strSdkDirectory = null;
    long lAvailableSize = 0L;
    // "mounted" is Environment.MEDIA_MOUNTED, and a checkSelfPermission result of 0 is
    // PERMISSION_GRANTED. External storage needs both permissions.
    boolean boSdcard = Environment.getExternalStorageState().equals("mounted");
    write = contex.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
    read = contex.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE");
    if ((write == 0) && (read == 0)) {
      externalSdCardPermission = true;
    }
    if ((boSdcard) && (externalSdCardPermission))
    {
      strSdkDirectory = Environment.getExternalStorageDirectory().getPath();
      lAvailableSize = getAvailableSizeMb(strSdkDirectory);
      // With external storage at 3 MB and internal at 100 MB, the internal files dir is used. If
      // both report under 5 MB, external storage is chosen anyway.
      if (lAvailableSize < 5L)
      {
        strSdkDirectory = contex.getFilesDir().getPath();
        lAvailableSize = getAvailableSizeMb(strSdkDirectory);
        if (lAvailableSize < 5L)
          strSdkDirectory = Environment.getExternalStorageDirectory().getPath();
      }
    }
    else {
      // Without external storage or permission, internal storage is used and its free space is not
      // checked.
      strSdkDirectory = contex.getFilesDir().getPath();
    }
    return strSdkDirectory;
  }

  public long getAvailableSizeMb(String path)
  {
    try {
      // Free space is available blocks times block size, both longs, divided down to whole
      // megabytes. For example, 4096-byte blocks × 2560 = 10,485,760 bytes gives 10, and 5.9 MB
      // truncates to 5. Any exception yields 0, which resolveStorageDir treats as too little
      // space.
      StatFs stfs = new StatFs(path);
      long blockSize = stfs.getBlockSize();
      long availBlocks = stfs.getAvailableBlocks();

      return blockSize * availBlocks / 1024L / 1024L;
    }
    catch (Exception e)
    {
    }
    return 0L;
  }
}
