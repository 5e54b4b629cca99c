package com.tencent.tencentmap.mapsdk.maps.a;

import com.tencent.tencentmap.mapsdk.statistics.BeaconAPI;

/**
 * The map SDK's statistics settings.
 */
public class hs {
    /**
     * The app key that the analytics client is started with.
     */
    public static String c() {
        return BeaconAPI.COMMON_APP_KEY;
    }
}
