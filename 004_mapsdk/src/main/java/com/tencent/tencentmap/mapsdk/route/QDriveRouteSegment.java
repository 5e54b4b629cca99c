/*
 * Holds one leg of a driving route as public fields with no behaviour; feeType takes one of the
 * four fee constants declared below it.
 */
package com.tencent.tencentmap.mapsdk.route;

import java.util.List;

/**
 * 路段信息
 */
public class QDriveRouteSegment {
	
	public String action = null;                //路段动作
	public String description = null;			//简易描述
	/**
	 * Defaults to 0, the no-toll constant, until set.
	 */
	public int feeType = 0;
	public static final int KDRIVE_SEGMENT_FEETYPE_NONE= 0;//此路段无需过路费
	public static final int KDRIVE_SEGMENT_FEETYPE_FEE_FREE= 1;//此路段可避开过路费
	public static final int KDRIVE_SEGMENT_FEETYPE_FEE_ALL= 2;//路费为总路费
	public static final int KDRIVE_SEGMENT_FEETYPE_FEE_PARTIAL= 3;//路费为路段路费 
	public int roadLength = 0;                  //路长度，单位：米
	
	public List<QPlaceInfo> keyPlaceList = null;	//此路段关键地点列表（停靠点)
	public List<QPlaceInfo> parkingList = null;	//此路段停车场地点列表
	
	/**
	 * Both start at -1, so an unassigned segment has no valid position to index.
	 */
	public int startIdxInRouteNodeList=-1;
	public int endIdxInRouteNodeList=-1;;
		
}
