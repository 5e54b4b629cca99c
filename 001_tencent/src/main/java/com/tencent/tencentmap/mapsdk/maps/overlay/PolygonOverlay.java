/*
 * Fills and outlines a polygon given in geo points. onDetach projects the points to screen offsets
 * from the camera centre, then triangulates them for the fill and keeps the ring as a line loop.
 * markDirty defers that rebuild to the next onDraw. onDraw translates the cached geometry to the
 * saved centre's current screen position and scales it by the current scale over the scale at
 * build time. This lets pans and zooms show without rebuilding.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.graphics.Color;
import android.graphics.PointF;

import com.tencent.map.lib.gl.GlUtil;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.PolygonOptions;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class PolygonOverlay extends Overlay2 {
	
	
	private OverlayMapView glView=null;
	private List<GeoPoint> points = new ArrayList<GeoPoint>();	
	private List<PointF> screenPoints = null;	
	private GeoPoint centerPoint;	
	private float baseScale =1f;	
	private FloatBuffer fillBuffer;
	protected FloatBuffer strokeBuffer;	
	private boolean dirty = false;
	
	public PolygonOverlay(OverlayMapView glview)
	{
		this.glView = glview;
	
	}
	

	/**
	 * The old points are cleared even when the new list is null or empty. Null entries are
	 * skipped, and the order is reversed, so [A, B, C] is stored as [C, B, A]. After release,
	 * points is null and the call does nothing.
	 */
	public void setPoints(List<GeoPoint> ptsAdd){
		
		if (points == null) {
			return;
		}
		// 先清空点集
		points.clear();
		if (ptsAdd == null) {
			return;
		}
		int iSize = ptsAdd.size();
		if (iSize <= 0) {
			return;
		}
		GeoPoint geoPt = null;
		for (int i = iSize - 1; i >= 0; --i) {
			geoPt = ptsAdd.get(i);
			if (geoPt != null) {
				points.add(geoPt);
			}
		}
	}
		
	
	public void setOptions(PolygonOptions opts){

		if (opts == null) {
			return;
		}
		this.setFillColor(opts.getFillColor());
		this.setStrokeColor(opts.getStrokeColor());
		this.setStrokeWidth(opts.getStrokeWidth());
		this.setZIndex(opts.getZIndex());
		this.setVisible(opts.isVisible());	
		List<LatLng> listLatlng = opts.getPoints();
		setLatLngs(listLatlng);
	}
	
	/**
	 * A null or empty list returns before setPoints, so the polygon keeps its previous points.
	 */
	private void setLatLngs(List<LatLng> listlatlngs){
		
		if (listlatlngs == null) {
			return;
		}
		int iLatLngSize = listlatlngs.size();
		if (iLatLngSize <= 0) {
			return;
		}

		ArrayList<GeoPoint> geoPts = new ArrayList<GeoPoint>();
		LatLng latlng = null;
		GeoPoint geoPt = null;

		for (int i = 0; i < iLatLngSize; ++i) {
			latlng = listlatlngs.get(i);
			if (latlng != null) {
				geoPt = MapUtils.toGeoPoint(latlng);
				if (geoPt != null) {
					geoPts.add(geoPt);
				}
			}
		}
		setPoints(geoPts);		

	}
	


	@Override
	public void onDraw(GL10 gl)
	{		
			
		 if(!this.isActive()) return;		 
			
		// This is where a deferred markDirty takes effect, before the buffers are checked.
		if (dirty) {
			dirty = false;
			this.onDetach();
		}

		// The buffers are null when the polygon has fewer than three points, so nothing is drawn.
		if (fillBuffer == null || strokeBuffer == null)
		{
			return;
		}

		gl.glPushMatrix();
		
		DoublePoint p = glView.getProjection().toScreenLocation(centerPoint);
		gl.glTranslatef((float)p.x, (float)p.y, 0);

		// If the scale was 2 at build time and is 4 now, the cached offsets are doubled.
		float scaleLevels = glView.getMapModel().getScale()/baseScale;
		gl.glScalef(scaleLevels,scaleLevels,1);

		drawFill(gl);

		drawStroke(gl);

		gl.glColor4f(1f,1f,1f,1f);

		gl.glPopMatrix();		
	}


	@Override
	public boolean onTouch(float x, float y){	
		return false;
	}

    @Override
    public boolean isActive()
    {
        return visible;
    }
    
	@Override
	public void setVisible(boolean isVisible)
	{
		this.visible=isVisible;
	}
	
	@Override
	public void onDetach()
	{
		// The screen points are rebuilt from scratch on every call.
		if(this.screenPoints==null)
			screenPoints =  new ArrayList<PointF>();
		else
			screenPoints.clear();
		
		int iSize = points.size();
		// Fewer than three points cannot enclose an area, so both buffers are dropped.
		if (iSize < 3) {
			fillBuffer = null;
			strokeBuffer = null;
			fillVertexCount = 0;
			return;
		}

		PointF ptF = null;
		GeoPoint geoPt = null;
		centerPoint = new GeoPoint(this.glView.getCamera().getCenter());
		DoublePoint basePointF =  this.glView.getProjection().toScreenLocation(centerPoint);		
		baseScale = glView.getCamera().getScale();
		// Iterating in reverse undoes the reversal done by setPoints: stored [C, B, A] becomes
		// screen points for A, B, C, in the caller's original order.
		for (int i = iSize - 1; i >= 0; --i) {

			geoPt = points.get(i);			
			if (geoPt != null) {
				DoublePoint screenPt = this.glView.getProjection().toScreenLocation(geoPt);
				ptF = new PointF((float) screenPt.x, (float) screenPt.y);				
				// Offsets are relative to the camera centre at build time, so onDraw can move them
				// as a group.
				ptF.x-=basePointF.x;
				ptF.y-=basePointF.y;	
				
				screenPoints.add(ptF);
			}
		}
		float[] fPtArrs = this.toFloatArray();		
		float[] triangleVertices = triangulator
				.triangulate(fPtArrs);
		if (fillBuffer != null) {
			fillBuffer.clear();
		}
		// There are two floats per vertex, so 18 floats from the triangulator draw 9 vertices, or
		// three triangles.
		fillVertexCount = triangleVertices.length / 2;
		fillBuffer = GlUtil.makeFloatBuffer(triangleVertices);
		strokeBuffer = GlUtil.makeFloatBuffer(fPtArrs);
	}
	
	
	private Triangulator triangulator = new Triangulator();
	private int fillVertexCount = 0;
	
	public void drawStroke(GL10 gl)
	{
		float fStrokeAlpha = MapUtils.normalizeChannel(Color.alpha(strokeColor));
		float fStrokeRed = MapUtils.normalizeChannel(Color.red(strokeColor));
		float fStrokeGreen = MapUtils.normalizeChannel(Color.green(strokeColor));
		float fStrokeBlue = MapUtils.normalizeChannel(Color.blue(strokeColor));
		gl.glColor4f(fStrokeRed, fStrokeGreen, fStrokeBlue, fStrokeAlpha);
		gl.glLineWidth(strokeWidth);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, strokeBuffer);
		gl.glDisable(GL10.GL_TEXTURE_2D);		
		// A line loop joins the last point back to the first, closing the outline without
		// repeating a vertex.
		gl.glDrawArrays(GL10.GL_LINE_LOOP, 0,screenPoints.size());
		// Texturing is switched back on for overlays drawn after this one.
		gl.glEnable(GL10.GL_TEXTURE_2D);
	}

 	private void drawFill(GL10 gl)
	{
		float fFillAlpha = MapUtils.normalizeChannel(Color.alpha(fillColor));
		float fFillRed = MapUtils.normalizeChannel(Color.red(fillColor));
		float fFillGreen = MapUtils.normalizeChannel(Color.green(fillColor));
		float fFillBlue = MapUtils.normalizeChannel(Color.blue(fillColor));
		gl.glColor4f(fFillRed, fFillGreen, fFillBlue, fFillAlpha);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, fillBuffer);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, fillVertexCount);
		gl.glEnable(GL10.GL_TEXTURE_2D);
	}
 	
 	/**
 	 * 把点集转换为数组
 	 * @return
 	 */
	public float[] toFloatArray() {
		// Packs the points as interleaved x and y: [(1, 2), (3, 4)] becomes [1, 2, 3, 4].
		float[] array = new float[screenPoints.size() * 2];
		for (int i = 0; i < screenPoints.size(); i++)
		{
			int n = i * 2;			
			array[n + 0] =  screenPoints.get(i).x;
			array[n + 1] =  screenPoints.get(i).y;
		}
		return array;
	}
	
	
	@Override
	public void markDirty(){
		super.markDirty();
		dirty = true;
	}
	
	@Override
	public void release()
	{
		// After release, setPoints does nothing and onDetach cannot run, because both points and
		// glView are null.
		if (points != null) {
			points.clear();
			points = null;
		}
		if (screenPoints != null) {
			screenPoints.clear();
			screenPoints = null;
		}
		if (fillBuffer != null)
		{
			fillBuffer.clear();
			fillBuffer=null;
		}

		if (strokeBuffer != null)
		{
			strokeBuffer.clear();
			strokeBuffer=null;
		}		

		glView = null;
	}
	

}
