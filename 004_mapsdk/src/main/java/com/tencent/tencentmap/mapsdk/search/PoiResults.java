/*
 * Holds one page of POI results. Its package-private fields are filled by code in this package and
 * read back through the getters below.
 */
package com.tencent.tencentmap.mapsdk.search;

import java.util.List;

/**
 * 该类封装查询到的结果集。包括当前页码、POI总数和当前页的POI列表。
 */
public class PoiResults {
    
    /** 查询结果列表 */
    List<PoiItem> poiItems = null;

    /** POI总数 */
    int totalPoiCount = 0;

    /** 当前请求的页码 */
    int currentPageNum = 0;

    public int getCurrentPageNum() {
        return currentPageNum;
    }

    public int getTotalPoiCount() {
        return totalPoiCount;
    }

    public List<PoiItem> getCurrentPagePoiItems() {
        return poiItems;
    }
}
