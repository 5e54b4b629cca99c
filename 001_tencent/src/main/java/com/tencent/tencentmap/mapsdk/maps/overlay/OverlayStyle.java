/*
 * Holds an overlay's stroke width and color, fill color, z-index and visibility, with setters for
 * each and a getter for the z-index only.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.graphics.Color;

public class OverlayStyle {
    
    protected float strokeWidth = 1.0f;
    protected int fillColor = 0;
    protected int strokeColor = 0;
    protected float zIndex = 0f;
    protected boolean visible = true;
    
    /**
     * The fill uses the stroke's RGB with alpha 0x11 out of 0xFF, so it is mostly transparent,
     * while the stroke is fully opaque.
     */
    public OverlayStyle() {
        fillColor = Color.argb(0X11, 0, 0XA3, 0XFF);
        strokeColor = Color.argb(0XFF, 0, 0XA3, 0XFF);
        zIndex = 0f;
    }
    
    public void setVisible(boolean visible) {
        this.visible = visible;
    }
    
    public float getZIndex() {
        return zIndex;
    }
    
    public void setStrokeWidth(float width) {
        strokeWidth = width;
    }
    
    public void setStrokeColor(int color) {
        strokeColor = color;
    }
    
    public void setFillColor(int color) {
        fillColor = color;
    }
    
    public void setZIndex(float index) {
        zIndex = index;
    }
}
