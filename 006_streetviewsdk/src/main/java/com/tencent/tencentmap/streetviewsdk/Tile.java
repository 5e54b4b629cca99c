/*
 * One panorama tile holds vertex and index data plus two UV sets, and receives its image through
 * DataCallback. The callbacks decode a bitmap, store it under lock, and dispatch event 20. Later,
 * on the GL thread, uploadTexture reads the bitmap under the same lock, creates a texture only if
 * the TextureCache has none for this tile's key, recycles the bitmap, and draws with the tile's
 * own UVs. drawTile instead draws with a given fallback texture and the fallback UVs.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.io.InputStream;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * 全景地图瓦片类，负责加载单个瓦片，初始化瓦片顶点数据，绘制瓦片
 */
public final class Tile extends GlRenderable implements DataCallback {

    // 图层名字
    private String provider;
    /**
     * Part of both the texture cache key and the toString and hashCode value.
     */
    public int level;
    // 地图的栅格坐标
    public Point gridPos;
    // 位图
    private Bitmap bitmap;

    /**
     * While true, uploadTexture returns false without drawing; the data callbacks and onException
     * reset it to false.
     */
    public boolean ready;
    /**
     * Guards bitmap and ready between the thread that delivers data and the GL thread that uploads
     * it.
     */
    private byte[] lock;

    private FloatBuffer uvBuffer, fallbackUvBuffer;

    public Tile(String provider, float[] vertices, short[] indices,
                float[] fallbackUV, float[] uv, Point gridPos, int level) {
        this.provider = provider;
        this.gridPos = gridPos;
        this.level = level;

        this.fallbackUvBuffer = GlRenderable.toFloatBuffer(fallbackUV);
        this.uvBuffer = GlRenderable.toFloatBuffer(uv);

        this.lock = new byte[0];

        setVertices(vertices);
        setIndices(indices);


    }

    /**
     * Event 20 is dispatched even when decoding failed; the return value alone reports whether a
     * bitmap was produced.
     */
    private boolean applyBitmap(final Bitmap bitmap) {
        new StringBuilder("loadTileWithLock").append(gridPos.x).append(",").append(gridPos.y);
        synchronized (this.lock) {
            this.bitmap = bitmap;
            this.ready = false;
        }
        EventDispatcher.getInstance().dispatchEvent(20);

        return bitmap != null;
    }


    @Override
    public boolean onInputStream(final InputStream is) {
        return applyBitmap(BitmapUtils.decodeStream(is));
    }

    @Override
    public boolean onData(final byte[] data) {
        return applyBitmap(BitmapUtils.decodeBytes(data));
    }

    @Override
    public void onException(Exception e) {
        this.ready = false;
    }

    public boolean uploadTexture(GL10 gl, TextureCache cache) {
        int textureId = 0;

        synchronized (this.lock) {
            if (this.ready) {
                return false;
            }

            // For example, provider "p", grid (3,5) and level 2 give "tile:p,3,5,2".
            String key = "tile:" + this.provider + "," + this.gridPos.x
                    + "," + this.gridPos.y + "," + this.level;

            new StringBuilder("handleTexture").append(gridPos.x).append(",").append(gridPos.y);
            textureId = cache.getTextureId(key);
            // On a cache hit the bitmap is not used. After a first upload the bitmap is recycled
            // and nulled, so if the cache later evicts the key, textureId stays 0 and the method
            // returns false.
            if (textureId == 0 && this.bitmap != null) {
                textureId = BitmapUtils.loadTexture(gl, bitmap);
                cache.put(key, textureId);

                this.bitmap.recycle();
                this.bitmap = null;
            }

        }

        // Drawing happens outside the lock, so a new bitmap arriving does not wait for GL drawing.
        if (textureId != 0) {
            this.setTextureBuffer(uvBuffer);
            super.drawWithTexture(gl, textureId);

            return true;
        } else {

            return false;
        }
    }

    public void drawTile(GL10 gl, int fallbackId) {
        // An id of 0 means no fallback texture, so nothing is drawn.
        if (fallbackId == 0) {
            return;
        }

        this.setTextureBuffer(fallbackUvBuffer);
        super.drawWithTexture(gl, fallbackId);
    }

    public boolean checkVisibility(float[][] planes) {
        return this.isVisibility(planes);
    }

    public int hashCode() {
        // Uses the level_x_y string, so the provider does not affect the hash.
        return toString().hashCode();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        // For example, level 2 at grid (3,5) gives "2_3_5".
        sb.append(this.level);
        sb.append("_");
        sb.append(this.gridPos.x);
        sb.append("_");
        sb.append(this.gridPos.y);

        return sb.toString();
    }


}
