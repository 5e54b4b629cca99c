package com.tencent.tencentmap.streetviewsdk;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.InputStream;

/**
 * 街景UI SDK总控制器。
 * <p>
 * 用于设置街景UI SDK中的各项参数.
 * <p>
 * 通过{@link #setPosition(double, double)}、
 * {@link #setPosition(int, int)}、{@link #setPosition(String)}方法可以跳转到
 * 指定街景点，通过{@link #setOnStreetViewPanoramaCameraChangeListener(OnStreetViewPanoramaCameraChangeListener)}
 * 方法可以监听街景视角方向改变事件，通过{@link #setOnStreetViewPanoramaChangeListener(OnStreetViewPanoramaChangeListener)}
 * 方法可以监听街景图片切换事件，通过{@link #addMarker(Marker)}和{@link #removeMarker(Marker)}添加和移除标记物，并且SDK还提供了
 * {@link #setStreetNamesEnabled(boolean)}、
 * {@link #setPanningGesturesEnabled(boolean)}、
 * {@link #setZoomGesturesEnabled(boolean)} 、
 * {@link #setUserNavigationEnabled(boolean)}
 * 等方法用来控制用户界面上的各种特性的可见性及手势的行为
 */
public class StreetViewPanorama {
    private StreetViewPanoramaView panoramaView;
    StreetViewController controller;

    StreetViewPanorama(Context context, StreetViewPanoramaView panoramaView) {
        this.panoramaView = panoramaView;
        controller = new StreetViewController(context, this.panoramaView);
    }

    /**
     *
     * @return 获取当前街景信息
     */
    public StreetViewPanoramaInfo getCurrentStreetViewInfo() {
        // Panorama info and camera state come from process-wide singletons, not from this
        // instance's view. Every panorama reads the same values.
        return StreetViewController2.getInstance().getPanoramaInfo();
    }

    /**
     *
     * @return 街景UI SDK版本号
     */
    public String getVersion() {
        return "1.1.0";
    }

    /**
     * 添加街景摄像头视角变化监听器。
     * <p>
     * 当街景视角改变时，将接收到一个回调.
     *
     * @param listener 街景摄像头视角变化监听器
     */
    public final void setOnStreetViewPanoramaCameraChangeListener(
            final OnStreetViewPanoramaCameraChangeListener listener) {
        // The listener is held by the camera singleton, so setting it here replaces one set
        // through any other panorama.
        StreetViewCamera.getInstance().setCameraChangeListener(listener);
    }

    /**
     * 添加街景视角切换监听器.
     *
     * @param listener 街景视角切换监听器
     */
    public final void setOnStreetViewPanoramaChangeListener(
            final OnStreetViewPanoramaChangeListener listener) {
        // This listener is held by a singleton, so a later call on any panorama replaces it.
        StreetViewController2.getInstance().setChangeListener(listener);
    }

    /**
     * 添加街景视图完成监听器.
     *
     * @param listener 街景视图完成监听器
     */
    public final void setOnStreetViewPanoramaFinishListener(
            final OnStreetViewPanoramaFinishListner listener) {
        controller.setStreetViewPanoramaFinishListner(listener);
    }

    /**
     * 添加标记物
     *
     * @param marker 标记物
     */
    public void addMarker(Marker marker) {
        controller.addMarker(marker);
    }

    /**
     * 移除标记物
     *
     * @param marker 标记物
     */
    public void removeMarker(Marker marker) {
        controller.removeMarker(marker);
    }

    /**
     * 清空所有标记物
     */
    public void clearAllMarker() {
        controller.removeAll();
    }

    /**
     * 设定街景摄像头的俯仰角度
     *
     * @param tilt 摄像头俯仰角度
     * @return 俯仰角度设置是否成功
     */
    public boolean setPanoramaTilt(float tilt) {
        // This always returns true; the camera call reports no result.
        StreetViewCamera.getInstance().setTiltTo(tilt);
        return true;
    }

