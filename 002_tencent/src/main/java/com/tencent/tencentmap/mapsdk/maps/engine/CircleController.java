package com.tencent.tencentmap.mapsdk.maps.engine;

import com.tencent.tencentmap.mapsdk.maps.model.Circle;
import com.tencent.tencentmap.mapsdk.maps.model.CircleOptions;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

/**
 * 控制 圆形Overlay 的操作
 */
public final class CircleController {
    // 代理
    private CircleDelegate delegate = null;

    /**
     * 构造函数
     * 
     * @param delegate 圆形Overlay的具体操作对象
     */
    public CircleController(CircleDelegate delegate) {
        // A null delegate is accepted. Every method then does nothing, and addCircle returns null.
        this.delegate = delegate;
    }

    /**
     * 释放<br>
     * <b> 功能： </b>：释放持有的代理对象<br>
     */
    public void release() {
        // After release the controller can still be called, but every call is ignored and
        // addCircle returns null.
        if (delegate != null) {
            delegate = null;
        }
    }

    /**
     * 添加圆形Overlay<br>
     * <b> 功能： </b>：创建一个 圆形Overlay<br>
     * <b>返回值：</b>： 圆形Overlay<br>
     */
    public Circle addCircle(CircleOptions circleoptions) {
        // Null here means the controller was released or built without a delegate. A null can also
        // come from the delegate when the map rejects the overlay, so callers must check the
        // result.
        if (delegate == null) {
            return null;
        }
        // This controller is passed down so that MapCircleDelegate can hand it to the new Circle.
        return delegate.addCircle(circleoptions, this);
    }

    /**
     * 移除圆形Overlay<br>
     * <b> 功能： </b>：移除一个 圆形Overlay<br>
     * 
     * @param strId 待移除的 圆形Overlay的id
     */
    public void removeCircle(String strId) {
        if (delegate == null) {
            return;
        }
        delegate.removeCircle(strId);
    }

    /**
     * 设置圆形Overlay的中心点<br>
     * <b> 功能： </b>：设置圆形Overlay的中心点<br>
     * 
     * @param strId 待操作 圆形Overlay的id
     * @param latlng 新的圆心经纬度
     */
    public void setCircleCenter(String strId, LatLng latlng) {
        if (delegate == null) {
            return;
        }
        delegate.setCircleCenter(strId, latlng);
    }

    /**
     * 设置圆形Overlay的边框颜色 <b> 功能： </b>：设置圆形Overlay的边框颜色<br>
     * 
     * @param strId 待操作的 圆形Overlay的id
     * @param color 新的边框颜色
     */
    public void setCircleStrokeColor(String strId, int color) {
        if (delegate == null) {
            return;
        }
        delegate.setCircleStrokeColor(strId, color);
    }

    /**
     * 设置圆形Overlay的半径<br>
     * <b> 功能： </b>：设置圆形Overlay的半径<br>
     * 
     * @param strId 待操作的 圆形Overlay的id
     * @param radius 新的半径
     */
    public void setCircleRadius(String strId, double radius) {
        if (delegate == null) {
            return;
        }
        delegate.setCircleRadius(strId, radius);
    }

    /**
     * 设置圆形Overlay内部颜色<br>
     * <b> 功能： </b>：设置圆形Overlay内部颜色<br>
     * 
     * @param strId 待操作的 圆形Overlay的id
     * @param color 新的 圆形内部颜色
     */
    public void setCircleFillColor(String strId, int color) {
        if (delegate == null) {
            return;
        }
        delegate.setCircleFillColor(strId, color);
    }

    /**
     * 设置圆形Overlay的边框宽度<br>
     * <b> 功能： </b>：设置圆形Overlay的边框宽度<br>
     * 
     * @param strId 待操作 圆形Overlay的id
     * @param width 新的 圆形边框宽度
     */
    public void setCircleStrokeWidth(String strId, float width) {
        if (delegate == null) {
            return;
        }
        delegate.setCircleStrokeWidth(strId, width);
    }

    /**
     * 设置圆形Overlay的可见性<br>
     * <b> 功能： </b>：设置圆形Overlay的可见性<br>
     * 
     * @param strId 待操作 圆形Overlay的id
     * @param visible true 是可见, false 不可见
     */
    public void setCircleVisible(String strId, boolean visible) {
        if (delegate == null) {
            return;
        }
        delegate.setCircleVisible(strId, visible);
    }

    /**
     * 设置圆形Overlay的Z轴坐标<br>
     * <b> 功能： </b>：设置圆形Overlay的Z轴坐标<br>
     * 
     * @param strId 待操作 圆形Overlay的id<br>
     * @param zIndex 新的zIndex
     */
    public void setCircleZIndex(String strId, float zIndex) {
        if (delegate == null) {
            return;
        }
        delegate.setCircleZIndex(strId, zIndex);
    }

    /**
     * 移除所有圆形Overlay<br>
     * <b> 功能： </b>：移除所有的圆形Overlay<br>
     */
    public void clearCircles() {
        if (delegate == null) {
            return;
        }
        delegate.clearCircles();
    }

}
