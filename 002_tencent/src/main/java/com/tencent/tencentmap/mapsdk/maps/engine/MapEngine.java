/*
 * Wraps one native map engine handle behind Java methods. initEngine creates the handle, and most
 * later calls check it first and return a neutral value (false, 0, -1, null or an empty object)
 * while it is 0, as it is after a failed init or destroy. The line calls work on the line id
 * returned by createLine instead of the engine handle. Download results flow in through
 * onMapDataWritten and onMapDataRemoved to the native engine. The monitor's update callback
 * prepares data and asks the render requester for a frame when the native side reports a redraw.
 */
package com.tencent.tencentmap.mapsdk.maps.engine;

import android.content.Context;
import android.graphics.PointF;

import com.tencent.map.lib.gl.JNI;
import com.tencent.map.lib.gl.NativeCallback;

import java.io.UnsupportedEncodingException;

import javax.microedition.khronos.opengles.GL10;

public class MapEngine implements NativeCallback.Listener, StateMonitor.Callback, MapDataListener
{
    /**
     * 0 means no live native engine; it is set by initEngine and cleared on init failure and in
     * destroy.
     */
    private long nativeHandle = 0L;

    private JNI jni;
    private RenderRequester renderRequester;
    private DownloadManager downloader;
    private MapDataListener dataListener;

    private StateMonitor monitor;

    public MapEngine(Context context)
    {
        jni = new JNI();
        downloader = new DownloadManager();
        // The engine listens to its own downloader, so finished or removed blocks reach
        // onMapDataWritten and onMapDataRemoved.
        downloader.setListener(this);
        if(monitor == null){
            monitor = new StateMonitor();
            NativeLoader.loadLibrary(context, "tencentmapsdk");
        }
    }

    public void setRenderRequester(RenderRequester requester)
    {
        renderRequester = requester;
    }

    public void setExecutor(TaskExecutor executor)
    {
        downloader.setExecutor(executor);
    }

    public void startMonitoring(){
        // Registers this engine with the state monitor; stopMonitoring removes it again.
        monitor.register(this);
    }

    public void stopMonitoring(){
        monitor.unregister(this);
    }

    public void destroy()
    {
        // The downloader is released and detached first so no further data callbacks reach this
        // engine. Then the native engine is destroyed and the handle zeroed, so later guarded
        // calls do nothing.
        downloader.release();
        downloader.setListener(null);

        if (nativeHandle != 0L){
            jni.nativeDestroyEngine(nativeHandle);
            nativeHandle = 0L;
        }

    }

    public boolean initEngine(Context context, MapDataLoader resources, String cfgPath, String dataPath, String satPath) {
        // One-element out-array through which the native init reports its error code; 0 means
        // success.
        int result[] = new int[1];
        nativeHandle = jni.nativeInitEngine(cfgPath, dataPath, satPath, DeviceInfo.getDensity(context), 256, result);
        int errorCode = result[0];
        if (errorCode!= 0) {
            Logger.log("init engine fail:"+errorCode);
            // On failure the handle is reset so every guarded method treats the engine as absent.
            nativeHandle = 0L;
            return false;
        }
        // The callback is wired only after a successful init, since it is given the new handle.
        jni.initCallback(resources, this, nativeHandle);
        Statistics.record(2);
        jni.nativeSetTrafficColor(nativeHandle, 0xFF1E1EDC, 0xFF11C7FF, 0xFF56CC6F);
        return true;
    }

    public void initGl(Context context, GL10 gl) {
        if (nativeHandle == 0L) {
            return ;
        }
        int glesVersion = DeviceInfo.getGlEsVersion(context);
        // Despite the variable name this holds the GL extension list, which is searched for
        // limited non-power-of-two texture support.
        String openGLVersion = gl.glGetString(GL10.GL_EXTENSIONS);
        boolean isSupportTexturenpot = false;
        if (openGLVersion.contains("GL_APPLE_texture_2D_limited_npot")) {
            isSupportTexturenpot = true;
        }
        // Requires a prior successful initEngine; without a handle the GL version is never sent.
        jni.nativeSetGlVersion(nativeHandle, glesVersion, isSupportTexturenpot);
    }

    public void resetTextureCache() {
        if (nativeHandle != 0L) {
            jni.nativeResetTextureCache(nativeHandle);
        }
    }

    public void resetTextureCacheButNoGLDelete() {
        if (nativeHandle != 0L) {
            jni.nativeResetTextureCacheButNoGLDelete(nativeHandle);
        }
    }

    public float setViewport(int width, int height) {
        if (nativeHandle == 0L) {
            return 0f;
        }
        // Texture caches are resized for the new size before the native viewport is set; the
        // native return value is passed back, or 0 with no engine.
        updateTextureCacheSize(width, height);
        return jni.nativeSetViewport(nativeHandle, 0, 0, width, height);
    }

