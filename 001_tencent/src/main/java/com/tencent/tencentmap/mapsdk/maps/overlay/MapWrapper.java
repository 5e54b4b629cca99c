/*
 * Implements TencentMap by forwarding each call to a MapDelegate and to helpers built over that
 * delegate's view: polylines, polygons, circles and heat overlays go to their controllers, markers
 * to a MarkerProxy handed in later, and the my-location layer is built on that proxy and the
 * circle controller. Apart from getProjection, each method that uses the delegate checks it first
 * and, once release has dropped it, returns a fixed fallback: null, -1, 0, false or an empty
 * string. Screenshots use a main-thread Handler registered as render handler plus a one-shot
 * callback field. Call setMarkerProxy before marker or my-location calls, and setLocationSource
 * before enabling my-location.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.tencent.tencentmap.mapsdk.maps.CameraUpdate;
import com.tencent.tencentmap.mapsdk.maps.LocationSource;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.UiSettings;
import com.tencent.tencentmap.mapsdk.maps.engine.CircleController;
import com.tencent.tencentmap.mapsdk.maps.engine.MapCircleDelegate;
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.tencent.tencentmap.mapsdk.maps.model.Circle;
import com.tencent.tencentmap.mapsdk.maps.model.CircleOptions;
import com.tencent.tencentmap.mapsdk.maps.model.HeatOverlay;
import com.tencent.tencentmap.mapsdk.maps.model.HeatOverlayOptions;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.LatLngBounds;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions;
import com.tencent.tencentmap.mapsdk.maps.model.Polygon;
import com.tencent.tencentmap.mapsdk.maps.model.PolygonOptions;
import com.tencent.tencentmap.mapsdk.maps.model.Polyline;
import com.tencent.tencentmap.mapsdk.maps.model.PolylineOptions;
import com.tencent.tencentmap.mapsdk.maps.model.TencentMapGestureListener;

/**
 * 地图操作集合类
 */
public class MapWrapper implements TencentMap {

