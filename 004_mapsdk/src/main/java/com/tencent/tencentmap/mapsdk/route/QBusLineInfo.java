package com.tencent.tencentmap.mapsdk.route;

import com.tencent.tencentmap.mapsdk.maps.overlay.GeoPoint;

import java.util.List;

/**
 * Both lists stay null until a result fills them, so check for null before iterating stops or
 * drawing nodes.
 */
public class QBusLineInfo {

	public String uid=null;			//线路uid
	public String reverseUid=null;		//反方向线路uid
	public String announcement=null;		//公告
	public String name=null;				//线路名，如 330路、地铁10号线
	public String startStation=null;		//起始站点名
	public String endStation=null;			//终点站点名
	public String startTime=null;			//首发时间
	public String endTime=null;				//末班车时间
	public int distance=0;					//线路长度，单位：米
	public int price=0;						//价格，单位：分钱。-1表示未知
	public List<GeoPoint> busNodeList=null;		//点列表
	public List<QBusStopInfo> stopList=null;		//站点列表
	
	public static class QBusStopInfo{
		public String stopName=null;                //站点名称
		public String uid=null;                     //uid
		public GeoPoint point=null;		//坐标点
	}
}
