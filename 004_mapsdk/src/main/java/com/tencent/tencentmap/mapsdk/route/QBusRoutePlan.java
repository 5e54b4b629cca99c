/*
 * Groups the start and end places with the list of transit plans.
 */
package com.tencent.tencentmap.mapsdk.route;

import java.util.List;

public class QBusRoutePlan {

	public QPlaceMark start=null;    //起始点
	public QPlaceMark end=null;      //终点
	public List<QBusRouteInfo>  routeList=null;//方案列表
}
