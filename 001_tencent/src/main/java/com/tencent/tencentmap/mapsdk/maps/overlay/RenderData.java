package com.tencent.tencentmap.mapsdk.maps.overlay;

import java.util.ArrayList;

/**
 * What the engine needs to draw one line: its points, the segments (start index and colour row
 * each), width, draw order, colour and arrow textures, style flags and alpha.
 */
public class RenderData {
    static final String ARROW_TEXTURE = "arrow.png";

    public ArrayList<GeoPoint> points;
    public int[] startIndexes;
    public int[] colors;
    public float width;
    public int order;
    public String texturePath;
    public int textureType;
    public int textureId;
    public String arrowPath;
    public boolean arrowEnabled;
    public int lineType;
    public int libState;
    public boolean drawCap;
    public float alpha = 1f;

    /**
     * The colour texture: named by its key and tag, with one row per colour.
     */
    public void setTexture(String key, String tag, int rows) {
        texturePath = key + tag;
        textureId = rows;
    }

    public void setArrow(boolean arrow) {
        arrowEnabled = arrow;
        arrowPath = arrow ? ARROW_TEXTURE : null;
    }

    public void setArrowEnabled(boolean enabled) {
        arrowEnabled = enabled;
    }

    public void setPoints(ArrayList<GeoPoint> points) {
        this.points = points;
    }

    public void setStrokeWidth(float width) {
        this.width = width;
    }

    public void setSegmentStarts(int[] starts) {
        this.startIndexes = starts;
    }

    public void setColorIndices(int[] colors) {
        this.colors = colors;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }
}