    /**
     *
     * @return 返回街景摄像头的俯仰角度
     */
    public float getPanoramaTilt() {
        // The camera's tilt is negated, so callers see the opposite sign of the value held by the
        // camera.
        return -StreetViewCamera.getInstance().getTilt();
    }

    /**
     * 设置街景摄像头角度
     *
     * @param bearing 旋转角度
     */
    public void setPanoramaBearing(float bearing) {
        // Java's % keeps the sign, so 370 becomes 10 and -370 becomes -10. Negative values are not
        // brought into 0..360.
        StreetViewCamera.getInstance().updateBearing(bearing % 360);
    }

    /**
     * 获得街景摄像头方向角度
     *
     * @return 旋转角度
     */
    public float getPanoramaBearing() {
        return StreetViewCamera.getInstance().getBearing();
    }

    /**
     * 设置街景放大级别
     *
     * @param zoomLevel 放大级别
     */
    public void setZoomLevel(float zoomLevel) {
        // Zoom is set through the view's world but read back from the camera singleton.
        panoramaView.getWorld().setZoom(zoomLevel);
    }

    /**
     *
     * @return 当前街景放大级别
     */
    public float getZoomLevel() {
        return StreetViewCamera.getInstance().getZoomLevel();
    }

    /**
     * 设置街景位置 中心点默认街景搜索范围为100
     *
     * @param x 经度
     * @param y 纬度
     */
    public void setPosition(double x, double y) {
        // x is longitude and y is latitude, forwarded in that order. The search radius defaults to
        // 100.
        controller.startbyLocation(x, y);
    }

    /**
     * 设置街景位置
     *
     * @param x 经度
     * @param y 纬度
     * @param radius 搜索范围
     */
    public void setPosition(double x, double y, int radius) {
        controller.startByLocation(x, y, radius);
    }

    /**
     * 整数坐标 设置街景位置 中心点默认街景搜索范围为100
     *
     * @param x 坐标
     * @param y 坐标
     */
    public void setPosition(int x, int y) {
        // When both arguments are ints, Java picks this overload. Integer degrees passed here
        // therefore start a pixel search rather than a longitude/latitude search.
        controller.startbyLocation(x, y);
    }

    /**
     * 整数坐标 设置街景位置
     *
     * @param x 坐标
     * @param y 坐标
     * @param radius 搜索范围
     */
    public void setPosition(int x, int y, int radius) {
        // For pixel searches, radius is passed to the searcher as its level argument.
        controller.startByLocation(x, y, radius);
    }

    /**
     * 设置街景位置
     *
     * @param svid 街景ID
     */
    public void setPosition(String svid) {
        // Loading by svid also cancels any pending location search result.
        controller.startbySvid(svid);
    }

    /**
     * 控制街景路线显示
     *
     * @param enabled 是否开启
     */
    public void setStreetNamesEnabled(boolean enabled) {
        panoramaView.getWorld().setCompassVisible(enabled);
    }

    /**
     *
     * @return 返回街景路线是否开启
     */
    public boolean isStreetNamesEnabled() {
        return panoramaView.getWorld().getCompassVisible();
    }

    /**
     * 设置是否可以滑动查看街景
     *
     * @param enabled 是否开启
     */
    public void setPanningGesturesEnabled(boolean enabled) {
        panoramaView.getWorld().setScrollEnabled(enabled);
    }

    /**
     *
     * @return 返回是否可以滑动查看街景
     */
    public boolean isPanningGesturesEnabled() {
        return panoramaView.getWorld().getScrollEnabled();
    }

    /**
     * 设置是否可以缩放查看街景
     *
     * @param enabled 是否开启
     */
    public void setZoomGesturesEnabled(boolean enabled) {
        panoramaView.getWorld().setGesturesEnabled(enabled);
    }

    /**
     *
     * @return 返回是否可以缩放查看街景
     */
    public boolean isZoomGesturesEnabled() {
        return panoramaView.getWorld().getGesturesEnabled();
    }

