package com.tencent.tencentmap.mapsdk.maps.engine;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tencent.tencentmap.mapsdk.maps.CameraUpdate;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.LatLngBounds;
import com.tencent.tencentmap.mapsdk.maps.model.TencentMapGestureListener;

/**
 * 封装了{@link TencentMap}接口操作的类
 */
public class TencentMapWrapper {

    /**
     * 持有的代理对象
     */
    private MapDelegate delegate = null;

    /**
     * Only one screenshot callback is held at a time. A second takeScreenShot before delivery
     * replaces the first, and the first never fires.
     */
    private TencentMap.ScreenShotReadyCallback screenShotCallback = null;
    // 在主线程中把截屏结果交给回调
    private Handler screenShotHandler = new Handler(Looper.getMainLooper()){

    @Override
    public void handleMessage(Message msg)
    {
        // Only messages with what == 0 are handled. Others are dropped and leave the pending
        // callback in place.
        if(msg == null || msg.what != 0)
        {
            return;
        }
        if(screenShotCallback != null) {
            Bitmap bmp = (Bitmap)msg.obj;
            // This runs on the main thread because the handler uses the main looper. msg.obj is
            // passed on as is, null included.
            screenShotCallback.onScreenShotReady(bmp);
        }
        // The callback is cleared after one message, so each takeScreenShot gets at most one call.
        // Later frames sent here are dropped.
        screenShotCallback = null;
    }
    };
    /**
     * 构造函数
     * 
     * @param delegate 代理对象 {@link MapDelegate}
     */
    public TencentMapWrapper(MapDelegate delegate) {
        // A null delegate turns every method into a no-op. Getters then return their fallback
        // values.
        this.delegate = delegate;
    }

    /**
     * 释放<br>
     * <b> 功能 </b>释放<br>
     */
    public void release() {
        // After release, getters return fallbacks: null, -1, 0.0f, false or "".
        if (delegate != null) {
            delegate = null;
        }
    }
    
    // ========================================================================
    //
    // 相机操作
    //
    /**
     * 返回地图当前状态下的摄像头位置<br>
     * <b> 功能 </b>返回地图当前状态下的摄像头位置<br>
     * 
     * @return 摄像头位置 {@link CameraPosition}
     */
    public CameraPosition getCameraPosition() {
        // Null means the wrapper has been released.
        if (delegate == null) {
            return null;
        }
        return delegate.getCameraPosition();
    }

    /**
     * 地图支持的最小缩放级别<br>
     * <b> 功能 </b>地图支持的最小缩放级别<br>
     * 
     * @return 地图支持的最小缩放级别
     */
    public final float getMinZoomLevel() {
        if (delegate == null) {
            // -1 marks "no delegate" and is not a real zoom level.
            return -1;
        }
        return delegate.getMinZoomLevel();
    }

    /**
     * 地图支持的最大缩放级别<br>
     * <b> 功能 </b>地图支持的最大缩放级别<br>
     * 
     * @return 地图支持的最大缩放级别
     */
    public final float getMaxZoomLevel() {
        if (delegate == null) {
            return -1;
        }
        return delegate.getMaxZoomLevel();
    }
    
    /**
     * 移动地图视角到指定摄像机位置<br>
     * <b> 功能 </b>移动地图视角到指定摄像机位置<br>
     * 
     * @param cameraupdate 地图位置封装类 {@link CameraUpdate}
     */
    public final void moveCamera(CameraUpdate cameraupdate) {
        if (delegate == null) {
            return;
        }
        delegate.moveCamera(cameraupdate);
    }

    /**
     * 设置 摄像机位置<br>
     * <b> 功能：</b>设置摄像机位置<br>
     * 
     * @param location 目标位置
     * @param rotate 目标位置的方向
     * @param title 目标位置的倾角
     * @param isPerspective 是否使用3d模式
     */
    public final void setCameraPosition(LatLng location, float rotate, float title, boolean isPerspective) {        
        if (delegate == null) {
            return;
        }
        delegate.setCameraPosition(location, rotate, title, isPerspective);
    }
    
