package com.tencent.tencentmap.mapsdk.maps.overlay;

import com.tencent.map.lib.gl.GlUtil;

import javax.microedition.khronos.opengles.GL10;

/**
 * A GL overlay of one map that draws its quad with its texture.
 */
public class TexturedOverlay extends GlOverlay {
    protected final OverlayMapView mapView;

    public TexturedOverlay(OverlayMapView mapView) {
        this.mapView = mapView;
    }

    @Override
    protected void onDraw(GL10 gl) {
        GlUtil.drawQuad(gl, textureName, vertexBuffer, texCoordBuffer);
    }

    public int getTextureId() {
        return textureName;
    }

    public void setTextureId(int textureId) {
        this.textureName = textureId;
    }
}
