package com.tencent.tencentmap.mapsdk.route;

import com.tencent.tencentmap.mapsdk.maps.overlay.GeoPoint;

import java.util.List;

/**
 * 公交查询中单个路线所有信息
 */
public class QBusRouteInfo {
	
	
	/**
	 * 建议用时，单位：秒
	 */
	public int time = 0;
	
	/**
	 * 行驶距离，单位：米
	 */
	public int distance = 0;
	
	/**
	 * 方案类型
	 */
	public  int routeType=0;//公交方案类型
	
	/**
	 * 路段列表
	 */
	public List<QBusRouteSegment> routeSegmentList = null;
	
	
	
	/**
	 * 路线列表（路线点串），用于划线
	 */
	public List<GeoPoint> routeNodeList = null;
	
	
	
}
