package com.tencent.tencentmap.mapsdk.search;

import com.tencent.tencentmap.mapsdk.maps.overlay.GeoPoint;

import java.util.List;

/**
 * 一个POI（兴趣点）的信息：名称、地址、电话、类别和坐标。
 */
public class PoiItem {
	public String name = null;
	/** Never null: an overlay trims it to decide whether its info window shows the address line. */
	public String address = "";
	public String uid = null;
	public String phone = null;
	public String pInfo = null;
	public String classes = null;
	public int poitype = 0;
	public GeoPoint point = null;
	/** The outline of an area POI, or null. */
	public List<GeoPoint> area = null;
}
