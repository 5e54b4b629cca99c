/*
 * Carries one route search outcome: routeSearchResultType says which kind was returned, and the
 * other fields hold the payload, each null until assigned.
 */
package com.tencent.tencentmap.mapsdk.route;

public class QRouteSearchResult {

	//路线搜索结果类型
	public static final int KQROUTESEARCHRESULT_NONE        =	-1;	//解析错误
	public static final int KQROUTESEARCHRESULT_BUSLIST     =	0;	//公交起点/终点列表 
	public static final int KQROUTESEARCHRESULT_BUSROUTE    =	1;	//公交路径 
	public static final int KQROUTESEARCHRESULT_DRIVELIST   =	2;	//驾车起点/终点列表
	public static final int KQROUTESEARCHRESULT_DRIVEROUTE  =	3;	//驾车路径 
	
	/**
	 * Starts at -1, the parse-error code, so a result whose type is never assigned reads as
	 * failed.
	 */
	public int routeSearchResultType = KQROUTESEARCHRESULT_NONE;;//路线搜索结果类型
	public Object routeSearchResult = null;						//路线搜索结果（任意类型）
	
	public QDriveRouteInfo driveRouteInfo = null;				//驾车路线信息
	public QBusRoutePlan busRoutePlanInfo = null;				//公交路线信息
	public QTaxiInfo taxiInfo = null;							//打车路线信息
	
}
