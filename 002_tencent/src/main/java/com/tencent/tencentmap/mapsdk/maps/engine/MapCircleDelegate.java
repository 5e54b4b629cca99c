/*
 * Carries out circle operations on an OverlayMapView, where each circle is a CircleOverlay that
 * the map view holds and finds again by its string id. addCircle creates and registers the
 * overlay, then returns a Circle that carries the controller and that id, so later calls on the
 * Circle come back here through CircleController. Most setters look the overlay up under the map
 * view's lockObject, change it and request one frame. After release the map view reference is
 * null, and every method returns without acting.
 */
package com.tencent.tencentmap.mapsdk.maps.engine;

import android.view.View;

import com.tencent.tencentmap.mapsdk.maps.model.Circle;
import com.tencent.tencentmap.mapsdk.maps.model.CircleOptions;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.overlay.GeoPoint;
import com.tencent.tencentmap.mapsdk.maps.overlay.MapUtils;
import com.tencent.tencentmap.mapsdk.maps.overlay.Overlay2;
import com.tencent.tencentmap.mapsdk.maps.overlay.OverlayMapView;
import com.tencent.tencentmap.mapsdk.maps.overlay.TapListener2;

/**
 * 圆形Overlay的具体实现功能类
 */
public final class MapCircleDelegate extends CircleDelegate implements TapListener2 {

    /**
     * 持有对象
     */
    private OverlayMapView mapView = null;

    /**
     * 构造函数
     * 
     * @param map 地图View
     */
    public MapCircleDelegate(View map) {
        // Throws ClassCastException if the given view is not an OverlayMapView.
        mapView = (OverlayMapView) map;

        // 注册圆形Overlay的点击监听
        if (mapView.getOverlayHandler(CircleOverlay.class) == null) {
            // Registers this instance as the tap handler for CircleOverlay only when none is set,
            // so a second delegate on the same map view keeps the first one's registration.
            mapView.registerOverlayHandler(CircleOverlay.class, this);
        }
    }

    /**
     * 释放 <br>
     * <b> 功能：</b>移除圆形Overlay的点击监听并释放地图对象<br>
     */
    public void release() {
        // Afterwards mapView is null, and every method returns early.
        if (mapView == null) {
            // A second release returns here, because the first call already cleared mapView.
            return;
        }
        // Unregisters the handler only when it is this instance, so releasing a delegate that
        // never registered leaves another delegate's handler in place.
        if (mapView.getOverlayHandler(CircleOverlay.class) == this) {
            mapView.removeOverlayHandler(CircleOverlay.class);
        }
        mapView = null;
    }

    /**
     * 创建一个 圆形Overlay<br>
     * <b> 功能：</b>创建一个圆形Overlay<br>
     * <b>返回值：</b>圆形Overlay<br>
     */
    @Override
    Circle addCircle(CircleOptions circleoptions, CircleController contr) {
        if (mapView == null) {
            return null;
        }
        CircleOverlay circleOverlay = new CircleOverlay(mapView);
        circleOverlay.setOptions(circleoptions);

        // The options are applied and prepare runs before addOverlay, so the overlay is fully set
        // up before the map view holds it.
        circleOverlay.prepare();
        boolean boAddResult = mapView.addOverlay(circleOverlay);
        if (boAddResult == false) {
            // When the map view refuses the overlay, no Circle is created, the caller gets null
            // and no frame is requested.
            return null;
        }
        // 渲染一帧
        mapView.getMapController().requestRender();

        // The Circle gets the same options object and the overlay's id, which is the strId every
        // setter receives later, and setCircle links the overlay back to it.
        Circle cirAdd = new Circle(circleoptions, contr, circleOverlay.getId());
        circleOverlay.setCircle(cirAdd);
        return cirAdd;
    }

    /**
     * 移除一个 圆形Overlay<br>
     * <b> 功能：</b>移除一个圆形Overlay<br>
     * 
     * @param strId 待移除的 圆形Overlay的id
     */
    @Override
    void removeCircle(String strId) {
        // Unlike the setters, removal takes no lock and makes no type check, so whatever overlay
        // owns the id is removed.
        if (mapView == null) {
            return;
        }
        // 销毁
        mapView.removeOverlay(strId, true);

        // 渲染一帧
        mapView.getMapController().requestRender();
    }

