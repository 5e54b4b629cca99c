package com.tencent.tencentmap.streetviewsdk.data;

/**
 * A point reached from a vpoint, on the road with id rdid.
 */
public class Link extends Point {
	public String rdid;
}
