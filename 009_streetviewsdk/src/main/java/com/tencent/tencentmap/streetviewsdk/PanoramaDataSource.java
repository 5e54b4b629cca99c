package com.tencent.tencentmap.streetviewsdk;

import android.graphics.Point;

/**
 * Per-tile mesh data. For one index, the vertex, index, texture-coordinate and color arrays
 * describe the same tile, and indices are shorts.
 */
public interface PanoramaDataSource {
    /**
     * 获取全景（数据）信息
     * 
     * @return ModelType 模型类型
     */
    ModelType getPanoramaInfo();

    /**
     * 获取模型数量
     * 
     * @return int 模型数量
     */
    int getTileCount();

    /**
     * 获取指定模型的大小（模型的每一维数量）<br/>
     * 
     * @param index 模型索引
     * @return Point 模型尺寸
     */
    Point getTileSize(int index);

    /**
     * 获取指定模型的顶点坐标数据
     * 
     * @param index 模型索引
     * @return [] 顶点坐标数据
     */
    float[] getTileVertices(int index);

    /**
     * 获取指定模型的顶点索引数据
     * 
     * @param index 模型索引
     * @return [] 顶点索引数据
     */
    short[] getTileIndices(int index);

    /**
     * 获取指定模型的纹理坐标数据
     * 
     * @param index 模型索引
     * @return [] 纹理坐标数据
     */
    float[] getTileTexCoords(int index);

    /**
     * 获取指定模型的色彩数据
     * 
     * @param index 模型索引
     * @return [] 色彩数据
     */
    float[] getTileColors(int index);
}