    /**
     * 动态改变 摄像机位置 设置缩放级别和地图位置<br>
     * 
     * @param location 目标位置
     * @param rotate 目标位置的方向
     * @param title 目标位置的的倾角
     * @param destLevel 目标位置的缩放级别
     * @param isPerspective 是否使用3d模式
     */
    public final void animateCameraPosition(LatLng location, float rotate, float title, float destLevel, boolean isPerspective) {
        if (delegate == null) {
            return;
        }
        delegate.animateCameraPosition(location, rotate, title, destLevel, isPerspective);
    }
    /**
     * 设置 摄像机位置 设置缩放级别和地图位置<br>
     * 
     * @param location 目标位置
     * @param rotate 目标位置的方向
     * @param title 目标位置的的倾角
     * @param destLevel 目标位置的缩放级别
     * @param isPerspective 是否使用3d模式
     */
    public final void moveCameraPosition(LatLng location, float rotate, float title, float destLevel, boolean isPerspective) {
        if (delegate == null) {
            return;
        }
        delegate.moveCameraPosition(location, rotate, title, destLevel, isPerspective);
    }
    
    /**
     * 显示动画移动到指定的位置,并定义移动时间和动画结束的接口回调<br>
     * <b> 功能 </b>显示动画移动到指定的位置,并定义移动时间和动画结束的接口回调<br>
     *
     * @param cameraupdate 地图位置封装类 {@link CameraUpdate}
     * @param duration 动画运行时间
     * @param cancelablecallback 回调 {@link TencentMap.CancelableCallback}
     */
    public final void animateCamera(CameraUpdate cameraupdate, long duration,
            TencentMap.CancelableCallback cancelablecallback) {
        if (delegate == null) {
            return;
        }
        delegate.animateCamera(cameraupdate, duration, cancelablecallback);
    }

    /**
     * 获取指定经纬度范围对应的缩放级别<br>
     * <b> 功能 </b>获取指定经纬度范围对应的缩放级别<br>
     *
     * @param leftupperlatlng 左上角经纬度
     * @param rightdownglatlng 右下角经纬度
     * @return 缩放级别
     */
    public final float getZoomForBounds(LatLng leftupperlatlng,
            LatLng rightdownglatlng) {
        if (delegate == null) {
            // -1 marks "no delegate" and is not a computed zoom.
            return -1;
        }
        return delegate.getZoomForBounds(leftupperlatlng, rightdownglatlng);
    }

    /**
     * 放大地图<br>
     * 
     */
    public final void zoomIn() {
        if (delegate == null) {
            return;
        }
        delegate.zoomIn();
    }
    // ========================================================================
    // 地图样式
    
    /**
     * 设置地图类型<br>
     * <b> 功能 </b>设置地图类型<br>
     * 
     * @param maptype 地图类型
     */
    public final void setMapType(int maptype) {
        if (delegate == null) {
            return;
        }
        delegate.setMapType(maptype);
    }

    /**
     * 获取地图类型<br>
     * <b> 功能 </b>获取地图类型<br>
     * 
     * @return 地图类型
     */
    public final int getMapType() {
        if (delegate == null) {
            // -1 marks "no delegate" and is not a map type from the engine.
            return -1;
        }
        return delegate.getMapType();
    }

    /**
     * 设置交通图的显示<br>
     * <b> 功能 </b>设置交通图的显示<br>
     * 
     * @param btrafficenable true：打开交通图显示<br>
     * false:关闭交通图显示
     */
    public final void setTrafficEnabled(boolean btrafficenable) {
        if (delegate == null) {
            return;
        }
        delegate.setTrafficEnabled(btrafficenable);
    }

