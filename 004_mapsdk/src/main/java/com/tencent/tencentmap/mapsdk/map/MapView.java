/*
 * Keeps the map's position in a MapCore shared by the projection and the gesture handler, and
 * builds a LayerManager that loads and draws tiles. Gestures and the controller change the centre
 * or zoom level on the projection, then call refresh, which asks the layers for the tiles now in
 * view, lays out anchored children again and posts a redraw. Each draw scales the tile layers
 * about the hot point by the pinch in progress, then paints overlays on top. onPause and onResume
 * gate downloads, and after onDestroy no refresh runs.
 */
package com.tencent.tencentmap.mapsdk.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.tencentmap.mapsdk.maps.overlay.GeoPoint;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 地图视图：显示栅格瓦片地图，其上绘制图层(Overlay)，并可放置随地图移动的子视图，如信息窗口。
 * 拖动平移地图，双指缩放地图，点击交给图层处理。Activity的生命周期应转发给本视图。
 */
public class MapView extends ViewGroup implements LifecycleListener {
	/**
	 * setZoomLevel keeps the level within MIN_ZOOM..MAX_ZOOM; a 4x pinch at level 11 asks for 13.
	 */
	private static final int MIN_ZOOM = 3;
	private static final int MAX_ZOOM = 18;

	/** Whether tiles of two levels up fill in while the current level loads. */
	boolean previewEnabled = true;
	/** Set by onDestroy: the layers are released, and the map moves no more. */
	private boolean destroyed = false;

	private final MapCore mapCore;
	private final MapController controller = new MapController(this);
	final LayerManager layerManager;
	private final List<Overlay> overlays = new ArrayList<Overlay>();

	/**
	 * 子视图的布局参数：子视图锚定在地图的一个经纬度点上，按alignment对齐，再偏移(x, y)像素。
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public GeoPoint point;
		public int x;
		public int y;
		/** Gravity bits: which side of the child sits on the point. */
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
			super(width, height);
			this.point = point;
			this.x = x;
			this.y = y;
			this.alignment = alignment;
		}
	}

	/** Hands the map to its tile layers without keeping it alive. */
	static class MapAdapter {
		/**
		 * getMapView returns null once the view has been collected, so callers have to check for
		 * it.
		 */
		private final WeakReference<MapView> mapView;

		MapAdapter(MapView mapView) {
			this.mapView = new WeakReference<MapView>(mapView);
		}

		MapView getMapView() {
			return mapView.get();
		}
	}

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		// Loads the app key and the screen density class into MapResourceUtil's static state.
		MapResourceUtil.init(context);
		MapResourceUtil.load(context);
		MapProjection projection = new MapProjection(this, new GeoPoint(39909230, 116397428), 11);
		mapCore = new MapCore(projection, new GestureHandler(this));
		// Built last, since it reads both the projection and this view's context for its tile
		// cache directory.
		layerManager = new LayerManager(this, projection);
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return mapCore.mapProjection;
	}

	MapCore getMapCore() {
		return mapCore;
	}

	public GeoPoint getMapCenter() {
		return new GeoPoint(mapCore.mapProjection.center);
	}

	public int getZoomLevel() {
		return mapCore.mapProjection.currentLevel;
	}

	int getMinZoomLevel() {
		return MIN_ZOOM;
	}

	int getViewWidth() {
		return getWidth();
	}

	int getViewHeight() {
		return getHeight();
	}

	/** The scale of a pinch in progress. */
	float getScale() {
		return mapCore.gestureHandler.getExtraScale();
	}

	/** 添加图层，后添加的图层绘制在上面，并先响应点击。 */
	public void addOverlay(Overlay overlay) {
		overlay.attachToMap(this);
		overlays.add(overlay);
		invalidate();
	}

	public void removeOverlay(Overlay overlay) {
		if (overlays.remove(overlay)) {
			overlay.onRemoveOverlay();
			invalidate();
		}
	}

	/** Redraws; after a move or a zoom the layers first take the tiles now in view. */
	void refresh(boolean fastMove, boolean zoomChanged, boolean moved) {
		// After onDestroy the layers are released and the worker has quit, so moves stop here.
		if (destroyed) {
			return;
		}
		// Only moves and zooms reload tiles and re-place children, because child positions follow
		// the projection.
		if (moved || zoomChanged) {
			layerManager.refreshTiles(fastMove, zoomChanged);
			requestLayout();
		}
		postInvalidate();
	}

	void moveTo(GeoPoint center, boolean fastMove) {
		mapCore.mapProjection.center = center;
		refresh(fastMove, false, true);
	}

	void scrollMap(float dx, float dy) {
		Point hot = mapCore.mapProjection.getHotPoint();
		// The point under the hot point plus the scroll delta becomes the new centre; a scroll
		// with dx 10 moves the centre 10 pixels east, and a positive dy moves it south.
		moveTo(getProjection().fromPixels(Math.round(hot.x + dx), Math.round(hot.y + dy)), false);
	}

	void setZoomLevel(int level) {
		// Clamps the level, so a request for 20 gives 18 and a request for 1 gives 3.
		mapCore.mapProjection.currentLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
		refresh(false, true, true);
	}

	/** The topmost overlay that takes the tap has it; if none does, each hears of an empty tap. */
	void tap(int x, int y) {
		GeoPoint point = getProjection().fromPixels(x, y);
		// Walks from the last added, topmost overlay down and stops at the first one that returns
		// true.
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTap(point, this)) {
				return;
			}
		}
		// Iterates over a copy so that an overlay may add or remove overlays from within
		// onEmptyTap.
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.onEmptyTap(point);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mapCore.gestureHandler.onTouchEvent(event);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		refresh(false, false, true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Fills the places that no tile covers.
		canvas.drawColor(0xFFF2EFE9);
		Point hot = mapCore.mapProjection.getHotPoint();
		canvas.save();
		// Tiles draw scaled about the hot point; overlays draw after restore, unscaled, and place
		// their points through toPixels, which applies the same scale.
		canvas.scale(getScale(), getScale(), hot.x, hot.y);
		layerManager.draw(canvas);
		canvas.restore();
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Rect bounds = new Rect();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Children with other layout params are not positioned at all.
			if (!(child.getLayoutParams() instanceof LayoutParams)) {
				continue;
			}
			LayoutParams params = (LayoutParams) child.getLayoutParams();
			Point anchor = getProjection().toPixels(params.point, null);
			int x = anchor.x + params.x;
			int y = anchor.y + params.y;
			// A zero-size rect at the anchor plus offset lets Gravity place the child around that
			// point, e.g. BOTTOM|CENTER_HORIZONTAL puts its bottom middle on it.
			Gravity.apply(params.alignment, child.getMeasuredWidth(), child.getMeasuredHeight(), new Rect(x, y, x, y), bounds);
			child.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
		}
	}

	@Override
	public void onResume() {
		// Clears the pause so downloads may start again, then reloads the tiles for the current
		// view.
		layerManager.paused = false;
		refresh(false, false, true);
	}

	@Override
	public void onPause() {
		// Only stops new download passes from being queued; a pass that is already queued still
		// runs.
		layerManager.paused = true;
	}

	/** Nothing to do: onPause and onResume bracket the map's work. */
	@Override
	public void onStop() {
	}

	@Override
	public void onRestart() {
	}

	@Override
	public void onDestroy() {
		// Set first, so any refresh that arrives later returns before it reaches the released
		// layers.
		destroyed = true;
		layerManager.release();
	}
}
