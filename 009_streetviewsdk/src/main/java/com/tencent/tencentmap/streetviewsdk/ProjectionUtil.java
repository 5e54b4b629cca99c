/*
 * Converts between E6 geographic coordinates and integer Mercator meter values, where the pixel
 * values are the meters with fixed offsets removed so that longitude 0 and latitude 0 both map to
 * 0.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.graphics.Point;

import com.tencent.tencentmap.mapsdk.maps.overlay.GeoPoint;

public class ProjectionUtil
{
  public static int shiftX(int px)
  {
    return 20037508 + px;
  }

  public static int shiftY(int py)
  {
    return 30240971 + py;
  }

  public static int unshiftX(int mx)
  {
    return mx - 20037508;
  }

  public static int unshiftY(int my)
  {
    return my - 30240971;
  }

  /**
   * 111319.49 meters per degree of longitude; 180 degrees gives about 20037508 + 20037508 =
   * 40075016 before the cast truncates.
   */
  public static int lngToMeters(double lng)
  {
    return (int)(lng * 111319.49077777778D + 20037508.0D);
  }

  public static int latToMeters(double lat)
  {
    // ln(tan((90 + lat) * pi / 360)) turned into degrees, then meters; latitude 0 gives tan(pi/4)
    // = 1 and log 0, so only the offset 30240971 remains.
    return (int)(Math.log(Math.tan((90.0D + lat) * 0.008726646259971648D)) / 0.017453292519943295D * 111319.49077777778D + 30240971.0D);
  }

  public static double metersToLng(int mx)
  {
    return (mx - 20037508) / 111319.49077777778D;
  }

  public static double metersToLat(int my)
  {
    // Inverse of latToMeters; 114.59 is 360 / pi.
    return 114.59155902616465D * Math.atan(Math.exp((my - 30240971) / 111319.49077777778D * 0.017453292519943295D)) - 90.0D;
  }

  public static GeoPoint pixelToGeoPoint(int px, int py)
  {
    int mx = shiftX(px);
    int my = shiftY(py);
    // Degrees are scaled by a million and truncated to int for GeoPoint.
    return new GeoPoint((int)(1000000.0D * metersToLat(my)), (int)(1000000.0D * metersToLng(mx)));
  }

  public static Point geoPointToPixel(GeoPoint geoPoint)
  {
    int mx = lngToMeters(geoPoint.getLongitudeE6() / 1000000.0D);
    int my = latToMeters(geoPoint.getLatitudeE6() / 1000000.0D);
    return new Point(unshiftX(mx), unshiftY(my));
  }
}
