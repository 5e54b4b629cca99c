/*
 * Converts heat data nodes to level-20 world pixels once, when they are set, so each area query
 * only compares numbers. queryNodes walks the whole list and keeps the nodes inside the box,
 * corners included. setNodes builds its list apart and publishes it in one write to a volatile
 * field.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import com.tencent.tencentmap.mapsdk.maps.model.HeatDataNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The heat map's nodes in world pixels, found by area. The list is replaced whole, so a query
 * sees either the old nodes or the new ones.
 */
public class HeatNodeGrid implements HeatNodeSource {
    private final HeatMapOverlay overlay;
    /**
     * Starts empty, so a query made before setNodes finds nothing and does not fail.
     */
    private volatile List<HeatNode> nodes = Collections.emptyList();

    public HeatNodeGrid(HeatMapOverlay overlay) {
        this.overlay = overlay;
    }

    @Override
    public void setNodes(List<HeatDataNode> dataNodes) {
        // Filled locally and assigned only at the end, so a query running at the same time never
        // sees a half-built list; null input leaves the grid empty.
        List<HeatNode> converted = new ArrayList<HeatNode>();
        if (dataNodes != null) {
            for (final HeatDataNode dataNode : dataNodes) {
                final DoublePoint point = MapMath.toWorldPixel(MapUtils.toGeoPoint(dataNode.getPoint()));
                converted.add(new HeatNode() {
                    @Override
                    public DoublePoint getPoint() {
                        return point;
                    }

                    @Override
                    public double getValue() {
                        return dataNode.getValue();
                    }
                });
            }
        }
        nodes = converted;
    }

    @Override
    public List<HeatNode> queryNodes(DoublePoint leftTop20, DoublePoint rightBottom20, double zoomScale) {
        List<HeatNode> found = new ArrayList<HeatNode>();
        for (HeatNode node : nodes) {
            DoublePoint p = node.getPoint();
            // Y grows northward, so the top-left corner has the larger y. Example: leftTop (0,
            // 100) and rightBottom (50, 0) keep a node at (10, 40) but drop one at (10, 120).
            if (p.x >= leftTop20.x && p.x <= rightBottom20.x && p.y <= leftTop20.y && p.y >= rightBottom20.y) {
                found.add(node);
            }
        }
        return found;
    }
}