    /**
     * 设置圆形Overlay的中心点<br>
     * <b> 功能：</b>设置圆形Overlay的中心点<br>
     * 
     * @param strId 待操作的圆形Overlay的id
     * @param latlng 新的圆心经纬度
     */
    @Override
    void setCircleCenter(String strId, LatLng latlng) {
        if (mapView == null) {
            return;
        }
        // A null center is dropped before the lock is taken, so the circle keeps its old center
        // and no frame is requested.
        if (latlng == null) {
            return;
        }
        // Lookup and change happen under the map view's lockObject, so other code that holds the
        // same lock cannot remove or alter the overlay between finding it and changing it.
        synchronized (mapView.lockObject) {
            // An unknown id or an overlay of another type makes the call a silent no-op, and
            // because that return sits inside the block, requestRender is skipped too.
            Overlay2 glOverlay = mapView.convertTileUrl(strId);
            if (glOverlay == null) {
                return;
            }
            if ((glOverlay instanceof CircleOverlay) == false) {
                return;
            }
            // The LatLng is converted to the map view's GeoPoint form before the overlay gets it.
            CircleOverlay circleOverlay = (CircleOverlay) glOverlay;

            // 转换经纬度
            GeoPoint getCenter = MapUtils.toGeoPoint(latlng);

            // 设置中心点
            circleOverlay.setCenter(getCenter);
            // Clearing these locals only drops references inside the block and does not touch the
            // overlay itself.
            circleOverlay = null;
            getCenter = null;
            glOverlay = null;
        }
        // 渲染一帧
        mapView.getMapController().requestRender();
    }

    /**
     * 设置圆形Overlay的边框颜色<br>
     * <b> 功能：</b>设置圆形Overlay的边框颜色<br>
     * 
     * @param strId 待操作的圆形Overlay的id
     * @param color 新的边框颜色
     */
    @Override
    void setCircleStrokeColor(String strId, int color) {
        if (mapView == null) {
            return;
        }
        synchronized (mapView.lockObject) {
            Overlay2 glOverlay = mapView.convertTileUrl(strId);
            if (glOverlay == null) {
                return;
            }
            if ((glOverlay instanceof CircleOverlay) == false) {
                return;
            }
            // The color int goes to the overlay unchanged; this method does no conversion or range
            // check.
            CircleOverlay circleOverlay = (CircleOverlay) glOverlay;

            // 设置 颜色
            circleOverlay.setStrokeColor(color);
            circleOverlay = null;
            glOverlay = null;
        }
        // 渲染一帧
        mapView.getMapController().requestRender();
    }

    /**
     * 设置圆形Overlay的半径<br>
     * <b> 功能：</b>设置圆形Overlay的半径<br>
     * 
     * @param strId 待操作的圆形Overlay的id
     * @param radius 新的半径
     */
    @Override
    void setCircleRadius(String strId, double radius) {
        if (mapView == null) {
            return;
        }
        synchronized (mapView.lockObject) {
            Overlay2 glOverlay = mapView.convertTileUrl(strId);
            if (glOverlay == null) {
                return;
            }
            if ((glOverlay instanceof CircleOverlay) == false) {
                return;
            }
            // The radius is passed on as given, and no check here stops zero or negative values
            // from reaching the overlay.
            CircleOverlay circleOverlay = (CircleOverlay) glOverlay;
            // 设置半径
            circleOverlay.setRadius(radius);
            circleOverlay = null;
            glOverlay = null;
        }
        // 渲染一帧
        mapView.getMapController().requestRender();
    }

