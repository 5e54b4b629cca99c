/*
 * Named location; name and address default to empty strings, point to null.
 */
package com.tencent.tencentmap.mapsdk.route;

import com.tencent.tencentmap.mapsdk.maps.overlay.GeoPoint;

public class QPlaceMark {

	public String name = ""; //地点名称
	public String address = ""; //地点的文字描述  
	public GeoPoint point; //地点的经纬度
}