    /**
     * 装载指定城市的地图数据
     * 
     * @param data 城市地图数据
     * @param cityCode 城市代码
     * @return 装载结果
     */
    public final int loadCityData(byte[] data, String cityCode){
        if(delegate == null){
            // -1 is returned when no delegate is present. The delegate's own result codes are
            // passed through unchanged.
            return -1;
        }
        return delegate.loadCityData(data, cityCode);
    }

    /**
     * 判断交通图是否显示<br>
     * <b> 功能 </b>判断交通图是否显示<br>
     * 
     * @return true：交通图显示 false：交通图不显示
     */
    public final boolean isTrafficEnabled() {
        if (delegate == null) {
            // After release this reports traffic as off, whatever was set before.
            return false;
        }
        return delegate.isTrafficEnabled();
    }
    // ========================================================================
    // 各类监听器

    /**
     * 注册地图点击事件监听器，用于监听地图点击事件<br>
     * <b> 功能 </b>注册地图点击事件监听器，用于监听地图点击事件<br>
     * 
     * @param onmapclicklistener 事件监听器 {@link TencentMap.OnMapClickListener}
     */
    public final void setOnMapClickListener(
            TencentMap.OnMapClickListener onmapclicklistener) {
        if (delegate == null) {
            return;
        }
        delegate.setOnMapClickListener(onmapclicklistener);
    }

    /**
     * 注册地图长按事件监听器，用于监听地图长按事件<br>
     * <b> 功能 </b>注册地图长按事件监听器，用于监听地图长按事件<br>
     * 
     * @param onmaplongclicklistener 事件监听器
     * {@link TencentMap.OnMapLongClickListener}
     */
    public final void setOnMapLongClickListener(
            TencentMap.OnMapLongClickListener onmaplongclicklistener) {
        if (delegate == null) {
            return;
        }
        delegate.setOnMapLongClickListener(onmaplongclicklistener);
    }

    /**
     * 注册Marker事件监听器，用于监听Marker事件<br>
     * 
     * @param onmakerclicklistener 事件监听器
     * {@link TencentMap.OnMarkerClickListener}
     */
    public final void setOnMarkerClickListener(
            TencentMap.OnMarkerClickListener onmakerclicklistener) {
        if (delegate == null) {
            return;
        }
        delegate.setOnMarkerClickListener(onmakerclicklistener);
        
    }

    /**
     * 注册消息框事件监听器，用于监听消息框事件<br>
     * <b> 功能：</b><br>
     * 注册消息框事件监听器，用于监听消息框事件<br>
     * 
     * @param oninfowindowclicklistener 事件监听器
     * {@link TencentMap.OnInfoWindowClickListener}
     */
    public final void setOnInfoWindowClickListener(
            TencentMap.OnInfoWindowClickListener oninfowindowclicklistener) {
        if (delegate == null) {
            return;
        }
        delegate.setOnInfoWindowClickListener(oninfowindowclicklistener);
    }

    /**
     * 注册相机变化监听器，用于监听相机的变化<br>
     * 
     * @param oncamerachangelistener 事件监听器
     * {@link TencentMap.OnCameraChangeListener}
     */
    public final void setOnCameraChangeListener(
            TencentMap.OnCameraChangeListener oncamerachangelistener) {
        if (delegate == null) {
            return;
        }
        delegate.setOnCameraChangeListener(oncamerachangelistener);
    }

    // ========================================================================
    //
    // 渲染驱动
    //
    /**
     * 开始渲染<br>
     * 
     */
    public void startRendering() {
        if (delegate == null) {
            return;
        }
        delegate.startRendering();
    }

    /**
     * 停止渲染<br>
     * 
     */
    public void stopRendering() {
        if (delegate == null) {
            return;
        }
        delegate.stopRendering();
    }

    /**
     * 挂起渲染<br>
     * 
     */
    public void pauseRendering() {
        if (delegate == null) {
            return;
        }
        delegate.pauseRendering();
    }

    /**
     * 恢复渲染<br>
     * 
     */
    public void resumeRendering() {
        if (delegate == null) {
            return;
        }
        delegate.resumeRendering();
    }

