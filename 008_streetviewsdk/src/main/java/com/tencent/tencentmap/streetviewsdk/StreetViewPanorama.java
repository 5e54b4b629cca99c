/*
 * Public facade for one panorama view, forwarding camera, marker, position and gesture settings to
 * the view's controller, its world object, and the shared PanoramaManager and CameraController
 * singletons. Camera values and listeners go to those singletons, so they apply to whatever
 * panorama the singletons currently drive. Markers and positioning go through this instance's own
 * StreetViewController. The static requestStreetThumb fetches a panorama thumbnail on a thread of
 * its own and reports through a listener.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.InputStream;

public class StreetViewPanorama {
    private StreetViewPanoramaView sv;
    /**
     * Package-private so other classes in the package can reach the controller built for this
     * view.
     */
    StreetViewController svc;

    /**
     * Instances are created only inside the package, each tied to one StreetViewPanoramaView with
     * its own controller over it.
     */
    StreetViewPanorama(Context context, StreetViewPanoramaView sv) {
        this.sv = sv;
        svc = new StreetViewController(context, this.sv);
    }

    /**
     * 返回全景当前视角位置信息
     */
    public StreetViewPanoramaInfo getCurrentStreetViewInfo() {
        return PanoramaManager.getInstance().getCurrentStreetViewInfo();
    }

    /**
     * 获取全景SDK版本
     * 
     * @return 全景版本
     */
    public String getVersion() {
        return "1.1.0";
    }

    /**
     * 设置全景相机状态改变监听
     */
    public final void setOnStreetViewPanoramaCameraChangeListener(
            OnStreetViewPanoramaCameraChangeListener l) {
        // The listener goes to the CameraController singleton, so it is shared rather than held by
        // this instance.
        CameraController.getInstance().setOnStreetViewPanoramaCameraChangeListener(l);
    }

    public final void setOnStreetViewPanoramaChangeListener(OnStreetViewPanoramaChangeListener l) {
        PanoramaManager.getInstance().setOnStreetViewPanoramaChangeListener(l);
    }

    public final void setOnStreetViewPanoramaFinishListener(OnStreetViewPanoramaFinishListner l) {
        svc.setStreetViewPanoramaFinishListner(l);
    }
    /**
     * 添加标注
     * @param marker 标注对象
     */
    public void addMarker(Marker marker) {
        this.svc.addMarker(marker);
    }
    /**
     * 删除标注
     * @param marker 标注对象
     */
    public void removeMarker(Marker marker){
    	svc.removeMarker(marker);
    }
    /**
     * 删除所有的标注
     */
    public void clearAllMarker(){
    	svc.removeAll();
    }
    

    /**
     * 设置全景当前倾斜角度
     * 
     * @param tilt 倾斜角度
     */
    public boolean setPanoramaTilt(float tilt) {
        CameraController.getInstance().setTilt(tilt);
        // Returns true regardless of the tilt passed in.
        return true;
    }

    /**
     * 获得全景当前倾斜角度
     */
    public float getPanoramaTilt() {
        float tilt = CameraController.getInstance().getTilt();
        // Returns the controller's tilt negated, while setPanoramaTilt passes its argument through
        // without negating.
        return -tilt;
    }

    /**
     * 设置全景当前视角
     * 
     * @param bearing 角度
     */
    public void setPanoramaBearing(float bearing) {
        // Java's % keeps the sign of the dividend, so 370 becomes 10 but -30 stays -30 and -370
        // becomes -10; negative bearings reach the controller still negative.
        CameraController.getInstance().setBearing(bearing % 360);
    }

    /**
     * 返回全景当前视角
     */
    public float getPanoramaBearing() {
        return CameraController.getInstance().getBearing();
    }
    
    
    /**
     * 设置缩放等级 
     * 
     * @param z
     */
    public void setZoomLevel(float z){
        // Zoom is set through the view's world but read back from CameraController.
        sv.getWorld().setZoomLevel(z);
    }
    
    /**
     * 获取缩放等级 
     */
    public float getZoomLevel(){
        return CameraController.getInstance().getZoomLevel();
    }
    

    /**
     * 设置全景位置
     * 
     * @param lat 位置的纬度
     * @param lon 位置的经度
     */
    public void setPosition(double lat, double lon) {
        // Takes latitude and longitude as doubles. Passing int literals resolves to the x/y
        // overload below instead of this one.
        svc.startbyLocation(lat, lon);
    }

    /**
     * 设置全景位置
     * 
     * @param lat 位置的纬度
     * @param lon 位置的经度
     * @param radius 范围半径
     */
    public void setPosition(double lat, double lon, int radius) {
        // Adds a search radius to the latitude/longitude lookup.
        svc.startByLocation(lat, lon, radius);
    }

    /**
     * 设置全景位置
     * 
     * @param x 位置的x
     * @param y 位置的y
     */
    public void setPosition(int x, int y) {
        svc.startbyLocation(x, y);
    }

    /**
     * 设置全景位置
     * 
     * @param x 位置的x
     * @param y 位置的y
     * @param radius 范围半径
     */
    public void setPosition(int x, int y, int radius) {
        svc.startByLocation(x, y, radius);
    }

    /**
     * 设置全景位置
     */
    public void setPosition(String svid) {
        // Opens the panorama with the given svid directly, with no location lookup.
        svc.startbySvid(svid);
    }
    
    public void setStreetNamesEnabled(boolean enabled) {
        sv.getWorld().setStreetNamesEnabled(enabled);
    }

    public boolean isStreetNamesEnabled() {
        return sv.getWorld().isStreetNamesEnabled();
    }

    public void setPanningGesturesEnabled(boolean enabled) {
        sv.getWorld().setPanningGesturesEnabled(enabled);
    }

    public boolean isPanningGesturesEnabled() {
        return sv.getWorld().isPanningGesturesEnabled();
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        sv.getWorld().setZoomGesturesEnabled(enabled);
    }

    public boolean isZoomGesturesEnabled() {
        return sv.getWorld().isZoomGesturesEnabled();
    }

    public void setUserNavigationEnabled(boolean enabled) {
        sv.getWorld().setUserNavigationEnabled(enabled);
    }

    public boolean isUserNavigationEnabled() {
        return sv.getWorld().isUserNavigationEnabled();
    }

    public void setIndoorGuidanceEnabled(boolean enabled) {
        sv.getWorld().setIndoorGuidanceEnabled(enabled);
    }

    public boolean isIndoorGuidanceEnabled() {
        return sv.getWorld().isIndoorGuidanceEnabled();
    }


    /**
     * 获取一个位置的缩略图
     * 
     * @param svid 位置唯一标识符 panoId
     */
    public static void requestStreetThumb(final String svid, final StreetThumbListener listener) {
        // Starts the download on a new thread, so the caller returns at once.
        new Thread() {
            public void run() {
                StreetViewStore store = StreetViewStore.getInstance();
                DataCallback callback = new DataCallback() {
                    @Override
                    public boolean onInputStream(InputStream inputStream) {
                        // Leaves the stream unread, so results reach the listener only through
                        // onData or onException.
                        return false;
                    }

                    @Override
                    public void onException(Exception exception) {
                        listener.onGetThumbFail();
                    }

                    @Override
                    public boolean onData(byte[] data) {
                        Bitmap bm = ViewUtil.decodeBitmap(data);
                        // Bytes that fail to decode into a bitmap count as a failure, and onData
                        // returns true in both cases.
                        if (bm == null)
                            listener.onGetThumbFail();
                        else
                            listener.onGetThumb(bm);
                        return true;
                    }
                };
                String url = "http://thumbs.example/mmthumb?svid=" + svid;
                store.downloader.download(url, new StreetViewStore.CallbackWrapper(store, callback));
            }
        }.start();
    }
    /**
     * 全景切换监听
     *
     */
    public interface OnStreetViewPanoramaChangeListener {
        void onStreetViewPanoramaChange(
                String svid);
    }
    
    /**
     * 全景相机状态改变监听
     *
     */
    public interface OnStreetViewPanoramaCameraChangeListener {
        void onStreetViewPanoramaCameraChange(StreetViewPanoramaCamera camera);
    }

    /**
     * 全景完成监听
     *
     */
    public interface OnStreetViewPanoramaFinishListner {
        void OnStreetViewPanoramaFinish(boolean isSuccess);
    }
}