    /**
     * 设置圆形Overlay内部颜色<br>
     * <b> 功能：</b>设置圆形Overlay内部颜色<br>
     * 
     * @param strId 待操作的圆形Overlay的id
     * @param color 新的颜色
     */
    @Override
    void setCircleFillColor(String strId, int color) {
        if (mapView == null) {
            return;
        }
        synchronized (mapView.lockObject) {
            Overlay2 glOverlay = mapView.convertTileUrl(strId);
            if (glOverlay == null) {
                return;
            }
            if ((glOverlay instanceof CircleOverlay) == false) {
                return;
            }
            CircleOverlay circleOverlay = (CircleOverlay) glOverlay;
            // 设置颜色
            circleOverlay.setFillColor(color);

            circleOverlay = null;
            glOverlay = null;
        }
        // 渲染一帧
        mapView.getMapController().requestRender();
    }

    /**
     * 设置圆形Overlay的边框宽度<br>
     * <b> 功能：</b>设置圆形Overlay的边框宽度<br>
     * 
     * @param strId 待操作的圆形Overlay的id
     * @param width 新的宽度
     */
    @Override
    void setCircleStrokeWidth(String strId, float width) {
        if (mapView == null) {
            return;
        }
        synchronized (mapView.lockObject) {
            // 从列表中取得GLOverlay
            Overlay2 glOverlay = mapView.convertTileUrl(strId);
            if (glOverlay == null) {
                return;
            }
            if ((glOverlay instanceof CircleOverlay) == false) {
                return;
            }
            // As with the other setters, a failed lookup returns inside the lock and no frame is
            // requested.
            CircleOverlay circleOverlay = (CircleOverlay) glOverlay;
            // 设置宽度
            circleOverlay.setStrokeWidth(width);
            circleOverlay = null;
            glOverlay = null;
        }
        // 渲染一帧
        mapView.getMapController().requestRender();
    }

    /**
     * 设置圆形Overlay的可见性<br>
     * <b> 功能：</b>设置圆形Overlay的可见性<br>
     * 
     * @param strId 待操作的圆形Overlay的id
     * @param visible 是否可见
     */
    @Override
    void setCircleVisible(String strId, boolean visible) {
        if (mapView == null) {
            return;
        }
        synchronized (mapView.lockObject) {
            // 从列表中取得GLOverlay
            Overlay2 glOverlay = mapView.convertTileUrl(strId);
            if (glOverlay == null) {
                return;
            }
            if ((glOverlay instanceof CircleOverlay) == false) {
                return;
            }

            // Hiding only sets a flag on the overlay, which stays registered under its id, so a
            // later call with true can show it again.
            CircleOverlay circleOverlay = (CircleOverlay) glOverlay;
            // 设置可见性
            circleOverlay.setVisible(visible);
            circleOverlay = null;
            glOverlay = null;
        }
        // 渲染一帧
        mapView.getMapController().requestRender();
    }

    /**
     * 设置圆形Overlay的Z轴坐标<br>
     * <b> 功能：</b>设置圆形Overlay的Z轴坐标<br>
     * 
     * @param strId 待操作的圆形Overlay的id
     * @param zIndex 新的ZIndex
     */
    @Override
    void setCircleZIndex(String strId, float zIndex) {
        if (mapView == null) {
            return;
        }

        // The z-index is set through the map view by id, outside the lock and without the
        // CircleOverlay type check the other setters make.
        mapView.setOverlayZIndex(strId, zIndex);
        // 渲染一帧
        mapView.getMapController().requestRender();
    }

    /**
     * 移除所有圆形Overlay<br>
     * <b> 功能：</b>移除所有圆形Overlay<br>
     */
    @Override
    void clearCircles() {
        if (mapView == null) {
            return;
        }
        // Removes every CircleOverlay in one call; unlike the other methods, it does not request a
        // frame itself.
        mapView.removeOverlaysOfType(CircleOverlay.class);
    }

    /**
     * 当Overlay被点击时调用<br>
     * <b> 功能： </b>Overlay被点击时， 会调用这个函数<br>
     * 
     * @param overlay 被点击的Overlay
     * @param boFromGesture 此点击事件是否是手势产生
     * @param tapPoint 点击点
     * @return true 消费点击事件, false 不消费点击事件
     */
    @Override
    public boolean onTap(Overlay2 overlay, boolean boFromGesture, GeoPoint tapPoint) {

        // Always returns false, so a tap on a circle is never consumed here and is left to other
        // handling.
        return false;
    }
}
