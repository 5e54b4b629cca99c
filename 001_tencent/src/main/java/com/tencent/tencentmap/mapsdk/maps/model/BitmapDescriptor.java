package com.tencent.tencentmap.mapsdk.maps.model;

import com.tencent.tencentmap.mapsdk.maps.overlay.BitmapFormatter;

/**
 * An image for the map, made when it is drawn by the formatter it holds.
 */
public final class BitmapDescriptor {
    private final BitmapFormatter formater;

    public BitmapDescriptor(BitmapFormatter formater) {
        this.formater = formater;
    }

    public BitmapFormatter getFormater() {
        return formater;
    }
}
