/*
 * Builds POI queries of three kinds (within a city, within a rectangle or within a circle) and
 * passes them to one SearchApi client. Each search first checks its arguments and then fills a new
 * SearchParams with the scope, the keyword and the scope's own fields. It also copies the current
 * page number and page size, so setter calls affect only searches started after them. The
 * constructor also runs MapResourceUtil.init and then load with the given context.
 */
package com.tencent.tencentmap.mapsdk.search;

import android.content.Context;

import com.tencent.tencentmap.mapsdk.maps.overlay.GeoPoint;
import com.tencent.tencentmap.mapsdk.map.MapResourceUtil;

/**
 * poi查询类<br>
 * 本类实现poi数据的查询功能，分为城市内查询，矩形范围查询和圆形范围查询。
 * 结果是查询符合条件的poi信息集合。查询结果将以设置的每页请求的最大poi数目设置分页，默认为一页最多10条数据。
 * 查询请求的页码默认从第0页开始。
 * 
 * @see com.tencent.tencentmap.mapsdk.search.SearchParams
 */
public class PoiSearch {

    /** 每页请求的最大poi数目 */
    private int pageCapacity = 10;

    /** 请求目标的页码 */
    private int pageNumber = 0;

    /** Poi查询请求客户端实例 */
    private SearchApi poiClient = null;

    /**
     * 构造方法，构造一个单页搜索条件类,默认请求的页码pageNumber默认为0，请求的最大条目数pageCapacity默认为10条。
     * 
     * @param mContex
     *            当前的Activity上下文。
     */
    public PoiSearch(Context mContex) {
        if (poiClient == null) {
            poiClient = new SearchApi();
        }
        MapResourceUtil.init(mContex);
        MapResourceUtil.load(mContex);
    }

    /**
     * 查询城市内的POI信息。
     * 
     * @param strKeywords
     *            查询关键字。
     * @param strCity
     *            城市信息。
     * @return 返回poi查询结果。
     * @throws Exception
     *             抛出异常信息
     */
    public PoiResults searchPoiInCity(String strKeywords, String strCity)
            throws Exception {
        // Keywords are not trimmed, so a string of spaces passes this check; only null or zero
        // length is rejected.
        if (strKeywords == null || strKeywords.length() == 0) {
            throw new IllegalArgumentException(
                    "key words parameter illegal");
        }
        if (strCity == null || strCity.length() == 0) {
            throw new IllegalArgumentException(
                    "city parameter illegal");
        }
        SearchParams searchPara = new SearchParams();
        searchPara.scope = SearchParams.SearchScope.CITY;
        searchPara.keyword = strKeywords;
        searchPara.city = strCity;
        // Paging values are copied into the new params object here, so a later setter call does
        // not change a search already built.
        searchPara.pageNum = pageNumber;
        searchPara.pageSize = pageCapacity;
        return poiClient.search(searchPara);
    }

    /**
     * 查询矩形内的POI信息。
     * 
     * @param strKeywords
     *            查询关键字。
     * @param geoPtLeftBottom
     *            要查询的矩形左下方顶点坐标点。
     * @param geoPtRightTop
     *            要查询的矩形右上方顶点坐标点。
     * @return 返回poi查询结果。
     * @throws Exception
     *             抛出异常信息
     */
    public PoiResults searchPoiInBound(String strKeywords,
            GeoPoint geoPtLeftBottom, GeoPoint geoPtRightTop) throws Exception {
        if (strKeywords == null || strKeywords.length() == 0) {
            throw new IllegalArgumentException(
                    "key words parameter illegal");
        }
        if (geoPtLeftBottom == null) {
            throw new IllegalArgumentException(
                    "left bottmo bound parameter illegal");
        }
        if (geoPtRightTop == null) {
            throw new IllegalArgumentException(
                    "right top bound parameter illegal");
        }
        SearchParams searchPara = new SearchParams();
        // The BOUNDS scope uses only leftBottom and rightTop; city is left unset.
        searchPara.scope = SearchParams.SearchScope.BOUNDS;
        searchPara.keyword = strKeywords;
        searchPara.pageNum = pageNumber;
        searchPara.pageSize = pageCapacity;
        searchPara.leftBottom = geoPtLeftBottom;
        searchPara.rightTop = geoPtRightTop;
        return poiClient.search(searchPara);
    }

    /**
     * 根据中心点坐标和半径查询POI信息。
     * 
     * @param strKeywords
     *            查询关键字。
     * @param geoPtCenter
     *            中心点坐标。
     * @param radius
     *            查询半径，必须大于0。
     * @return 返回poi查询结果。
     * @throws Exception
     *             抛出异常信息
     */
    public PoiResults searchPoiInCircle(String strKeywords,
            GeoPoint geoPtCenter, int radius) throws Exception {
        if (strKeywords == null || strKeywords.length() == 0) {
            throw new IllegalArgumentException(
                    "key words parameter illegal");
        }
        if (geoPtCenter == null) {
            throw new IllegalArgumentException(
                    "center geopoint parameter illegal");
        }
        // Zero or negative radii are rejected before any request is built; the check does not fix
        // an upper limit.
        if (radius <= 0) {
            throw new IllegalArgumentException(
                    "radius illegal,must be greater than 0");
        }

        SearchParams searchPara = new SearchParams();
        // The CIRCLE scope sends center and radius, and the keyword is still required.
        searchPara.scope = SearchParams.SearchScope.CIRCLE;
        searchPara.keyword = strKeywords;
        searchPara.pageNum = pageNumber;
        searchPara.pageSize = pageCapacity;
        searchPara.center = geoPtCenter;
        searchPara.radius = radius;

        return poiClient.search(searchPara);
    }

    /**
     * 设置每页请求的最大POI数目。参数大于0。
     * 
     * @param iSize
     *            设置每页请求的最大POI数目。
     */
    public void setPageCapacity(int iSize) {
        // A size of zero or below is ignored and the previous capacity is kept, so after
        // setPageCapacity(20) a later setPageCapacity(0) leaves it at 20.
        if (iSize <= 0)
            return;
        pageCapacity = iSize;
    }

    /**
     * 设置请求的页码。
     * 
     * @param iPageIndex
     *            页码。默认为0开始。
     */
    public void setPageNumber(int iPageIndex) {
        // The value is stored without any range check, so a negative page index is passed on to
        // the search as given.
        pageNumber = iPageIndex;
    }
}
