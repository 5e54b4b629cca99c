/*
 * Converts between latitude/longitude degrees, an integer grid carrying fixed offsets, and
 * GeoPoint microdegrees. lonToX/latToY and xToLon/yToLat include those offsets, and the
 * toMercator/fromMercator pairs add or remove the same offsets. As a result, toGeoPoint and
 * toScreenPoint take and return offset-free values.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.graphics.Point;

import com.tencent.tencentmap.mapsdk.maps.overlay.GeoPoint;

public class CoordinateConverter {
    public static int toMercatorX(int serverX) {
        return serverX + 20037508;
    }
    public static int toMercatorY(int serverY) {
        return serverY + 30240971;
    }
    public static int fromMercatorX(int clientX) {
        return clientX - 20037508;
    }
    public static int fromMercatorY(int clientY) {
        return clientY - 30240971;
    }
    public static int lonToX(double lon) {
        return (int)(lon * 111319.49077777778 + 2.0037508E07);
    }

    public static int latToY(double lat) {
        // Example: lat 0 gives tan(90 * 0.0087266...) = 1 and log 1 = 0, so latToY(0) returns
        // 30240971.
        double ret = Math.log(Math.tan((90.0 + lat) * 0.008726646259971648)) / 0.017453292519943295;
        return (int)(ret * 111319.49077777778 + 3.0240971E07);
    }
    public static double xToLon(int clientX) {
        double rrr = (clientX - 20037508) / 111319.49077777778;
        return rrr;
    }

    public static double yToLat(int clientY) {
        double ret = (clientY - 30240971) / 111319.49077777778;
        double rrr = Math.atan(Math.exp(ret * 0.017453292519943295)) * 114.59155902616465 - 90.0;
        return rrr;
    }
    public static GeoPoint toGeoPoint(int x, int y) {
        x = CoordinateConverter.toMercatorX(x);
        y = CoordinateConverter.toMercatorY(y);
        // Example: toGeoPoint(0, 0) shifts to 20037508 and 30240971, which xToLon and yToLat map
        // back to 0.0, giving GeoPoint(0, 0).
        return new GeoPoint((int) (yToLat(y) * 1E6), (int) (xToLon(x) * 1E6));
    }
    public static Point toScreenPoint(GeoPoint p) {
        return new Point(fromMercatorX(lonToX(p.getLongitudeE6()/1E6)), fromMercatorY(latToY(p.getLatitudeE6()/1E6)));
    }
}
