package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.graphics.Point;

import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.LatLngBounds;

/**
 * The parameters of a camera update; type says which fields count: 0 zoom in, 1 zoom out, 2
 * scroll by pixelX/pixelY, 3 zoom to zoomLevel, 4 zoom by zoomFactor, 5 zoom by zoomDelta at
 * pixelPoint, 6 cameraPosition, 7 latLng, 8 latLngWithZoom and zoom, 9 latLngBounds with
 * boundsPadding, 10 bounds with padding, 11 bounds with padLeft/Right/Top/Bottom, 12 rotate and
 * skew.
 */
public class CameraParams {
    public int type;
    public float pixelX;
    public float pixelY;
    public float zoomLevel;
    public float zoomFactor;
    public float zoomDelta;
    public Point pixelPoint;
    public CameraPosition cameraPosition;
    public LatLng latLng;
    public LatLng latLngWithZoom;
    public float zoom;
    public LatLngBounds latLngBounds;
    public int boundsPadding;
    public LatLngBounds bounds;
    public int padding;
    public int padLeft;
    public int padRight;
    public int padTop;
    public int padBottom;
    public float rotate;
    public float skew;
}
