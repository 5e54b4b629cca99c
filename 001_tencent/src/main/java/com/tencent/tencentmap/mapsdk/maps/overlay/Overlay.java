package com.tencent.tencentmap.mapsdk.maps.overlay;

/**
 * Contract for map items that are drawn and hit-tested at screen points.
 */
public interface Overlay {
	public void draw(LineRenderer canvas, OverlayManager projection);
	public boolean hitTest(OverlayManager projection, float x, float y);

}