    /**
     * 设置是否可以跳转下一个街景
     *
     * @param enabled 是否开启
     */
    public void setUserNavigationEnabled(boolean enabled) {
        panoramaView.getWorld().setArrowsVisible(enabled);
    }

    /**
     *
     * @return 返回是否可以跳转下一个街景
     */
    public boolean isUserNavigationEnabled() {
        return panoramaView.getWorld().getArrowsVisible();
    }

    /**
     * 设置是否可以指导跳转进出图示
     *
     * @param enabled 是否开启
     */
    public void setIndoorGuidanceEnabled(boolean enabled) {
        panoramaView.getWorld().setIndoorVisible(enabled);
    }

    /**
     *
     * @return 返回是否可以指导跳转进出图标
     */
    public boolean isIndoorGuidanceEnabled() {
        return panoramaView.getWorld().getIndoorVisible();
    }

    /**
     * 设置是否可以查看街景相册
     *
     * @param enabled 是否开启
     */
    public void setStreetGalleryEnabled(boolean enabled) {
        panoramaView.setStreetGalleryEnabled(enabled);
    }

    /**
     *
     * @return 返回是否可以查看街景相册
     */
    public boolean isStreetGalleryEnabled() {
        return panoramaView.isStreetGalleryEnabled();
    }

    /**
     * 设置是否显示街景场景名称
     *
     * @param enabled 是否开启
     */
    public void setScenceNameEnabled(boolean enabled) {
        panoramaView.setScenceNameEnabled(enabled);
    }

    /**
     *
     * @return 返回是否显示街景场景名称
     */
    public boolean isScenceNameEnabled() {
        return panoramaView.isScenceNameEnabled();
    }

    /**
     * 设置是否在街景中展示室内关联POI
     *
     * @param enabled 是否开启
     */
    public void setIndoorLinkPoiEnabled(boolean enabled) {
        panoramaView.getWorld().setNavigationVisible(enabled);
    }

    /**
     * @return 返回是否在街景中展示室内关联POI
     */
    public boolean isIndoorLinkPoiEnabled() {
        return panoramaView.getWorld().getNavigationVisible();
    }

    /**
     * 请求街景缩略图
     */
    public static void requestStreetThumb(final String svid,
            final StreetThumbListener listener) {
        // The fetch runs on a new thread, so the listener is called off the main thread. UI work
        // there has to be posted back.
        new Thread() {
            @Override
            public void run() {
                TileDownloader.getInstance().fetchThumbnail(svid,
                        new DataCallback() {
                            @Override
                            public boolean onInputStream(InputStream is) {
                                return false;
                            }

                            @Override
                            public void onException(Exception e) {
                                // The listener is called without a null check, so it must not be
                                // null.
                                listener.onGetThumbFail();
                            }

                            @Override
                            public boolean onData(byte[] data) {
                                // Bytes that do not decode to a bitmap are reported as a failure.
                                Bitmap bitmap = BitmapUtils.decodeBytes(data);
                                if (bitmap == null) {
                                    listener.onGetThumbFail();
                                } else {
                                    listener.onGetThumb(bitmap);
                                }
                                return true;
                            }
                        });
            }
        }.start();
    }

    public interface OnStreetViewPanoramaCameraChangeListener {
        /**
         * Responds to changes in the state of the street view panorama camera.
         * <p>
         * 当街景视角改变时回调.
         */
        void onStreetViewPanoramaCameraChange(StreetViewPanoramaCamera camera);
    }

    public interface OnStreetViewPanoramaChangeListener {
        /**
         *
         * @param svid 街景ID
         */
        void onStreetViewPanoramaChange(String svid);
    }

    /**
     * success is true once the street has loaded. It is false on search failure, network error or
     * parse error.
     */
    public interface OnStreetViewPanoramaFinishListner {
        void OnStreetViewPanoramaFinish(boolean success);
    }
}
