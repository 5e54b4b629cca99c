package com.tencent.tencentmap.mapsdk.maps.overlay;

/**
 * Fetches what a URL names; null when there is nothing to hand on.
 */
public interface DataExecutor {
    byte[] download(String url);
}
