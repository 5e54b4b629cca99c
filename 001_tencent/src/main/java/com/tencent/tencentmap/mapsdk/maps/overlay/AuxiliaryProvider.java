package com.tencent.tencentmap.mapsdk.maps.overlay;

/**
 * The app's settings for the map engine.
 */
public interface AuxiliaryProvider {
    boolean isLogEnabled();

    boolean useDemoServer();
}
