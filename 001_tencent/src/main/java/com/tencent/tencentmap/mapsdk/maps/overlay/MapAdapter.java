package com.tencent.tencentmap.mapsdk.maps.overlay;

/**
 * What the app hands the engine: settings, storage, a downloader and images.
 */
public interface MapAdapter {
    AuxiliaryProvider getConfig();

    MapStorage getStorage();

    DataExecutor getDataExecutor();

    BitmapProvider getBitmapProvider();
}
