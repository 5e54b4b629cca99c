/*
 * Declares conversions between GeoPoint and screen Point plus a distance conversion; both overlays
 * project markers and taps through toPixels.
 */
package com.tencent.tencentmap.mapsdk.map;

import android.graphics.Point;

import com.tencent.tencentmap.mapsdk.maps.overlay.GeoPoint;

/**
 * 
 * 投影接口
 * 
 * 
 */
public interface Projection {
	public Point toPixels(final GeoPoint gPoint, Point reuse);
	public GeoPoint fromPixels(int px, int py);
	public float metersToEquatorPixels(final float distance);
}