    private void updateTextureCacheSize(int width, int height) {
        if (nativeHandle == 0L) {
            return ;
        }
        // Cache sizes in bytes scale with the screen area; labels get a fifth of the tile cache.
        long cacheSize = width * height * 5 * 16;

        long generalCacheSize = cacheSize;

        long labelCacheSize = cacheSize/5;

        Logger.log("setTextureCacheSizeByScreen:"+generalCacheSize/1024/1024+","+labelCacheSize/1024/1024);
        jni.nativeSetTextureCacheSize(nativeHandle, generalCacheSize, labelCacheSize);
    }

    public boolean drawFrame(byte[] matrix) {
        if (nativeHandle == 0L) {
            return false;
        }
        // The matrix is handed to the native side before drawing so the frame uses the current
        // view matrix; the native draw result is returned as the needRedraw flag.
        jni.nativeSetMapParam(nativeHandle, matrix);
        boolean needRedraw = jni.nativeDrawFrame(nativeHandle);
        return needRedraw;
    }

    public boolean drawAnnotation() {
        if (nativeHandle == 0L) {
            return false;
        }
        boolean needRedraw = jni.nativeDrawAnnotation(nativeHandle);
        return needRedraw;
    }

    public int refreshTrafficData(byte[] data, int lengh, boolean isZip, boolean isMapChina) {
        if (nativeHandle == 0L) {
            // -1 marks a missing engine, kept apart from any count the native side returns.
            return -1;
        }
        int trafficDataCount = jni.nativeRefreshTrafficData(nativeHandle, data, lengh, isZip, isMapChina);
        return trafficDataCount;
    }

    public void checkTrafficBlockCache(int scaleLevel, int left, int top, int right, int bottom) {
        if (nativeHandle != 0L) {
            jni.nativeCheckTrafficBlockCache(nativeHandle, scaleLevel, left, top, right, bottom);
        }
    }

    public JNI.TrafficBlock[] fetchLackedTrafficBlocks() {
        if (nativeHandle == 0L) {
            return null;
        }
        // The native side returns a flat array of six ints per block in the order scale level,
        // block index, top, left, bottom, right, unlike the left, top, right, bottom order taken
        // by checkTrafficBlockCache.
        int[] result = jni.nativeFetchLackedTrafficBlocks(nativeHandle);
        if (result == null || result.length == 0) {
            return null;
        }
        // Integer division sets the block count: 12 ints give 2 blocks, and 13 would still give 2
        // with the extra int ignored.
        JNI.TrafficBlock[] ls = new JNI.TrafficBlock[result.length / 6];
        for (int i = 0; i < result.length / 6; i ++) {
            ls[i] = new JNI.TrafficBlock();
            ls[i].scaleLevel = result[6 * i];
            ls[i].blockIndex = result[6 * i + 1];
            ls[i].top = result[6 * i + 2];
            ls[i].left = result[6 * i + 3];
            ls[i].bottom = result[6 * i + 4];
            ls[i].right = result[6 * i + 5];
        }
        return ls;
    }

    public GeoPoint screenToGeo(byte[] matrix, float x, float y)
    {
        if(nativeHandle == 0L){
            return new GeoPoint();
        }
        double[] coords = new double[2];
        // coords is filled with longitude then latitude in degrees. Each is scaled by 1,000,000
        // and truncated, so 39.9 becomes about 39,900,000, and GeoPoint takes latitude first.
        jni.nativeFromScreenLocation(nativeHandle, matrix, x, y, coords);
        int longitude = (int)(1000000 * coords[0]);
        int lat = (int)(1000000 * coords[1]);
        return new GeoPoint(lat, longitude);
    }

    public PointF geoToScreen(byte[] matrix, double lat, double lng)
    {
        if(nativeHandle == 0L){
            return new PointF();
        }
        float[] result = new float[2];
        // result receives the screen x, then y.
        jni.nativeToScreenLocation(nativeHandle, matrix, lat, lng, result);
        return new PointF(result[0], result[1]);
    }

    public void showStreetRoad(){
        if(nativeHandle == 0L){
            return;
        }
        jni.nativeShowStreetRoad(nativeHandle);
    }
    public void hideStreetRoad(){
        if(nativeHandle == 0L){
            return;
        }
        jni.nativeHideStreetRoad(nativeHandle);
    }

    public void showTraffic(){
        if(nativeHandle == 0L){
            return;
        }
        jni.nativeShowTraffic(nativeHandle);
    }

    public void hideTraffic(){
        if(nativeHandle == 0L){
            return;
        }
        jni.nativeHideTraffic(nativeHandle);
    }

