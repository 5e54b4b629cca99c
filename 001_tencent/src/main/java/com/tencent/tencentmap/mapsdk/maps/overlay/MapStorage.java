package com.tencent.tencentmap.mapsdk.maps.overlay;

/**
 * Where the engine keeps its files: map data, satellite data and config.
 */
public interface MapStorage {
    String getDataPath();

    String getSatellitePath();

    String getConfigPath();
}
