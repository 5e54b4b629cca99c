/*
 * Maps URLs to OpenGL texture names with a fixed capacity and evicts the oldest-inserted key when
 * full. Evicted or replaced names are collected in a direct int buffer until deleteTextures passes
 * them to glDeleteTextures on the GL thread. Every public method is synchronized on the cache.
 */
package com.tencent.map.lib.gl;

import com.tencent.tencentmap.mapsdk.maps.engine.BoundedQueue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Hashtable;
import java.util.Iterator;

import javax.microedition.khronos.opengles.GL10;

public class TextureCache {
	private int capacity;
	private BoundedQueue<String> keyQueue;
	private Hashtable<String, Integer> textureIds;
	/**
	 * Holds at most capacity pending names in native order; its position is the number queued.
	 */
	private IntBuffer deleteBuffer;

	public TextureCache(int capacity) {
		this.capacity = capacity;
		keyQueue = new BoundedQueue<String>(capacity);
		textureIds = new Hashtable<String, Integer>();
		ensureBuffer();
	}

	private void ensureBuffer() {
		if (deleteBuffer == null) {
			ByteBuffer bb = ByteBuffer.allocateDirect(capacity * 4);
			bb.order(ByteOrder.nativeOrder());
			deleteBuffer = bb.asIntBuffer();
		}
	}

	public synchronized void put(String url, int texName) {
		Integer oldTex = textureIds.get(url);
		if (oldTex != null) {
			// A re-put URL keeps its place in the eviction order. If the buffer is full, the old
			// name is not queued for deletion.
			if (oldTex.intValue() != texName && deleteBuffer != null && deleteBuffer.hasRemaining()) {
				deleteBuffer.put(oldTex);
			}
			textureIds.put(url, texName);
			return;
		}
		if (textureIds.size() == capacity) {
			ensureBuffer();
			if (deleteBuffer == null) {
				return;
			}

			// Evict the oldest entry and queue its texture for deletion on the GL thread
			String removeId = keyQueue.poll();
			if (removeId != null) {
				Integer removeTex = textureIds.remove(removeId);
				if (removeTex != null && deleteBuffer.hasRemaining()) {
					deleteBuffer.put(removeTex);
				}
			}
		}
		keyQueue.add(url);
		textureIds.put(url, texName);
	}

	public synchronized int get(String url) {
		Integer value = textureIds.get(url);
		if (value != null) {
			return value.intValue();
		}
		// 0 is returned for a missing URL, and glGenTextures never hands out 0 as a texture name.
		return 0;
	}

	public synchronized void deleteTextures(GL10 gl) {
		if (deleteBuffer == null) {
			return;
		}

		int toBeDeleteNum = deleteBuffer.position();
		if (toBeDeleteNum > 0) {
			deleteBuffer.rewind();
			gl.glDeleteTextures(toBeDeleteNum, deleteBuffer);
			deleteBuffer.clear();
		}
	}

	/**
	 * Drops the mappings and the pending names without any GL call.
	 */
	public synchronized void clear() {
		textureIds.clear();
		keyQueue.clear();

		if (deleteBuffer != null) {
			deleteBuffer.clear();
		}
	}

	public synchronized void releaseAll(GL10 gl) {
		if (deleteBuffer != null) {
			Iterator<String> keys = textureIds.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				int texName = textureIds.get(key);
				// Flushing whenever the buffer fills lets more than capacity textures be released.
				if (!deleteBuffer.hasRemaining()) {
					deleteTextures(gl);
				}
				deleteBuffer.put(texName);
			}

			deleteTextures(gl);
		}
		textureIds.clear();
		keyQueue.clear();
	}
}