    public String getCityName(int lngE6, int latE6) {
        if(nativeHandle == 0L){
            return "";
        }
        // The arguments go longitude first. The returned bytes are decoded as GBK and trimmed,
        // which strips surrounding whitespace and control characters, NUL included.
        byte[] nativeName = jni.getCityName(nativeHandle, lngE6, latE6);
        try {
            return new String(nativeName, "GBK").trim();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    public long createLine(int[] xs, int[] ys, int count, byte[][] seg, int segCount, float lineWidth, int outlineColor)
    {
        if(nativeHandle == 0L){
            return 0L;
        }
        // Returns the id that the line methods below take; 0 means no line was created, and those
        // methods ignore 0.
        return jni.nativeCreateLine(nativeHandle, xs, ys, count, seg, segCount, lineWidth, outlineColor);
    }

    public void drawLine(long lineId)
    {
        // The line methods guard on the line id only, not on the engine handle.
        if(lineId == 0L){
            return;
        }
        JNI.nativeDrawLine(lineId);
    }

    public void insertLinePoint(long lineId, int x, int y, int index)
    {
        if(lineId == 0L){
            return;
        }
        JNI.nativeLineInsertPoint(lineId, x, y, index);
    }

    public void setLineDrawArrow(long lineId, boolean drawArrow)
    {
        if(lineId == 0L){
            return;
        }
        JNI.nativeSetLineDrawArrow(lineId, drawArrow);
    }

    public void setLineSelected(long lineId, boolean isSelected)
    {
        if(lineId == 0L){
            return;
        }
        JNI.nativeSetLineSelected(lineId, isSelected);
    }

    public void deleteLine(long lineId)
    {
        if(lineId == 0L){
            return;
        }
        JNI.nativeDeleteLine(lineId);
    }

    public JNI.TapInfo onTap(float x, float y)
    {
        if(nativeHandle == 0L){
            return null;
        }
        // Every failure path collapses to null: no engine, no native result, or a parse exception.
        byte buf[] = jni.nativeOnTap(nativeHandle, x, y);
        if (buf == null) {
            return null;
        }
        JNI.TapInfo data = null;
        try {
            data = JNI.TapInfo.parse(buf);
        }catch (Exception e){
            return null;
        }
        return data;
    }

    public boolean prepareData()
    {
        if(nativeHandle == 0L){
            return false;
        }

        return jni.nativePrepareData(nativeHandle);
    }

    public boolean needRedraw()
    {
        if(nativeHandle == 0L){
            return false;
        }
        return jni.nativeNeedRedraw(nativeHandle);
    }

    public void drawPillars(boolean pillarFlag) {
        if ( 0L != nativeHandle) {
            jni.nativeDrawPillarWith2DStyle(nativeHandle, pillarFlag);
        }
    }

    @Override
    public void update()
    {
        // Data is prepared before the redraw check so the check sees the newly prepared data. A
        // render is requested only when a requester is set and the native side reports a redraw.
        prepareData();//更新数据
        boolean redrawFlag = needRedraw();
        if ((renderRequester != null) && (redrawFlag)) {
            renderRequester.requestRender();
        }
    }

    public void clearDownloadUrlCache() {
        if(nativeHandle == 0L){
            return;
        }
        jni.nativeClearDownloadURLCache(nativeHandle);
    }

    @Override
    public void onMapDataWritten(String url, byte[] data){
        // The block is handed to the native engine before the optional listener is notified.
        jni.nativeWriteMapDataBlock(nativeHandle, url, data);
        if(dataListener != null){
            dataListener.onMapDataWritten(url, data);
        }
    }

    @Override
    public void onMapDataRemoved(String url){
        // On removal, a null data block is written to the native engine for the url.
        jni.nativeWriteMapDataBlock(nativeHandle, url, null);
        if(dataListener != null){
            dataListener.onMapDataRemoved(url);
        }
    }

    @Override
    public void cancelDownload(String url){
        if(downloader != null){
            downloader.cancel(url);
        }
    }

    /**
     * This group checks the engine handle but calls the native function on the handle passed in,
     * so callers need both a live engine and a valid handle of their own.
     */
    public boolean setDrawTexture(long mNativeHandle, int mLineType, String mTextureName, int mTextureRow) {
        if(nativeHandle == 0L){
            return false;
        }
        return JNI.nativeSetDrawTexture(mNativeHandle, mLineType, mTextureName, mTextureRow);
    }

    public void setLibState(long mNativeHandle, int mLibState) {
        if(nativeHandle == 0L){
            return;
        }
        JNI.nativeSetLibState(mNativeHandle, mLibState);
    }

    public boolean setDrawCap(long mNativeHandle, boolean mDrawLineCap) {
        if(nativeHandle == 0L){
            return false;
        }
        return JNI.nativeSetDrawCap(mNativeHandle, mDrawLineCap);
    }

    public boolean setLineAlpha(long mNativeHandle, float mAlpha) {
        if(nativeHandle == 0L){
            return false;
        }
        return JNI.nativeSetLineAlpha(mNativeHandle, mAlpha);
    }

    public void createArrow(long mNativeHandle, int pointIndex, int actionLength) {
        if(nativeHandle == 0L){
            return;
        }
        JNI.nativeCreateArrow(mNativeHandle, pointIndex, actionLength);
    }

    public void drawArrow(long mNativeHandle) {
        if(nativeHandle == 0L){
            return;
        }
        JNI.nativeDrawArrow(mNativeHandle);
    }

    public void setDottedLineTexture(long mNativeHandle, String mDottedLineTextureId) {
        if(nativeHandle == 0L){
            return;
        }
        JNI.nativeSetDottedLineTexture(mNativeHandle, mDottedLineTextureId);
    }
}
