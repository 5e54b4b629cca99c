/*
 * Keeps a polyline's geo points and style but draws nothing itself, since onDraw is empty.
 * rebuildArrows turns the points, colours, width, arrow flag, alpha and texture into a RenderData.
 * It hands that to a helper PolylineOverlay registered with the map controller, which does the
 * drawing and the hit testing. setTexture, setColors, updateRange and onDetach all call
 * rebuildArrows. setLatLngs, setArrow and setAlpha only store values, which reach the helper on
 * the next rebuild.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.graphics.Color;

import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Polyline;
import com.tencent.tencentmap.mapsdk.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class PolylineOverlay2 extends Overlay2 {
	
	private PolylineOverlay arrows = null;	
	private Polyline polyline=null ;//附加关联的polyline 对象

	private ArrayList<PolylineSegment> segments = null;
	private ArrayList<GeoPoint> points = null;
	private OverlayMapView glView = null;
	private boolean arrow = false;
	private int[] colors = null;
	private int[] colorIndices = null;

	private String textureKey = null;
	private String textureTag = null;

	private int lineStyle = 0;

	private float alpha;

	private PolylineSegment segment = null;
	private float scale = 1f;

	
	public PolylineOverlay2(OverlayMapView map) {
		glView = map;
		segments = new ArrayList<PolylineSegment>();
	}

	/**
	 * A point that also holds the running line length up to it and its index. For A, B, C with
	 * gaps of 3 and 4, the lengths are 0, 3, 7 and the orders are 0, 1, 2.
	 */
	private static class PolylineSegment extends GeoPoint {
		public PolylineSegment() {
			super();
		}
		public PolylineSegment(GeoPoint gp) {
			super(gp);
		}
		float length = 0;
		int order = 0;
		@Override
		public String toString() {
			return super.toString() + "," + length;
		}
	}

	

	public void setLatLngs(List<LatLng> listlatlngs) {
		// The totals and lists are reset first, so a null or empty input leaves points null, and
		// the next rebuild removes the helper.
		totalLength = 0;
		segments.clear();
		points = null;
		if (listlatlngs == null) {
			return;
		}
		int iLatLngSize = listlatlngs.size();
		if (iLatLngSize <= 0) {
			return;
		}		
		LatLng latlng = null;
		GeoPoint geoPt = null;
		PolylineSegment current = null, previous = null;

		points = new ArrayList<GeoPoint>();				
		for (int i = 0; i < iLatLngSize; ++i) {
			latlng = listlatlngs.get(i);
			if (latlng != null) {
				geoPt = MapUtils.toGeoPoint(latlng);
				if (geoPt != null) {
					current = new PolylineSegment(geoPt);
					
					points.add(current);
					if (previous != null) {
						totalLength += segmentLength(current, previous);
						current.length = totalLength;
						current.order = previous.order + 1;
					}
					previous = current;
					segments.add(current);
				}
			}
		}

	}

	

	public void setOptions(PolylineOptions opts) {
		if (opts == null) {
			return;
		}
		this.setStrokeWidth(opts.getWidth());
		this.setStrokeColor(opts.getColor());
		this.setZIndex(opts.getZIndex());
		this.setVisible(opts.isVisible());
		// Options always reset alpha to fully opaque.
		this.setAlpha(1f);

		List<LatLng> listLatlngs = opts.getPoints();
		setLatLngs(listLatlngs);

	}

	public void setArrow(boolean arrow) {
		this.arrow = arrow;
	}

	/**
	 * Names the line's texture: the tag follows the colour key in the texture's path.
	 */
	public void setTexture(String tag) {
		this.textureTag = tag;
		this.rebuildArrows();
	}
	
	@Override
	public void setStrokeColor(int icolor){
		super.setStrokeColor(icolor);
		// The stored stroke colour is the mapped ARGB value, not the code that was passed in.
		strokeColor = mapColor(icolor);
	}	
	


	private void rebuildArrows() {
		
		// A hidden line, or one of fewer than two points, draws nothing: its helper overlay goes.
		if (!this.visible || this.points == null || this.points.size() < 2) {
			removeArrows();
			return;
		}

		// The helper is created and registered only once, and after that only given new options.
		if (arrows==null) {
			arrows = new PolylineOverlay(this.buildRenderData(),this.glView.getEngine().getRenderer());
			glView.getController().addOverlay(arrows);
		}
		else{
			arrows.setOptions(this.buildRenderData());
		}
	}

	/**
	 * The helper must be removed from the controller before glView is cleared, because removal
	 * goes through glView.
	 */
	private void removeArrows() {
		if (arrows != null) {
			glView.getController().removeOverlay(arrows);
			arrows = null;
		}
	}

	// maps the predefined line color codes to ARGB values
	private int mapColor(int color) {
		
		// Codes 0, 1, 2, 3, 4 and 6 become fixed colours, and any other value is returned
		// unchanged, so mapColor(5) is 5.
		int argb = color;
		
		switch (color) {
		case 1:
			argb = Color.parseColor("#ADD8E6");
			break;
		case 6:
			argb = Color.parseColor("#00008B");
			break;			
		case 0:
			argb = Color.GRAY;
			break;
		case 4:
			argb = Color.GREEN;
			break;
		case 2:
			argb = Color.RED;
			break;
		case 3:
			argb = Color.YELLOW;
			break;
		}
		return argb;
	}

	private RenderData buildRenderData() {
		
		RenderData ops = new RenderData();
		
		int[][] segs = this.buildColorSegments();
		// One colour index per colour, always the identity 0 .. n-1.
		int[] colorIndices = new int[segs[0].length];
		// The texture key is derived from the colour list. A null tag is replaced by an empty
		// string and kept.
		this.textureKey = TextureRegistry.createKey(segs[0]);
		
		if (this.textureKey != null) {
			if (textureTag == null) {
				textureTag = "";
			}
			ops.setTexture(textureKey, textureTag, segs[0].length);
		}
		
		for (int i = 0; i < segs[0].length; ++i) {
			colorIndices[i] = i;
		}
		
		ops.setArrow(arrow);
		ops.setPoints(this.points);
		ops.setStrokeWidth(strokeWidth);
		ops.setSegmentStarts(segs[1]);
		ops.setColorIndices(colorIndices);
		ops.setAlpha(alpha);
		return ops;

	}

	@Override
	public boolean equals(Object o) {

		if (o == null) {
			return false;
		}
		if (!(o instanceof PolylineOverlay2)) {
			return false;
		}
		PolylineOverlay2 other = (PolylineOverlay2) o;
		// Equality and the hash depend only on key, so overlays that share a key, including the
		// default "-1", count as equal.
		return key.equals(other.key);
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}

	
	@Override
	public void onDraw(GL10 gl) {
	}	

	@Override
	public boolean onTouch(float x, float y) {
		// A tap counts only when a helper exists and reports a hit.
		boolean tapped = arrows != null
				&& arrows.hitTest(glView.getProjection(), x, y);

		return tapped;
	}

	private float totalLength = 0;

	/**
	 * This is a planar distance in the E6 coordinate units, not metres: latitude difference 3000
	 * and longitude difference 4000 give 5000. A null point gives 0.
	 */
	public float segmentLength(GeoPoint a, GeoPoint b) {
		float result = 0;
		if (a != null && b != null && a != null) {
			int alat = a.getLatitudeE6();
			int blat = b.getLatitudeE6();
			int along = a.getLongitudeE6();
			int blon = b.getLongitudeE6();
			result += Math.hypot(alat - blat, along - blon);
		}
		return result;
	}


	


	private int[][] buildColorSegments() {
		int[][] segs = null;
		int icolorsize = 0;
		
		if (colors != null && colorIndices != null) {
			// Only pairs present in both arrays are used. Three colours with two start indices
			// give two segments.
			icolorsize = Math.min(colors.length, colorIndices.length);
		}
		if (icolorsize == 0) {
			// Without per-segment colours, there is a single segment starting at point 0 in the
			// stroke colour.
			segs = new int[2][1];
			segs[0][0] = this.mapColor(strokeColor);
			segs[1][0] = 0;
		} else {
			segs = new int[2][icolorsize];
			for (int i = 0; i < icolorsize; ++i) {
				segs[0][i] = mapColor(colors[i]);
				segs[1][i] = colorIndices[i];
			}
		}
		return segs;
	}

	@Override
	public boolean isActive() {
		return visible;
	}

	@Override
	public void onDetach() {	
		this.rebuildArrows();		
	}

	
	@Override
	public void release() {
		removeArrows();

		if (segments != null) {
			segments.clear();
			segments = null;
		}

		if (points != null) {
			points.clear();
			points = null;
		}

		glView = null;
	}

	public void setColors(int[] iColors, int[] indexs){

		this.colors = iColors;
		this.colorIndices = indexs;

		this.rebuildArrows();
	}

	

	public void clearArrows() {
		if (arrows == null) {
			return;
		}
		// Only the helper's running action is cancelled; the helper itself stays.
		arrows.cancelAction();

	}
	

	public void updateRange(int startPtIdx, int ptsCount) {
		if (arrows == null) {
			return;
		}
		// The previous action is cancelled before the new range starts.
		arrows.cancelAction();
		arrows.startAction(startPtIdx, ptsCount);
		this.rebuildArrows();
	}	

	@Override
	public boolean isDirected() {
		return true;
	}

	/**
	 * @param pl
	 */
	public void setPolyline(Polyline pl) {
		polyline = pl;
		
	}
	
	public Polyline getPolyline() {
		return polyline;
	}
	

	public void setAlpha(float alpha) {
		this.alpha=alpha;
	}

	private Animation2.AnimationUpdater animListener = new   Animation2.AnimationUpdater()
			{

				@Override
				public void onRotate(float angle, float pivotX, float pivotY,
						float pivotZ) {
										
				}

				@Override
				public void onAlpha(float alpha)
				{
					// Only alpha updates have an effect. The value is stored and used by the next
					// RenderData build.
					PolylineOverlay2.this.alpha=alpha;
				}

				@Override
				public void onMove(int dx, int dy) {
					
				}

				@Override
				public void onScale(float scaleX, float scaleY) {
									
				}	
		
			};
	

}
