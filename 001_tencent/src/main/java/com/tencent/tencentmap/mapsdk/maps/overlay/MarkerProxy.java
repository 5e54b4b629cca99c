/*
 * Forwards marker operations, each keyed by a marker id string, to a MarkerDelegate held by
 * reference. Every method first checks the delegate; once clear() has dropped it, setters do
 * nothing and getters return null, false or 0. addMarker hands the given proxy to the delegate
 * unchanged.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.Animation;
import com.tencent.tencentmap.mapsdk.maps.model.AnimationListener;
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptor;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions;

public class MarkerProxy {
    /**
     * Target of all calls; null after clear(), which turns every method into a no-op.
     */
    private MarkerDelegate delegate;

    public MarkerProxy(MarkerDelegate delegate) {
        this.delegate = null;
        this.delegate = delegate;
    }

    /**
     * Detaches from the delegate without touching its markers; clearMarkers instead asks the
     * delegate to clear them and keeps it attached.
     */
    public void clear() {
        if (delegate != null) {
            delegate = null;
        }
    }

    /**
     * Returns null when detached, so callers cannot assume a Marker comes back.
     */
    public final Marker addMarker(MarkerOptions opt, MarkerProxy proxy) {
        if (delegate != null) {
            return delegate.addMarker(opt, proxy);
        }
        return null;
    }

    public final void removeMarker(String id) {
        if (delegate != null) {
            delegate.removeMarker(id);
        }
    }

    public final void setMarkerAnchor(String id, float anchorU, float anchorV) {
        if (delegate != null) {
            delegate.setMarkerAnchor(id, anchorU, anchorV);
        }
    }

    public final void setMarkerDraggable(String id, boolean draggable) {
        if (delegate != null) {
            delegate.setMarkerDraggable(id, draggable);
        }
    }

    public final void setMarkerIcon(String id, BitmapDescriptor descriptor) {
        if (delegate != null) {
            delegate.setMarkerIcon(id, descriptor);
        }
    }

    public final void setMarkerPosition(String id, LatLng point) {
        if (delegate != null) {
            delegate.setMarkerPosition(id, point);
        }
    }

    public final void setMarkerSnippet(String id, String snippet) {
        if (delegate != null) {
            delegate.setMarkerSnippet(id, snippet);
        }
    }

    /**
     * null is also the detached result, so a null here cannot be told apart from a delegate
     * returning null.
     */
    public final LatLng getMarkerPosition(String id) {
        if (delegate != null) {
            return delegate.getMarkerPosition(id);
        }
        return null;
    }

    public final void setMarkerTitle(String id, String title) {
        if (delegate != null) {
            delegate.setMarkerTitle(id, title);
        }
    }

    public final void setMarkerVisible(String id, boolean visible) {
        if (delegate != null) {
            delegate.setMarkerVisible(id, visible);
        }
    }

    public final void showMarkerInfoWindow(String id) {
        if (delegate != null) {
            delegate.showMarkerInfoWindow(id);
        }
    }

    public final void hideMarkerInfoWindow(String id) {
        if (delegate != null) {
            delegate.hideMarkerInfoWindow(id);
        }
    }

    /**
     * false when detached, the same answer as for a marker whose window is hidden.
     */
    public final boolean isMarkerInfoWindowShown(String id) {
        if (delegate != null) {
            return delegate.isMarkerInfoWindowShown(id);
        }
        return false;
    }

    /**
     * Forwards to the delegate's clear while this proxy stays attached, unlike clear() on the
     * proxy itself.
     */
    public final void clearMarkers() {
        if (delegate != null) {
            delegate.clear();
        }
    }

    public final void setInfoWindowAdapter(TencentMap.InfoWindowAdapter infoWindowAdapter) {
        if (delegate != null) {
            delegate.setInfoWindowAdapter(infoWindowAdapter);
        }
    }

    /**
     * Exposes the delegate's GestureHandler; null when detached.
     */
    public final GestureHandler getMarkerCollection() {
        if (delegate == null) {
            return null;
        }
        return delegate.getMarkerCollection();
    }

    public final void setOnMarkerDragListener(TencentMap.OnMarkerDragListener onMarkerDragListener) {
        if (delegate != null) {
            delegate.setOnMarkerDragListener(onMarkerDragListener);
        }
    }

    public final void setMarkerRotation(String id, float angle) {
        if (delegate != null) {
            delegate.setMarkerRotation(id, angle);
        }
    }

    /**
     * 0 when detached, which is also a valid angle, so callers cannot tell the two cases apart.
     */
    public final float getMarkerRotation(String id) {
        if (delegate != null) {
            return delegate.getMarkerRotation(id);
        }
        return 0.0F;
    }

    /**
     * Both flags go to the delegate unchanged; their meaning is decided there.
     */
    public final void showInfoWindow(String id, boolean flag, boolean show) {
        if (delegate != null) {
            delegate.showInfoWindow(id, flag, show);
        }
    }

    public void setMarkerAnimation(String id, Animation animation) {
        if (delegate != null) {
            delegate.setMarkerAnimation(id, animation);
        }
    }

    public boolean isAnimating(String id) {
        if (delegate != null) {
            return delegate.isAnimating(id);
        }
        return false;
    }

    public void setMarkerAnimationListener(String id, AnimationListener listener) {
        if (delegate != null) {
            delegate.setMarkerAnimationListener(id, listener);
        }
    }

    public void setMarkerAlpha(String id, float alpha) {
        if (delegate != null) {
            delegate.setMarkerAlpha(id, alpha);
        }
    }

    public void setMarkerClickable(String id, boolean clickable) {
        if (delegate != null) {
            delegate.setMarkerClickable(id, clickable);
        }
    }

    /**
     * false when detached, the same as a marker that is not clickable.
     */
    public boolean isMarkerClickable(String id) {
        if (delegate != null) {
            return delegate.isMarkerClickable(id);
        }
        return false;
    }

    /**
     * Passes new options for an existing id; which properties change is decided by the delegate.
     */
    public void updateMarker(String id, MarkerOptions opt) {
        if (delegate != null) {
            delegate.updateMarker(id, opt);
        }
    }

    public void setMarkerZIndex(String id, float zIndex) {
        if (delegate != null) {
            delegate.setMarkerZIndex(id, zIndex);
        }
    }

    /**
     * 0 when detached, which cannot be told apart from a marker whose alpha really is 0.
     */
    public float getMarkerAlpha(String id) {
        if (delegate != null) {
            return delegate.getMarkerAlpha(id);
        }
        return 0.0F;
    }
}
