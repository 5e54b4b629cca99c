package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.graphics.Bitmap;

import javax.microedition.khronos.opengles.GL10;

/**
 * A tile's bitmap as a texture centred on the origin, kept in its overlay's texture cache under
 * the tile's key.
 */
public class TileTexture extends BaseOverlay {

    public TileTexture(Bitmap bitmap, GL10 gl, HeatMapOverlay overlay, String key) {
        this(bitmap, gl, overlay.getTextureCache(), key);
    }

    public TileTexture(Bitmap bitmap, GL10 gl, TileOverlay overlay, String key) {
        this(bitmap, gl, overlay.getTextureManager(), key);
    }

    private TileTexture(Bitmap bitmap, GL10 gl, TextureCache cache, String key) {
        super(gl, bitmap, 1, 0);
        cache.addTexture(key, getTextureId());
    }
}
