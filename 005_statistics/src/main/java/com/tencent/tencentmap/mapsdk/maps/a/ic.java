package com.tencent.tencentmap.mapsdk.maps.a;

/**
 * Holds the map SDK's private identity; statistics pass on only its hash. Null until set.
 */
public class ic {
    public static String a;
}
