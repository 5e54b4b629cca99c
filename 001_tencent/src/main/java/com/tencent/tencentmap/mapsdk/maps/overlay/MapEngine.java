/*
 * Wraps one native map engine behind a long handle, where 0 means no engine: init creates it,
 * destroy frees it, and most other calls return a neutral value (false, 0, -1, null or an empty
 * object) while it is 0. It also acts as a data sink: the native download callback routes URLs
 * through requestMapData to MapDataLoader, and loaded blocks come back through writeMapData into
 * the engine. onRenderFrame, reached as the callback hub's listener after register, prepares data
 * and asks the render requester for another frame when the engine reports it needs one.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.content.Context;
import android.graphics.PointF;

import com.tencent.map.lib.gl.EngineCallback;
import com.tencent.map.lib.gl.JNI;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import javax.microedition.khronos.opengles.GL10;

public class MapEngine implements EngineCallbackHub.EngineListener, MapDataListener, EngineCallback.DownloadListener {
    /**
     * Shared by all instances; its creation by the first constructor also triggers the one-time
     * native library load.
     */
    private static EngineCallbackHub callbackHub;
    private MapDataListener dataListener;
    private RenderRequester renderRequester;
    private MapDataLoader dataLoader;
    /**
     * Stays 0 until init succeeds and again after destroy; the wrappers below test it before
     * native calls.
     */
    private long engineHandle;
    private JNI jni;

    public MapEngine(Context context) {
        this.engineHandle = 0;
        this.jni = new JNI();
        this.dataLoader = new MapDataLoader();
        this.dataLoader.setListener(this);
        if (callbackHub == null) {
            callbackHub = new EngineCallbackHub();
            NativeLibLoader.loadLibrary(context, "tencentmapsdk");
        }
    }

    public void setRenderRequester(RenderRequester rr) {
        this.renderRequester = rr;
    }

    public void setDataExecutor(DataExecutor dataExecutor) {
        this.dataLoader.setExecutor(dataExecutor);
    }

    public void register() {
        callbackHub.register(this);
    }

    public void unregister() {
        callbackHub.unregister(this);
    }

    /**
     * Stops the loader and detaches it before freeing the engine, so the loader no longer calls
     * back into this instance; calling destroy twice is harmless because the handle is reset to 0.
     */
    public void destroy() {
        this.dataLoader.stop();
        this.dataLoader.setListener(null);
        if (this.engineHandle != 0) {
            this.jni.nativeDestroyEngine(this.engineHandle);
            this.engineHandle = 0;
        }
    }

    public boolean init(Context context, MapResourceLoader resourceLoader, String temporaryPath, String writePath, String basePath) {
        int[] result = new int[1];
        // The native side reports its status through result[0]; a nonzero code means failure and
        // the handle it returned is discarded.
        this.engineHandle = this.jni.nativeInitEngine(temporaryPath, writePath, basePath, DeviceInfo.getDensity(context), 256, result);
        if (result[0] != 0) {
            MapLog.log("init engine fail:" + result[0]);
            this.engineHandle = 0;
            return false;
        }
        // Callbacks and the data version are set up only after a successful init, since they need
        // a live handle.
        this.jni.initCallback(resourceLoader, this, this.engineHandle);
        MapController.setDataVersion(this.jni.nativeGetDataVersion(this.engineHandle));
        this.jni.nativeSetTrafficColor(this.engineHandle, -14803236, -15611905, -11088785);
        return true;
    }

    public int getDataVersion() {
        if (this.engineHandle == 0) {
            return 0;
        }
        return this.jni.nativeGetDataVersion(this.engineHandle);
    }

    /**
     * Non-power-of-two texture support is detected only by the presence of that extension name in
     * the GL extension string.
     */
    public void setGlVersion(Context context, GL10 gl) {
        boolean supportnpot = false;
        if (this.engineHandle == 0) {
            return;
        }
        int glesVersion = DeviceInfo.getGlEsVersion(context);
        if (gl.glGetString(GL10.GL_EXTENSIONS).contains("GL_APPLE_texture_2D_limited_npot")) {
            supportnpot = true;
        }
        this.jni.nativeSetGlVersion(this.engineHandle, glesVersion, supportnpot);
    }

    public void resetTextureCache() {
        if (this.engineHandle != 0) {
            this.jni.nativeResetTextureCacheButNoGLDelete(this.engineHandle);
        }
    }

    /**
     * Resizes the texture caches to the new screen area before passing the viewport, always at
     * origin 0,0, to the engine.
     */
    public float setViewport(int width, int height) {
        if (this.engineHandle == 0) {
            return 0.0f;
        }
        updateTextureCacheSize(width, height);
        return this.jni.nativeSetViewport(this.engineHandle, 0, 0, width, height);
    }

    private void updateTextureCacheSize(int w, int h) {
        if (this.engineHandle == 0) {
            return;
        }
        // Example: 1080 x 1920 gives 2,073,600 * 80 = 165,888,000 bytes (158 MB logged) for tiles
        // and a fifth of that, 33,177,600 bytes (31 MB logged), for text.
        long tileCacheSize = w * h * 5 * 16;
        long textCacheSize = tileCacheSize / 5;
        MapLog.log("setTextureCacheSizeByScreen:" + (tileCacheSize / 1024) / 1024 + "," + (textCacheSize / 1024) / 1024);
        this.jni.nativeSetTextureCacheSize(this.engineHandle, tileCacheSize, textCacheSize);
    }

    /**
     * The map parameters are pushed before each draw, so every frame is rendered with the caller's
     * current state.
     */
    public boolean drawFrame(byte[] mapParam) {
        if (this.engineHandle == 0) {
            return false;
        }
        this.jni.nativeSetMapParam(this.engineHandle, mapParam);
        return this.jni.nativeDrawFrame(this.engineHandle);
    }

    public boolean drawAnnotation() {
        if (this.engineHandle == 0) {
            return false;
        }
        return this.jni.nativeDrawAnnotation(this.engineHandle);
    }

    public int hasTraffic(String gbkCityName) {
        if (this.engineHandle == 0) {
            return 0;
        }
        return this.jni.nativeIsCityHasTraffic(this.engineHandle, gbkCityName);
    }

    /**
     * Returns -1 with no engine, otherwise the native result; non-null data must hold at least 6
     * bytes or the timestamp parse throws.
     */
    public int refreshTrafficData(byte[] data, int len, boolean isHandyUpdate, String citycode, boolean isTrafficUpdate) {
        if (this.engineHandle == 0) {
            return -1;
        }
        // The parsed timestamp only feeds the log line; the native refresh gets the raw data. It
        // is read as milliseconds, and MONTH is zero-based.
        int trafficdate = parseTimestamp(data);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis((long) trafficdate);
        int trafficdateY = calendar.get(Calendar.YEAR);
        int trafficdateM = calendar.get(Calendar.MONTH);
        MapLog.log("traffic timestamp from traffic data:" + trafficdate + "date:" + trafficdateY + "," + trafficdateM);
        return this.jni.nativeRefreshTrafficData(this.engineHandle, data, len, isHandyUpdate, citycode, isTrafficUpdate);
    }

    // Reads a little-endian int starting at offset 2
    private int parseTimestamp(byte[] VerPak) {
        if (VerPak == null) {
            return 0;
        }
        int pos = 0 + 2;
        int ver1 = VerPak[pos + 0] & 0xFF;
        int ver2 = VerPak[pos + 1] & 0xFF;
        int ver3 = VerPak[pos + 2] & 0xFF;
        // Example: bytes 2..5 = 0x10, 0x27, 0x00, 0x00 give 0x10 + (0x27 << 8) = 10000; the top
        // byte is left signed, which does no harm because shifting it by 24 discards its
        // sign-extension bits.
        return ((VerPak[pos + 3] << 24) + ver1) + (ver2 << 8) + (ver3 << 16);
    }

    /**
     * Returns null with no engine; otherwise a fresh info object filled in place by the native
     * call.
     */
    public JNI.CityTrafficInfo getTrafficCityInfo(String gbkCityName) {
        if (this.engineHandle == 0) {
            return null;
        }
        JNI.CityTrafficInfo info = new JNI.CityTrafficInfo();
        this.jni.nativeGetTrafficCityInfo(this.engineHandle, gbkCityName, info);
        return info;
    }

    public GeoPoint screenToGeo(byte[] mapParam, float screenX, float screenY) {
        if (this.engineHandle == 0) {
            // Without an engine this returns the no-argument GeoPoint sentinel rather than null.
            return new GeoPoint();
        }
        double[] geoOut = new double[2];
        this.jni.nativeFromScreenLocation(this.engineHandle, mapParam, screenX, screenY, geoOut);
        // Index 1 becomes latitude and index 0 longitude, each scaled by 10^6 and truncated toward
        // zero, so 39.9999999 becomes 39999999.
        return new GeoPoint((int) (1000000.0d * geoOut[1]), (int) (1000000.0d * geoOut[0]));
    }

    /**
     * Both doubles are passed to the native call unchanged; with no engine the result is a point
     * at 0,0.
     */
    public PointF geoToScreen(byte[] mapParam, double tencount, double lonli) {
        if (this.engineHandle == 0) {
            return new PointF();
        }
        float[] screenOut = new float[2];
        this.jni.nativeToScreenLocation(this.engineHandle, mapParam, tencount, lonli, screenOut);
        return new PointF(screenOut[0], screenOut[1]);
    }

    public void showStreetRoad() {
        if (this.engineHandle != 0) {
            this.jni.nativeShowStreetRoad(this.engineHandle);
        }
    }

    public void hideStreetRoad() {
        if (this.engineHandle != 0) {
            this.jni.nativeHideStreetRoad(this.engineHandle);
        }
    }

    public void showTraffic() {
        if (this.engineHandle != 0) {
            this.jni.nativeShowTraffic(this.engineHandle);
        }
    }

    public void hideTraffic() {
        if (this.engineHandle != 0) {
            this.jni.nativeHideTraffic(this.engineHandle);
        }
    }

    public String getCityName(int centerX, int centerY) {
        if (this.engineHandle == 0) {
            return "";
        }
        String cityName;
        // The native call returns GBK bytes; trim removes leading and trailing characters up to
        // space, NUL included, and an unsupported charset falls back to an empty name.
        byte[] gbkBytes = this.jni.getCityName(this.engineHandle, centerX, centerY);
        try {
            cityName = new String(gbkBytes, "GBK").trim();
        } catch (UnsupportedEncodingException e) {
            cityName = "";
            e.printStackTrace();
        }
        return cityName;
    }

    /**
     * Returns 0 when there is no engine; the line methods below treat a 0 handle as no line and
     * skip the native call.
     */
    public long createLine(int[] xs, int[] ys, int pointCount, byte[][] assits, int assitCount, float lineWidth, int attr) {
        if (this.engineHandle == 0) {
            return 0;
        }
        return this.jni.nativeCreateLine(this.engineHandle, xs, ys, pointCount, assits, assitCount, lineWidth, attr);
    }

    /**
     * Unlike most wrappers, these line calls check only the line handle and use static native
     * methods that take no engine handle.
     */
    public void drawLine(long lineHandle) {
        if (lineHandle != 0) {
            JNI.nativeDrawLine(lineHandle);
        }
    }

    public void insertLinePoint(long lineHandle, int x, int y, int index) {
        if (lineHandle != 0) {
            JNI.nativeLineInsertPoint(lineHandle, x, y, index);
        }
    }

    public void setLineDrawArrow(long lineHandle, boolean drawArrow) {
        if (lineHandle != 0) {
            JNI.nativeSetLineDrawArrow(lineHandle, drawArrow);
        }
    }

    public void setLineSelected(long lineHandle, boolean select) {
        if (lineHandle != 0) {
            JNI.nativeSetLineSelected(lineHandle, select);
        }
    }

    public void deleteLine(long lineHandle) {
        if (lineHandle != 0) {
            JNI.nativeDeleteLine(lineHandle);
        }
    }

    /**
     * Null covers three cases: no engine, no native result, or bytes that TapResult cannot parse;
     * any exception from parsing is swallowed.
     */
    public JNI.TapResult onTap(float winx, float winy) {
        if (this.engineHandle == 0) {
            return null;
        }
        byte[] outBytes = this.jni.nativeOnTap(this.engineHandle, winx, winy);
        if (outBytes == null) {
            return null;
        }
        try {
            return JNI.TapResult.fromBytes(outBytes);
        } catch (Exception e) {
            return null;
        }
    }

    public boolean prepareData() {
        if (this.engineHandle == 0) {
            return false;
        }
        return this.jni.nativePrepareData(this.engineHandle);
    }

    public boolean needRedraw() {
        if (this.engineHandle != 0) {
            return this.jni.nativeNeedRedraw(this.engineHandle);
        }
        return false;
    }

    public void setPillar2DStyle(boolean is2DStyle) {
        if (0 != this.engineHandle) {
            this.jni.nativeDrawPillarWith2DStyle(this.engineHandle, is2DStyle);
        }
    }

    @Override
    public void onRenderFrame() {
        // prepareData runs on every callback, even when no render requester is set; a frame is
        // requested only when one is set and the engine reports a redraw.
        prepareData();
        boolean redraw = needRedraw();
        if (this.renderRequester != null && redraw) {
            this.renderRequester.requestRender();
        }
    }

    public void clearDownloadUrlCache() {
        if (this.engineHandle != 0) {
            this.jni.nativeClearDownloadURLCache(this.engineHandle);
        }
    }

    /**
     * Pushes the block into the engine first, then forwards it to dataListener when one is set.
     */
    @Override
    public void writeMapData(String url, byte[] data) {
        this.jni.nativeWriteMapDataBlock(this.engineHandle, url, data);
        if (this.dataListener != null) {
            this.dataListener.writeMapData(url, data);
        }
    }

    /**
     * Writing a null block for the URL is how both invalidation and clearing reach the engine; the
     * two differ only in which listener method is forwarded.
     */
    @Override
    public void invalidateMapData(String url) {
        this.jni.nativeWriteMapDataBlock(this.engineHandle, url, null);
        if (this.dataListener != null) {
            this.dataListener.invalidateMapData(url);
        }
    }

    @Override
    public void clearMapData(String url) {
        this.jni.nativeWriteMapDataBlock(this.engineHandle, url, null);
        if (this.dataListener != null) {
            this.dataListener.clearMapData(url);
        }
    }

    /**
     * Native download requests take the same path as requestMapData, queuing the URL on the
     * loader.
     */
    @Override
    public void onDownload(String url) {
        requestMapData(url);
    }

    @Override
    public void requestMapData(String url) {
        if (this.dataLoader != null) {
            this.dataLoader.request(url);
        }
    }

    /**
     * These texture and style setters gate on the engine handle but pass only the line's own
     * handle to the static native call.
     */
    public boolean setDrawTexture(long mNativeHandle, int mLineType, String mTextureName, int mTextureRow) {
        if (this.engineHandle == 0) {
            return false;
        }
        return JNI.nativeSetDrawTexture(mNativeHandle, mLineType, mTextureName, mTextureRow);
    }

    public void setLibState(long mNativeHandle, int mLibState) {
        if (this.engineHandle != 0) {
            JNI.nativeSetLibState(mNativeHandle, mLibState);
        }
    }

    public boolean setDrawCap(long mNativeHandle, boolean mDrawLineCap) {
        if (this.engineHandle == 0) {
            return false;
        }
        return JNI.nativeSetDrawCap(mNativeHandle, mDrawLineCap);
    }

    public boolean setLineAlpha(long mNativeHandle, float alpha) {
        if (this.engineHandle == 0) {
            return false;
        }
        return JNI.nativeSetLineAlpha(mNativeHandle, alpha);
    }

    public void createArrow(long mNativeHandle, int pointNum, int style) {
        if (this.engineHandle != 0) {
            JNI.nativeCreateArrow(mNativeHandle, pointNum, style);
        }
    }

    public void drawArrow(long mNativeHandle) {
        if (this.engineHandle != 0) {
            JNI.nativeDrawArrow(mNativeHandle);
        }
    }
}
