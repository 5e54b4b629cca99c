package com.tencent.tencentmap.mapsdk.maps.overlay;

/**
 * Contract for map items that are drawn and hit-tested at screen points.
 */
public interface Overlay {
	public void draw(LineRenderer canvas, OverlayManager projection);
	public boolean hitTest(OverlayManager projection, float x, float y);

	/**
	 * Where the item stands among others that are kept in order: 0 unless it says otherwise, so
	 * items keep the order they were added in.
	 */
	default float getZIndex() {
		return 0;
	}

}
