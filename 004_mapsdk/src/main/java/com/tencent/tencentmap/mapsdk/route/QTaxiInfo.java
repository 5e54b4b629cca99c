/*
 * A plain holder for a taxi fare estimate; the numbers start at 0 and the time ranges at null.
 */
package com.tencent.tencentmap.mapsdk.route;

/**
 * 打车信息：距离，白天和夜晚的总价、起步价、每公里价格及时段。
 */
public class QTaxiInfo {
	public int distance = 0;            //距离，单位：米
	public int dayTotalFee = 0;         //白天总价
	public int dayStartFee = 0;         //白天起步价
	public int dayFeePerKM = 0;         //白天每公里价格
	public String dayTime = null;       //白天时段
	/**
	 * The night fields mirror the day ones, for the night period.
	 */
	public int nightTotalFee = 0;
	public int nightStartFee = 0;
	public int nightFeePerKM = 0;
	public String nightTime = null;
}
