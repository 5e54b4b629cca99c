package com.tencent.tencentmap.mapsdk.search;

import com.tencent.tencentmap.mapsdk.maps.overlay.GeoPoint;

class SearchParams {
	
	public enum SearchScope{
	
		NONE, CITY, CIRCLE, BOUNDS
		
	}
	
	public SearchScope scope = SearchScope.NONE;
	//搜索关键字
	public String keyword;
	//查询城市名称 只在city下有效
	public String city = null;
	//设置检索页的偏移,表示目标偏移
	public int pageNum;
	//圆心坐标 只在circle下有效
	public GeoPoint center;
	//检索半径 只在circle下有效
	public int radius = 0;
	//设置单页的结果数目,默认10条
	public int pageSize = 10;
	//矩形搜索,定义矩形的左下角经纬度 只在bounds下有效
	public GeoPoint leftBottom = null;
	//矩形搜索,定义矩形的右上经纬度 只在bounds下有效
	public GeoPoint rightTop = null;
	
}
