package com.tencent.tencentmap.streetviewsdk;

/**
 * 全景显示的模型类型
 */
public enum ModelType {
    /**
     * 立方体
     */
    CUBE,

    /**
     * 球体
     */
    SPHERE
}
