/*
 * Validates bus-line queries and hands them to a BusSearchRequest, which does the network fetch
 * and parsing. The object holds paging state, which searchBus copies into each request when it is
 * called, so the setters must run before the search they are meant to affect. searchBusInfomation
 * is the second step: it takes a uid from a searchBus result and returns that line's details. Each
 * constructor call also runs MapResourceUtil.init and then load with the given context.
 */
package com.tencent.tencentmap.mapsdk.search;

import android.content.Context;

import com.tencent.tencentmap.mapsdk.map.MapResourceUtil;

/**
 * 公交路线查询类<br>
 * 本类实现根据城市名和公交路线名进行参数的公交路线查询，结果是所有查找到的公交路线。<br>
 * 本类也实现了根据公交路线查询的路线的uid进行参数的公交路线查询，结果是该公交路线的详细信息，包括路线名称，路线包含的站点，
 * 路线上下行时间，票价信息，线路的轨迹点信息等等内容。
 */
public class BusSearch {
	/** 请求目标的页码 */
	private int pageNumber = 0;

	/** 每页请求的最大poi数目 */
	private int pageCapacity = 10;

	/** 公交路线查询请求客户端实例 */
	private BusSearchRequest busClient = null;

	/**
	 * 构造方法。请求的页码pageNumber默认为0，请求的最大条目数pageCapacity默认为10条。
	 * 
	 * @param mContext
	 *            当前的Activity上下文。
	 */
	public BusSearch(Context mContext) {
		if (busClient == null) {
			busClient = new BusSearchRequest();
		}

		MapResourceUtil.init(mContext);
		MapResourceUtil.load(mContext);
	}

	/**
	 * 设置每页返回的最多公交路线个数
	 * 
	 * @param pagecapacity
	 *            一页的最大公交路线条数,小于等于0时设为默认值：10
	 */
	public void setPageCapactiy(int pagecapacity) {
		// A capacity of zero or below is replaced by 10, so 0 or -5 both give pages of 10 lines.
		pageCapacity = pagecapacity;
		if (pageCapacity <= 0) {
			pageCapacity = 10;
		}
	}

	/**
	 * 设置查询页。
	 * 
	 * @param pagenumber
	 *            公交路线查询的页数,默认设为：0
	 */
	public void setPageNumber(int pagenumber) {
		// Negative page numbers are clamped to 0, so -3 requests the first page.
		pageNumber = pagenumber;
		if (pageNumber <= 0) {
			pageNumber = 0;
		}
	}

	/**
	 * 根据公交路线区域的uid查询与具体路线有关的信息。
	 * 
	 * @param uid
	 *            公交查询结果集中公交路线返回的uid,要求不能为null,不能为空NULL,否则会发生异常。
	 * @return 返回的BusInfoDetails类型的公交路线信息
	 * @throws Exception
	 *             抛出异常信息
	 */
	public BusInfoDetails searchBusInfomation(String uid) throws Exception {
		if (uid == null) {
			throw new IllegalArgumentException("uid can't be null");
		}

		// The trim runs before the empty check, so an all-space uid such as "   " is rejected, and
		// the trimmed value is what gets sent.
		uid = uid.trim();
		if (uid.equals("")) {
			throw new IllegalArgumentException("uid can't be empty");
		}
		return busClient.searchBusInfo(uid);
	}

	/**
	 * 根据城市和公交路线名称查询所有与城市和公交路线相关的路线。
	 * 
	 * @param city
	 *            公交路线的所在城市,要求形参不能为null，不能为空就和空字符串，否则抛出异常信息。  
	 *            例如："长春"
	 * @param busname
	 *            公交路线名称,要求形参不能为null，不能为空就和空字符串，否则抛出异常信息。
	 * @return 返回的公交路线的列表结果
	 * @throws Exception
	 *             抛出异常信息
	 */
	public BusResults searchBus(String city, String busname) throws Exception {
		if (city == null) {
			throw new IllegalArgumentException("city can't be null");
		}

		// City and line name are each trimmed and then checked, so only the trimmed values reach
		// the request URL.
		city = city.trim();
		if (city.equals("")) {
			throw new IllegalArgumentException("city can't be empty");
		}

		if (busname == null) {
			throw new IllegalArgumentException("busname can't be null");
		}

		busname = busname.trim();
		if (busname.equals("")) {
			throw new IllegalArgumentException("busname can't be empty");
		}
		// pageNumber and pageCapacity are read at this moment, so only setter calls made before
		// this call apply.
		return busClient.searchBus(city, busname, pageNumber, pageCapacity);
	}
}
