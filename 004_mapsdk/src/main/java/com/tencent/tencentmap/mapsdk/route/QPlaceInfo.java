/*
 * A plain holder with public fields; name and point stay null until they are set.
 */
package com.tencent.tencentmap.mapsdk.route;

import com.tencent.tencentmap.mapsdk.maps.overlay.GeoPoint;

/**
 * 地点：名称和经纬度。路线查询的起点、终点，以及路段的关键地点和停车场。
 */
public class QPlaceInfo {
	public String name = null; //地点名称
	public GeoPoint point = null; //地点的经纬度
}
