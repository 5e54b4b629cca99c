package com.tencent.tencentmap.mapsdk.route;

import com.tencent.tencentmap.mapsdk.maps.overlay.GeoPoint;

import java.util.List;

/**
 * 驾车查询中单个路线所有信息
 */
public class QDriveRouteInfo {
	
	/**
	 * 起点
	 */
	public QPlaceMark start = null;
	
	/**
	 * 终点
	 */
	public QPlaceMark end = null;
	
	/**
	 * 建议用时，单位：秒
	 */
	public int time = 0;
	
	/**
	 * 行驶距离，单位：米
	 */
	public int distance = 0;
	
	/**
	 * 关键地点数量
	 */
	public int keyPlaceNum = 0;
	
	/**
	 * 停车场数量
	 */
	public int parkingNum = 0;
	
	/**
	 * 路段列表
	 */
	public List<QDriveRouteSegment> routeSegmentList = null;
	
	/**
	 * 路线列表（路线点串），用于划线
	 */
	public List<GeoPoint> routeNodeList = null;
	
	
}
