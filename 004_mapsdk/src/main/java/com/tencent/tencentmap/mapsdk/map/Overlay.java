package com.tencent.tencentmap.mapsdk.map;

import android.graphics.Canvas;

import com.tencent.tencentmap.mapsdk.maps.overlay.GeoPoint;

/**
 * 地图图层的基类。图层通过MapView.addOverlay加入地图，由地图绘制并响应点击。
 */
public abstract class Overlay {

	/** Called as the overlay is added to a map. */
	void attachToMap(MapView map) {
	}

	/** Draws the overlay over the map's tiles. */
	public abstract void draw(Canvas canvas, MapView mapView);

	/**
	 * 点击地图时调用，返回true表示图层处理了这次点击。
	 */
	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}

	/** Called when a tap on the map hit no overlay. */
	public void onEmptyTap(GeoPoint point) {
	}

	/** Called as the overlay is removed from its map. */
	protected void onRemoveOverlay() {
	}
}
