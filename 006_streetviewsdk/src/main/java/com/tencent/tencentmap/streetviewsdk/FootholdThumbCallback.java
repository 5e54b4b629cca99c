/*
 * A GL-thread task that uploads one node's thumbnail into the shared TextureCache. Once
 * uploadThumb yields a nonzero texture id, it raises that node's thumbnail-ready events.
 */
package com.tencent.tencentmap.streetviewsdk;

import javax.microedition.khronos.opengles.GL10;

final class FootholdThumbCallback implements StreetViewRenderer.GLTask {
    private PanoramaNode foothold;
    private TextureCache textureCache;

    FootholdThumbCallback(StreetViewRenderer r, PanoramaNode foothold, TextureCache cache) {
        this.foothold = foothold;
        this.textureCache = cache;
    }

    @Override
    public final void run(GL10 gl10) {
        if (this.foothold.uploadThumb(gl10, this.textureCache) != 0) {
            this.foothold.notifyThumbReady();
        }
    }
}
