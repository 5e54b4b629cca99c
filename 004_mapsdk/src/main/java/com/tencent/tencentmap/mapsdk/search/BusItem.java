/*
 * A plain holder for one bus line from a search; the strings start null, the counts start at 0,
 * and point stays null until it is set.
 */
package com.tencent.tencentmap.mapsdk.search;

import com.tencent.tencentmap.mapsdk.maps.overlay.GeoPoint;

/**
 * 公交线路查询结果中的一条线路。
 *
 * @see BusResults
 */
public class BusItem {
	/** 线路uid，用于查询线路详情 */
	public String uid = null;
	public String name = null;
	/** 起点站 */
	public String from = null;
	/** 终点站 */
	public String to = null;
	public String addr = null;
	/** 站点数 */
	public int stationnum = 0;
	public int poitype = 0;
	public GeoPoint point = null;
}
