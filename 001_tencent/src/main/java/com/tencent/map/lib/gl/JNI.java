/*
 * Binds Java to the native map engine. nativeInitEngine returns a long handle, and most other
 * natives take it as engineId. initCallback builds the EngineCallback and then calls
 * nativeSetCallback for that engine. callback forwards its four arguments to
 * EngineCallback.dispatch, so initCallback must run first or callback throws NullPointerException.
 * Among the nested classes, TapResult decodes a byte layout, LineSegmentInfo encodes one, and
 * CityTrafficInfo is passed as an out object. The synchronized static natives all lock JNI.class,
 * so none of them overlaps another.
 */
package com.tencent.map.lib.gl;

import com.tencent.tencentmap.mapsdk.maps.overlay.MapResourceLoader;
import com.tencent.tencentmap.mapsdk.maps.overlay.ByteConverter;

public class JNI {

    public static final String LIB_NAME = "tencentmapsdk";

    /**
     * Null until initCallback runs, and callback dereferences it without a check.
     */
    private EngineCallback engineCallback;



    /**
     * The Java callback target is stored before the engine is told to use callbacks, so it is
     * already set once registration happens.
     */
    public void initCallback(MapResourceLoader res, EngineCallback.DownloadListener downloadCallback, long engineId) {
        engineCallback = new EngineCallback(res, downloadCallback);
        nativeSetCallback(engineId);
    }

    /**
     * Returns whatever dispatch returns: a Bitmap for types 1 and 4, a PointF for type 2, and null
     * otherwise.
     */
    public Object callback(int type, int arg1, String arg2, byte[] arg3) {
        return engineCallback.dispatch(type, arg1, arg2, arg3);
    }

    /**
     * Holds the fields decoded by fromBytes. The private constructor means instances only come
     * from that factory.
     */
    public static class TapResult {
        public int type;
        public int x;
        public int y;
        public int order;
        public String name;

        private TapResult() {}

        /**
         * Layout is five 4-byte ints (type, x, y, order, name length in chars), then
         * the name at 2 bytes per char. data must hold at least 20 + 2 * length bytes, or
         * System.arraycopy throws IndexOutOfBoundsException.
         */
        public static TapResult fromBytes(byte[] data) {

            TapResult record = new TapResult();

            byte [] numData = new byte[4];
            int posOffset = 0;
            // The four fixed header fields sit at offsets 0, 4, 8 and 12, and the name length is
            // at 16.
            System.arraycopy(data, posOffset, numData, 0, numData.length);
            posOffset += numData.length;
            record.type = ByteConverter.bytesToInt(numData);

            System.arraycopy(data, posOffset, numData, 0, numData.length);
            posOffset += numData.length;
            record.x = ByteConverter.bytesToInt(numData);

            System.arraycopy(data, posOffset, numData, 0, numData.length);
            posOffset += numData.length;
            record.y = ByteConverter.bytesToInt(numData);

            System.arraycopy(data, posOffset, numData, 0, numData.length);
            posOffset += numData.length;
            record.order = ByteConverter.bytesToInt(numData);

            System.arraycopy(data, posOffset, numData, 0, numData.length);
            posOffset += numData.length;
            // name length is given in chars, two bytes each
            int nameLen = ByteConverter.bytesToInt(numData);
            int NAME_BYE_LEN = nameLen*2;
            byte[] nameData = new byte[NAME_BYE_LEN];
            // Name bytes start at offset 20. For example, a nameLen of 3 copies 6 bytes, offsets
            // 20 to 25. A negative nameLen makes the array allocation throw
            // NegativeArraySizeException.
            System.arraycopy(data, posOffset, nameData, 0, nameData.length);

            record.name = ByteConverter.bytesToString(nameData);

            return record;

        }

    }

    /**
     * Line segment attributes encoded into one fixed 80-byte record.
     */
    public static class LineSegmentInfo {
        public int startIndex;
        public int endIndex;
        public int color;
        public int style;
        public String label;

        /**
         * The four ints fill offsets 0 to 15 and the label bytes follow at 16. The label must
         * encode to at most 64 bytes or System.arraycopy throws IndexOutOfBoundsException. Bytes
         * past the label stay zero because the array is freshly allocated.
         */
        public byte[] toBytes() {

            int TOTAL_LEN = 80;
            byte[] staticData = new byte[TOTAL_LEN];

            int posOffset = 0;
            System.arraycopy(ByteConverter.intToBytes(startIndex), 0, staticData, posOffset, 4);
            posOffset += 4;

            System.arraycopy(ByteConverter.intToBytes(endIndex), 0, staticData, posOffset, 4);
            posOffset += 4;

            System.arraycopy(ByteConverter.intToBytes(color), 0, staticData, posOffset, 4);
            posOffset += 4;

            System.arraycopy(ByteConverter.intToBytes(style), 0, staticData, posOffset, 4);
            posOffset += 4;

            byte[] nameData = ByteConverter.stringToBytes(label);
            System.arraycopy(nameData, 0, staticData, posOffset, nameData.length);

            return staticData;
        }



    }

