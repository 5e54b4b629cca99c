/*
 * Abstract contract for the map engine that MapWrapper forwards nearly all of its TencentMap calls
 * to: camera moves and animations, zoom limits and fitting, map type, traffic and style,
 * listeners, lifecycle, logo, compass and scale-bar layout, and frame delivery through a render
 * handler. An implementation must also fit MapWrapper's casts: its getMapView result is cast to
 * OverlayMapView, and the delegate itself is cast to Projection2 by getProjection.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;

import com.tencent.tencentmap.mapsdk.maps.CameraUpdate;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.LatLngBounds;
import com.tencent.tencentmap.mapsdk.maps.model.TencentMapGestureListener;

/**
 * 定义地图的各种接口！如果有扩展地图功能，可通过继承此类在自定义类中实现
 */
abstract class MapDelegate {

    /**
     * The returned view feeds the polyline, polygon, circle and heat-overlay controllers and the
     * UI settings built in MapWrapper's constructor, and setMarkerProxy calls getContext on it for
     * the my-location layer.
     */
    abstract View getMapView();
    abstract CameraPosition getCameraPosition();
    abstract float getMinZoomLevel();
    abstract float getMaxZoomLevel();
    abstract void moveCamera(CameraUpdate cameraUpdate);
    abstract void setCamera(LatLng loc, float br, float sk, boolean is3D);
    abstract void setCameraWithLevel(LatLng loc, float br, float sk, float lev, boolean is3D);
    abstract void animateCameraWithLevel(LatLng loc, float br, float sk, float lev, boolean is3D);
    abstract void animateCamera(CameraUpdate update, long millisec, TencentMap.CancelableCallback callback);
    abstract void clearAnimation();
    abstract float getDistance(LatLng l1, LatLng l2);
    abstract void setMapType(int mapType);
    abstract int getMapType();
    abstract void setTrafficEnabled(boolean enabled);
    abstract int loadStyle(byte[] style, String city);
    abstract boolean isTrafficEnabled();
    abstract void setOnMapClickListener(TencentMap.OnMapClickListener listener);
    abstract void setOnMapLongClickListener(TencentMap.OnMapLongClickListener listener);
    abstract void setOnMarkerClickListener(TencentMap.OnMarkerClickListener listener);
    abstract void setOnInfoWindowClickListener(TencentMap.OnInfoWindowClickListener listener);
    abstract void setOnCameraChangeListener(TencentMap.OnCameraChangeListener listener);
    abstract void onStart();
    abstract void onResume();
    abstract void onPause();
    abstract void onStop();
    /**
     * MapWrapper destroys its my-location layer before calling this.
     */
    abstract void onDestroy();
    abstract void onRestart();
    /**
     * MapWrapper's screenshot request hands in a main-looper Handler that acts only on a message
     * whose what is 0 and whose obj is the Bitmap.
     */
    abstract void setRenderHandler(Handler renderHandler, Bitmap.Config config);
    abstract void setLogoAnchor(int anchor);
    abstract void setMapAnimation(int whichAnimation, float value);
    abstract float getAnimationRate(int flag);
    abstract void setLogoMarginLeft(int marginLeft);
    abstract void setLogoMarginBottom(int marginBottom);
    abstract String getCityName(LatLng loc);
    abstract void setVisibility(boolean visible);
    abstract void setGestureListener(TencentMapGestureListener listener);
    abstract void setScaleBarVisible(boolean visible);
    abstract void setMapPadding(int bottomPadding);
    abstract void setScreenCenter(float x, float y);
    abstract void setCompassOffset(float x, float y);
    abstract void setLogoOffset(float x, float y);
    abstract String getMapVersion();
    abstract void setOnCompassClickedListener(TencentMap.OnCompassClickedListener compassClickedListener);
    abstract float getZoomForBounds(LatLngBounds bounds, float aimSkew, int offsetY, boolean is3D);
    abstract float getZoomForRoute(LatLng start, LatLng end, float aimSkew, float bearing, int offsetY, boolean is3D);
    abstract float getZoomForPaddedBounds(int left, int right, int top, int bottom, LatLng sw, LatLng ne, LatLng center);
    abstract void setOnMapLoadedCallback(TencentMap.OnMapLoadedCallback callback);
    abstract void setUse2DStyle(boolean use2dStyle);
}
