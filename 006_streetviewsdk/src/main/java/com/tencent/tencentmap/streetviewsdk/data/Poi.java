package com.tencent.tencentmap.streetviewsdk.data;

/**
 * POI held in StreetInfo.poiList, with a height h that LinkStreetPoi does not have.
 */
public class Poi extends Pojo {
	/**
	 * id 
	 */
	public String id;
	/**
	 * poi x
	 */
	public double x;
	/**
	 * poi y
	 */
	public double y;
	/**
	 * 在墨卡脱坐标系的高度
	 */
	public double h;
	/**
	 * poi名称
	 */
	public String name;
	/**
	 * poi icon 图标
	 */
	public String icon;
}
