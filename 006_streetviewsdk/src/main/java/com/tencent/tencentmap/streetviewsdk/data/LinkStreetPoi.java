package com.tencent.tencentmap.streetviewsdk.data;

import java.io.Serializable;

/**
 * Serializable POI entry held in StreetInfo.linkPoiList, which hasLinkPois checks.
 */
public class LinkStreetPoi extends Pojo implements Serializable {

	/**
	 * poi svid
	 */
	public String svid;
	/**
	 * poi x
	 */
	public double x;
	/**
	 * poi y
	 */
	public double y;
	/**
	 * poi名称
	 */
	public String name;
	/**
	 * poi icon 图标
	 */
	public String icon;
	
}
