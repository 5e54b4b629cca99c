/*
 * Maps string keys to GL texture ids under a capacity bound, evicting the key that
 * LruQueue.removeOldest returns when full. putTextureId does not delete evicted ids right away but
 * queues them in a direct IntBuffer. deleteTextures later passes that batch to glDeleteTextures,
 * so eviction can run on any thread while deletion runs where a GL context is current. Every
 * public method is synchronized on the instance, which guards the map, the queue and the buffer
 * together.
 */
package com.tencent.map.lib.gl;

import com.tencent.tencentmap.mapsdk.maps.overlay.LruQueue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Hashtable;

import javax.microedition.khronos.opengles.GL10;

public class TextureCache {
    private int capacity;
    private LruQueue<String> lruKeys;
    private Hashtable<String, Integer> texIds;

    /**
     * Holds up to capacity evicted ids until deleteTextures. It is direct and in native byte order
     * because GL10 calls read buffer arguments from native memory.
     */
    private IntBuffer deleteBuffer;

    public TextureCache(int capacity) {
        this.capacity = capacity;
        this.lruKeys = new LruQueue<String>(capacity);
        this.texIds = new Hashtable<String, Integer>();
        allocateBuffer();
    }

    private void allocateBuffer() {
        if (deleteBuffer == null) {
            ByteBuffer bb = ByteBuffer.allocateDirect(capacity * 4);
            bb.order(ByteOrder.nativeOrder());
            deleteBuffer = bb.asIntBuffer();
        }
    }

    public synchronized void putTextureId(String key, int textId) {
        // Evicts until there is room. With capacity 2 and keys a and b held, putting c removes the
        // oldest key a and queues its id.
        while (texIds.size() >= capacity) {
            allocateBuffer();
            if (deleteBuffer == null) {
                return;
            }
            // A key put again stands twice in the queue, so the oldest may no longer have an id.
            String tobeRemoveKey = lruKeys.removeOldest();
            // A null from removeOldest ends the loop, so it cannot spin when the queue yields
            // nothing.
            if (tobeRemoveKey == null) {
                break;
            }
            Integer texName = texIds.remove(tobeRemoveKey);
            if (texName != null && deleteBuffer.hasRemaining()) {
                deleteBuffer.put(texName);
            }
        }

        lruKeys.add(key);
        texIds.put(key, textId);
    }

    public synchronized int getTextureId(String key) {
        Integer texId = texIds.get(key);
        if (texId != null) {
            return texId.intValue();
        } else {
            // GL never generates 0 as a texture name, so 0 stands for a missing key.
            return 0;
        }

    }

    public synchronized void deleteTextures(GL10 gl) {
        if (deleteBuffer == null) {
            return;
        }

        // position counts the ids queued since the last flush.
        int tobeDeleteNum = deleteBuffer.position();
        if (tobeDeleteNum > 0) {
            deleteBuffer.rewind();
            // rewind makes GL read from the first queued id, and clear afterwards resets the
            // buffer for the next batch. gl must be used on the thread whose context is current.
            gl.glDeleteTextures(tobeDeleteNum, deleteBuffer);
            deleteBuffer.clear();
        }
    }

    /**
     * Drops all mappings and discards queued ids without calling GL.
     */
    public synchronized void clear() {
        texIds.clear();
        lruKeys.clear();
        if (deleteBuffer != null) {
            deleteBuffer.clear();
        }
    }
}
