package com.tencent.tencentmap.streetviewsdk.data;

import java.io.Serializable;

/*
 * 路网中室内街景入口点信息
 */
public class EntranceInfo extends Pojo implements Serializable {

	/*
	 * x坐标 外摄点x坐标
	 */
	public double rex;
	/*
	 * y坐标 外摄点y坐标
	 */
	public double rey;
	/*
	 * 进入室内店名
	 */
	public String name;
	/*
	 * 外摄点全景Id
	 */
	public String reid;
	/*
	 * 进入室内点图标
	 */
	public String icon;
}
