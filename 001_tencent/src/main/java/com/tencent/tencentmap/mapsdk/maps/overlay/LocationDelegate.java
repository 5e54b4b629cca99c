/*
 * Abstract contract for a my-location layer: a location source is set, activated to deliver fixes,
 * deactivated, and queried for its state and latest fix.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.location.Location;

import com.tencent.tencentmap.mapsdk.maps.LocationSource;

abstract class LocationDelegate {
    abstract boolean activate();

    abstract void deactivate();

    abstract void setLocationSource(LocationSource source);

    abstract boolean isActivated();

    abstract Location getLastLocation();
}