    /**
     * Passed as the out argument of nativeGetTrafficCityInfo.
     */
    public static class CityTrafficInfo {
        public boolean isChina;
        public boolean isIncre;
        public long timeStamp;
    }

    public static class TrafficData {
    }

    public static class Polygon {
    }

    /**
     * Native Methods
     * */

    public static native void nativeStartProfile();

    public static native void nativeEndProfile();


    /**
     * Returns the engine handle that the other instance natives take as engineId.
     */
    public native long nativeInitEngine(String dataPath, String fontTTF, String mapSourceDir, float densityDpi, int appVersion, int[] initWidthHeight);

    public native void nativeDestroyEngine(long engineId);

    public native void nativeResetRootPath(long engineId, String rootPath, String fontPath);

    public native void nativeSetGlVersion(long engineId, int major, boolean morphDisable);

    public native void nativeSetTextureCacheSize(long engineId, long imageCacheSize, long fontCacheSize);

    public native void nativeResetTextureCache(long engineId);

    public native void nativeResetTextureCacheButNoGLDelete(long engineId);

    public native float nativeSetViewport(long engineId, int w, int h, int markerWidth, int markerHeight);

    public native void nativeSetMapParam(long engineId, byte[] param);

    public native boolean nativeDrawFrame(long engineId);

    public native boolean nativeDrawAnnotation(long engineId);

    public native void nativeSetCallback(long engineId);

    public native boolean nativePrepareData(long engineId);

    public native boolean nativeNeedRedraw(long engineId);

    public native byte[] nativeOnTap(long engineId, float x, float y);

    public native int nativeWriteMapDataBlock(long engineId, String name, byte[] data);

    public native int nativeClearDownloadURLCache(long engineId);

    public native void nativeLockEngineTextures(long engineId);

    public native void nativeUnlockEngineTextures(long engineId);

    public native boolean nativeIsMapDrawFinished(long engineId);

    public native void nativeClearCache(long engineId);

    public native boolean nativeHasStreetRoad(long engineId, String ownerId);

    public native void nativeShowStreetRoad(long engineId);

    public native void nativeHideStreetRoad(long engineId);

    public native void nativeShowTraffic(long engineId);

    public native void nativeHideTraffic(long engineId);

    public native void nativeSetTrafficColor(long engineId, int red, int green, int blue);

    public native int nativeRefreshTrafficData(long engineId, byte[] data, int city_area, boolean is_beijing, String ownerId, boolean increment);

    public native int nativeIsCityHasTraffic(long engineId, String ownerId);

    public native boolean nativeGetTrafficCityInfo(long engineId, String ownerId, CityTrafficInfo out);

    public native TrafficData[] nativeGetTrafficData(long engineId, long timeStamp, TrafficData out);

    /**
     * Instance-synchronized, so it locks this JNI object rather than JNI.class and does not
     * exclude the static synchronized natives.
     */
    public synchronized native void nativeDrawPillarWith2DStyle(long engineId, boolean set_2d);

    public native int nativeAddPolygon(long engineId, Polygon polygon);

    public native void nativeDeletePolygon(long engineId, int index);

    public native int nativeFromScreenLocation(long engineId, byte []data,float x, float y, double[] out);

    public native int nativeToScreenLocation(long engineId, byte []data,double lat, double lng, float [] out);

    public native byte[] getCityName(long engineId, float x, float y);

    public native int nativeGetDataVersion(long engineId);

    public native void nativeUpdateMapResource(long engineId, String resource_related);

    public static native void QMapGpsEncrypt(double lat, double lng, double[] lat_conv, double[] lng_conv);

    public native long nativeCreateLine( long engineId,int []x,int[]y, int size, byte [][]color,int type,float style,int app_id);

    /**
     * As a static synchronized method it holds the JNI.class lock, which it shares with
     * nativeCreateArrow, nativeDrawArrow, nativeOnTapLine and the nativeSet… methods declared
     * synchronized.
     */
    public synchronized static native void nativeDrawLine(long engineId);

    public synchronized static native void nativeCreateArrow(long engineId, int app_id,int id);

    public synchronized static native void nativeDrawArrow(long engineId);

    public static native void nativeLineInsertPoint(long engineId, int fix_x, int fix_y, int index);

    public static native void nativeSetLibState(long engineId, int id);

    public static native void nativeSetLineDrawArrow(long engineId, boolean bflag);

    public static native void nativeSetLineSelected(long engineId,boolean bflag);

    public static native void nativeDeleteLine(long engineId);

    public synchronized static native boolean nativeOnTapLine(long engineId,float x, float y);

    public synchronized static native boolean nativeSetDrawTexture(long engineId, int line_tex_type, String file_name,int i);

    public synchronized static native boolean nativeSetDrawCap(long engineId, boolean dash);

    public synchronized static native boolean nativeSetLineAlpha(long engineId, float trans_rate);
}
