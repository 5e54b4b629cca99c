package com.tencent.tencentmap.mapsdk.maps.overlay;

/**
 * What owns the overlays of an overlay group.
 */
public interface OverlayOwner<E> {
}
