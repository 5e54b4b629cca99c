package com.tencent.map.lib.gl;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;

/**
 * The texture ids the map's markers share by key: at capacity the oldest key leaves and its
 * texture is deleted on the next GL frame.
 */
public class TextureCacheTest {
    @Test
    public void aKeyPutTwiceLeavesOnceAndItsTextureIsDeleted() {
        TextureCache cache = new TextureCache(2);
        cache.putTextureId("a", 1);
        cache.putTextureId("a", 1);
        cache.putTextureId("b", 2);
        cache.putTextureId("c", 3);
        // The oldest key left is "a" again, which no longer has an id, so "b" leaves as well.
        cache.putTextureId("d", 4);
        assertEquals(0, cache.getTextureId("a"));
        assertEquals(4, cache.getTextureId("d"));

        List<Integer> deleted = new ArrayList<Integer>();
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (proxy, method, args) -> {
            IntBuffer ids = (IntBuffer) args[1];
            for (int i = 0; i < (Integer) args[0]; i++) {
                deleted.add(ids.get(i));
            }
            return null;
        });
        cache.deleteTextures(gl);
        assertEquals(Arrays.asList(1, 2), deleted);
    }
}
