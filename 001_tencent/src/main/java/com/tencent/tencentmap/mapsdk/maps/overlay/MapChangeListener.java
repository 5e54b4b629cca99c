/*
 * Told first, before status and rotate listeners, of each camera change.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

public interface MapChangeListener {
    void onMapChanged();
}
