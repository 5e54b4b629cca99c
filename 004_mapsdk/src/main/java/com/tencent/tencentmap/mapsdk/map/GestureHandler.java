package com.tencent.tencentmap.mapsdk.map;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Turns touches into map moves: a tap goes to the overlays, a drag pans, and a pinch scales the
 * map about its middle until the fingers lift, when the zoom level takes the nearest power of two.
 */
class GestureHandler extends GestureDetector.SimpleOnGestureListener
		implements ScaleGestureDetector.OnScaleGestureListener {
	private final MapView mapView;
	private final GestureDetector taps;
	private final ScaleGestureDetector pinches;
	private float extraScale = 1f;

	GestureHandler(MapView mapView) {
		this.mapView = mapView;
		taps = new GestureDetector(mapView.getContext(), this);
		pinches = new ScaleGestureDetector(mapView.getContext(), this);
	}

	/** The scale of a pinch in progress, 1 when there is none. */
	float getExtraScale() {
		return extraScale;
	}

	boolean onTouchEvent(MotionEvent event) {
		pinches.onTouchEvent(event);
		if (!pinches.isInProgress()) {
			taps.onTouchEvent(event);
		}
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		mapView.tap((int) e.getX(), (int) e.getY());
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
		mapView.scrollMap(dx, dy);
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		extraScale *= detector.getScaleFactor();
		mapView.invalidate();
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		int levels = Math.round((float) (Math.log(extraScale) / Math.log(2)));
		extraScale = 1f;
		mapView.setZoomLevel(mapView.getZoomLevel() + levels);
	}
}
