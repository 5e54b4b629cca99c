package com.tencent.tencentmap.mapsdk.search;

import java.util.List;

/**
 * 该类保存公交线路查询的结果，包括查询得到的总公交线路条数，查询的城市名称，以及返回的BusItem结果
 * 
 * @see BusSearch
 */
public class BusResults {
    /** 查询到的线路总数 */
    public int totalNum = 0;

    /** 查询的城市名称 */
    public String cityname = null;

    /**
     * 请求结果列表。包括所有的公交线路。线路列表用list包含，其中list的每个元素是以BusItem来存储每个公交线路的信息。
     */
    public List<BusItem> busItemList = null;
}
