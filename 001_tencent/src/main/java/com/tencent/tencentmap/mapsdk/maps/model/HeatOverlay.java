package com.tencent.tencentmap.mapsdk.maps.model;

import com.tencent.tencentmap.mapsdk.maps.overlay.HeatMapOverlay;
import com.tencent.tencentmap.mapsdk.maps.overlay.HeatOverlayManager;

import java.util.List;

/**
 * The heat map on the map, named by the id of its overlay.
 */
public final class HeatOverlay {
    private final HeatMapOverlay overlay;
    private final HeatOverlayManager manager;
    private final String id;

    public HeatOverlay(HeatMapOverlay overlay, HeatOverlayManager manager, String id) {
        this.overlay = overlay;
        this.manager = manager;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * Shows these nodes instead: the tiles are worked out again and the ready listener told anew.
     */
    public void updateData(List<HeatDataNode> nodes) {
        overlay.setNodes(nodes);
    }

    public void remove() {
        manager.removeHeatOverlay(id);
    }
}
