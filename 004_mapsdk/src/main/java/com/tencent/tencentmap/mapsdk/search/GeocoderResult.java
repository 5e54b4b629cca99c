/*
 * A plain holder of a geocoding answer; every field, point included, stays null until it is
 * filled.
 */
package com.tencent.tencentmap.mapsdk.search;

import com.tencent.tencentmap.mapsdk.maps.overlay.GeoPoint;

/**
 * 地理编码结果：地址所在的省、市、区，名称和坐标。
 */
public class GeocoderResult {
	public String province = null;
	public String city = null;
	public String district = null;
	public String name = null;
	public GeoPoint point = null;
}
