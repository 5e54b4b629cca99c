/*
 * Forms the public entry point for polyline operations: each method checks that a PolylineDelegate
 * is still attached and forwards the call with the polyline's string id. addPolyline passes the
 * controller itself, so the returned Polyline can route later changes back through it. Two names
 * differ from the delegate's: setColorRange reaches setPolylineDashes, and resetStyle reaches
 * resetPolylineStyle. After release, addPolyline returns null and the other calls are ignored.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Polyline;
import com.tencent.tencentmap.mapsdk.maps.model.PolylineOptions;

import java.util.List;

public final class PolylineController
{
  private PolylineDelegate delegate = null;

  public PolylineController(PolylineDelegate delegate) {
    this.delegate = delegate;
  }

  /**
   * Only clears the reference. The delegate keeps its view and tap registration, and polylines
   * already drawn remain.
   */
  public void release() {
    if (this.delegate != null)
      this.delegate = null;
  }

  public final Polyline addPolyline(PolylineOptions options) {
    if (this.delegate == null)
      return null;
    // Returns null if the delegate is released or the view rejects the overlay.
    return this.delegate.addPolyline(options, this);
  }

  public final void removePolyline(String strId)
  {
    if (this.delegate == null)
      return;
    this.delegate.removePolyline(strId);
  }

  public final void setColor(String strId, int color) {
    if (this.delegate == null)
      return;
    this.delegate.setPolylineColor(strId, color);
  }

  public final void setColors(String strId, int[] colors, int[] indexes)
  {
    if (this.delegate == null)
      return;
    this.delegate.setPolylineColors(strId, colors, indexes);
  }

  public final void setGeodesic(String strId, boolean geodesic)
  {
    if (this.delegate == null)
      return;
    this.delegate.setPolylineGeodesic(strId, geodesic);
  }

  public final void setPoints(String strId, List<LatLng> points)
  {
    if (this.delegate == null)
      return;
    this.delegate.setPolylinePoints(strId, points);
  }

  /**
   * Passes the index and length to the delegate's setPolylineDashes, which applies them with
   * updateRange on the overlay.
   */
  public final void setColorRange(String strId, int index, int length)
  {
    if (this.delegate == null)
      return;
    this.delegate.setPolylineDashes(strId, index, length);
  }

  /**
   * In the delegate shown, a reset clears only the polyline's arrows.
   */
  public final void resetStyle(String strId)
  {
    if (this.delegate == null)
      return;
    this.delegate.resetPolylineStyle(strId);
  }

  public final void setVisible(String strId, boolean visible)
  {
    if (this.delegate == null)
      return;
    this.delegate.setPolylineVisible(strId, visible);
  }

  public final void setArrow(String strId, boolean arrow)
  {
    if (this.delegate == null)
      return;
    this.delegate.setPolylineArrow(strId, arrow);
  }

  public final void setWidth(String strId, float width)
  {
    if (this.delegate == null)
      return;
    this.delegate.setPolylineWidth(strId, width);
  }

  public final void setZIndex(String strId, float zIndex)
  {
    if (this.delegate == null)
      return;
    this.delegate.setPolylineZIndex(strId, zIndex);
  }

  public final void clear()
  {
    if (this.delegate == null)
      return;
    this.delegate.clear();
  }

  /**
   * The listener is stored on the delegate, so it applies to every polyline that delegate handles,
   * not only those added here.
   */
  public void setClickListener(TencentMap.OnPolylineClickListener listener)
  {
    if (this.delegate == null)
      return;
    this.delegate.setOnPolylineClickListener(listener);
  }
}
