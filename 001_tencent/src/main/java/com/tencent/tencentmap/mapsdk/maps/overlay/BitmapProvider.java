package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.graphics.Bitmap;

/**
 * The app's images and city names for the engine; null lets the engine use its own.
 */
public interface BitmapProvider {
    Bitmap getBitmap(String name);

    String getCityName(GeoPoint geoPoint);
}
