/*
 * Carries out the polygon operations that PolygonController forwards to an OverlayMapView. Adding
 * builds a PolygonOverlay, puts it in the view and returns a Polygon that holds the overlay's key;
 * later calls find the overlay again by that string id. Each property setter looks up the overlay
 * with convertTileUrl and changes it while holding the view's lockObject, then asks the renderer
 * to redraw after the lock is released. Once release has cleared the view reference, every
 * operation does nothing and addPolygon returns null.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.view.View;

import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Polygon;
import com.tencent.tencentmap.mapsdk.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

public class MapPolygonDelegate extends PolygonDelegate
{
  private OverlayMapView mapView = null;

  public MapPolygonDelegate(View view) {
    // The cast throws ClassCastException if the view is not an OverlayMapView.
    this.mapView = ((OverlayMapView)view);
  }

  public void release()
  {
    this.mapView = null;
  }

  @Override
  Polygon addPolygon(PolygonOptions polygonoptions, PolygonController contr)
  {
    if (this.mapView == null)
      return null;

    PolygonOverlay polygonoverlay = new PolygonOverlay(this.mapView);
    polygonoverlay.setOptions(polygonoptions);
    // onDetach is called after options or points change, here and in setPolygonPoints. The color,
    // width and visibility setters do not call it.
    polygonoverlay.onDetach();

    // If the view rejects the overlay, no render is requested and no Polygon is made.
    boolean result = this.mapView.addOverlay(polygonoverlay);
    if (!result) {
      return null;
    }

    this.mapView.getRenderer().requestRender();

    // The overlay key becomes the id that the Polygon sends back through the controller for later
    // updates and removal.
    Polygon polygon = new Polygon(polygonoptions, contr, polygonoverlay.key);

    return polygon;
  }

  @Override
  void removePolygon(String strId) {
    if (this.mapView == null)
      return;
    this.mapView.removeOverlay(strId, true);
    this.mapView.getRenderer().requestRender();
  }

  @Override
  void setPolygonFillColor(String strId, int color) {
    if (this.mapView == null)
      return;
    // Lookup and change happen under the view's lockObject as one step. requestRender is called
    // only after the lock is released, and an unknown id returns without a render.
    synchronized (this.mapView.lockObject) {
      Overlay2 glOverlay2 = this.mapView.convertTileUrl(strId);
      if (glOverlay2 == null) {
        return;
      }
      glOverlay2.setFillColor(color);
      glOverlay2 = null;
    }
    this.mapView.getRenderer().requestRender();
  }

  @Override
  void setPolygonPoints(String strId, List<LatLng> latLngs) {
    if (this.mapView == null)
      return;
    synchronized (this.mapView.lockObject) {
      Overlay2 glOverlay2 = this.mapView.convertTileUrl(strId);
      if (glOverlay2 == null) {
        return;
      }
      // An id that names an overlay of another type is ignored silently.
      if (!(glOverlay2 instanceof PolygonOverlay))
        return;
      PolygonOverlay polygonOverlay = (PolygonOverlay)glOverlay2;
      // For a null or empty list, toGeoPoints returns null, and that null is passed straight to
      // setPoints.
      ArrayList<GeoPoint> listGeos = toGeoPoints(latLngs);
      polygonOverlay.setPoints(listGeos);
      polygonOverlay.onDetach();
      polygonOverlay = null;
      glOverlay2 = null;
    }
    this.mapView.getRenderer().requestRender();
  }

  @Override
  void setPolygonStrokeColor(String strId, int color) {
    if (this.mapView == null)
      return;
    synchronized(this.mapView.lockObject)
    {
      Overlay2 glOverlay2 = this.mapView.convertTileUrl(strId);
      if (glOverlay2 == null) {
        return;
      }
      glOverlay2.setStrokeColor(color);
      glOverlay2 = null;
    }
    this.mapView.getRenderer().requestRender();
  }

  @Override
  void setPolygonStrokeWidth(String strId, float width) {
    if (this.mapView == null)
      return;
    synchronized (this.mapView.lockObject) {
      Overlay2 glOverlay2 = this.mapView.convertTileUrl(strId);
      if (glOverlay2 == null) {
        return;
      }
      glOverlay2.setStrokeWidth(width);
      glOverlay2 = null;
    }
    this.mapView.getRenderer().requestRender();
  }

  @Override
  void setPolygonVisible(String strId, boolean visible) {
    if (this.mapView == null)
      return;
    synchronized (this.mapView.lockObject) {
      Overlay2 glOverlay2 = this.mapView.convertTileUrl(strId);
      if (glOverlay2 == null) {
        return;
      }
      glOverlay2.setVisible(visible);
      glOverlay2 = null;
    }
    this.mapView.getRenderer().requestRender();
  }

  @Override
  void setPolygonZIndex(String strId, float zIndex) {
    if (this.mapView == null)
      return;
    // The z-order change goes through the view instead of the overlay, so no lock is taken here.
    this.mapView.setOverlayZIndex(strId, zIndex);
    this.mapView.getRenderer().requestRender();
  }

  // Converts the given coordinates to geo points, skipping null entries.
  private ArrayList<GeoPoint> toGeoPoints(List<LatLng> listlatlngs) {
    // Returns null, not an empty list, for null or empty input. Null entries and those MapUtils
    // cannot convert are dropped, so [a, null, b] yields two points.
    if (listlatlngs == null)
      return null;
    int iLatLngSize = listlatlngs.size();
    int i;
    if (iLatLngSize <= 0)
      return null;
    ArrayList<GeoPoint> geoPts = new ArrayList();
    LatLng latlng = null;
    GeoPoint geoPt = null;
    for (i = 0; i < iLatLngSize; i++) {
      latlng = listlatlngs.get(i);
      if (latlng != null) {
        geoPt = MapUtils.toGeoPoint(latlng);
        if (geoPt != null) {
          geoPts.add(geoPt);
        }
      }
    }
    return geoPts;
  }

  @Override
  void clear()
  {
    if (this.mapView == null)
      return;
    // Removes every PolygonOverlay in the view, not only those added here. Unlike the other
    // operations, it does not request a render.
    this.mapView.removeOverlaysOfType(PolygonOverlay.class);
  }
}
