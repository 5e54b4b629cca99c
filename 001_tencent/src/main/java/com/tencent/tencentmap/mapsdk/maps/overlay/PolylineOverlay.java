/*
 * Wraps a line drawn by the native map engine. setOptions checks and stores the line data, splits
 * its color segments into chunks of 20 points and drops any native line already made. The next
 * draw then lazily creates a native line and sends it textures, states, alpha and cap before
 * drawing. startAction and cancelAction control a direction arrow that draw creates once per
 * native line and draws while the action is pending. hitTest turns the tap into a map point and
 * measures its distance to each segment of the line with distanceToSegment, and finalize deletes
 * any native line still held.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.graphics.Point;

import java.util.ArrayList;

public class PolylineOverlay implements Overlay {
	private RenderData options;
	private boolean visible = true;
	private int[] segmentStarts;
	private int[] segmentColors;
	private GeoPoint focusPoint;
	private PendingAction pendingAction;
	private boolean arrowCreated;
	private long nativeId = -1;
	private boolean hasPendingAction;
	private int[] sampleIndexes;
	private int[] sampleFlags;
	private int focusIndex;
	private MapEngine engine;

	public PolylineOverlay(RenderData lineOptions, MapEngine wrapper) {
		this.engine = wrapper;
		setOptions(lineOptions);
	}

	@Override
	public synchronized void draw(LineRenderer canvas, OverlayManager projection) {
		// A handle of -1 means there is no native line yet, either on the first draw or after
		// setOptions dropped it, so the whole setup below reruns with the current options.
		if (nativeId == -1) {
			nativeId = canvas.createLineHandle(this);
			// A fresh native line has no arrow, so a pending action must create it again below.
			arrowCreated = false;
			if(!StringUtil.isEmpty(options.texturePath)){
				engine.setDrawTexture(nativeId, options.textureType, options.texturePath, options.textureId);
			}
			
			if(options.arrowPath != null && !StringUtil.isEmpty(options.arrowPath)){
				engine.setDrawTexture(nativeId, 3, options.arrowPath, options.textureId);
			}else{
				options.setArrowEnabled(false);
			}
			
			engine.setLibState(nativeId, options.lineType);
			engine.setLibState(nativeId, options.libState);
			engine.setLineSelected(nativeId, visible);
			engine.setDrawCap(nativeId, options.drawCap);
			// Alpha outside 0..1 falls back to fully opaque 1.
			if(	options.alpha >=0 &&
				options.alpha <=1	){
				engine.setLineAlpha(nativeId, options.alpha);
			}else{
				engine.setLineAlpha(nativeId, 1);
			}
			updateFocusPoint();
		}
		
		engine.drawLine(nativeId);
		
		// The arrow is created once per native line from the pending action. hasPendingAction
		// keeps it drawn on every frame until cancelAction.
		if(pendingAction != null && !arrowCreated){
			engine.createArrow(nativeId, pendingAction.pointIndex, pendingAction.actionLength);
			arrowCreated = true;
		}

		if(hasPendingAction){
			engine.drawArrow(nativeId);
		}
	}

	@Override
	public synchronized boolean hitTest(OverlayManager projection, float x,
			float y) {
		if (options == null || options.points == null) {
			return false;
		}
		// The tap location goes through the projection to a map point, and a null result counts as
		// a miss.
		GeoPoint tapGeoPoint = projection.fromScreenLocation(new DoublePoint(x, y));
		if (tapGeoPoint == null) {
			return false;
		}
		if (options.points.size() < 2) {
			return false;
		}
		int pointSize = options.points.size();
		GeoPoint p1 = options.points.get(0);
		GeoPoint p2;
		for (int i = 1; i < pointSize; i++) {
			p2 = options.points.get(i);
			// A null point anywhere stops the test with a miss rather than being skipped.
			if (p2 == null) {
				return false;
			}
			// The distance is in the units getLatitudeE6 and getLongitudeE6 return, so the 5000
			// limit is in those units and does not change with zoom.
			double threshold = distanceToSegment(tapGeoPoint, p1, p2);
			if (threshold < 5000) {
				return true;
			}
			p1 = p2;
		}
		return false;
	}

	public ArrayList<GeoPoint> getPoints() {
		return options.points;
	}

	public int[] getSegmentStarts() {
		return segmentStarts;
	}

	public int[] getSegmentColors() {
		return segmentColors;
	}

	public float getWidth() {
		return options.width;
	}
	
	public int getOrder(){
		return options.order;
	}

	public static class PendingAction {
		int pointIndex;
		int actionLength;
	}

	/**
	 * Resetting arrowCreated makes the next draw create a new arrow at this point index and
	 * length.
	 */
	public synchronized void startAction(int pointIndex, int actionLength) {
		pendingAction = new PendingAction();
		pendingAction.pointIndex = pointIndex;
		pendingAction.actionLength = actionLength;
		arrowCreated = false;
		hasPendingAction = true;
	}
	
	public synchronized void cancelAction(){
		hasPendingAction = false;
		pendingAction = null;
	}

	public static double distanceToSegment(GeoPoint p, GeoPoint p1, GeoPoint p2) {
		return distanceToSegment(p.getLatitudeE6(), p.getLongitudeE6(),
				p1.getLatitudeE6(), p1.getLongitudeE6(), p2.getLatitudeE6(),
				p2.getLongitudeE6());
	}

	/**
	 * Returns the distance from (x, y) to the closest point on the segment (x1, y1)-(x2, y2). t is
	 * the projection of the point onto the segment's direction, 0 at the first end and 1 at the
	 * second, and values outside that range are clamped to the nearer end. Example: point (5, 5)
	 * and segment (0, 0)-(10, 0) give t = 50 / 100 = 0.5, nearest point (5, 0), distance 5.
	 */
	public static double distanceToSegment(double x, double y, double x1,
			double y1, double x2, double y2) {
		final double kMinSegmentLenSquared = 0.00000001;
		final double kEpsilon = 1.0E-14;
		double dX = x2 - x1;
		double dY = y2 - y1;
		double dp1X = x - x1;
		double dp1Y = y - y1;

		final double segLenSquared = dX * dX + dY * dY;
		double t = 0;
		double distance = 0;
		// A segment whose squared length is within 1e-8 of zero is treated as the single point
		// (x1, y1), which also avoids dividing by zero.
		if (segLenSquared >= -kMinSegmentLenSquared && segLenSquared <= kMinSegmentLenSquared) {
			distance = Math.hypot(dp1X, dp1Y);
		} else {
			t = (dp1X * dX + dp1Y * dY) / segLenSquared;
			double ix, iy;
			if (t < kEpsilon) {
				if (t > -kEpsilon) {
					t = 0;
				}
				ix = x1;
				iy = y1;
			} else if (t > 1.0 - kEpsilon) {
				if (t < 1.0 + kEpsilon) {
					t = 1.0;
				}
				ix = x2;
				iy = y2;
			} else {
				ix = (float) (x1 + t * dX);
				iy = (float) (y1 + t * dY);
			}
			distance = Math.hypot(x - ix, y - iy);

		}

		return distance;
	}

	/**
	 * Releases the native line when the object is collected. A line that was never drawn (handle
	 * -1) needs no cleanup.
	 */
	@Override
	protected void finalize() throws Throwable {
		if (nativeId != -1) {
			engine.deleteLine(nativeId);
			nativeId = -1;
		}
		super.finalize();
	}

	public synchronized void setOptions(RenderData lineOptions) {
		if (lineOptions == null) {
			throw new IllegalArgumentException("LineOptions不能为空！");
		}
		// These checks throw before any field changes, so a rejected call leaves the previous
		// options in place.
		if (lineOptions.points == null || lineOptions.points.size() < 2) {
			throw new IllegalArgumentException("LineOptions中点的个数不能小于2");
		}
		if (lineOptions.startIndexes == null
				|| lineOptions.startIndexes.length < 1) {
			throw new IllegalArgumentException("参数startIndexes不能为空!");
		}
		if (lineOptions.colors == null || lineOptions.colors.length < 1) {
			throw new IllegalArgumentException("参数colors不能为空!");
		}
		this.options = lineOptions;
		segmentStarts = lineOptions.startIndexes;
		segmentColors = lineOptions.colors;
		// The first pass counts chunks. Each original segment of pSize points gets pSize / 20
		// chunks, at least one, and the last segment runs to the end of the point list. Example:
		// 120 points with startIndexes {0, 50} give 50 / 20 = 2 and 70 / 20 = 3, so 5 chunks.
		int segCount = 0;
		int sampleRate = 20;
		int[] segChildCount = new int[segmentStarts.length];
		int lastSegIndex = segmentStarts.length - 1;
		for (int i = 0; i < lastSegIndex; i++) {
			int pSize = segmentStarts[i + 1] - segmentStarts[i];
			segChildCount[i] = pSize / sampleRate;
			if (segChildCount[i] == 0) {
				segChildCount[i] = 1;
			}
			segCount += segChildCount[i];
		}
		int pSize = lineOptions.points.size() - segmentStarts[lastSegIndex];
		segChildCount[lastSegIndex] = pSize / sampleRate;
		if (segChildCount[lastSegIndex] == 0) {
			segChildCount[lastSegIndex] = 1;
		}
		segCount += segChildCount[lastSegIndex];

		segmentStarts = new int[segCount];
		segmentColors = new int[segCount];
		// The second pass fills chunk starts at 20-point steps inside each original segment and
		// repeats that segment's color. The example gives starts {0, 20, 50, 70, 90} and colors
		// {c0, c0, c1, c1, c1}.
		int segIndex = 0;
		for (int i = 0; i < lineOptions.startIndexes.length; i++) {
			for (int j = 0; j < segChildCount[i]; j++) {
				segmentStarts[segIndex] = lineOptions.startIndexes[i] + j
						* sampleRate;
				segmentColors[segIndex] = lineOptions.colors[i];
				segIndex++;
				if (segIndex >= segCount) {
					break;
				}
			}
			if (segIndex >= segCount) {
				break;
			}
		}
		// Sample indexes are every 20th point of the whole line, at least one. 120 points give {0,
		// 20, 40, 60, 80, 100}, all with flag 0.
		int segSize = lineOptions.points.size() / sampleRate;
		if (segSize == 0) {
			segSize = 1;
		}
		sampleIndexes = new int[segSize];
		sampleFlags = new int[segSize];
		for(int i=0; i<segSize; i++){
			sampleIndexes[i] = i*sampleRate;
			sampleFlags[i] = 0;
		}
		// Dropping the native line forces the next draw to rebuild it from these options.
		if (this.nativeId != -1) {
			engine.deleteLine(this.nativeId);
			this.nativeId = -1;
		}
	}

	/**
	 * Runs only when a native line exists and the focus index lies inside the point list. The
	 * focus point is converted to screen coordinates and inserted into the native line at that
	 * index.
	 */
	private synchronized void updateFocusPoint() {
		if(nativeId != -1 && focusPoint != null
		&& focusIndex >= 0 && focusIndex < options.points.size()){
			Point p = CoordConverter.toScreenPoint(focusPoint);
			engine.insertLinePoint(nativeId, p.x, p.y, focusIndex);
		}
	}
	
}
