package com.tencent.tencentmap.mapsdk.search;

import android.content.Context;

import com.tencent.tencentmap.mapsdk.maps.overlay.GeoPoint;
import com.tencent.tencentmap.mapsdk.map.MapResourceUtil;

/**
 * 地理编码查询类<br>
 * 本类实现根据输入的地理信息名称查询相应或相关的地理坐标集合和根据输入的经纬度坐标值查询相应的地址描述集合的功能。
 * 本类封装了查询客户端实例，可以快速的发起查询请求。
 */
public class GeocoderSearch {

    /** geo编码查询客户端实例 */
    private Geocoder geocoderClient = null;

    /**
     * 构造方法，使用当前的Activity对象的上下文信息构造geo编码查询对象。
     * 
     * @param mContex
     *            当前的Activity上下文。
     */
    public GeocoderSearch(Context mContex) {
        if (geocoderClient == null) {
            geocoderClient = new Geocoder();
        }
        // Resources are set up on every construction, init before load, with the given context.
        MapResourceUtil.init(mContex);
        MapResourceUtil.load(mContex);
    }

    /**
     * geo逆编码查询，对地图上的geo点进行地址描述信息的查询。
     * 
     * @param geoLocation
     *            请求地址描述的GeoPoint对象。
     * @return ReGeocoderResult 包含地址描述的查询结果。
     * @throws Exception
     *             抛出异常信息
     */
    public ReGeocoderResult searchFromLocation(GeoPoint geoLocation)
            throws Exception {
        // The point is passed on without any check here, so handling of a null point is left to
        // Geocoder.
        return geocoderClient.reverseGeocode(geoLocation);
    }

    /**
     * geo编码查询，根据地址描述的信息查询在地图上的geo点信息。
     * 
     * @param strLocationName
     *            请求geo编码中的地址描述。
     * @return GeocoderResult 包含geo信息的查询结果。
     * @throws Exception
     *             抛出异常信息
     */
    public GeocoderResult searchFromLocationName(String strLocationName)
            throws Exception {
        // The name is passed on untrimmed and unchecked, unlike the argument checks in BusSearch.
        return geocoderClient.geocode(strLocationName);
    }

}
