package com.tencent.tencentmap.mapsdk.search;

import com.tencent.tencentmap.mapsdk.maps.overlay.GeoPoint;

import java.util.List;

/**
 * 返回的反向地理编码结果，包括地址列表和周边poi列表。
 */
public class ReGeocoderResult {

    /** 逆地理编码的地址, */
    public List<ReGeocoderAddress> addresslist = null;

    /** 逆地理编码的地址的周边poi列表, */
    public List<PoiItem> poilist = null;

    /**
     * 逆地理编码返回的地址实体类
     */
    public static class ReGeocoderAddress {

        /** geo 地址名称 */
        public String name = null;

        /** 该地址的类型 */
        public String type = null;

        /**
         * 包含经纬的地址的坐标
         */
        public GeoPoint point = null;

        /** 坐标距离用户传入坐标的距离 */
        public float dist = 0;

        /** 坐标的行政区划编码 */
        public String adcode = null;
    }
}
