package com.tencent.tencentmap.mapsdk.maps.overlay;

import com.tencent.tencentmap.mapsdk.maps.model.HeatDataNode;

import java.util.List;

/**
 * The heat map's values, looked up by area in level-20 world pixels.
 */
public interface HeatNodeSource {
    void setNodes(List<HeatDataNode> nodes);

    /**
     * The nodes between the top-left and bottom-right corners (top has the larger y) for a tile
     * drawn at the given scale (2^(zoom - 20)).
     */
    List<HeatNode> queryNodes(DoublePoint leftTop20, DoublePoint rightBottom20, double zoomScale);
}
