/*
 * Adapts a map view and its camera to a projection and camera-control interface. CameraUpdate
 * requests from moveCamera and animateCamera are dispatched by type to private helpers. Each
 * helper either changes the camera at once or builds a MapAnimation, whose per-frame steps the
 * animation listener applies. Zoom levels become camera scale as 1 / 2^(max zoom − level), and
 * bounds fitting works in level-20 Mercator world pixels through toPixelPoint and pixelToGeo.
 * Bounds requests made before the view has a size are parked on the view and replayed by the
 * layout-ready callback, while one static engine is shared by all instances and counted between
 * the constructor and onDestroy.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.tencentmap.mapsdk.maps.CameraUpdate;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.LatLngBounds;
import com.tencent.tencentmap.mapsdk.maps.model.TencentMapGestureListener;
import com.tencent.tencentmap.mapsdk.maps.model.VisibleRegion;

public final class MapController3 extends MapDelegate implements com.tencent.tencentmap.mapsdk.maps.overlay.Projection2, com.tencent.tencentmap.mapsdk.maps.overlay.MapControlListener, com.tencent.tencentmap.mapsdk.maps.overlay.SizeChangedListener
{
	/**
	 * Created in the constructor and set to null by release; methods that check it return early
	 * once released, the rest dereference it directly.
	 */
	private com.tencent.tencentmap.mapsdk.maps.overlay.OverlayMapView mapView = null;
	private Context context = null;
	/**
	 * Static, so every controller in the process uses the same engine; onResume and onPause start
	 * and pause this one shared instance.
	 */
	private static EngineCallbackHub mapEngine = null;
	/**
	 * Number of constructed controllers using mapEngine: each constructor adds one, onDestroy
	 * subtracts one, and it is reset to 0 when the engine is destroyed.
	 */
	private static int engineUsers = 0;
	private final GeoPoint geoRefA = null;
	private final GeoPoint geoRefB = null;

	// 视图尺寸就绪后，执行之前因视图未就绪而挂起的 moveToBounds 请求
	private final UpdateCallback layoutReadyCallback = new UpdateCallback()
	{
		@Override
		public void onUpdate()
		{
			// Runs on each view update but does nothing until both dimensions are non-zero; until
			// then the callback stays registered.
			if ( mapView.viewWidth != 0 && mapView.viewHeight != 0 )
			{
				// Unregistering before the work makes the parked request replay only once, even if
				// more updates arrive while the animation starts.
				mapView.setUpdateCallback(null);
				// The parked fields are filled only by moveToBounds or moveToBoundsWithPadding
				// when the view had no size. touchY, tapX, tapY and pendingWidth hold the left,
				// right, top and bottom padding in that order, which matches calcZoomForBounds'
				// parameter order.
				if ( mapView.centerLatLng != null && mapView.previousLatLng != null )
				{
					float fZoomlevel = 0.0f;
					GeoPoint geoNew = new GeoPoint();
					if ( mapView.touchY == 0 && mapView.tapX == 0 && mapView.tapY == 0 && mapView.pendingWidth == 0 )
					{
						fZoomlevel = calcZoomForBounds(0, 0, 0, 0, mapView.centerLatLng, mapView.previousLatLng, geoNew);
					}
					else
					{
						fZoomlevel = calcZoomForBounds(mapView.touchY, mapView.tapX, mapView.tapY, mapView.pendingWidth, mapView.centerLatLng,
								mapView.previousLatLng, geoNew);
					}
					TencentMap.CancelableCallback callback = mapView.animationCallback;
					int late6 = geoNew.getLatitudeE6();
					int lnge6 = geoNew.getLongitudeE6();
					// The replay always animates and resets rotation and skew to 0, whether or not
					// the parked request asked for animation, and it sets no duration.
					MapAnimation animateAct = new MapAnimation(10000);
					animateAct.setRotate( 0.0f );
					animateAct.setSkew( 0.0f );
					animateAct.setGeoCenter(late6, lnge6);
					animateAct.setZoomTo( fZoomlevel );
					animateAct.setParamsSource(animationParamsSource);
					animateAct.setCallback(callback);
					mapView.getCamera().startAnimation(animateAct);
					// Clearing every parked value lets a later call on an unsized view park a
					// fresh request without stale padding or callback.
					mapView.centerLatLng = null;
					mapView.previousLatLng = null;
					mapView.touchY = 0;
					mapView.tapX = 0;
					mapView.tapY = 0;
					mapView.pendingWidth = 0;
					mapView.animationCallback = null;
					return;
				}
				return;
			}
		}
	};

	// 逐帧应用动画参数到地图相机
	private MapController2.AnimationListener animationListener = new MapController2.AnimationListener()
	{
		@Override
		public void onAnimationStep(MainThreadTask act)
		{
			// Only actions created with the same type code used by every MapAnimation in this
			// class are applied; any other action is ignored.
			if ( act.type != 10000 )
			{
				return;
			}
			if ( !(act instanceof MapAnimation) )
			{
				return;
			}
			MapAnimation animateAct = (MapAnimation) act;
			// 先把焦点移到视图中心，变换完成后再移回
			if ( animateAct.hasFocus() )
			{
				int ifixx = animateAct.getFocusX();
				int ifixy = animateAct.getFocusY();
				// Moves the focus pixel to the view center before the other steps. With a
				// 1080x1920 view and focus (200, 300) this scrolls by (340, 660), and the closing
				// shift scrolls by (-340, -660). The scale, center, rotate and skew steps
				// therefore run while the focus sits at the center.
				mapView.getCamera().scrollBy((double) (mapView.viewWidth / 2 - ifixx), (double) (mapView.viewHeight / 2 - ifixy));
			}
			if ( animateAct.hasTranslate() )
			{
				int scrollx = animateAct.getTranslateX();
				int scrolly = animateAct.getTranslateY();
				mapView.getCamera().scrollBy((double) scrollx, (double) scrolly);
			}
			if ( animateAct.hasScale() )
			{
				float curScale = animateAct.getCurrentScale();
				mapView.getCamera().setAnimationScale(curScale);
			}
			if ( animateAct.hasGeoCenter() )
			{
				// Targets are in E6 units (degrees times 1,000,000), as passed to setGeoCenter by
				// the callers in this class.
				int lat = animateAct.getTargetLatitudeE6();
				int lng = animateAct.getTargetLongitudeE6();
				mapView.getCamera().setGeoCenter(lat, lng);
				// Actions marked as navigating, built by setCameraWithLevel and
				// animateCameraWithLevel, also pass the same target to the view's setCenterPixel
				// on each frame.
				if ( animateAct.isNavigating() )
				{
					mapView.setCenterPixel(lat, lng);
				}
			}
			if ( animateAct.hasRotate() )
			{
				float rotate = animateAct.getRotate();
				mapView.getCamera().setRotate(rotate);
			}
			if ( animateAct.hasSkew() )
			{
				float skew = animateAct.getSkew();
				mapView.getCamera().setSkew(skew);
			}
			if ( animateAct.hasFocus() )
			{
				int ifixx = animateAct.getFocusX();
				int ifixy = animateAct.getFocusY();
				mapView.getCamera().scrollBy((double) (ifixx - mapView.viewWidth / 2), (double) (ifixy - mapView.viewHeight / 2));
			}
		}
	};

	// 为动画提供当前地图状态
	private MapAnimation.ParamsSource animationParamsSource = new MapAnimation.ParamsSource()
	{
		@Override
		public float getScale()
		{
			// Each getter returns 0 or null once the view is released, so an animation that is
			// still running reads neutral values instead of dereferencing null.
			if ( mapView == null )
			{
				return 0.0f;
			}
			return mapView.getCamera().getScale();
		}

		@Override
		public int getMaxZoom()
		{
			if ( mapView == null )
			{
				return 0;
			}
			return mapView.getController().getMaxZoom();
		}

		@Override
		public GeoPoint getGeoCenter()
		{
			if ( mapView == null )
			{
				return null;
			}
			return mapView.getCamera().getGeoCenter();
		}

		@Override
		public float getRotation()
		{
			if ( mapView == null )
			{
				return 0.0f;
			}
			return mapView.getCamera().getRotation();
		}

		@Override
		public float getSkew()
		{
			if ( mapView == null )
			{
				return 0.0f;
			}
			return mapView.getCamera().getSkew();
		}

		@Override
		public float getZoomLevel()
		{
			if ( mapView == null )
			{
				return 0.0f;
			}
			// Reports the fractional zoom from the outer getZoomLevel, not the camera's integer
			// level.
			return MapController3.this.getZoomLevel();
		}

		@Override
		public GeoPoint getNavigationCenter()
		{
			if ( mapView == null )
			{
				return null;
			}
			return mapView.getCenterGeoPoint();
		}

		@Override
		public void runOnMainThread(Runnable run)
		{
			if ( run == null )
			{
				return;
			}
			// Without a view or handler the runnable is dropped and never runs.
			if ( mapView != null && mapView.handler != null )
			{
				mapView.handler.post(run);
				return;
			}
		}
	};
	
	/**
	 * The engine is static and shared by all instances; a constructor creates and starts it only
	 * when there is none, and the last onDestroy destroys it. The shared pool of 10 is likewise
	 * created only if absent.
	 */
	public MapController3(ViewGroup views, Context mCon) 
	{
		context = mCon;
		if(mapView == null) 
		{
			mapView = new com.tencent.tencentmap.mapsdk.maps.overlay.OverlayMapView(this.context);
			mapView.attachContext(context);
		}
		
		if (MapUtils.pool == null)
		{
			MapUtils.pool = new com.tencent.tencentmap.mapsdk.maps.overlay.ObjectPool(10);
		}
		
		mapView.addSizeChangedListener(this);	//set listener
		if(mapEngine == null) 
		{
			mapEngine = new EngineCallbackHub();
			mapEngine.start();
			mapEngine.initialize();
		}
		// Incremented even when the engine already existed, so each instance needs its own
		// matching onDestroy before the engine is torn down.
		engineUsers++;

		// cameraChangeListener is declared near the end of the class, but as an instance field
		// initializer it is assigned before this constructor body runs, so the listener added here
		// is not null.
		mapView.getCamera().addAnimationListener(animationListener);
		mapView.getCamera().addIdleListener(cameraChangeListener);
	}
	
	public void release()
	{
		// Detaches the idle listener and releases the view, then clears the pool kept in MapUtils;
		// the shared engine and engineUsers are left for onDestroy.
		if (mapView != null)
		{
			mapView.getCamera().removeIdleListener(cameraChangeListener);
			mapView.releaseAll();
			mapView = null;
		}
			
		if(context != null)
		{
			context = null;
		}
		
		if ( MapUtils.pool != null )
		{
			MapUtils.pool.clear();
		}
	}
	
	/**
	 * 屏幕点 point 与地图点 latlng 的对应
	 */
	@Override
	public LatLng fromScreenLocation(Point screenPoint) 
	{
		DoublePoint doublePt = new DoublePoint(screenPoint.x, screenPoint.y);
		GeoPoint geoPt = mapView.getOverlayManager().fromScreenLocation(doublePt);
		return MapUtils.toLatLng(geoPt);
	}
	
	@Override
	public Point toScreenLocation(LatLng latlng) 
	{
		if(mapView == null) 
		{
			return null;
		}
		//经纬度转换像素点
		GeoPoint geoPt = MapUtils.toGeoPoint(latlng);
		// Converts through the same overlay manager as fromScreenLocation, in the opposite
		// direction.
		DoublePoint asPixel = mapView.getOverlayManager().toScreenLocation(geoPt);
		
		Point pt = new Point();
		// Math.round rounds to the nearest pixel with halves going up, so 10.5 becomes 11 and
		// -10.5 becomes -10.
		pt.x = (int) Math.round(asPixel.x);
		pt.y = (int) Math.round(asPixel.y);
		asPixel = null;
		geoPt = null;
		
		return pt;
	}
	
	//像素与实际距离转换
	@Override
	public double getLatitudeScale(double lat) 
	{
		return mapView.getOverlayManager().getLatitudeScale(lat);
	}
	
	@Override
	public VisibleRegion getVisibleRegion() 
	{
		// Near corners are the bottom row of the view and far corners the top row. Building the
		// bounds from all four corners keeps them covering the visible area even when rotation or
		// tilt makes that area non-rectangular in lat/lng.
		Point ptNearLeft = new Point(0,mapView.viewHeight);
		Point ptNearRight = new Point(mapView.viewWidth,mapView.viewHeight);
		Point ptFarLeft = new Point(0,0);
		Point ptFarRight = new Point(mapView.viewWidth,0);
		LatLng geoNearLeft = fromScreenLocation(ptNearLeft);
		LatLng geoNearRight = fromScreenLocation(ptNearRight);
		LatLng geoFarLeft = fromScreenLocation(ptFarLeft);
		LatLng geoFarRight = fromScreenLocation(ptFarRight);
		LatLngBounds geoBounds = LatLngBounds.builder().include(geoNearLeft).include(geoNearRight).include(geoFarLeft).include(geoFarRight).build();
		
		return new VisibleRegion(geoNearLeft,geoNearRight,geoFarLeft,geoFarRight,geoBounds);
	}
	
	@Override  
	public View getMapView() 
	{
		return mapView;
	}

	
	//放大地图
	private void zoomIn(boolean boAnimati, long duration, TencentMap.CancelableCallback callback) 
	{
		if ( !boAnimati )
		{
			// The instant path steps the camera's integer level by one. The animated path asks for
			// a +1 change relative to the state read through the params source.
			int icurlevel = mapView.getCamera().getZoomLevel();
			icurlevel++;
			mapView.getCamera().setZoomLevel(icurlevel);
		}
		else
		{
			MapAnimation animateAct = new MapAnimation(10000);
			animateAct.setZoomBy(1f);
			animateAct.setParamsSource(animationParamsSource);
			animateAct.setCallback(callback);
			animateAct.setDuration(duration);
			mapView.getCamera().startAnimation(animateAct);
		}
	}

	//缩小地图
	private void zoomOut(boolean animation, long duration, TencentMap.CancelableCallback cancelback) 
	{
		if ( !animation )
		{
			// Mirror of zoomIn: one integer level down when instant, a −1 level change when
			// animated.
			int icurlevel = mapView.getCamera().getZoomLevel();
			icurlevel--;
			mapView.getCamera().setZoomLevel(icurlevel);
		}
		else
		{
			MapAnimation animateAct = new MapAnimation(10000);
			animateAct.setZoomBy(-1f);
			animateAct.setParamsSource(animationParamsSource);
			animateAct.setCallback(cancelback);
			animateAct.setDuration(duration);
			mapView.getCamera().startAnimation(animateAct);
		}

	}

	private void scrollByPixels(float ixPixel, float iyPixel, boolean boAnimation, long duration, TencentMap.CancelableCallback cancelback) 
	{
		if(mapView == null) 
		{
			return;
		}
		
		// A zero offset on both axes does nothing, and the callback is not invoked.
		if ( ixPixel == 0 && iyPixel == 0 )
		{
			return;
		}
		
		
		if ( !boAnimation )
		{
			// The int cast truncates toward zero, so 2.9 moves 2 pixels and -2.9 moves -2.
			mapView.getCamera().translate((int)ixPixel, (int)iyPixel);
		}
		else
		{
			MapAnimation animateAct = new MapAnimation(10000);
			animateAct.setTranslate((int)ixPixel,(int)iyPixel);
			animateAct.setParamsSource(animationParamsSource);
			animateAct.setCallback(cancelback);
			animateAct.setDuration(duration);
			mapView.getCamera().startAnimation(animateAct);
		}
	}

	//设置缩放级别              有动画、无动画 
	private void setZoomLevel(float fZoom, boolean boAnimate, long duration, TencentMap.CancelableCallback cancelback) 
	{
		if(mapView == null) 
		{
			return;
		}
		
		if ( !boAnimate )
		{
			// The instant path clamps only from above, at max zoom, and converts the level to a
			// scale of 1 / 2^(max − zoom). With max 20, a zoom of 18 gives scale 0.25 and a zoom
			// of 25 is clamped to scale 1.
			int imaxlevel = mapView.getController().getMaxZoom();
			if(fZoom >= imaxlevel) 
			{
				fZoom = imaxlevel;
			}
			float fLevelSpan = imaxlevel - fZoom;
			double dTargetRate = 1 / Math.pow(2, fLevelSpan);
			mapView.getCamera().setScale((float) dTargetRate);
		}
		else
		{
			MapAnimation animateAct = new MapAnimation(10000);
			animateAct.setZoomTo(fZoom);
			animateAct.setParamsSource(animationParamsSource);
			animateAct.setCallback(cancelback);
			animateAct.setDuration( duration );
			mapView.getCamera().startAnimation(animateAct);
		}
	}

	//缩放的因子          有动画、无动画 
	private void zoomByFactor(float fZoom, boolean boAminate, long duration , TencentMap.CancelableCallback cancelBack) 
	{
		if(mapView == null) 
		{
			return;
		}
		
		// A zero delta is a no-op in both modes.
		if ( fZoom == 0f )
		{
			return;
		}
		
		if ( !boAminate )
		{
			float fSpanRate = 0;
			// The factor is a level delta. A negative value multiplies the scale by 1/2^|f|, so −1
			// gives 0.5; a positive value multiplies it by 1/0.5^f, so 2 gives 4.
			if(fZoom < 0) 
			{
				fZoom = Math.abs(fZoom);
				fSpanRate = (float) (1 / Math.pow(2, fZoom));
			}
			else
			{
				fZoom = Math.abs(fZoom);
				fSpanRate = (float) (1 / Math.pow(0.5, fZoom));
			}
			
			float fTotalScale = mapView.getCamera().getScale();
			float fNewTarget = fTotalScale * fSpanRate;
			mapView.getCamera().setScale( fNewTarget );
		}
		else
		{
			MapAnimation animateAct = new MapAnimation(10000);
			// The animation receives the signed delta unchanged.
			animateAct.setZoomBy(fZoom);
			animateAct.setParamsSource(animationParamsSource);
			animateAct.setCallback(cancelBack);
			animateAct.setDuration(duration);
			mapView.getCamera().startAnimation(animateAct);
		}
	}

	//以指定像素点为中心缩放           有动画、无动画 
	private void zoomAtPixel(float fZoom, float x, float y, boolean boAnimate, long duration, TencentMap.CancelableCallback cancelBack) 
	{
		if(mapView == null)
		{
			return;
		}
		
		if ( fZoom == 0f )
		{
			return;
		}
		
		if ( !boAnimate )
		{
			float fSpanRate = 0;
			if(fZoom < 0)
			{
				fZoom = Math.abs(fZoom);
				fSpanRate = (float) (1 / Math.pow(2, fZoom));
			}
			else
			{
				fZoom = Math.abs(fZoom);
				fSpanRate = (float) (1 / Math.pow(0.5, fZoom));
			}
			
			// Uses the same level-delta rate as zoomByFactor, applied around pixel (x, y), with
			// the view's center pixel passed alongside.
			mapView.getCamera().zoomAt(fSpanRate, x, y,mapView.viewWidth/2,mapView.viewHeight/2, null);
		}
		else
		{
			MapAnimation animateAct = new MapAnimation(10000);
			// The focus is truncated to ints; the animation listener shifts it to the view center
			// around each step.
			animateAct.setFocus((int)x,(int)y);
			animateAct.setZoomBy(fZoom);
			animateAct.setParamsSource(animationParamsSource);
			animateAct.setCallback(cancelBack);
			animateAct.setDuration(duration);
			mapView.getCamera().startAnimation(animateAct);
		}
	}

	//设置摄像机位置           有动画、无动画 
	private void moveCameraToPosition(CameraPosition cameraPosition, boolean boAnimate, long duration, TencentMap.CancelableCallback callback) 
	{
		if(mapView == null) 
		{
			return;
		}
		
		if ( cameraPosition == null )
		{
			return;
		}
		
		// The target is converted to E6 degrees once and used by both paths.
		GeoPoint geoCenter = MapUtils.toGeoPoint(cameraPosition.target);
		
		if ( !boAnimate )
		{
			// Applies the same level-to-scale rule as setZoomLevel. The center is set first, the
			// scale is then applied with setScaleImmediate, and rotation and skew follow.
			float fZoom = cameraPosition.zoom;
			int imaxlevel = mapView.getController().getMaxZoom();
			if(fZoom >= imaxlevel) 
			{
				fZoom = imaxlevel;
			}
			float fLevelSpan = imaxlevel - fZoom;
			double dTargetRate = 1 / Math.pow(2, fLevelSpan);
			mapView.getCamera().setGeoCenter( geoCenter.getLatitudeE6(), geoCenter.getLongitudeE6() );
			mapView.getCamera().setScaleImmediate((float) dTargetRate);
			mapView.getCamera().setRotate( cameraPosition.rotate );
			mapView.getCamera().setSkew( cameraPosition.skew );		
		}
		else
		{
			MapAnimation animateAct = new MapAnimation(10000);
			// In the animated path a missing center only skips the center step; zoom, rotate and
			// skew still animate.
			if(geoCenter != null) 
			{
				animateAct.setGeoCenter(geoCenter.getLatitudeE6(),geoCenter.getLongitudeE6());
			}
			animateAct.setZoomTo(cameraPosition.zoom);
			animateAct.setRotate( cameraPosition.rotate );
			animateAct.setSkew( cameraPosition.skew );
			animateAct.setParamsSource(animationParamsSource);
			animateAct.setDuration(duration);
			animateAct.setCallback(callback);
			mapView.getCamera().startAnimation(animateAct);
		}
	}

	private void moveCameraToLatLngZoom(double dlat, double dlong, float zoom, boolean boAnimate, long duration, TencentMap.CancelableCallback cancelback)
	{
		if ( mapView == null )
		{
			return;
		}
		
		// Converting to E6 truncates toward zero, so 39.9087654 becomes 39908765.
		int late6 = (int)(dlat * 1E6);
		int lnge6 = (int)(dlong * 1E6);
		
		if ( !boAnimate )
		{
			int imaxlevel = mapView.getController().getMaxZoom();
			if(zoom >= imaxlevel) 
			{
				zoom = imaxlevel;
			}
			float fLevelSpan = imaxlevel - zoom;
			double dTargetRate = 1 / Math.pow(2, fLevelSpan);
			mapView.getCamera().setGeoCenter(late6, lnge6);
			mapView.getCamera().setScaleImmediate((float) dTargetRate);
		}
		else
		{
			MapAnimation animateAct = new MapAnimation(10000);
			animateAct.setGeoCenter(late6,lnge6);
			animateAct.setZoomTo( zoom );
			animateAct.setParamsSource(animationParamsSource);
			animateAct.setCallback(cancelback);
			animateAct.setDuration(duration);
			mapView.getCamera().startAnimation(animateAct);
		}
	}

	//移动摄像机到指定的经纬度
	private void moveToLatLng(double dlat, double dlong, boolean boAnimate, long duration, TencentMap.CancelableCallback cancelback)
	{
		if ( mapView == null )
		{
			return;
		}
		int late6 = (int)(dlat * 1E6);
		int lnge6 = (int)(dlong * 1E6);
		// Moves the center only; zoom, rotation and skew are left as they are.
		if ( !boAnimate )
		{
			mapView.getCamera().setGeoCenter(late6,lnge6);
		}
		else
		{
			MapAnimation animateAct = new MapAnimation(10000);
			animateAct.setGeoCenter(late6,lnge6);
			animateAct.setParamsSource(animationParamsSource);
			animateAct.setCallback(cancelback);
			animateAct.setDuration(duration);
			mapView.getCamera().startAnimation(animateAct);
		}
	}

	private void moveToBounds(LatLngBounds bounds, int padding , boolean boAnimate, long duration, TencentMap.CancelableCallback callback)
	{
		if ( bounds == null )
		{
			return;
		}
		
		// Bounds with either corner missing are ignored, and the callback is not invoked.
		if ( bounds.northeast != null && bounds.southwest != null )
		{
			//engine and view has initialized
			if((mapView.viewWidth != 0) && (mapView.viewHeight != 0)) 
			{
				mapView.setUpdateCallback(null);	// no needs to handle other notifications.
				
				GeoPoint geoNew = new GeoPoint();
				// The same padding is used on all four sides, and geoNew receives the
				// padding-adjusted center.
				float fZoomlevel = calcZoomForBounds(padding, padding, padding, padding, bounds.southwest, bounds.northeast, geoNew);
				
				int late6 = geoNew.getLatitudeE6();
				int lnge6 = geoNew.getLongitudeE6();
				
				if (!boAnimate)
				{
					mapView.getCamera().setGeoCenter(late6, lnge6);
					// The instant level goes through setZoomLevel, which caps it at max zoom;
					// calcZoomForBounds can return more than 20 when the bounds are smaller than
					// the view.
					setZoomLevel(fZoomlevel, false, duration, null);
					
					// Rotation and skew go back to 0 after center and zoom, matching setRotate(0)
					// and setSkew(0) in the animated path.
					mapView.getCamera().setRotateDegrees(0.0);
					mapView.getCamera().setSkewDegrees(0.0);
				}
				else
				{
					MapAnimation animateAct = new MapAnimation(10000);
					animateAct.setRotate( 0 );
					animateAct.setSkew( 0 );
					animateAct.setGeoCenter(late6, lnge6);
					animateAct.setZoomTo( fZoomlevel );
					animateAct.setParamsSource(animationParamsSource);
					animateAct.setCallback(callback);
					animateAct.setDuration(duration);
					mapView.getCamera().startAnimation(animateAct);
				}
			}
			else	// engine and view has not initialized now.
			{
				// Parks the request on the view with the single padding value in all four slots.
				// Only one request is kept, so a second call before layout replaces the first.
				mapView.centerLatLng = bounds.southwest;
				mapView.previousLatLng = bounds.northeast;
				mapView.touchY = padding;
				mapView.tapX = padding;
				mapView.tapY = padding;
				mapView.pendingWidth = padding;
				mapView.animationCallback = callback;
				mapView.setUpdateCallback(layoutReadyCallback);
			}
		}
	}
	
	
	
	private void rotateAndSkew(float rotate, float skew, boolean aniamte , long duration , TencentMap.CancelableCallback callback )
	{
		// Both angles are always set together; to change only one, pass the current value of the
		// other, for example from getCameraPosition.
		if ( aniamte )
		{
			MapAnimation animation = new MapAnimation( 10000 );
			animation.setRotate( rotate );
			animation.setSkew( skew );
			animation.setParamsSource(animationParamsSource);
			animation.setCallback(callback);
			animation.setDuration(duration);
			mapView.getCamera().startAnimation(animation);
		}
		else
		{
			mapView.getCamera().setRotate( rotate );
			mapView.getCamera().setSkew( skew );
		}
	}
	
	
	private void moveToBoundsWithPadding(LatLngBounds bounds, int ipadLeft, int ipadRight, int ipadTop, int ipadBom, boolean boAnimate, long duration, TencentMap.CancelableCallback callback )
	{
		if ( bounds == null )
		{
			return;
		}
		
		if ( bounds.northeast != null && bounds.southwest != null )
		{
			if((mapView.viewWidth != 0) && (mapView.viewHeight != 0)) 
			{
				mapView.setUpdateCallback(null);	// no needs to handle other notifications.
				GeoPoint geoNew = new GeoPoint();
				float fZoomlevel = calcZoomForBounds(ipadLeft, ipadRight, ipadTop, ipadBom, bounds.southwest, bounds.northeast, geoNew);
				
				int late6 = geoNew.getLatitudeE6();
				int lnge6 = geoNew.getLongitudeE6();
				
				if (!boAnimate)
				{
					mapView.getCamera().setGeoCenter(late6, lnge6);
					setZoomLevel(fZoomlevel, false, duration, null);
					mapView.getCamera().setRotateDegrees(0.0);
					mapView.getCamera().setSkewDegrees(0.0);
				}
				else
				{
					MapAnimation animateAct = new MapAnimation(10000);
					animateAct.setRotate( 0 );
					animateAct.setSkew( 0 );
					animateAct.setGeoCenter(late6, lnge6);
					animateAct.setZoomTo( fZoomlevel );
					animateAct.setParamsSource(animationParamsSource);
					animateAct.setCallback(callback);
					animateAct.setDuration(duration);
					mapView.getCamera().startAnimation(animateAct);
				}
			}
			else	// engine and view has not initialized now.
			{
				mapView.centerLatLng = bounds.southwest;
				mapView.previousLatLng = bounds.northeast;
				// The slot order left, right, top, bottom must stay in step with
				// layoutReadyCallback, which passes the four slots back in that order.
				mapView.touchY = ipadLeft;
				mapView.tapX = ipadRight;
				mapView.tapY = ipadTop;
				mapView.pendingWidth = ipadBom;
				mapView.animationCallback = callback;
				mapView.setUpdateCallback(layoutReadyCallback);
			}
		}
	}

	@Override
	public CameraPosition getCameraPosition() 
	{
		GeoPoint geoCenter = mapView.getCamera().getGeoCenter();
		LatLng mLatlng = MapUtils.toLatLng(geoCenter);
		float fRotate = mapView.getCamera().getRotation();//方向角 rotation
		
		// Negative rotations are mapped up by 360. −30 stays −30 after % and becomes 330, −390
		// becomes −30 and then 330, and −360 becomes 360. Positive values are returned as the
		// camera reports them.
		if(fRotate < 0) 
		{
			fRotate = fRotate % 360;
			fRotate = 360 + fRotate;
		}
		float fSkew = mapView.getCamera().getSkew();
		// The reported zoom is the fractional getZoomLevel, so it includes the camera's scale
		// ratio.
		float fZoom= getZoomLevel();
		
		return CameraPosition.builder().zoom(fZoom).target(mLatlng).rotate(fRotate).skew(fSkew).build();
	}

	@Override   
	public float getMinZoomLevel() 
	{
		MapController controller = mapView.getController();
		return controller.getMinZoom();
	}

	@Override
	public float getMaxZoomLevel() 
	{
		MapController controller = mapView.getController();
		return controller.getMaxZoom();
	}

	@Override
	public void moveCamera(CameraUpdate cmeraupdate) 
	{
		// Instant moves use duration 0 and no callback; a null update, null params or a type
		// outside 0..12 does nothing.
		long duration = 0;
		if ( cmeraupdate == null )
		{
			return;
		}
		
		CameraParams mcamerPara = cmeraupdate.getParams();
		if ( mcamerPara == null )
		{
			return;
		}
		
		float fZoom = 0;
		double dlat = 0, dlong = 0;
		
		// Type codes: 0 and 1 step one level, 2 scrolls by pixels, 3 sets a level, 4 zooms by a
		// delta, 5 zooms about a pixel, 6 applies a CameraPosition, 7 recenters, 8 recenters with
		// a level, 9 fits bounds with one padding, 10 and 11 fit bounds with uniform or per-side
		// padding, and 12 sets rotation and skew.
		switch(mcamerPara.type) 
		{
		
		case 0://放大一级
			zoomIn( false, duration, null );
			break;
			
		case 1://缩小一级
			zoomOut( false, duration, null );
			break;
			
		case 2://窗口偏移来移动摄像机
		{
			float ixpixel = mcamerPara.pixelX;
			float iypixel = mcamerPara.pixelY;
			scrollByPixels(ixpixel, iypixel, false, duration, null);
		}
		break;

		case 3://直接设置缩放级别
		{
			float fZoomLevel = mcamerPara.zoomLevel;
			setZoomLevel(fZoomLevel, false, duration, null);
		}
		break;
			
		case 4://按因子缩放
			fZoom = mcamerPara.zoomFactor;
			zoomByFactor(fZoom, false, duration, null);
			break;
			
		case 5://以指定像素点为中心缩放
		{
			fZoom = mcamerPara.zoomDelta;
			float iX = mcamerPara.pixelPoint.x;
			float iY = mcamerPara.pixelPoint.y;
			zoomAtPixel(fZoom, iX, iY, false, duration, null);
		}
		break;
			
		case 6://使用地图相机位置类来设置当前的相机位置
			moveCameraToPosition(mcamerPara.cameraPosition, false, duration, null);
			break;
		
		case 7: //使用经纬度点来移动地图中心
		{
			dlat = mcamerPara.latLng.latitude;
			dlong = mcamerPara.latLng.longitude;
			moveToLatLng( dlat, dlong, false, duration, null );
		}
		break;
		
		case 8: //使用经纬度和缩放级别来设置当前相机的位置
		{
			dlat = mcamerPara.latLngWithZoom.latitude;
			dlong = mcamerPara.latLngWithZoom.longitude;
			fZoom = mcamerPara.zoom;
			moveCameraToLatLngZoom(dlat, dlong, fZoom, false, duration, null);
		}
		break;
		
		case 9://显示指定范围
		{
			moveToBounds( mcamerPara.latLngBounds, mcamerPara.boundsPadding, false, duration, null );
		}
		break;
		
		case 10: 
		{
			// Cases 10 and 11 read the bounds field, while case 9 reads latLngBounds together with
			// boundsPadding.
			moveToBoundsWithPadding(mcamerPara.bounds, mcamerPara.padding, mcamerPara.padding, mcamerPara.padding, mcamerPara.padding, false, duration, null);
		}
		break;
		
		case 11:
		{
			moveToBoundsWithPadding(mcamerPara.bounds, mcamerPara.padLeft, mcamerPara.padRight, mcamerPara.padTop, mcamerPara.padBottom, false, duration, null);
		}
		break;
		
		case 12://旋转和倾斜
		{
			rotateAndSkew(mcamerPara.rotate, mcamerPara.skew, false, duration, null);
		}
		break;
		
		default:
			break;
		}
	}

	//动画摄像机位置
	@Override
	public void animateCamera(CameraUpdate cameraupdate, long duration, TencentMap.CancelableCallback callback)
	{
		// Same dispatch as moveCamera, with every helper in animated mode and the duration and
		// callback passed through. When the update, its params or its type is rejected, the
		// callback is never invoked.
		if ( cameraupdate == null)
		{
			return;
		}
		
		CameraParams mcamerPara = cameraupdate.getParams();
		if ( mcamerPara == null )
		{
			return;
		}
		
		float fZoom = 0;
		double dlat = 0, dlong = 0;
		
		switch(mcamerPara.type) 
		{
		
		case 0://放大一级
			zoomIn(true, duration, callback );
			break;
		
		case 1://缩小一级
			zoomOut(true, duration, callback);
			break;
		
		case 2://窗口偏移来移动摄像机
		{
			float ixpixel = mcamerPara.pixelX;
			float iypixel = mcamerPara.pixelY;
			scrollByPixels(ixpixel, iypixel, true, duration, callback);
		}
		break;

		case 3://直接设置缩放级别
		{
			float fZoomLevel = mcamerPara.zoomLevel;
			setZoomLevel(fZoomLevel, true, duration, callback);
		}
		break;
			
		case 4://按因子缩放
			fZoom = mcamerPara.zoomFactor;
			zoomByFactor(fZoom, true, duration, callback);
			break;
			
		case 5://以指定像素点为中心缩放
		{
			fZoom = mcamerPara.zoomDelta;
			float iX = mcamerPara.pixelPoint.x;
			float iY = mcamerPara.pixelPoint.y;
			zoomAtPixel(fZoom, iX, iY, true, duration, callback);
		}
		break;
			
		case 6://使用地图相机位置类来设置当前的相机位置
			moveCameraToPosition(mcamerPara.cameraPosition, true, duration, callback );
			break;
		
		case 7: //使用经纬度点来移动地图中心
		{
			dlat = mcamerPara.latLng.latitude;
			dlong = mcamerPara.latLng.longitude;
			moveToLatLng( dlat, dlong, true, duration, callback );
		}
		break;
		
		case 8: //使用经纬度和缩放级别来设置当前相机的位置
		{
			dlat = mcamerPara.latLngWithZoom.latitude;
			dlong = mcamerPara.latLngWithZoom.longitude;
			fZoom = mcamerPara.zoom;
			moveCameraToLatLngZoom(dlat, dlong, fZoom, true, duration, callback );
		}
		break;
		
		case 9://显示指定范围
		{
			moveToBounds( mcamerPara.latLngBounds, mcamerPara.boundsPadding, true, duration, callback );
		}
		break;
		
		case 10: 
		{
			moveToBoundsWithPadding(mcamerPara.bounds, mcamerPara.padding, mcamerPara.padding, mcamerPara.padding, mcamerPara.padding, true, duration, callback );
		}
		break;
		
		case 11:
		{
			moveToBoundsWithPadding(mcamerPara.bounds, mcamerPara.padLeft, mcamerPara.padRight, mcamerPara.padTop, mcamerPara.padBottom, true, duration, callback );
		}
		break;
		
		case 12://旋转和倾斜
		{
			rotateAndSkew(mcamerPara.rotate, mcamerPara.skew, true, duration, callback);
		}
		break;
		
		default:
			break;
		}
	}

	@Override //清除动画
	public void clearAnimation() 
	{
		// Stops whatever animation the camera is running, including the navigation animations
		// started by setCameraWithLevel.
		mapView.getCamera().stopAnimation();
	}

	@Override
	public void setMapType(int iMapType) 
	{
		// Only types 2 and 1 are recognized, and any other value leaves the camera and MapUtils
		// unchanged. getMapType reports 2 only while the camera is in satellite mode and 1
		// otherwise.
		if(iMapType == 2)
		{
			mapView.getCamera().setSatellite(true);
			MapUtils.setNormalMap(false);
		}
		else if(iMapType == 1) 
		{
			mapView.getCamera().setSatellite(false);
			MapUtils.setNormalMap(true);
		}
	}

	@Override
	public int getMapType() 
	{
		boolean boSatellite = mapView.getCamera().isSatellite();
		if(boSatellite)
		{
			return 2;
		}
		
		return 1;
	}
	
	//交通流量开关
	@Override
	public void setTrafficEnabled(boolean boTrafficEnable) 
	{
		mapView.getController().setTrafficEnabled(boTrafficEnable);
	}

	//交通流量状态获取
	@Override
	public boolean isTrafficEnabled() 
	{
		return mapView.getController().isTrafficEnabled();
	}

	public Context getContext()
	{
		return context;
	}

	//一系列的生命周期函数，由外部生命实例调用 以同步生命周期
	@Override
	void onStart() 
	{
	}

	@Override
	void onResume() 
	{
		mapView.onResume();
		// The engine is shared, so resuming any one controller starts it for all of them.
		mapEngine.start();
	}
	

	@Override
	void onRestart()
	{
	}

	@Override
	void onDestroy()
	{
		// Decrements before comparing. With two controllers, the first onDestroy takes the count
		// from 2 to 1 and keeps the engine; the second takes it to 0, destroys the engine and
		// resets the count to 0.
		if ( --engineUsers <= 0 && mapEngine != null )
		{
			mapEngine.destroy();
			mapEngine = null;
			engineUsers = 0;
		}
		// This instance's view resources are released whether or not the engine was destroyed.
		mapView.onReleaseResources();
	}
	

	// event related functions
	@Override//监听地图点击事件
	void setOnMapClickListener( TencentMap.OnMapClickListener onmapclicklistener )
	{
		// Each listener setter stores the value on the view and replaces any earlier listener;
		// passing null clears it.
		this.mapView.mapClickListener = onmapclicklistener;
	}

	@Override//监听地图被长按的事件
	void setOnMapLongClickListener( TencentMap.OnMapLongClickListener onmaplongclicklistener )
	{
		this.mapView.mapLongClickListener = onmaplongclicklistener;
	}

	@Override
	void setOnMarkerClickListener( TencentMap.OnMarkerClickListener onmarkerclicklistener )
	{
		this.mapView.markerClickListener = onmarkerclicklistener;
	}

	@Override
	void setOnInfoWindowClickListener( TencentMap.OnInfoWindowClickListener oninfowindowclicklistener )
	{
		this.mapView.infoWindowClickListener = oninfowindowclicklistener;
	}

	@Override//地图状态变化的监听
	void setOnCameraChangeListener( TencentMap.OnCameraChangeListener oncamerachangelistener )
	{
		this.mapView.cameraChangeListener = oncamerachangelistener;
		// A null listener also disables the view's camera-change handling, and the idle listener
		// is added to the camera again on every call.
		this.mapView.setCameraChangeDisabled( oncamerachangelistener == null );
		mapView.getCamera().addIdleListener(cameraChangeListener);
	}

	@Override
	void setCamera( LatLng mLocation, float fRotate, float fSkew, boolean bo3D )
	{
		// Delegates with a target level of 0.
		this.setCameraWithLevel( mLocation, fRotate, fSkew, 0, bo3D );
	}
	
	@Override
	void setCameraWithLevel( LatLng mLocation, float fRotate, float fSkew, float fDestLevel, boolean bo3D )
	{
		// Always animates, over a fixed duration, and marks the action as navigating so each frame
		// also updates the view's center pixel.
		MapAnimation animateAct = new MapAnimation( 10000 );
		animateAct.setGeoCenter( (int)( mLocation.latitude * 1E6 ), (int)( mLocation.longitude * 1E6 ) );
		animateAct.setZoomTo(fDestLevel);
		animateAct.setRotate( fRotate );
		animateAct.setSkew( fSkew );
		animateAct.setParamsSource( this.animationParamsSource );
		animateAct.setNavigating( true );
		animateAct.setDuration( 1000L );	// fix animation speed to 1 sec
		// The focus is the view's center pixel in 3D and its offset point in 2D; the animation
		// listener moves that focus to the view center around each step.
		if ( bo3D)
		{
			animateAct.setFocus( mapView.getCenterPixelX(), mapView.getCenterPixelY() );
		}
		else
		{
			animateAct.setFocus( mapView.getOffsetX(), mapView.getOffsetY() );
		}

		// Any running animation is stopped first, so only the new action is started on the camera.
		mapView.getCamera().stopAnimation();
		mapView.getCamera().startAnimation(animateAct);
	}

	@Override
	float getDistance(LatLng leftUpper, LatLng rightDown)
	{
		float[] metres = new float[1];
		// Location.distanceBetween writes the distance in meters into results[0], and only that
		// value is returned.
		Location.distanceBetween(leftUpper.latitude, leftUpper.longitude, rightDown.latitude, rightDown.longitude, metres);
		return metres[0];
	}
	
	@Override
	public void onSizeChanged( int width, int heigh )
	{
		if ( width != 0 && heigh != 0 )
		{
			if ( geoRefA != null && geoRefB != null )
			{
				return;
			}
			return;
		}
	}
	
	@Override
	void setRenderHandler(Handler handler, Bitmap.Config config)
	{
		mapView.setBitmapCallback(handler, config);
	}
	
	// logo 对齐方式设置
	@Override
	public void setLogoAnchor(int ianchor) 
	{
		mapView.labelLayer.setAnchor(ianchor);
	}

	@Override
	void setLogoMarginLeft(int iPixels) 
	{
		mapView.labelLayer.setLeftOffset(iPixels, context);
	}

	@Override
	void setLogoMarginBottom(int iPixels)
	{
		// The bottom margin also refreshes the camera so the change is redrawn; the left margin
		// does not refresh.
		mapView.labelLayer.setBottomOffset( iPixels , context );
		mapView.getCamera().refresh();
	}
	
	@Override
	String getCityName( LatLng mlatlng )
	{
		// A null point returns null without a lookup; otherwise the controller resolves the city
		// name for the point converted to E6.
		if ( mlatlng == null )
		{
			return null;
		}
		
		GeoPoint geoLoc = MapUtils.toGeoPoint( mlatlng );
		return mapView.getController().getCityName( geoLoc );
	}

	@Override
	void setVisibility(boolean visible) 
	{
		if ( mapView == null )
		{
			return;
		}
		mapView.setOverlayVisible( visible );
	}
	
	@Override//监听地图手势的回调接口
	void setGestureListener( TencentMapGestureListener listner )
	{
		if ( mapView == null )
		{
			return;
		}
		mapView.setGestureListener( listner );
	}
	
	@Override
	void setScaleBarVisible(boolean boVisible)
	{
		if(mapView == null)
		{
			return;
		}
		mapView.setForceTapOverlay( boVisible );
	}

	@Override
	void setMapAnimation(int itype, float frate) 
	{
		if(mapView == null)
		{
			return;
		}
		// Stores the rate for itype on the label layer, then refreshes the camera to redraw.
		mapView.labelLayer.setRate(itype, frate, getContext());
		mapView.getCamera().refresh();//重绘 MapView
	}
	
	@Override
	float getAnimationRate(int itype)
	{
		if(mapView == null)
		{
			return 0.0f;
		}
		
		// Returns 0 when there is no view or no label layer.
		if ( mapView.labelLayer == null )
		{
			return 0.0f;
		}
		else
		{
			return mapView.labelLayer.getRate(itype);
		}
	}

	/**
	 * 设置地图屏幕中心点
	 * 接口中传入的 x，y 是相对控件的比例
	 */
	@Override
	void setScreenCenter(float x,float y)
	{
		if ( mapView == null )
		{
			return;
		}
		
		// Both ratios are clamped to [0, 1]. With a 1080x1920 view, (0.5, 0.75) gives pixel (540,
		// 1440), and (1.4, −0.2) becomes (1, 0), which is pixel (1080, 0).
		if(x < 0)
		{
			x = 0.0f;
		}
		else if(x > 1.0f)
		{
			x = 1;
		}
		
		if(y < 0)
		{
			y = 0.0f;
		}
		else if(y > 1.0f)
		{
			y = 1;
		}
		
		int ix = (int) ( mapView.viewWidth * x);
		int iy = (int) ( mapView.viewHeight*  y);
		mapView.setCenterPixelXY( ix, iy);
		// The ratios are kept on the view, and getZoomForRoute reads them to offset its projection
		// center.
		mapView.centerRatioX = x;
		mapView.centerRatioY = y;
	}
	
	@Override
	void setMapPadding(int padding)
	{
		if(mapView == null)
		{
			return;
		}
		mapView.setExtraPadding( padding );
	}

	@Override
	String getMapVersion()
	{
		return "3.0";
	}

	@Override
	int loadStyle(byte[] data, String city )
	{
		return -1;
	}
	
	@Override
	void setOnCompassClickedListener(TencentMap.OnCompassClickedListener listener)
	{
		if(mapView != null)
		{
			mapView.compassClickListener = listener;
		}
		
	}
	
	///////////////////////////////////////////////////////util functions////////////////////////////////////////////
	public DoublePoint toPixelPoint( GeoPoint p, DoublePoint out )
	{
		// Spherical Mercator at level 20, where the world is 256·2^20 = 268,435,456 pixels wide.
		// Longitude 0 maps to x = 134,217,728 and longitude 180 to the right edge. Here y grows
		// with latitude, with the equator at 134,217,728 and the north above it, unlike screen
		// coordinates.
		double mWorldPixels20 = 256.0 * ( 1 << 20 );	// at zoom level 20
		final double mWorldHalfPixels20 = mWorldPixels20 / 2.0;		//	half map size
		final double mPixelsPerLngDegree20 = mWorldPixels20 / 360.0;	// 	pixels per degree
		final double mPixelsPerLngRadian20 = mWorldPixels20 / (Math.PI * 2.0);  //  pixels per lng radian
		
		double siny = Math.sin( p.getLatitudeE6() / 1e6 * (Math.PI / 180.0) );
	    // Clamping sin(lat) to ±0.9999 keeps the log finite, so latitudes beyond about ±89.2
	    // degrees all map to the same y.
	    siny = Math.min( Math.max( siny, -0.9999 ), 0.9999 );
	   
	    double x = mWorldHalfPixels20 + p.getLongitudeE6() / 1e6 * mPixelsPerLngDegree20;   
	    double y = mWorldHalfPixels20 + Math.log( ( 1 + siny ) / ( 1 - siny ) ) * mPixelsPerLngRadian20 * 0.5;
	    
	    // A supplied out point is filled and returned; otherwise a new point is allocated.
	    if ( out == null ) 
	    {
			out = new DoublePoint();
		}
	    
	    out.set(x, y);
	    
	    return out;
	}

	public float calcZoomForSkewBounds( float fskewAngle, int ipadtop, int ipadbom, LatLng latlngLeftDown, LatLng latlngRightUp )
	{
	    // Fits the two corners horizontally into the full view width and vertically into the view
	    // height minus the top and bottom padding, stretched by 1/cos(skew). With a skew of 60
	    // degrees the usable height doubles.
	    int iMapViewWidth = mapView.viewWidth;
	    int iMapViewHeight = mapView.viewHeight;
	    
	    if ( iMapViewWidth == 0 || iMapViewHeight == 0 )  //view is not ready
	    {
	        return 0.0f;	// never zooming if not ready
	    }
	    
	    if( latlngLeftDown == null || latlngRightUp == null)
	    {
	        return 0.0f;
	    }
	    
	    GeoPoint geoLeftDown = MapUtils.toGeoPoint(latlngLeftDown);
	    GeoPoint geoRightUp = MapUtils.toGeoPoint(latlngRightUp);
	    
	    // Level 20 is fixed to match toPixelPoint's level-20 world pixels; it does not depend on
	    // the controller's max zoom.
	    int iMaxLevel = 20;
	    
	    // center is ignored, only compute zoom level
	    DoublePoint ptLeftUp = toPixelPoint(geoLeftDown, null);
	    DoublePoint ptRightDown = toPixelPoint(geoRightUp, null);
	    
	    // Taking absolute differences makes the result independent of which corner is which.
	    double fWidthDist = ptRightDown.x - ptLeftUp.x;
	    if(fWidthDist < 0)
	    {
	        fWidthDist = Math.abs(fWidthDist);
	    }
	    double fHighDist = ptRightDown.y - ptLeftUp.y;
	    if(fHighDist < 0)
	    {
	        fHighDist = Math.abs(fHighDist);
	    }
	    
	    double fMapScale = 1;
	    fWidthDist *= fMapScale;
	    fHighDist *= fMapScale;    
	    
	    
	    // 这里是最终的地图区域，包括padding，倾斜角
	    int iScreenWidth = iMapViewWidth;
	    int iScreenHigh = iMapViewHeight - ipadtop - ipadbom;
	    // 90 degrees is replaced by 89 so the cosine is never zero; angles close to 90 still
	    // produce very large heights.
	    if(fskewAngle == 90)
	        fskewAngle = 89;
	    iScreenHigh = (int) (iScreenHigh/ Math.cos(fskewAngle * Math.PI / 180));
	    
	    //nip zero's edge case
	    if (iScreenWidth <= 0)
	    {
	        iScreenWidth = 1;
	    }
	    if (iScreenHigh <= 0)
	    {
	        iScreenHigh = 1;
	    }
	    // log2 of the projected span over the screen span gives how many levels below 20 are
	    // needed. For example, 4320 level-20 pixels across 1080 screen pixels gives 2, which is
	    // level 18.
	    double dXRate = Math.log(fWidthDist / iScreenWidth)  / Math.log(2.0);       //log2(x) = log(x) / log(2.0);
	    double dYRate = Math.log(fHighDist /iScreenHigh)  / Math.log(2.0);
	    
	    // Negative rates are clamped to 0, so this variant never returns a level above 20.
	    if(dXRate<0)
	    {
	        dXRate = 0;
	    }
	    
	    if(dYRate < 0)
	    {
	        dYRate = 0;
	    }
	    
	    // maximum as the scale rate
	    double dRate = Math.max(dXRate, dYRate);
	    
	    float fDestiLevel = (float)(iMaxLevel - dRate);
	    return fDestiLevel;
	}

	//计算显示指定范围所需的缩放级别，geoCenter 不为空时输出考虑 padding 后的中心点
	public float calcZoomForBounds( int ipadleft, int ipadright, int ipadtop, int ipadbom, LatLng latlngLeftDown, LatLng latlngRightUp,GeoPoint geoCenter)
	{
	    // Same fit as the skew variant, except that the width also loses the left and right
	    // padding and the rates are not clamped. Bounds smaller than the padded view therefore
	    // give a level above 20: 540 pixels across 1080 gives a rate of −1, which is level 21.
	    int iMapViewWidth = mapView.viewWidth;
	    int iMapViewHeight = mapView.viewHeight;
	    
	    if ( iMapViewWidth == 0 || iMapViewHeight == 0 )  //view is not ready
	    {
	        return 0.0f;	// never zooming if not ready
	    }
	    
	    if( latlngLeftDown == null || latlngRightUp == null)
	    {
	        return 0.0f;
	    }
	    
	    GeoPoint geoLeftDown = MapUtils.toGeoPoint(latlngLeftDown);
	    GeoPoint geoRightUp = MapUtils.toGeoPoint(latlngRightUp);
	    
	    int iMaxLevel = 20;
	    
	    DoublePoint ptLeftUp = toPixelPoint(geoLeftDown, null);
	    DoublePoint ptRightDown = toPixelPoint(geoRightUp, null);
	    
	    double fWidthDist = ptRightDown.x - ptLeftUp.x;
	    if(fWidthDist < 0)
	    {
	        fWidthDist = Math.abs(fWidthDist);
	    }
	    double fHighDist = ptRightDown.y - ptLeftUp.y;
	    if(fHighDist < 0)
	    {
	        fHighDist = Math.abs(fHighDist);
	    }
	    
	    double fMapScale = 1;
	    fWidthDist *= fMapScale;
	    fHighDist *= fMapScale;    
	    
	    
	    // 这里是最终的地图区域，包括padding
	    int iScreenWidth = iMapViewWidth - ipadleft - ipadright;
	    int iScreenHigh = iMapViewHeight - ipadtop - ipadbom;
	    
	    //nip zero's edge case     
	    if (iScreenWidth <= 0)
	    {
	        iScreenWidth = 1;
	    }
	    
	    if(iScreenHigh <= 0)
	    {
	        iScreenHigh = 1;
	    }
	    
	    // Equal corners give log(0) = −infinity on that axis, so the other axis decides the rate;
	    // if both spans are zero, the level comes out as +infinity.
	    double dXRate = Math.log(fWidthDist / iScreenWidth)  / Math.log(2.0);       //log2(x) = log(x) / log(2.0);
	    double dYRate = Math.log(fHighDist /iScreenHigh)  / Math.log(2.0);
	    
	    // maximum as the scale rate
	    double dRate = Math.max(dXRate, dYRate);
	    
	    float fDestiLevel = (float)(iMaxLevel - dRate);
	    
	    if ( geoCenter != null )
	    {
	    	// The starting center is the arithmetic midpoint of the corner degrees, not the
	    	// projected midpoint.
	    	double dlat = (latlngLeftDown.latitude + latlngRightUp.latitude) / 2;
	    	double dlong = (latlngLeftDown.longitude + latlngRightUp.longitude) /2;
	    	
	    	LatLng mlatlngOrignal = new LatLng(dlat, dlong);
			
	    	//padding 引起的中心偏移
	    	int iWidthPixelTran = ipadright - ipadleft;
	    	// The center moves by half the padding difference, converted from screen pixels to
	    	// level-20 pixels by 2^dRate. With left 100, right 0 and dRate 2, x moves by −100·4/2
	    	// = −200, shifting the center west. More top than bottom padding raises y, which moves
	    	// the center north because y grows northward.
	    	int iHighPixelTran = ipadtop - ipadbom;
	    	
	    	double dWidthDistTran = iWidthPixelTran * Math.pow(2, dRate) / 2;
			double dHighDistTran = iHighPixelTran * Math.pow(2, dRate) / 2;
			
			GeoPoint geoOrigi = MapUtils.toGeoPoint(mlatlngOrignal);
			DoublePoint dPtPixel = toPixelPoint(geoOrigi, null);
			dPtPixel.x += dWidthDistTran; // x 移动
			dPtPixel.y += dHighDistTran; //y 移动
			// Converts back through pixelToGeo and copies the result into the caller's geoCenter.
			GeoPoint geoTemCenter =pixelToGeo(dPtPixel, null);
			geoCenter.setLatitudeE6(geoTemCenter.getLatitudeE6());
			geoCenter.setLongitudeE6(geoTemCenter.getLongitudeE6());
	    }
	    return fDestiLevel;
	}
	
	/********************************************************* 
	 * @desc 逆向计算经纬度，利用投影公式
	 * @param pixelP 20级世界像素坐标
	 * @return GeoPoint 经纬度坐标
	 *********************************************************/
	private GeoPoint pixelToGeo( DoublePoint pixelP, GeoPoint out )
	{
		double mWorldPixels20 = 256.0 * ( 1 << 20 );	// at zoom level 20
		final double mWorldHalfPixels20 = mWorldPixels20 / 2.0;		//	half map size
		final double mPixelsPerLngDegree20 = mWorldPixels20 / 360.0;	// 	pixels per degree
		final double mPixelsPerLngRadian20 = mWorldPixels20 / (Math.PI * 2.0);  //  pixels per lng radian
		
	    // Inverts toPixelPoint: longitude is linear in x, and with power = e^(2(y − half)/R) the
	    // latitude is asin((power − 1)/(power + 1)). y = half gives power 1, which is latitude 0.
	    double lon = (pixelP.x - mWorldHalfPixels20) / mPixelsPerLngDegree20;
	    double power = Math.pow(Math.E, (pixelP.y - mWorldHalfPixels20) / 0.5 / mPixelsPerLngRadian20);
	    double lat = (Math.asin(1 - 2 / (power + 1)) * 180 / Math.PI);

	    if ( out == null )
	    {
	    	out = new GeoPoint(0, 0);
	    }
	    // The E6 casts truncate toward zero.
	    out.setLatitudeE6((int) ((lat * 1E6)));
	    out.setLongitudeE6((int) (lon * 1E6));
	    
	    return out;

	}

	@Override  
	float getZoomForBounds( LatLngBounds bound, float skewangle, int topPadding, boolean bo3d )
	{
		
		if ( bound == null )
		{
			return 0;
		}
		
		//get pixel y 
		int inavifiy = 0;
		// The anchor row is the center pixel in 3D or the offset row in 2D, and every row below it
		// counts as bottom padding. A view height of 1920 with an anchor at 1400 gives 520. In 2D
		// the skew is also forced to 0.
		if ( bo3d )
		{
			inavifiy = mapView.getCenterPixelY();
		}
		else
		{
			inavifiy = mapView.getOffsetY();
		}
		
		if ( !bo3d )  //2D
		{
			skewangle = 0;  //refresh the angle if 2d
		}
		
		// A negative anchor row is replaced by the middle row.
		if ( inavifiy < 0 )  //非法值
		{
			inavifiy = mapView.viewHeight / 2;
		}
		
	    return calcZoomForSkewBounds(skewangle, topPadding, mapView.viewHeight - inavifiy, bound.southwest, bound.northeast );
	}

	/**
	 * @desc 将给定的两个点保持在可见区内放到最大的缩放级别，
	 * 并返回相应级别值
	 */
	@Override
	float getZoomForRoute( LatLng currentPos, LatLng nextPos, float skewangle, float rotateangle, int topPadding, boolean bo3d )
	{
		if ( currentPos == null || nextPos == null )
		{
			return 0.0f;
		}
		
	    // Starts from the level that fits both points above the anchor row. It then refines that
	    // level by projecting nextPos with the camera centered on currentPos at the given rotation
	    // and skew.
	    LatLngBounds.Builder boundbuilder = new LatLngBounds.Builder();
	    boundbuilder.include( currentPos );
	    boundbuilder.include( nextPos );
	    
	    int inavifiy = 0;
		if ( bo3d )
		{
			inavifiy = mapView.getCenterPixelY();
		}
		else
		{
			inavifiy = mapView.getOffsetY();
		}
		
		if ( !bo3d )  //2D
		{
			skewangle = 0;  //refresh the angle if 2d
		}
		
		if ( inavifiy < 0 )  //非法值
		{
			inavifiy = mapView.viewHeight / 2;
		}
		
	    float fOriginalLevle = calcZoomForSkewBounds( skewangle, topPadding, mapView.viewHeight - inavifiy, boundbuilder.build().southwest, boundbuilder.build().northeast);
	    
	    int late6 = (int)(currentPos.latitude * 1E6);
		int lnge6 = (int)(currentPos.longitude * 1E6);
	    
	    // The state obtained from the camera has its center, rotation, skew, center ratio and
	    // scale overwritten in this method.
	    MapState mapParam = mapView.getCamera().getMapState();
	    mapParam.setGeoCenter(late6, lnge6);
	    mapParam.setRotate(rotateangle);
	    mapParam.setSkew(skewangle);
				
		MapMath projection = new MapMath( mapParam, mapView.getMapContext() );
	    
	    float maxLevel = mapView.getController().getMaxZoom();
	    float minLevel = mapView.getController().getMinZoom();
	    int imapwidth = mapView.viewWidth;
	    int imaphigh = mapView.viewHeight;
	    
	    GeoPoint geoNext = new GeoPoint((int)(nextPos.latitude * 1E6), (int)(nextPos.longitude * 1E6));
	    DoublePoint douPt = null;
	    float fImproveLevel =  fOriginalLevle;
	    // The center ratio is passed as an offset from the middle, so 0.5 gives 0 and 0.75 gives
	    // 0.25.
	    mapParam.setCenterRatio( mapView.centerRatioX - 0.5f, mapView.centerRatioY - 0.5f );
	    
	    float fLevelSpan = mapView.getController().getMaxZoom() - fImproveLevel;
		double targetScale = 1 / Math.pow(2, fLevelSpan);
		mapParam.setScale( (float)targetScale );
	    douPt = projection.toScreenLocation(geoNext);
	    boolean boInsideOriginal = false;
	    // Inside means strictly within the view width and strictly between topPadding and the view
	    // bottom.
	    if((douPt.x>0) && (douPt.x < imapwidth) && (douPt.y >topPadding) && (douPt.y<imaphigh))
	    {
	    	boInsideOriginal = true;
	    }
	    // 以 0.1 级为步长调整，直到下一个点进出可见区的状态发生变化
	    while( true )
	    {
	    	if( fImproveLevel >= maxLevel )
	    	{			
		    	return maxLevel; 
		    }
	    	if( fImproveLevel <= minLevel )
	    	{
	    		return minLevel;
	    	}
	    	if( boInsideOriginal )  //放大
	    	{
	    		fImproveLevel += 0.1;
	    	}
	    	else    //缩小
	    	{
	    		fImproveLevel -= 0.1;
	    	}
	    	
	    	//设置级别
	    	fLevelSpan = mapView.getController().getMaxZoom() - fImproveLevel;
			targetScale = 1 / Math.pow(2, fLevelSpan);
			mapParam.setScale( (float)targetScale );
	    	douPt = projection.toScreenLocation(geoNext);
	    	
	    	boolean insideNow = false;
		    if((douPt.x>0) && (douPt.x < imapwidth) && (douPt.y >topPadding) && (douPt.y<imaphigh))
		    {
		    	insideNow = true;
		    }
		    
		    if( insideNow == boInsideOriginal )
		    {
		    	continue;
		    }
		    else
		    {
		    	return fImproveLevel;
		    }
	    }
	}
	
	@Override
	float getZoomForPaddedBounds( int ipadleft, int ipadright, int ipadtop, int ipadbom, LatLng latlngLeftDown, LatLng latlngRightUp, LatLng mapCenter )
	{
		GeoPoint geoNewCenter = new GeoPoint();
		// When mapCenter is given, the padding-adjusted center is written into its fields. For an
		// unsized view the level is 0 and calcZoomForBounds leaves geoNewCenter unfilled.
		float fzoomLevel = calcZoomForBounds( ipadleft, ipadright, ipadtop, ipadbom, latlngLeftDown, latlngRightUp, geoNewCenter);
		
		if(mapCenter != null)
		{
			mapCenter.latitude = geoNewCenter.getLatitudeE6() / 1E6;
			mapCenter.longitude = geoNewCenter.getLongitudeE6() / 1E6;
		}
		
		return fzoomLevel;
	}
	
	// compass offset，x，y 是相对控件的比例
	@Override
	void setCompassOffset( float x, float y)
	{
		if(mapView == null)
		{
			return;
		}
		// Same clamping and ratio-to-pixel conversion as setScreenCenter, with the ratios stored
		// on the view as the compass ratios.
		if(x < 0)
		{
			x = 0.0f;
		}
		else if(x > 1.0f)
		{
			x = 1;
		}
		
		if(y < 0)
		{
			y = 0.0f;
		}
		else if(y > 1.0f)
		{
			y = 1;
		}
		
		int ix = (int) ( mapView.viewWidth * x);
		int iy = (int) ( mapView.viewHeight*  y);
		mapView.setOffsetXY( ix, iy);
		mapView.compassRatioX = x;
		mapView.compassRatioY = y;
	}

	@Override  //设置 底图水印的 偏移 
	void setLogoOffset( float xratio, float yratio)
	{
		if (mapView == null)
		{
			return;
		}
		
		mapView.getCamera().setOffsetRatio(xratio, yratio, 0);
		
	}

	public void setOnTop( boolean isOnTop )
	{
		mapView.setZOrderMediaOverlay(isOnTop);
	}
	
	///////////////////////////////////////////////////////util functions END ////////////////////////////////////////////
	@Override
	void animateCameraWithLevel( LatLng mLocation, float fRotate, float fSkew, float fDestLevel, boolean bo3d )
	{
		// Same navigation animation as setCameraWithLevel but with no focus set, so the animation
		// listener skips both focus shifts.
		MapAnimation animateAct = new MapAnimation( 10000 );
		animateAct.setGeoCenter( (int)( mLocation.latitude * 1E6 ), (int)( mLocation.longitude * 1E6 ) );
		animateAct.setZoomTo(fDestLevel);
		animateAct.setRotate( fRotate );
		animateAct.setSkew( fSkew );
		animateAct.setParamsSource( this.animationParamsSource );
		animateAct.setNavigating( true );
		animateAct.setDuration( 1000L );	// fix animation speed to 1 sec

		mapView.getCamera().stopAnimation();	/// 停掉之前的
		mapView.getCamera().startAnimation(animateAct);	/// 开始播放 动画
	}

	@Override
	void onStop()
	{
	}

	@Override
	void onPause()
	{
		mapView.onPause();
		// Pausing also pauses the shared engine for every controller.
		mapEngine.pause();
	}
	
	public void setUse2DStyle( boolean use2dStyle )
	{
		mapView.set2DStyle( use2dStyle );
	}
	
	@Override
	void setOnMapLoadedCallback(TencentMap.OnMapLoadedCallback callback)
	{
		mapView.mapLoadedCallback = callback;
	}
	
	public float getZoomLevel()
	{
		// Integer camera level plus log2 of the camera's scale ratio: level 15 with ratio 2 gives
		// 16, and with ratio 0.5 gives 14.
		float fZoom = mapView.getCamera().getZoomLevel();
		double dglScale = mapView.getCamera().getScaleRatio();
		fZoom += Math.log( dglScale ) / Math.log(2.0);
		return fZoom;
	}
	
	/**
	 * 地图静止时通知相机变化结束和地图加载完成
	 */
	private CameraIdleListener cameraChangeListener = new CameraIdleListener()
	{
		@Override
		public void onCameraIdle()
		{
			// On every idle the change listener receives the current position. The load callback
			// is cleared after the check, so it fires at most once after each time it is set.
			if ( mapView.cameraChangeListener != null )
			{
				CameraPosition cameraposition = getCameraPosition();
				mapView.cameraChangeListener.onCameraChangeFinished(cameraposition);
			}
			if ( mapView.mapLoadedCallback != null )
			{
				mapView.mapLoadedCallback.onMapLoaded();
			}
			mapView.mapLoadedCallback = null;
		}
	};
	
	/**
	 * Implemented by layoutReadyCallback, which moveToBounds and moveToBoundsWithPadding hand to
	 * the view through setUpdateCallback.
	 */
	public static interface UpdateCallback
	{
		void onUpdate();
	}
	
}
