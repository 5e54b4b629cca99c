package com.tencent.tencentmap.mapsdk.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * What a new heat map shows: its nodes, the kernel radius in pixels, the colour for each density
 * and the listener told when the first tiles are ready.
 */
public final class HeatOverlayOptions {
    private List<HeatDataNode> nodes = new ArrayList<HeatDataNode>();
    private int radius = 18;
    private IColorMapper colorMapper;
    private OnHeatMapReadyListener readyListener;

    public interface IColorMapper {
        int colorForValue(double value);
    }

    public interface OnHeatMapReadyListener {
        void onHeatMapReady();
    }

    public HeatOverlayOptions nodes(List<HeatDataNode> nodes) {
        this.nodes = nodes;
        return this;
    }

    public HeatOverlayOptions radius(int radius) {
        this.radius = radius;
        return this;
    }

    public HeatOverlayOptions colorMapper(IColorMapper colorMapper) {
        this.colorMapper = colorMapper;
        return this;
    }

    public HeatOverlayOptions onHeatMapReadyListener(OnHeatMapReadyListener listener) {
        this.readyListener = listener;
        return this;
    }

    public List<HeatDataNode> getNodes() {
        return nodes;
    }

    public int getRadius() {
        return radius;
    }

    public IColorMapper getColorMapper() {
        return colorMapper;
    }

    public OnHeatMapReadyListener getOnHeatMapReadyListener() {
        return readyListener;
    }
}
