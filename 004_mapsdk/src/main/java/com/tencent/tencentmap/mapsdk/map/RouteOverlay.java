/*
 * Extends the POI overlay to draw a route line beneath its markers. Route data arrives through
 * setBusRouteInfo or setDriveRouteInfo, which turn segments, or the start and end, into PoiItems
 * and pass the node list to setRoutePoints; a missing or empty piece clears both. The line is
 * built lazily on the first draw as a Path in zoom-level-18 pixels relative to its first point,
 * and the hot point and map translation are captured at that moment. Later draws transform the
 * canvas by how these and the zoom have changed instead of rebuilding the path.
 */
package com.tencent.tencentmap.mapsdk.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.ViewGroup;

import com.tencent.tencentmap.mapsdk.maps.overlay.GeoPoint;
import com.tencent.tencentmap.mapsdk.route.QBusRouteInfo;
import com.tencent.tencentmap.mapsdk.route.QBusRouteSegment;
import com.tencent.tencentmap.mapsdk.route.QDriveRouteInfo;
import com.tencent.tencentmap.mapsdk.search.PoiItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 路线图层类，可用于显示驾车、公交的路线.RouteOverlay是一个标注图层，必须为其设置一个路线数据以后，才可以正常工作，其支持公交车路线和驾车路线数据,
 * 见{@link #setBusRouteInfo(QBusRouteInfo)}和{@link #setDriveRouteInfo(QDriveRouteInfo)}.
 * RouteOverlay中路线的关键点通过Poi标注进行显示，路线的样式是一个包含线宽和线颜色的Paint, 见{@link #setRoutPaint(Paint)}.
 * 不设置路线样式时，默认显示为蓝色的(颜色值为0xFF0000FF)宽度为10个像素的线.
 * 
 * 
 */
public class RouteOverlay extends PoiOverlay {

	/**
	 * Null until setRoutPaint is called or the first drawRoute creates the default paint.
	 */
	private Paint routePaint = null;
	
	/**
	 * Hot point captured when routePath was built; drawRoute compares it with the current one to
	 * shift the cached path.
	 */
	private Point pivotPoint = null;
	private List<GeoPoint> routePoints = null;
	/**
	 * Map translation captured at build time; drawRoute shifts the path by its difference from the
	 * current translation.
	 */
	private PointF baseTranslate = null;
	
	/**
	 * Cached path; null means the next draw rebuilds it.
	 */
	private Path routePath = null;
	/**
	 * Level-18 pixel position of the first route point. Path coordinates are relative to it, and
	 * drawRoute translates back by it.
	 */
	private int pathOffsetX = 0;
	private int pathOffsetY = 0;
	/**
	 * Line width on screen; 0 means the default of 10 is used at draw time.
	 */
	private float strokeWidth = 0;
	/**
	 * 设置路线图层要显示路线的经纬度坐标点.
	 * 
	 * @param listpts
	 *            经纬度坐标点集合对象
	 */
	public void setRoutePoints(final List<GeoPoint> listpts) {

		// Clearing old points also drops the cached path, so the next draw rebuilds it from the
		// new points.
		if (routePoints != null) {
			routePoints.clear();
			if (routePath != null) {
				routePath.reset();
				routePath = null;
			}
		}

		if (listpts == null)
			return;

		if (routePoints == null)
			routePoints = new ArrayList<GeoPoint>();

		routePoints.addAll(listpts);
	}

	/**
	 * 配置公交车路线数据，使用此方法之后，RouteOverlay将按照路线各分段的起始点标注所有的途径点,
	 * 公交路径的相关数据由QBusRouteInfo提供.
	 * 
	 * @param busroute
	 *            QBusRouteInfo对象
	 * 
	 */
	public final void setBusRouteInfo(final QBusRouteInfo busroute) {
		// A null route, or a missing or empty node list or segment list, clears both markers and
		// line.
		if (busroute == null) {
			setPoiItems(null);
			setRoutePoints(null);
			return;
		}

		List<GeoPoint> listPts = busroute.routeNodeList;
		if (listPts == null) {
			setPoiItems(null);
			setRoutePoints(null);
			return;
		}

		int iSizeGeoPts = listPts.size();
		if (iSizeGeoPts <= 0) {
			setPoiItems(null);
			setRoutePoints(null);
			return;
		}

		List<QBusRouteSegment> listSegments = busroute.routeSegmentList;
		if (listSegments == null) {
			setPoiItems(null);
			setRoutePoints(null);
			return;
		}

		int iSizeSegs = listSegments.size();
		if (iSizeSegs == 0) {
			setPoiItems(null);
			setRoutePoints(null);
			return;
		}

		List<PoiItem> listPois = new ArrayList<PoiItem>();
		QBusRouteSegment busSegment = null;
		PoiItem poi = null;

		int iStartPtIndex = -1;
		String strAction = "";
		String strName = "";

		for (int i = 0; i < iSizeSegs; i++) {
			busSegment = listSegments.get(i);
			if (busSegment == null)
				continue;

			// A segment whose start index falls outside the node list gets no marker.
			iStartPtIndex = busSegment.startIdxInRouteNodeList;
			if (iStartPtIndex < 0 || iStartPtIndex >= iSizeGeoPts)
				continue;

			// strName and strAction carry over between iterations. A finish segment sets only the
			// action, and an unrecognised type sets neither, so both keep the previous segment's
			// values.
			switch (busSegment.busRouteSegmentType) {
			case QBusRouteSegment.KQBUS_ROUTESEGMENT_TYPE_WALK:
				strName = "步行";
				strAction = "大约" + busSegment.distance + "米";
				break;
			case QBusRouteSegment.KQBUS_ROUTESEGMENT_TYPE_BUS:
				strName = "换乘" + busSegment.name;
				strAction = "从" + busSegment.whereGetOn + "上车,到"
						+ busSegment.whereGetOff + "下车";
				break;
			case QBusRouteSegment.KQBUS_ROUTESEGMENT_TYPE_SUBWAY:
				strName = "换乘" + busSegment.name;
				strAction = "从" + busSegment.whereGetOn + "上车,到"
						+ busSegment.whereGetOff + "下车";
				break;
			case QBusRouteSegment.KQBUS_ROUTESEGMENT_TYPE_FINISH:
				strAction = "到达目的地";
				break;
			default:
				break;
			}
			// Each kept segment becomes one marker at its start node, in segment order.
			poi = new PoiItem();
			poi.name = strName;
			poi.address = strAction;
			poi.point = listPts.get(iStartPtIndex);
			listPois.add(poi);
		}
		setPoiItems(listPois);
		setRoutePoints(listPts);
	}

	/**
	 * No vertical offset, because route markers are centred on the point rather than drawn above
	 * it.
	 */
	@Override
	protected MapView.LayoutParams getInfoWindowDefaultLayoutParameter(
			final GeoPoint poiPoint, final int markerWidth, final int markerHight) {
		MapView.LayoutParams mapParameter = new MapView.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, poiPoint, 0, 0,
				Gravity.BOTTOM | Gravity.CENTER);
		return mapParameter;
	}
	/**
	 * 配置驾车路线数据，使用此方法之后，RouteOverlay将标注起点、终点，路径数据由QDriveRouteInfo提供，路径信息包括起点、终点和路径点.
	 * 
	 * @param driveroute
	 *            QDriveRouteInfo 对象实例
	 */
	public final void setDriveRouteInfo(final QDriveRouteInfo driveroute) {
		// Marks only the start and end. Their addresses are empty, so their windows show just the
		// title. A null routeNodeList leaves no line.
		if (driveroute == null) {
			setPoiItems(null);
			setRoutePoints(null);
			return;
		}

		if (driveroute.start == null || driveroute.end == null) {
			setPoiItems(null);
			setRoutePoints(null);
			return;
		}

		GeoPoint geoStart = driveroute.start.point;
		GeoPoint geoEnd = driveroute.end.point;

		if (geoStart == null || geoEnd == null) {
			setPoiItems(null);
			setRoutePoints(null);
			return;
		}

		List<PoiItem> listPois = new ArrayList<PoiItem>();
		PoiItem poiStart = new PoiItem();
		poiStart.name = "起点";
		poiStart.address = "";
		poiStart.point = geoStart;
		listPois.add(poiStart);

		PoiItem poiEnd = new PoiItem();
		poiEnd.name = "终点";
		poiEnd.address = "";
		poiEnd.point = geoEnd;
		listPois.add(poiEnd);

		setPoiItems(listPois);
		setRoutePoints(driveroute.routeNodeList);
	}

	/**
	 * Throws instead of returning null when the bundled image is missing.
	 */
	private BitmapDrawable createCornerDrawable(Context mContext) {
		String strDefaultName = "route_coner_small.png";
		if (MapResourceUtil.isLargeDisplay())
			strDefaultName = "route_coner_big.png";
		Bitmap bitmapDefault = MapResourceUtil.loadBitmap(mContext,
				strDefaultName);
		if (bitmapDefault == null) {
			throw new IllegalArgumentException(strDefaultName
					+ " is missing in tencent mapsdk!");
		}
		return new BitmapDrawable(mContext.getResources(),
				bitmapDefault);
	}

	/**
	 * Route first, then markers, so markers paint over the line.
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView) {
		drawRoute(canvas, routePoints);
		super.draw(canvas, mapView);
	}
	
	/**
	 * Same steps as the base version, but the default marker is the corner image and its bounds
	 * are centred, so markers sit centred on route nodes.
	 */
	@Override
	final void attachToMap(MapView map) {

		mapView = map;
		if (mapView == null)
			return;

		infoWindowContainer = createInfoWindowView(mapView.getContext());
		if (marker == null)
			marker = createCornerDrawable(mapView.getContext());

		if (marker == null) {
			throw new IllegalArgumentException("the drawable can not be null!");
		}
		centerDrawableBounds(marker);
	}
	
	/**
	 * Each draw maps the level-18 path to the screen. It undoes the hot point shift, restores the
	 * first point's offset and applies the pan since build. It then scales about the hot point by
	 * the gesture's extra scale and by 2^(level-18). Example: at level 16 the factor is 0.25, so
	 * path lengths shrink to a quarter.
	 */
	private void drawRoute(final Canvas canvasDraw, final List<GeoPoint> listPts) {
		if (routePath == null) {
			pivotPoint = mapView.getMapCore().mapProjection.getHotPoint();
			routePath = buildRoutePath(listPts);
			baseTranslate = mapView.getMapCore().mapProjection.getTranslate();
		}
		
		// No points, or no projection or pivot, yields no path and nothing is drawn.
		if (routePath == null) 
			return;
		if (canvasDraw == null)
			return;
		
		PointF ptCurTranslate = mapView.getMapCore().mapProjection.getTranslate();
		double fTranslateX = this.baseTranslate.x - ptCurTranslate.x;
		double fTranslateY =  this.baseTranslate.y - ptCurTranslate.y;
		
		float fExtraScale = mapView.getMapCore().gestureHandler.getExtraScale();
		int z = mapView.getMapCore().mapProjection.currentLevel;
		// the path was built at zoom level 18
		float fLevelSpan = z - 18;
		float fFactor = (float) Math.pow(2.0, fLevelSpan);
		Point ptHot = mapView.getMapCore().mapProjection.getHotPoint();
		
		canvasDraw.save();
		
		Matrix matrixMapScale = new Matrix();
		int iHotDistX = pivotPoint.x - ptHot.x;
		int iHotDistY = pivotPoint.y - ptHot.y;
		if (iHotDistX != 0 || iHotDistY != 0)
			matrixMapScale.postTranslate(-iHotDistX, -iHotDistY);
		
		if (this.pathOffsetX != 0 || pathOffsetY != 0)
			matrixMapScale.postTranslate(pathOffsetX, pathOffsetY);
		
		matrixMapScale.postTranslate((float)fTranslateX, -(float)fTranslateY);
		
		matrixMapScale.postScale(fExtraScale, fExtraScale,
				ptHot.x, ptHot.y);
		
		matrixMapScale.postScale(fFactor, fFactor,
				ptHot.x, ptHot.y);
		canvasDraw.concat(matrixMapScale);

		if (this.routePaint == null) {
			// default route paint
			this.routePaint = new Paint();
			this.routePaint.setStyle(Paint.Style.STROKE);
			this.routePaint.setAntiAlias(true);
			this.routePaint.setColor(0xFF0000FF);
			this.routePaint.setStrokeCap(Paint.Cap.ROUND);
			this.routePaint.setStrokeJoin(Paint.Join.ROUND);
		}
		
		// The width is divided by both scales applied to the canvas, so the line keeps its screen
		// width. At level 16 with extra scale 1, a width of 10 becomes 40 path units and is drawn
		// 10 pixels wide.
		if (strokeWidth == 0)
			strokeWidth = 10;
		float fFactor2 = 1/fFactor/fExtraScale;
		float fWidth = strokeWidth*fFactor2;
		this.routePaint.setStrokeWidth(fWidth);
		
		canvasDraw.drawPath(this.routePath, this.routePaint);
		
		// Restoring drops the matrix, so the markers drawn afterwards by super.draw use plain
		// screen coordinates.
		canvasDraw.restore();
	}
	
	/**
	 * 设置路线样式，路线的样式Paint 包括Paint的宽度、颜色、风格等.
	 * 
	 * @param setpaint
	 *            线样式 Paint 实例
	 * @see Paint
	 */
	public void setRoutPaint(final Paint setpaint) {
		// Keeps the caller's paint and forces stroke style. Its width is saved in strokeWidth
		// because drawRoute overwrites the paint's width on every draw, and a width of 0 falls
		// back to 10.
		if (setpaint == null)
			return;
		routePaint = setpaint;
		strokeWidth = setpaint.getStrokeWidth();
		if (routePaint.getStyle() != Paint.Style.STROKE)
			routePaint.setStyle(Paint.Style.STROKE);
	}
	
	/**
	 * Converts each non-null point to level-18 pixels around the map centre and pivot. The first
	 * point becomes moveTo(0,0) and sets pathOffset; later points become lineTo their position
	 * minus it. Example: points (500,300) and (520,340) give moveTo(0,0), lineTo(20,40) and offset
	 * (500,300).
	 */
	private Path buildRoutePath(final List<GeoPoint> listPts) {
		if (listPts == null) return null;
		if (pivotPoint == null) return null;
		
		int iSize = listPts.size();
		if (iSize <= 0) return null;
		
		GeoPoint geoPt = null;
		Point pixelPt = null;
		boolean bFirstPt = true;
		
		final Path pathConfig = new Path();
		MapProjection mapPrj = mapView.getMapCore().mapProjection;
		if (mapPrj == null) return null;
		final GeoPoint geoCenter = mapView.getMapCenter();
		final PointF ptPixelCenter = mapPrj.toPixelPoint(geoCenter, 18);
		
		for (int i = 0; i < iSize; i++) {
			geoPt = listPts.get(i);
			if (geoPt == null)
				continue;
			
			pixelPt = mapPrj.pixelConverter.toPixelPoint(geoPt, ptPixelCenter, 
					pivotPoint, 18, 1.0F);
			
			if (pixelPt == null)
				continue;
			if (bFirstPt) {
				bFirstPt = false;
				pathOffsetX = pixelPt.x;
				pathOffsetY = pixelPt.y;
				pathConfig.moveTo(0, 0);
			} else {
				pathConfig.lineTo(pixelPt.x-pathOffsetX, pixelPt.y-pathOffsetY);
			}
		}
		pixelPt = null;
		return pathConfig;
	}
	
	/**
	 * Also drops route points and the cached path, so no line is drawn until new route data
	 * arrives.
	 */
	@Override
	protected void onRemoveOverlay() {
		super.onRemoveOverlay();
		if (routePoints != null)
			routePoints.clear();
		if (routePath != null) {
			routePath.reset();
			routePath = null;
		}
	}
}
