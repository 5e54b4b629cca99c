package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStream;

/**
 * Conversions and lookups the map shares: points, bitmaps, the app's assets and raw resources (with
 * the map's own files as defaults) and manifest meta-data.
 */
public final class MapUtils {
    /**
     * Manifest meta-data: "false" switches the remote config update off; a suffix picks the
     * config file set "mapcfg_suffix".
     */
    public static final String KEY_CONFIG_ENABLED = "mapsdk.config.enabled";
    public static final String KEY_CONFIG_SUFFIX = "mapsdk.config.suffix";
    /**
     * The my-location marker's image, the map's own file beside this class.
     */
    public static final String locationIcon = "location.png";

    public enum AuthResult {
        UNCHECKED, FAIL
    }

    /**
     * The key check's result; the map draws a tip while it is FAIL.
     */
    public static volatile AuthResult authResult = AuthResult.UNCHECKED;

    public static ObjectPool pool;
    private static volatile boolean normalMap = true;

    private MapUtils() {
    }

    public static GeoPoint toGeoPoint(LatLng latLng) {
        return new GeoPoint((int) (latLng.latitude * 1e6), (int) (latLng.longitude * 1e6));
    }

    public static LatLng toLatLng(GeoPoint geoPoint) {
        return new LatLng(geoPoint.getLatitudeE6() / 1e6, geoPoint.getLongitudeE6() / 1e6);
    }

    /**
     * A colour channel 0..255 as 0..1.
     */
    public static float normalizeChannel(int channel) {
        return channel / 255f;
    }

    /**
     * Null when the bitmap does not fit in memory.
     */
    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        try {
            return Bitmap.createBitmap(width, height, config);
        } catch (OutOfMemoryError e) {
            MapLog.e("createBitmap " + width + "x" + height + ": " + e);
            return null;
        }
    }

    /**
     * An image from the app's assets or the map's own files, or null when there is none.
     */
    public static Bitmap loadAssetBitmap(Context context, String name) {
        InputStream in = openAssetStream(context, name);
        if (in == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            FileUtil.close(in);
        }
    }

    /**
     * Scales an asset image, drawn for 320 dpi, to the screen's density.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap) {
        float ratio = Resources.getSystem().getDisplayMetrics().densityDpi / 320f;
        if (bitmap == null || ratio == 1f) {
            return bitmap;
        }
        int width = Math.max(1, Math.round(bitmap.getWidth() * ratio));
        int height = Math.max(1, Math.round(bitmap.getHeight() * ratio));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * The app's asset of that name, else the map's own file of that name, shipped beside its
     * classes; null when neither is there.
     */
    public static InputStream openAssetStream(Context context, String name) {
        try {
            return context.getAssets().open(name);
        } catch (IOException e) {
            return openResourceStream(context, name);
        }
    }

    /**
     * The app's raw resource named like the file without its extension ("rttcfg.dat" is
     * raw/rttcfg), else the map's own file of that name; null when neither is there.
     */
    public static InputStream openRawStream(Context context, String name) {
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        int id = context.getResources().getIdentifier(base, "raw", context.getPackageName());
        if (id == 0) {
            return openResourceStream(context, name);
        }
        return context.getResources().openRawResource(id);
    }

    /**
     * The map's own file of that name, shipped beside its classes.
     */
    public static InputStream openResourceStream(Context context, String name) {
        return MapUtils.class.getResourceAsStream(name);
    }

    public static String getMetaValue(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData == null || !info.metaData.containsKey(key)) {
                return null;
            }
            return String.valueOf(info.metaData.get(key));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Appended to the map-data URLs the engine asks for: the platform and the map version.
     */
    public static String getUrlSuffix() {
        return "&pf=android&mapver=3.0&type=" + (normalMap ? "normal" : "satellite");
    }

    /**
     * The user agent the map's own requests name it by, as the world-tile download does.
     */
    public static String getUserAgent() {
        return "ExampleMapSdk/1.1.0 Android";
    }

    public static void setNormalMap(boolean normal) {
        normalMap = normal;
    }
}
