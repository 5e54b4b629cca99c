/*
 * Abstract contract for marker overlays, each addressed by a String key: addMarker builds a Marker
 * from options together with the MarkerProxy that routes its later edits, the per-key methods
 * change or read one marker's anchor, icon, position, text, drag, rotation, animation, z-index,
 * click and alpha state, and the rest set shared listeners and adapters or clear all markers.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.Animation;
import com.tencent.tencentmap.mapsdk.maps.model.AnimationListener;
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptor;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions;

abstract class MarkerDelegate {
    abstract Marker addMarker(MarkerOptions ops,MarkerProxy proxy);
    abstract void removeMarker(String key);
    /**
     * MyLocationDelegate passes the anchor 0.5, 0.5 to centre the icon on its
     * position.
     */
    abstract void setMarkerAnchor(String key, float anchorU, float anchorV);
    abstract void setMarkerVisible(String key, boolean visible);
    abstract void setMarkerIcon(String key, BitmapDescriptor icon);
    abstract void setMarkerPosition(String key, LatLng loc);
    abstract void setMarkerTitle(String key, String title);
    abstract void setMarkerSnippet(String key, String snippet);
    abstract LatLng getMarkerPosition(String key);
    abstract void setMarkerDraggable(String key, boolean draggable);
    abstract boolean showMarkerInfoWindow(String key);
    abstract boolean hideMarkerInfoWindow(String key);
    abstract boolean isMarkerInfoWindowShown(String key);
    abstract void clear();
    abstract void setInfoWindowAdapter(TencentMap.InfoWindowAdapter adapter);
    abstract void setOnMarkerDragListener(TencentMap.OnMarkerDragListener listener);
    abstract void setMarkerRotation(String key,float rotation);
    abstract float getMarkerRotation(String key);
    /**
     * Unlike showMarkerInfoWindow and hideMarkerInfoWindow, one call covers both directions and
     * also takes an isClicked flag.
     */
    abstract void showInfoWindow(String key,boolean visible,boolean isClicked);
    abstract GestureHandler getMarkerCollection();
    abstract void setMarkerAnimation(String key,Animation animation);
    abstract boolean isAnimating(String key);
    abstract void setMarkerAnimationListener(String key,AnimationListener listener);
    abstract void setMarkerZIndex(String key, float zIndex);
    abstract void setMarkerClickable(String key, boolean clickable);
    abstract boolean isMarkerClickable(String key);
    /**
     * Applies a whole new MarkerOptions to the marker already under the key.
     */
    abstract void updateMarker(String key, MarkerOptions new_ops);
    abstract void setMarkerAlpha(String key, float alpha);
    abstract float getMarkerAlpha(String key);
}
