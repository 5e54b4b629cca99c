package com.tencent.tencentmap.mapsdk.maps.engine;

import com.tencent.tencentmap.mapsdk.maps.model.Circle;
import com.tencent.tencentmap.mapsdk.maps.model.CircleOptions;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

/**
 * 圆形Overlay的具体实现功能基类
 */
public abstract class CircleDelegate {

    /*
     * 构造函数
     */
    CircleDelegate() {
    }

    /**
     * 添加圆形Overlay<br>
     * <b> 功能： </b>创建一个 圆形Overlay<br>
     * <b>返回值：</b>： 圆形Overlay<br>
     */
    abstract Circle addCircle(CircleOptions circleoptions, CircleController contr);

    /**
     * 移除圆形Overlay<br>
     * <b> 功能： </b>移除一个 圆形Overlay<br>
     * 
     * @param strId 待移除的 圆形Overlay的id
     */
    abstract void removeCircle(String strId);

    /**
     * 设置圆形Overlay的中心点<br>
     * <b> 功能： </b>设置圆形Overlay的中心点<br>
     * 
     * @param strId 待操作 圆形Overlay的id
     * @param latlng 新的圆心经纬度
     */
    abstract void setCircleCenter(String strId, LatLng latlng);

    /**
     * 设置圆形Overlay的边框颜色 <b> 功能： </b>：设置圆形Overlay的边框颜色<br>
     * 
     * @param strId 待操作的 圆形Overlay的id
     * @param color 新的边框颜色
     */
    abstract void setCircleStrokeColor(String strId, int color);

    /**
     * 设置圆形Overlay的半径<br>
     * <b> 功能： </b>：设置圆形Overlay的半径<br>
     * 
     * @param strId 待操作的 圆形Overlay的id
     * @param radius 新的半径
     */
    abstract void setCircleRadius(String strId, double radius);

    /**
     * 设置圆形Overlay内部颜色<br>
     * <b> 功能： </b>：设置圆形Overlay内部颜色<br>
     * 
     * @param strId 待操作的 圆形Overlay的id
     * @param color 新的 圆形内部颜色
     */
    abstract void setCircleFillColor(String strId, int color);

    /**
     * 设置圆形Overlay的边框宽度<br>
     * <b> 功能： </b>：设置圆形Overlay的边框宽度<br>
     * 
     * @param strId 待操作 圆形Overlay的id
     * @param width 新的 圆形边框宽度
     */
    abstract void setCircleStrokeWidth(String strId, float width);

    /**
     * 设置圆形Overlay的可见性<br>
     * <b> 功能： </b>：设置圆形Overlay的可见性<br>
     * 
     * @param strId 待操作 圆形Overlay的id
     * @param visible true 是可见, false 不可见
     */
    abstract void setCircleVisible(String strId, boolean visible);

    /**
     * 设置圆形Overlay的Z轴坐标<br>
     * <b> 功能： </b>：设置圆形Overlay的Z轴坐标<br>
     * 
     * @param strId 待操作 圆形Overlay的id<br>
     * @param zIndex 新的zIndex
     */
    abstract void setCircleZIndex(String strId, float zIndex);

    /**
     * 移除所有圆形Overlay<br>
     * <b> 功能： </b>：移除所有的圆形Overlay<br>
     */
    abstract void clearCircles();

}
