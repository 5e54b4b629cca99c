package com.tencent.tencentmap.mapsdk.maps.overlay;

/**
 * A tap on something the engine draws: its name and where it is.
 */
public class TapEvent {
    public final String name;
    public final GeoPoint position;

    public TapEvent(String name, GeoPoint position) {
        this.name = name;
        this.position = position;
    }
}
