/*
 * Holds one leg of a transit plan as plain public fields with no behaviour; busRouteSegmentType
 * and walkDirectionType each take a value from the constant set declared beside them.
 */
package com.tencent.tencentmap.mapsdk.route;

/**
 * 路段信息
 */
public class QBusRouteSegment {

	public int distance=0;
	public String name=null;		//线路名，如 330路、地铁10号线
	public int stationNum = 0;		//停靠站数,包括起始站和终点站
	public int time = 0;			//建议用时，单位：秒

	/**
	 * Defaults to 0, which equals the walk constant, so a segment whose type is never set reads as
	 * walking.
	 */
	public int busRouteSegmentType = 0;		//路段类型
	public final static int KQBUS_ROUTESEGMENT_TYPE_WALK 	=  	0;	//步行
	public final static int KQBUS_ROUTESEGMENT_TYPE_BUS 	= 	1;	//公交
	public final static int KQBUS_ROUTESEGMENT_TYPE_SUBWAY 	=	2;	//地铁
	public final static int KQBUS_ROUTESEGMENT_TYPE_FINISH 	=	3;	//取车点
	

	public String whereGetOn = null;  //上车站点
	public String whereGetOff = null; //下车站点
	
	/**
	 * Defaults to 0, which equals the east constant.
	 */
	public int walkDirectionType=0;	//步行方向
	public final static int KQWALK_DIRECTION_TYPE_EAST        =   0;	//东
	public final static int KQWALK_DIRECTION_TYPE_NORTH_EAST  =   1;	//东北
	public final static int KQWALK_DIRECTION_TYPE_NORTH       =   2;	//北
	public final static int KQWALK_DIRECTION_TYPE_NORTH_WEST  =   3;	//西北
	public final static int KQWALK_DIRECTION_TYPE_WEST        =   4;	//西
	public final static int KQWALK_DIRECTION_TYPE_SOUTH_WEST  =   5;	//西南
	public final static int KQWALK_DIRECTION_TYPE_SOUTH       =   6;	//南
	public final static int KQWALK_DIRECTION_TYPE_SOUTH_EAST  =   7;	//东南
	
	
	

	/**
	 * Both indexes start at -1, meaning no position has been assigned; check for -1 before using
	 * them as list indexes.
	 */
	public int startIdxInRouteNodeList=-1;
	public int endIdxInRouteNodeList=-1;;
		
}
