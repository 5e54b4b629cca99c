package com.tencent.tencentmap.mapsdk.search;

import com.tencent.tencentmap.mapsdk.maps.overlay.GeoPoint;

import java.util.List;

/**
 * 该类保存根据路线uid查询得到的路线的详细信息。包括路线名称，路线包含的站点，路线上下行时间，票价信息，线路的轨迹点信息等等内容。
 * 
 * @see com.tencent.tencentmap.mapsdk.search.BusSearch
 */
public class BusInfoDetails {
    /** 路线uid */
    public String uid = null;

    /** 路线名称 */
    public String name = null;

    /** distance to the poi point from the user. */
    public float dist = 0;

    /**
     * Copied as a string from the "reverse" field of the detail response. The parser sets it
     * without any check, so its content depends entirely on the server.
     */
    public String reverse = null;

    /** 票价信息 */
    public String price = null;

    /** 下行时间 */
    public String endtime = null;

    /** 上行时间*/
    public String starttime = null;

    /** 起点站 */
    public String from = null;

    /** 终点站 */
    public String to = null;

    /** 详细点串，即路线在图上所代表的路线上的点串。其中点串内的点通过GeoPoint表示。如果该数据不存在，则返回null */
    public List<GeoPoint> points = null;

    /** 该路线包含的站点列表，其中站点信息通过BusStation表示。 */
    public List<BusStation> busstations = null;
}
