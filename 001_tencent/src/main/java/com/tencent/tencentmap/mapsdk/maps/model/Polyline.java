package com.tencent.tencentmap.mapsdk.maps.model;

/**
 * A line on the map; the overlay that draws it keeps it for the app's click listener.
 */
public final class Polyline {
}
