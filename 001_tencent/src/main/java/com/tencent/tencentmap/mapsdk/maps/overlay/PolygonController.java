/*
 * Forms the public entry point for polygon operations: each method checks that a PolygonDelegate
 * is still attached and forwards the call, with the polygon's string id, unchanged. addPolygon
 * passes the controller itself to the delegate, so the Polygon it returns can send later changes
 * back through this same controller. After release, addPolygon returns null and every other call
 * does nothing.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Polygon;
import com.tencent.tencentmap.mapsdk.maps.model.PolygonOptions;

import java.util.List;

public class PolygonController
{
  private PolygonDelegate delegate = null;

  public PolygonController(PolygonDelegate delegate)
  {
    this.delegate = delegate;
  }

  /**
   * Only drops this controller's reference. The delegate is not released and existing polygons
   * stay on the map.
   */
  public void release()
  {
    if (this.delegate != null)
      this.delegate = null;
  }

  public final Polygon addPolygon(PolygonOptions options)
  {
    if (this.delegate == null)
      return null;
    // Returns null if the delegate cannot add the overlay, for example after its view was
    // released.
    return this.delegate.addPolygon(options, this);
  }

  public final void removePolygon(String strId)
  {
    if (this.delegate == null)
      return;
    this.delegate.removePolygon(strId);
  }

  public final void setFillColor(String strId, int color)
  {
    if (this.delegate == null)
      return;
    this.delegate.setPolygonFillColor(strId, color);
  }

  public final void setPoints(String strId, List<LatLng> points)
  {
    if (this.delegate == null)
      return;
    this.delegate.setPolygonPoints(strId, points);
  }

  public final void setStrokeColor(String strId, int color)
  {
    if (this.delegate == null)
      return;
    this.delegate.setPolygonStrokeColor(strId, color);
  }

  public final void setStrokeWidth(String strId, float width)
  {
    if (this.delegate == null)
      return;
    this.delegate.setPolygonStrokeWidth(strId, width);
  }

  public final void setVisible(String strId, boolean visible)
  {
    if (this.delegate == null)
      return;
    this.delegate.setPolygonVisible(strId, visible);
  }

  public final void setZIndex(String strId, float zIndex)
  {
    if (this.delegate == null)
      return;
    this.delegate.setPolygonZIndex(strId, zIndex);
  }

  public final void clear()
  {
    if (this.delegate == null)
      return;
    this.delegate.clear();
  }
}
