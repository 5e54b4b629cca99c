package com.tencent.tencentmap.mapsdk.maps.overlay;

/**
 * Map data on its way to the engine: a block fetched for a URL, a fetch that failed, a block to
 * drop, and a URL the engine asks for.
 */
public interface MapDataListener {
    void writeMapData(String url, byte[] data);

    void invalidateMapData(String url);

    void clearMapData(String url);

    void requestMapData(String url);
}
