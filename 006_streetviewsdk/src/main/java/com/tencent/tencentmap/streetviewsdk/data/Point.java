package com.tencent.tencentmap.streetviewsdk.data;

/**
 * A panorama position: its svid, Mercator x and y, and its order along a road.
 */
public class Point extends Pojo {
	public String svid;
	public double x;
	public double y;
	public int order;
}