    /**
     * 请求渲染一帧<br>
     * 
     */
    public void requestRender() {
        if (delegate == null) {
            return;
        }
        delegate.requestRender();
    }

    /**
     * 清除屏幕<br>
     * 
     */
    public void clearRender() {
        if (delegate == null) {
            return;
        }
        delegate.clearRender();
    }

    /**
     * 设置渲染消息的Handler
     * 
     * @param handler 接收渲染消息的Handler
     * @param config Bitmap的编码类型
     */
    public void setRenderHandler(Handler handler, Bitmap.Config config) {
        if (delegate == null) {
            return;
        }
        // takeScreenShot installs its own handler through this method, so a handler set here
        // replaces it and the same applies the other way round.
        delegate.setRenderHandler(handler, config);
    }

    /**
     * 按类型设置比例<br>
     * 
     * @param itype 类型
     * @param frate 比例
     */
    public void setRatioByType(int itype, float frate) {
        if (delegate == null) {
            return;
        }
        delegate.setRatioByType(itype, frate);
    }

    /**
     * 获取类型比例
     * 
     * @param itype 类型
     * @return 比例
     */
    public float getRatioByType(int itype) {
        if (delegate == null) {
            // This 0.0f fallback cannot be told apart from a real ratio of 0.
            return 0.0f;
        }
        return delegate.getRatioByType(itype);
    }

    /**
     * 设置锚点的显示方式<br>
     * 
     * @param ianchor 锚点类型
     */
    public void setAnchor(int ianchor) {
        if (delegate == null) {
            return;
        }
        delegate.setAnchor(ianchor);
    }
    
    // ========================================================================
    // 控件相关函数
    // ========================================================================
    /**
     * 设置默认缩放控件是否显示<br>
     * 
     * @param visible true为显示缩放控件，false为隐藏缩放控件
     */
    public final void setZoomControlsVisible(boolean visible) {
        if (delegate == null) {
            return;
        }
        delegate.setZoomControlsVisible(visible);
    }

    /**
     * 设置地图左侧边距，单位为像素<br>
     * 
     * @param pixels 左侧边距像素
     */
    public final void setLeftMargin(int pixels) {
        if (delegate == null) {
            return;
        }
        delegate.setLeftMargin(pixels);
    }

    /**
     * 设置地图右侧边距，单位为像素
     * 
     * @param pixels 右侧边距像素
     */
    public final void setRightMargin(int pixels) {
        if (delegate == null) {
            return;
        }
        delegate.setRightMargin(pixels);
    }
    // ========================================================================
    /**
     * 根据地理坐标取得当前点的地图id<br>
     * 
     * @param mlatlng 地图的几何点
     * @return 用来标识当前点的地图id字符串
     */
    public final String getMapIdAt(LatLng mlatlng) {
        if (delegate == null) {
            return null;
        }
        return delegate.getMapIdAt(mlatlng);
    }

    /**
     * 设置地图手势监听<br>
     * 
     * @param listner 手势监听器
     */
    public final void setGestureListener(TencentMapGestureListener listner) {
        if (delegate == null) {
            return;
        }
        delegate.setGestureListener(listner);
    }

    /**
     * 显示/隐藏比例尺
     * 
     * @param visible true为显示比例尺，false为隐藏比例尺
     */
    public final void setScaleVisible(boolean visible) {
        if (delegate == null) {
            return;
        }
        delegate.setScaleVisible(visible);
    }

    /**
     * 设置控件绘制的底部边距
     * 
     * @param padding 边距
     */
    public void setBottomPadding(int padding) {
        if (delegate == null) {
            return;
        }
        delegate.setBottomPadding(padding);
    }

