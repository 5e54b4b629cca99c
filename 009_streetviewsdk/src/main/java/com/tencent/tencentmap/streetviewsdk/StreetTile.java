/*
 * Holds one textured panorama tile: its mesh, grid position, level, and a bitmap delivered through
 * the DataCallback methods. startLoading marks the tile busy; onData, onInputStream or onException
 * clears that. drawTile then uploads the bitmap once into the TextureCache, under a key made of
 * street id, position and level, and draws nothing until a texture exists.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.io.InputStream;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class StreetTile extends GlRenderable implements DataCallback {

    /**
     * Monitor guarding the bitmap handoff between loadBitmap and drawTile.
     */
    private byte[] lock;
    private Bitmap bitmap;
    private boolean loading;

    private Point position;
    private int level;

    private FloatBuffer textureCoords;
    private FloatBuffer blankTexCoords;

    private String key;

    public StreetTile(String streetId, float[] vertices, short[] indices, float[] defaultTextureCoords,
                      float[] textureCoords, Point position, int level) {
        this.key = streetId;
        this.position = position;
        this.level = level;
        this.blankTexCoords = toFloatBuffer(defaultTextureCoords);
        this.textureCoords = toFloatBuffer(textureCoords);
        this.lock = new byte[0];
        setVertices(vertices);
        setIndices(indices);
    }

    public boolean isLoading() {
        return loading;
    }

    public void startLoading() {
        loading = true;
    }

    private void finishLoading() {
        loading = false;
    }

    public int getTileX() {
        return position.x;
    }

    public int getTileY() {
        return position.y;
    }

    public int getLevel() {
        return level;
    }

    private boolean loadBitmap(Bitmap bitmap) {
        Logger.log("loadTileWithLock" + getTileX() + "," + getTileY());
        // Bitmap and flag change together, so drawTile never sees a finished load without its
        // bitmap.
        synchronized (lock) {
            this.bitmap = bitmap;
            finishLoading();
        }
        EventDispatcher.getInstance().dispatchEvent(20);
        // A failed decode still clears loading; false is returned.
        return bitmap != null;
    }

    @Override
    public boolean onInputStream(InputStream stream) {
        return loadBitmap(BitmapUtils.decodeStream(stream));
    }

    @Override
    public boolean onData(byte[] data) {
        return loadBitmap(BitmapUtils.decodeBytes(data));
    }

    @Override
    public void onException(Exception e) {
        finishLoading();
    }

    private String buildKey() {
        return "tile:" + key + "," + position.x + "," + position.y + "," + level;
    }

    /**
     * Returns false while loading, or when neither cache nor bitmap yields a texture id.
     */
    public boolean drawTile(GL10 gl, TextureCache textureCache) {
        int textureId = 0;
        synchronized (lock) {
            if (isLoading()) {
                return false;
            }
            textureId = loadTexture(gl, textureCache, buildKey());
        }
        if (textureId != 0) {
            setTextureBuffer(textureCoords);
            super.drawWithTexture(gl, textureId);
            return true;
        }
        return false;
    }

    public void drawWithDefaultTexture(GL10 gl, TextureCache textureCache, int byDefaultTextureId) {
        if (byDefaultTextureId == 0) {
            return;
        }
        setTextureBuffer(blankTexCoords);
        super.drawWithTexture(gl, byDefaultTextureId);
    }

    private int loadTexture(GL10 gl, TextureCache textureCache, String key) {
        Logger.log("handleTexture" + getTileX() + "," + getTileY());
        // Cache first: after upload the bitmap is recycled and cleared, so later draws depend on
        // the cache entry under this key.
        int id = textureCache.getTextureId(key);
        if (id != 0) {
            return id;
        }
        if (bitmap == null) {
            return 0;
        }
        id = BitmapUtils.loadTexture(gl, bitmap);
        textureCache.put(key, id);
        bitmap.recycle();
        bitmap = null;
        return id;
    }

    public boolean isInFrustum(float[][] frustum) {
        return isVisibility(frustum);
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getLevel());
        sb.append("_");
        sb.append(getTileX());
        sb.append("_");
        sb.append(getTileY());
        return sb.toString();
    }
}
