package com.tencent.tencentmap.streetviewsdk.data;

/**
 * One scene of a scenic area's gallery: its panorama id and name.
 */
public class Scene extends Pojo {
	public String svid;
	public String name;
}