    /**
     * 根据上下左右偏移计算缩放级别<br>
     * 
     * @return 返回计算的Zoom
     */
    public float calculateZoomWithPadding(int ipadleft, int ipadright, int ipadtop, int ipadbom, LatLng latlngLeftDown, LatLng latlngRightUp, LatLng mapCenter) {
        if (delegate == null) {
            // 0.0f marks "no delegate" and is not a computed zoom.
            return 0.0f;
        }
        return delegate.calculateZoomWithPadding(ipadleft, ipadright, ipadtop, ipadbom, latlngLeftDown, latlngRightUp, mapCenter);
    }

    /**
     * 计算给定的边界的适合缩放级别<br>
     * 
     * @param bound
     * @param skewangle
     * @param topPadding
     * @param id3d
     * @return 返回计算的Zoom
     */
    public float calculateBoundsZoom(LatLngBounds bound, float skewangle, int topPadding, boolean id3d) {
        if (delegate == null) {
            // 0.0f marks "no delegate" and is not a computed zoom.
            return 0.0f;
        }
        return delegate.calculateBoundsZoom(bound, skewangle, topPadding, id3d);
    }

    /**
     * 计算 curPos->nextPos 连线的适合缩放级别<br>
     * 
     * @param curPos
     * @param nextPos
     * @param skewangle
     * @param rotateanble
     * @param topPadding
     * @param id3d
     * @return 返回计算的Zoom
     */
    public float calculateTrackZoom(LatLng curPos, LatLng nextPos, float skewangle, float rotateanble, int topPadding, boolean id3d) {
        if(delegate == null){
            // 0.0f marks "no delegate" and is not a computed zoom.
            return 0.0f;
        }
        return delegate.calculateTrackZoom(curPos, nextPos, skewangle, rotateanble, topPadding, id3d);
    }

    /**
     * 设置旋转的锚点<br>
     * 
     * @param x
     * @param y
     */
    public void setRotationPivot(float x, float y) {
        if(delegate == null){
            return;
        }
        delegate.setRotationPivot(x, y);
    }

    /**
     * 设置俯仰的锚点<br>
     * 
     * @param x
     * @param y
     */
    public void setSkewPivot(float x, float y) {
        if(delegate == null){
            return;
        }
        delegate.setSkewPivot(x, y);
    }

    /**
     * 设置缩放的锚点<br>
     * 
     * @param xratio
     * @param yratio
     */
    public void setScalePivot(float xratio, float yratio) {
        if(delegate == null){
            return;
        }
        delegate.setScalePivot(xratio, yratio);
    }
        
    //========================================================================
    // 版权相关        
    public String getCopyrightText(){
        if(delegate == null){
            // An empty string is returned here, not null as getMapIdAt returns, so callers can use
            // the result directly.
            return "";
        }

        return delegate.getCopyrightText();
    }

    // ========================================================================
    // 指南针监听器
    /**
     * 注册指南针点击监听器，用于监听指南针点击事件<br>
     *
     * @param listener
     */
    public final void setOnCompassClickListener(TencentMap.OnCompassClickedListener listener) {
        if (delegate != null) {
            delegate.setOnCompassClickListener(listener);
        }
    }

    /**
     * 截取屏幕
     * 
     * @param callback
     *            截屏完成后的回调接口
     * @param config
     *            Bitmap的编码类型
     */
    public void takeScreenShot(TencentMap.ScreenShotReadyCallback callback, Bitmap.Config config) {
        // After release the callback is not stored and will never be called.
        if(delegate == null){
            return;
        }

        // The callback is stored before the handler is installed, so the first frame that arrives
        // finds it set.
        this.screenShotCallback = callback;
        // This goes through setRenderHandler, so it replaces any render handler set earlier.
        this.setRenderHandler(screenShotHandler, config);
    }
    
    // ========================================================================
    // 地图加载监听器

    
    /**
     * 注册地图加载完成监听器
     *
     * @param callback
     */
    public void setOnMapLoadedListener(TencentMap.OnMapLoadedCallback callback) {
        if (delegate != null) {
            delegate.setOnMapLoadedListener(callback);
        }
    }
}
