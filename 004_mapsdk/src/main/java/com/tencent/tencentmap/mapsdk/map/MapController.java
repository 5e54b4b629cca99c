/*
 * Moves the map centre to a point over a 300 ms animation, stepping latitude and longitude in a
 * straight line in microdegrees.
 */
package com.tencent.tencentmap.mapsdk.map;

import android.animation.ValueAnimator;

import com.tencent.tencentmap.mapsdk.maps.overlay.GeoPoint;

/**
 * 地图控制器，用于移动地图。
 */
public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * 以动画方式把地图中心移到指定点。Tiles are only fetched once the map has arrived.
	 */
	public void animateTo(final GeoPoint point) {
		final GeoPoint from = mapView.getMapCenter();
		ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(300);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float f = animation.getAnimatedFraction();
				// Each frame interpolates from the starting centre, e.g. fraction 0.5 from
				// 39000000 to 40000000 gives 39500000; frames before fraction 1 pass fastMove
				// true.
				mapView.moveTo(new GeoPoint(
						from.getLatitudeE6() + Math.round(f * (point.getLatitudeE6() - from.getLatitudeE6())),
						from.getLongitudeE6() + Math.round(f * (point.getLongitudeE6() - from.getLongitudeE6()))), f < 1f);
			}
		});
		animator.start();
	}
}
