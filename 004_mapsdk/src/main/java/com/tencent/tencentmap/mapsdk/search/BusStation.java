package com.tencent.tencentmap.mapsdk.search;

import com.tencent.tencentmap.mapsdk.maps.overlay.GeoPoint;

/**
 * 该类保存根据路线uid查询得到的路线的站点信息。包括站点名称，站点的uid，站点的类型，站点的地理位置信息等。
 * 
 * @see com.tencent.tencentmap.mapsdk.search.BusSearch
 */
public class BusStation {
    
    /** 站点的uid */
    public String uid = null;

    /** 站点的名称 */
    public String name = null;

    /** 站点的poi类型 */
    public int poitype;

    /** the latitude and longitude of the station of the bus*/
    public GeoPoint point = null;
}
