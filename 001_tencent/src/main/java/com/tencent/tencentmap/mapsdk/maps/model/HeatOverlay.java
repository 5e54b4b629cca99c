package com.tencent.tencentmap.mapsdk.maps.model;

import com.tencent.tencentmap.mapsdk.maps.engine.HeatOverlayController;
import com.tencent.tencentmap.mapsdk.maps.overlay.HeatMapOverlay;
import com.tencent.tencentmap.mapsdk.maps.overlay.HeatOverlayManager;

import java.util.List;

/**
 * The heat map on the map, named by the id of its overlay; this package's manager or the engine
 * package's controller made it.
 */
public final class HeatOverlay {
    private final HeatMapOverlay overlay;
    private final HeatOverlayManager manager;
    private final HeatOverlayController controller;
    private final String id;

    public HeatOverlay(HeatMapOverlay overlay, HeatOverlayManager manager, String id) {
        this.overlay = overlay;
        this.manager = manager;
        this.controller = null;
        this.id = id;
    }

    public HeatOverlay(HeatMapOverlay overlay, HeatOverlayController controller, String id) {
        this.overlay = overlay;
        this.manager = null;
        this.controller = controller;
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
        if (controller != null) {
            controller.removeHeatOverlay(id);
            return;
        }
        manager.removeHeatOverlay(id);
    }
}
