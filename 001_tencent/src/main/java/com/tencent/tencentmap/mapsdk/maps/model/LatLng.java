package com.tencent.tencentmap.mapsdk.maps.model;

/**
 * A point in degrees. The fields are public and mutable: the map writes a computed centre into a
 * LatLng the app passes in.
 */
public final class LatLng {
    public double latitude;
    public double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
