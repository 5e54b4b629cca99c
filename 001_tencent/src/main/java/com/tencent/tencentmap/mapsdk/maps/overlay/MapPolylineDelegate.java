/*
 * Carries out polyline operations for PolylineController on an OverlayMapView, in the same way as
 * the polygon delegate: it adds a PolylineOverlay2, returns a Polyline keyed by the overlay's key,
 * and applies later changes by id under the view's lockObject before requesting a render. It also
 * handles taps. The constructor registers this object as the view's handler for PolylineOverlay2
 * if none is set, and release removes it only if it is still the handler. addPolyline links each
 * overlay back to its Polyline, so onTap can pass the model object and tapped point to the click
 * listener. Every setter that changes an overlay calls onDetach afterwards.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.view.View;

import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Polyline;
import com.tencent.tencentmap.mapsdk.maps.model.PolylineOptions;

import java.util.List;

public final class MapPolylineDelegate extends PolylineDelegate
  implements TapListener2
{
  private OverlayMapView mapView = null;
  /**
   * Set through setOnPolylineClickListener and read on each tap. While it is null, taps are
   * reported as not handled.
   */
  private TencentMap.OnPolylineClickListener clickListener = null;

  public MapPolylineDelegate(View view) {
    // The cast throws ClassCastException if the view is not an OverlayMapView.
    this.mapView = ((OverlayMapView)view);
    // Register for taps on polyline overlays unless a listener is already set
    if (this.mapView.getOverlayHandler(PolylineOverlay2.class) == null)
      this.mapView.registerOverlayHandler(PolylineOverlay2.class, this);
  }

  public void release()
  {
    // The identity check keeps release from removing a handler that another object registered.
    if (this.mapView.getOverlayHandler(PolylineOverlay2.class) == this)
      this.mapView.removeOverlayHandler(PolylineOverlay2.class);
    this.mapView = null;
  }

  @Override
  Polyline addPolyline(PolylineOptions polylineoptions, PolylineController contr)
  {
    if (this.mapView == null)
      return null;
    PolylineOverlay2 polylineoverlay = new PolylineOverlay2(this.mapView);
    polylineoverlay.setOptions(polylineoptions);
    polylineoverlay.onDetach();

    // If the view rejects the overlay, null is returned before any render or Polyline is created.
    boolean result = this.mapView.addOverlay(polylineoverlay);
    if (!result) {
      return null;
    }
    this.mapView.getRenderer().requestRender();

    Polyline polyline = new Polyline(polylineoptions, contr, polylineoverlay.key);
    // The back-reference is what onTap later reads with getPolyline, so it must be set for click
    // callbacks to carry the Polyline.
    polylineoverlay.setPolyline(polyline);

    return polyline;
  }

  @Override
  void removePolyline(String strId)
  {
    if (this.mapView == null)
      return;
    this.mapView.removeOverlay(strId, true);
    this.mapView.getRenderer().requestRender();
  }

  @Override
  void setPolylineColor(String strId, int color) {
    if (this.mapView == null)
      return;
    synchronized (this.mapView.lockObject) {
      // There is no type check here, so any overlay with this id gets the stroke color. The width,
      // points, arrow, colors, dashes and reset setters require a PolylineOverlay2.
      Overlay2 glOverlay2 = this.mapView.convertTileUrl(strId);
      if (glOverlay2 == null) {
        return;
      }
      glOverlay2.setStrokeColor(color);
      glOverlay2.onDetach();
      glOverlay2 = null;
    }
    this.mapView.getRenderer().requestRender();
  }

  @Override
  void setPolylineGeodesic(String strId, boolean geodesic)
  {
  }

  @Override
  void setPolylinePoints(String strId, List<LatLng> latLngs) {
    if (this.mapView == null)
      return;
    synchronized (this.mapView.lockObject) {
      Overlay2 glOverlay2 = this.mapView.convertTileUrl(strId);
      if (glOverlay2 == null) {
        return;
      }
      if (!(glOverlay2 instanceof PolylineOverlay2))
        return;
      PolylineOverlay2 polylineOverlay = (PolylineOverlay2)glOverlay2;
      // LatLngs are handed over as given, with no conversion to GeoPoints, unlike the polygon
      // path.
      polylineOverlay.setLatLngs(latLngs);
      polylineOverlay.onDetach();
      polylineOverlay = null;
      glOverlay2 = null;
    }
    this.mapView.getRenderer().requestRender();
  }

  @Override
  void setPolylineVisible(String strId, boolean visible) {
    if (this.mapView == null)
      return;
    synchronized (this.mapView.lockObject) {
      Overlay2 glOverlay2 = this.mapView.convertTileUrl(strId);
      if (glOverlay2 == null) {
        return;
      }
      glOverlay2.setVisible(visible);
      glOverlay2.onDetach();
      glOverlay2 = null;
    }
    this.mapView.getRenderer().requestRender();
  }

  @Override
  void setPolylineWidth(String strId, float width) {
    if (this.mapView == null)
      return;
    synchronized (this.mapView.lockObject) {
      Overlay2 glOverlay2 = this.mapView.convertTileUrl(strId);
      if (glOverlay2 == null) {
        return;
      }
      if (!(glOverlay2 instanceof PolylineOverlay2))
        return;
      PolylineOverlay2 polylineOverlay = (PolylineOverlay2)glOverlay2;
      polylineOverlay.setStrokeWidth(width);
      polylineOverlay.onDetach();
      glOverlay2 = null;
    }
    this.mapView.getRenderer().requestRender();
  }

  @Override
  void setPolylineZIndex(String strId, float zIndex) {
    if (this.mapView == null)
      return;
    // The z-order is set through the view without taking lockObject.
    this.mapView.setOverlayZIndex(strId, zIndex);
    this.mapView.getRenderer().requestRender();
  }

  @Override
  void clear()
  {
    if (this.mapView == null)
      return;
    // Removes every PolylineOverlay2 in the view, without requesting a render.
    this.mapView.removeOverlaysOfType(PolylineOverlay2.class);
  }

  @Override
  void setOnPolylineClickListener(TencentMap.OnPolylineClickListener listener)
  {
    // One listener serves every polyline this delegate handles. Passing null turns click callbacks
    // off.
    this.clickListener = listener;
  }

  @Override
  void setPolylineArrow(String strId, boolean arrow) {
    if (this.mapView == null)
      return;
    synchronized (this.mapView.lockObject) {
      Overlay2 glOverlay2 = this.mapView.convertTileUrl(strId);
      if (glOverlay2 == null) {
        return;
      }
      if (!(glOverlay2 instanceof PolylineOverlay2))
        return;
      PolylineOverlay2 polylineOverlay = (PolylineOverlay2)glOverlay2;
      polylineOverlay.setArrow(arrow);
      polylineOverlay.onDetach();
      polylineOverlay = null;
      glOverlay2 = null;
    }
    this.mapView.getRenderer().requestRender();
  }

  @Override
  void setPolylineColors(String strId, int[] colors, int[] indexs) {
    if (this.mapView == null)
      return;
    synchronized (this.mapView.lockObject) {
      Overlay2 glOverlay2 = this.mapView.convertTileUrl(strId);
      if (glOverlay2 == null) {
        return;
      }
      if (!(glOverlay2 instanceof PolylineOverlay2))
        return;
      PolylineOverlay2 polylineOverlay = (PolylineOverlay2)glOverlay2;
      polylineOverlay.setColors(colors, indexs);
      polylineOverlay.onDetach();
      polylineOverlay = null;
      glOverlay2 = null;
    }
    this.mapView.getRenderer().requestRender();
  }

  @Override
  void setPolylineDashes(String strId, int index, int length) {
    if (this.mapView == null)
      return;
    synchronized (this.mapView.lockObject) {
      Overlay2 glOverlay2 = this.mapView.convertTileUrl(strId);
      if (glOverlay2 == null) {
        return;
      }
      if (!(glOverlay2 instanceof PolylineOverlay2))
        return;
      PolylineOverlay2 polylineOverlay = (PolylineOverlay2)glOverlay2;
      // The index and length are passed to updateRange. The controller exposes this as
      // setColorRange.
      polylineOverlay.updateRange(index, length);
      polylineOverlay.onDetach();
      polylineOverlay = null;
      glOverlay2 = null;
    }
    this.mapView.getRenderer().requestRender();
  }

  @Override
  void resetPolylineStyle(String strId) {
    if (this.mapView == null)
      return;
    synchronized (this.mapView.lockObject) {
      Overlay2 glOverlay2 = this.mapView.convertTileUrl(strId);
      if (glOverlay2 == null) {
        return;
      }
      if (!(glOverlay2 instanceof PolylineOverlay2))
        return;
      PolylineOverlay2 polylineOverlay = (PolylineOverlay2)glOverlay2;
      // A style reset here only clears the arrows.
      polylineOverlay.clearArrows();
      polylineOverlay.onDetach();
      polylineOverlay = null;
      glOverlay2 = null;
    }
    this.mapView.getRenderer().requestRender();
  }

  @Override
  public boolean onTap(Overlay2 overlay, boolean boFromGesture, GeoPoint p)
  {
    // The cast relies on this handler being registered only for PolylineOverlay2. The tapped
    // GeoPoint is converted to a LatLng, and the listener's return value is passed back to the
    // view.
    PolylineOverlay2 line = (PolylineOverlay2)overlay;
    if (this.clickListener != null) {
      LatLng point = MapUtils.toLatLng(p);
      boolean result = this.clickListener.onPolylineClick(line.getPolyline(), point);
      return result;
    }

    return false;
  }
}
