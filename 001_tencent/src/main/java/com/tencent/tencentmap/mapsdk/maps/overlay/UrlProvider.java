package com.tencent.tencentmap.mapsdk.maps.overlay;

/**
 * Where a tile is fetched from.
 */
public interface UrlProvider {
    String getTileUrl(int x, int y, int zoom);
}
