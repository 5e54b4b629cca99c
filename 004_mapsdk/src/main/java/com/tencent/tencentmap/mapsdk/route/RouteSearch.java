package com.tencent.tencentmap.mapsdk.route;

import android.content.Context;

import com.tencent.tencentmap.mapsdk.map.MapResourceUtil;

/**
 * 路线查询类，提供驾车、公交查询的方式。
 */
public class RouteSearch {
    /**
     * Set only in the constructor and never reassigned, so the methods below can use it directly.
     */
    private RouteSearcher engine = null;

    public static final int KQBUS_ROUTE_POLICY_SHORTCUT = 0;        //最少时间
    public static final int KQBUS_ROUTE_POLICY_LESSTRANSFER = 1;    //最少换乘
    public static final int KQBUS_ROUTE_POLICY_LESSWALK = 2;        //最少步行
    public static final int KQBUS_ROUTE_POLICY_NOSUBWAY = 3;        //不乘地铁

    public static final int KQDRIVING_ROUTE_POLICY_SHORTCUT = 0;            //少时间
    public static final int KQDRIVING_ROUTE_POLICY_SHORTDISTANCE = 1;    //最短距离，高速路
    public static final int KQDRIVING_ROUTE_POLICY_NOSUBWAY = 2;        //不走高速

    /**
     * 构造路线查询对象
     *
     * @param mContex 上下文
     */
    public RouteSearch(Context mContex) {
        // Always true here because the field starts null, so each instance gets its own searcher.
        if (engine == null) {
            engine = new RouteSearcher();
        }
        // The map resources are set up again from the given context every time this is
        // constructed.
        MapResourceUtil.init(mContex);
        MapResourceUtil.load(mContex);
    }

    /**
     * 公交查询
     *
     * @param city  城市信息，城市信息比较重要，请填写准确
     * @param start 起点
     * @param end   终点
     * @return 公交方案
     */
    public QRouteSearchResult searchBusRoute(String city, QPlaceInfo start, QPlaceInfo end)
            throws Exception {
        // Any exception from the searcher goes straight to the caller.
        return engine.searchBusRoute(city, start, end);
    }

    /**
     * 驾车查询
     *
     * @param startCity  起点城市信息，城市信息比较重要，请填写准确
     * @param start      起点
     * @param endCity    终点城市信息
     * @param end        终点
     * @return 驾车方案
     */
    public QRouteSearchResult searchDriveRoute(String startCity, QPlaceInfo start, String endCity, QPlaceInfo end)
            throws Exception {
        // Both cities are passed, so start and end may lie in different cities.
        return engine.searchDriveBetweenCities(startCity, start, endCity, end);
    }


    /**
     * 获取公交查询时的策略, 可选值：KQBUS_ROUTE_POLICY_SHORTCUT最少时间
     * KQBUS_ROUTE_POLICY_LESSTRANSFER最少换乘,KQBUS_ROUTE_POLICY_LESSWALK  最少步行,
     * KQBUS_ROUTE_POLICY_NOSUBWAY 不乘坐地铁
     *
     * @return 公交查询策略
     */
    public int getBusRoutePolicy() {
        return engine.busStrategy;
    }

    /**
     * 设置公交查询时的策略, 可选值：KQBUS_ROUTE_POLICY_SHORTCUT最少时间
     * KQBUS_ROUTE_POLICY_LESSTRANSFER最少换乘,KQBUS_ROUTE_POLICY_LESSWALK  最少步行,
     * KQBUS_ROUTE_POLICY_NOSUBWAY 不乘坐地铁
     */
    public void setBusRoutePolicy(int policy) {
        // No range check: any int is stored, not only the four KQBUS constants.
        engine.busStrategy = policy;
    }

    /**
     * 获取驾车查询的策略, 可选值：KQDRIVING_ROUTE_POLICY_SHORTCUT最少时间
     * KQDRIVING_ROUTE_POLICY_SHORTDISTANCE最短距离,KQDRIVING_ROUTE_POLICY_NOSUBWAY  不走高速
     *
     * @return 驾车查询策略
     */
    public int getDrivingRoutePolicy() {
        return engine.driveStrategy;
    }

    /**
     * 设置驾车查询的策略, 可选值：KQDRIVING_ROUTE_POLICY_SHORTCUT最少时间
     * KQDRIVING_ROUTE_POLICY_SHORTDISTANCE最短距离,KQDRIVING_ROUTE_POLICY_NOSUBWAY  不走高速
     */
    public void setDrivingRoutePolicy(int policy) {
        // Also unchecked. Driving codes overlap bus codes: 0 is shortest time for both, but 2
        // means less walking for bus and no highway for driving.
        engine.driveStrategy = policy;
    }


}