    /**
     * Also the projection: getProjection returns this same object cast to Projection2.
     */
    private MapDelegate delegate = null;
    /**
     * One-shot: set by requestScreenShot and cleared by the handler after the first frame it
     * receives, so a later request overwrites any callback still pending.
     */
    private TencentMap.ScreenShotReadyCallback screenShotCallback = null;
    private MarkerProxy markerProxy = null;
    /**
     * Bound to the main looper, so the callback runs on the main thread whatever thread the engine
     * posts from.
     */
    private Handler screenShotHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (null != msg) {
                // Only what 0 carries a frame, with the Bitmap in obj; other messages are ignored.
                // The callback is cleared even when already null, and the handler stays
                // registered, so later frames are dropped until a new request sets a callback.
                if (msg.what == 0) {
                    if (null != screenShotCallback) {
                        Bitmap bmp = (Bitmap) msg.obj;
                        screenShotCallback.onScreenShotReady(bmp);
                    }
                    screenShotCallback = null;
                }
            }
        }
    };

    /**
     * The shapes' controllers, over the map's view: each shape goes to its controller's delegate.
     */
    private PolylineController polylineController = null;
    private PolygonController polygonController = null;
    /**
     * Shared with the my-location layer, which draws its accuracy circle through it.
     */
    private CircleController circleController = null;
    private HeatOverlayManager heatOverlayManager = null;
    /**
     * Null when constructed with a null delegate, and getUiSettings then returns null.
     */
    private MapUiSettings uiSettings = null;
    /**
     * The my-location layer, made once the markers' proxy is handed over, as it puts a marker.
     */
    private MyLocationDelegate myLocation = null;
    /**
     * Public front over myLocation; stays null, and the my-location methods do nothing, until
     * setMarkerProxy runs with a delegate present.
     */
    private LocationWrapper locationWrapper = null;

    /**
     * 参数带MapDelegate
     * @param delegate
     */
    public MapWrapper(MapDelegate delegate) {
        this.delegate = delegate;
        // With a null delegate none of the helpers is built; the delegate checks in each method
        // keep them from being reached.
        if (null != delegate) {
            View view = delegate.getMapView();
            // All helpers share the engine's single view; the heat manager and the UI settings
            // both cast it to OverlayMapView, which throws for any other view type.
            polylineController = new PolylineController(new MapPolylineDelegate(view));
            polygonController = new PolygonController(new MapPolygonDelegate(view));
            circleController = new CircleController(new MapCircleDelegate(view));
            heatOverlayManager = new HeatOverlayManager(view);
            uiSettings = new MapUiSettings((OverlayMapView) view);
        }
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final void setUse2DStyle(boolean use2DStyle) {
        if (null != delegate) {
            delegate.setUse2DStyle(use2DStyle);
        }
    }

    public final Polyline addPolyline(PolylineOptions options) {
        if (null == delegate) {
            return null;
        }
        // The check is on the delegate, not the controller: after release the controller still
        // exists but is no longer reached.
        return polylineController.addPolyline(options);
    }

    public final void setOnPolylineClickListener(TencentMap.OnPolylineClickListener l) {
        if (null == delegate) {
            return;
        }
        // Set on the polyline controller rather than on the delegate.
        polylineController.setClickListener(l);
    }

    public final Polygon addPolygon(PolygonOptions options) {
        if (null == delegate) {
            return null;
        }
        return polygonController.addPolygon(options);
    }

    public final Circle addCircle(CircleOptions options) {
        if (null == delegate) {
            return null;
        }
        return circleController.addCircle(options);
    }

    public final HeatOverlay addHeatOverlay(HeatOverlayOptions options) {
        if (null == delegate) {
            return null;
        }
        // The manager keeps one heat overlay, so each call here replaces the previous one.
        return heatOverlayManager.addHeatOverlay(options);
    }

    public void release() {
        // Only the delegate is dropped; controllers, the marker proxy and the location wrapper are
        // kept, so addMarker, setInfoWindowAdapter, setOnMarkerDragListener and the my-location
        // methods, which test their own fields, still act after release.
        if (null != delegate) {
            delegate = null;
        }
    }

    /**
     * 获取相机对象
     * @return
     */
    public CameraPosition getCameraPosition() {
        if (null == delegate) {
            return null;
        }

        return delegate.getCameraPosition();
    }

    /**
     * The proxy of the map's markers, handed over by the map view that made them.
     */
    public void setMarkerProxy(MarkerProxy proxy) {
        // The proxy is stored even without a delegate, but the location layer needs the view's
        // Context and is built only when a delegate is present. Each call builds a fresh layer and
        // wrapper; a source or change listener set on the previous layer is not carried over.
        markerProxy = proxy;
        if (null != delegate) {
            myLocation = new MyLocationDelegate(proxy, circleController, delegate.getMapView().getContext());
            locationWrapper = new LocationWrapper(myLocation);
        }
    }

    public final void setLocationSource(LocationSource source) {
        // Ignored until setMarkerProxy has built the location wrapper.
        if (null != locationWrapper) {
            locationWrapper.setLocationSource(source);
        }
    }

    /**
     * On: the location source is started, and each fix it gives puts the location marker and its
     * accuracy circle on the map. Off: the source is stopped and forgotten, the marker and circle
     * are gone.
     */
    public final void setMyLocationEnabled(boolean enabled) {
        if (null == locationWrapper) {
            return;
        }
        if (enabled) {
            // Needs a source set beforehand; because disabling forgets it, re-enabling takes
            // another setLocationSource call.
            locationWrapper.activate();
        } else {
            locationWrapper.deactivate();
        }
    }

    public final boolean isMyLocationEnabled() {
        // False until setMarkerProxy has built the layer, then whatever the layer reports; a layer
        // that never had a source never reports true.
        return null != locationWrapper && locationWrapper.isActivated();
    }

    public final Location getMyLocation() {
        // The layer hands back a copy of its last fix, or null before the first fix.
        return null == locationWrapper ? null : locationWrapper.getLocation();
    }

    public final void setOnMyLocationChangeListener(TencentMap.OnMyLocationChangeListener listener) {
        // Set on the layer directly rather than through the wrapper; the listener receives each
        // fix after the marker and circle have moved, and is lost if setMarkerProxy builds a new
        // layer.
        if (null != myLocation) {
            myLocation.setOnMyLocationChangeListener(listener);
        }
    }

    /**
     * A marker made from the options; null once the markers are gone.
     */
    public final Marker addMarker(MarkerOptions options) {
        // Null without a proxy even while the map itself is live; the proxy is passed as its own
        // second argument.
        return markerProxy == null ? null : markerProxy.addMarker(options, markerProxy);
    }

    public final void setInfoWindowAdapter(TencentMap.InfoWindowAdapter adapter) {
        if (markerProxy != null) {
            // Marker settings go to the proxy and are dropped without notice before
            // setMarkerProxy.
            markerProxy.setInfoWindowAdapter(adapter);
        }
    }

    public final void setOnMarkerDragListener(TencentMap.OnMarkerDragListener listener) {
        if (markerProxy != null) {
            markerProxy.setOnMarkerDragListener(listener);
        }
    }

    /**
     * The map's projection between screen points and LatLng; null once released.
     */
    public Projection2 getProjection() {
        // A delegate that does not also implement Projection2 makes this cast throw
        // ClassCastException.
        return (Projection2) delegate;
    }

    /**
     * 获取地图支持的最小级别
     * @return
     */
    public final float getMinZoomLevel() {
        // Returns -1 once released, so callers can test for it before using the level.
        if (null == delegate) {
            return -1;
        }
        return delegate.getMinZoomLevel();
    }

    /**
     * 获取地图的最大级别
     * @return
     */
    public final float getMaxZoomLevel() {
        if (null == delegate) {
            return -1;
        }
        return delegate.getMaxZoomLevel();
    }

    /**
     * 移动地图
     * @param update
     */
    public final void moveCamera(CameraUpdate update) {
        if (null == delegate) {
            return;
        }
        delegate.moveCamera(update);
    }

    /**
     * 调整相机状态值
     * @param loc  LatLng经纬度坐标对象
     * @param br 地图旋转角度
     * @param sk 地图倾斜角度
     * @param is3D 是否3D
     */
    public final void setCamera(LatLng loc, float br, float sk, boolean is3D) {
        if (null == delegate) {
            return;
        }
        delegate.setCamera(loc, br, sk, is3D);
    }

    /**
     * 设置相机状态值
     * @param loc 地图中心点
     * @param br 地图旋转角度
     * @param sk 地图倾斜角度
     * @param lev 地图级别值
     * @param is3D 是否3D
     */
    public final void setCameraWithLevel(LatLng loc, float br, float sk, float lev, boolean is3D) {
        if (null == delegate) {
            return;
        }
        delegate.setCameraWithLevel(loc, br, sk, lev, is3D);
    }

    /**
     * 相机状态值改变并执行动画
     * @param loc 地图中心点
     * @param br 地图旋转角度
     * @param sk 地图倾斜角度
     * @param lev 地图级别值
     * @param is3D 是否3D
     */
    public final void animateCameraWithLevel(LatLng loc, float br, float sk, float lev, boolean is3D) {
        if (null == delegate) {
            return;
        }
        delegate.animateCameraWithLevel(loc, br, sk, lev, is3D);
    }

    /**
     * 使用CameraUpdate对象执行动画
     * @param update CameraUpdate对象
     * @param duration 时间值
     * @param callback 回调函数
     */
    public final void animateCamera(CameraUpdate update, long duration, final TencentMap.CancelableCallback callback) {
        if (null == delegate) {
            return;
        }
        // The callback goes to the delegate as is; when released, this method returns without ever
        // invoking it.
        delegate.animateCamera(update, duration, callback);
    }

    /**
     * 计算两个点的距离
     * @param l1 点一
     * @param l2 点二
     * @return
     */
    public final float getDistance(LatLng l1, LatLng l2) {
        if (null == delegate) {
            return -1;
        }
        return delegate.getDistance(l1, l2);
    }

    /**
     * 清除动画
     */
    public final void clearAnimation() {
        if (null == delegate) {
            return;
        }
        delegate.clearAnimation();
    }

    /**
     * 设置地图显示类型
     * @param v 地图显示类型
     */
    public final void setMapType(int v) {
        if (null == delegate) {
            return;
        }
        delegate.setMapType(v);
    }

    /**
     * 获取地图的显示类型
     * @return  返回地图显示类型
     */
    public final int getMapType() {
        if (null == delegate) {
            return -1;
        }
        return delegate.getMapType();
    }

    /**
     * 启用或者关闭显示路况
     * @param v true或者false
     */
    public final void setTrafficEnabled(boolean v) {
        if (null == delegate) {
            return;
        }
        delegate.setTrafficEnabled(v);
    }

    /**
     * 加载并使用用户自定义的地图样式
     * @param data
     * @param city
     */
    public final int loadStyle(byte[] data, String city) {
        // -1 after release; otherwise the delegate's int result is returned unchanged.
        if (null == delegate) {
            return -1;
        }
        return delegate.loadStyle(data, city);
    }

    /**
     * 判断当前mapview地图是否启用路况信息
     * @return
     */
    public final boolean isTrafficEnabled() {
        if (null == delegate) {
            return false;
        }
        return delegate.isTrafficEnabled();
    }

    /**
     * 设置地图点击事件回调接口对象
     * @param l
     */
    public final void setOnMapClickListener(TencentMap.OnMapClickListener l) {
        if (null == delegate) {
            return;
        }
        delegate.setOnMapClickListener(l);
    }

    /**
     * 设置地图长按事件回调接口对象
     * @param l
     */
    public final void setOnMapLongClickListener(TencentMap.OnMapLongClickListener l) {
        if (null == delegate) {
            return;
        }
        delegate.setOnMapLongClickListener(l);
    }

    /**
     * 设置Marker点击事件回调接口对象
     * @param l
     */
    public final void setOnMarkerClickListener(TencentMap.OnMarkerClickListener l) {
        if (null == delegate) {
            return;
        }
        delegate.setOnMarkerClickListener(l);
    }

    /**
     * 设置InfoWindow点击事件回调接口对象
     * @param l
     */
    public final void setOnInfoWindowClickListener(TencentMap.OnInfoWindowClickListener l) {
        if (null == delegate) {
            return;
        }
        delegate.setOnInfoWindowClickListener(l);
    }

    /**
     * 设置地图移动事件监听接口
     * @param l
     */
    public final void setOnCameraChangeListener(TencentMap.OnCameraChangeListener l) {
        if (null == delegate) {
            return;
        }
        delegate.setOnCameraChangeListener(l);
    }

    /**
     * 对应Activity的onStart()方法
     */
    public void onStart() {
        // Lifecycle calls are forwarded one-to-one; only onDestroy adds work of its own.
        if (null == delegate) {
            return;
        }
        delegate.onStart();
    }

    /**
     * 对应Activity的onResume()方法
     */
    public void onResume() {
        if (null == delegate) {
            return;
        }
        delegate.onResume();
    }

    /**
     * 对应Activity的onPause()方法
     */
    public void onPause() {
        if (null == delegate) {
            return;
        }
        delegate.onPause();
    }

    /**
     * 对应Activity的onStop()方法
     */
    public void onStop() {
        if (null == delegate) {
            return;
        }
        delegate.onStop();
    }

    /**
     * 对应Activty的onRestart()方法
     */
    public void onRestart() {
        if (null == delegate) {
            return;
        }
        delegate.onRestart();
    }

    /**
     * 对应Activity的onDestroy()方法
     */
    public void onDestroy() {
        if (null == delegate) {
            return;
        }
        // The my-location layer is torn down first, stopping any active source and removing its
        // marker and circle while the engine still exists; the delegate itself is not released
        // here.
        if (null != myLocation) {
            myLocation.destroy();
        }
        delegate.onDestroy();
    }

    /**
     * 设置渲染完成回调
     * @param renderHandler
     */
    public void setRenderHandler(Handler renderHandler, Bitmap.Config config) {
        if (null == delegate) {
            return;
        }
        delegate.setRenderHandler(renderHandler, config);
    }

    /**
     * 设置地图的动画效果
     * @param flag 动画类型
     * @param value 动画值
     */
    public void setMapAnimation(int flag, float value) {
        if (null == delegate) {
            return;
        }

        delegate.setMapAnimation(flag, value);
    }

    public float getAnimationRate(int flag) {
        if (null == delegate) {
            // 0 when released, as for the zoom-fitting methods below.
            return 0;
        }

        return delegate.getAnimationRate(flag);
    }

    public void setLogoAnchor(int anchor) {
        if (null == delegate) {
            return;
        }

        delegate.setLogoAnchor(anchor);
    }

    public final void setVisibility(boolean visible) {
        if (null == delegate) {
            return;
        }

        delegate.setVisibility(visible);
    }

    public final void setLogoMarginLeft(int marginLeft) {
        if (null == delegate) {
            return;
        }

        delegate.setLogoMarginLeft(marginLeft);
    }

    public final void setLogoMarginBottom(int marginBottom) {
        if (null == delegate) {
            return;
        }

        delegate.setLogoMarginBottom(marginBottom);
    }

    public final String getCityName(LatLng loc) {
        if (null == delegate) {
            return null;
        }

        return delegate.getCityName(loc);
    }

    public final void setGestureListener(TencentMapGestureListener listener) {
        if (null == delegate) {
            return;
        }
        this.delegate.setGestureListener(listener);
    }

    public final void setScaleBarVisible(boolean visible) {
        if (null == delegate) {
            return;
        }

        delegate.setScaleBarVisible(visible);
    }

    public void setMapPadding(int bottomPadding) {
        if (null == delegate) {
            return;
        }

        delegate.setMapPadding(bottomPadding);
    }

    public float getZoomForPaddedBounds(int left, int right, int top, int bottom, LatLng sw, LatLng ne, LatLng center) {
        // 0 when released; otherwise the four paddings go to the delegate together with the two
        // bounds corners and the centre.
        if (null == delegate) {
            return 0;
        }

        return delegate.getZoomForPaddedBounds(left, right, top, bottom, sw, ne, center);
    }

    public float getZoomForBounds(LatLngBounds bounds, float aimSkew, int offsetY, boolean is3D) {
        if (null == delegate) {
            return 0;
        }

        return delegate.getZoomForBounds(bounds, aimSkew, offsetY, is3D);
    }

    public float getZoomForRoute(LatLng start, LatLng end, float aimSkew, float bearing, int offsetY, boolean is3D) {
        if (null == delegate) {
            return 0;
        }

        return delegate.getZoomForRoute(start, end, aimSkew, bearing, offsetY, is3D);
    }

    public void setScreenCenter(float x, float y) {
        if (null == delegate) {
            return;
        }

        delegate.setScreenCenter(x, y);
    }

    public void setCompassOffset(float x, float y) {
        if (null == delegate) {
            return;
        }

        delegate.setCompassOffset(x, y);
    }

    public void setLogoOffset(float x, float y) {
        if (null == delegate) {
            return;
        }

        delegate.setLogoOffset(x, y);
    }

    public String getMapVersion() {
        if (null == delegate) {
            // An empty string, not null, when released.
            return "";
        }

        return delegate.getMapVersion();
    }

    public final void setOnCompassClickedListener(final TencentMap.OnCompassClickedListener l) {
        if (null != delegate) {
            delegate.setOnCompassClickedListener(l);
        }
    }

    public void requestScreenShot(TencentMap.ScreenShotReadyCallback callback, Bitmap.Config config) {
        if (null == delegate) {
            return;
        }

        // A newer request replaces any callback still pending, so only the latest caller is
        // answered; the bitmap config is handed to the delegate together with the handler.
        screenShotCallback = callback;
        setRenderHandler(screenShotHandler, config);
    }

    public void setOnMapLoadedCallback(TencentMap.OnMapLoadedCallback callback) {
        if (null != delegate) {
            delegate.setOnMapLoadedCallback(callback);
        }
    }
}
