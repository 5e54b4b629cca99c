/*
 * Maps string keys to OpenGL texture ids in insertion order. Ids evicted past maxSize are queued
 * in a direct IntBuffer rather than deleted right away. put2 adds entries and evicts,
 * deleteTextures frees the queued ids through a GL10, and flush queues and frees every cached id.
 * The GL calls need the GL10 passed in, so deletion happens only when a caller with GL access
 * invokes those methods.
 */
package com.tencent.tencentmap.streetviewsdk;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL材质缓存类，提供材质ID的缓存
 * 
 *
 */
public final class TextureCache {
	/**
	 * 最大存储数量
	 */
	private int maxSize = 150;
	/**
	 * 当前数量计数
	 */
	private int count = 0;
	
	/**
	 * Holds keys oldest first; eviction removes from the front.
	 */
	private ArrayList<String> keys;
	/**
	 * 数据存储对象
	 */
	private Hashtable<String, Integer> indexMap;
	
	private IntBuffer textureIds;
	
	private int deleteCount;

	/**
	 * Grows the buffer when the remaining space is smaller than size. The new capacity is the old
	 * capacity plus max(size, old capacity), and ids already written are copied over. For example,
	 * with capacity 150, position 140 and size 20, the new capacity is 300 and the 140 ids are
	 * kept.
	 */
	private void ensureCapacity (int size) {
		if (textureIds.capacity() - textureIds.position() < size) {
			int capacity = Math.max(size, textureIds.capacity());
			ByteBuffer buffer = ByteBuffer.allocateDirect((textureIds.capacity() + capacity) * 4);
			buffer.order(ByteOrder.nativeOrder());

			IntBuffer asInts = buffer.asIntBuffer();
			// 复制已写入的待删除材质ID
			textureIds.flip();
			asInts.put(textureIds);
			
			textureIds = asInts;
		}
	}
	
	/**
	 * 默认构造方法
	 */
	public TextureCache() {
		this(150);
	}

	public TextureCache(int size) {
		this.maxSize = size;
		this.keys = new ArrayList<String>();
		this.indexMap = new Hashtable<String, Integer>();
		
		ByteBuffer buffer = ByteBuffer.allocateDirect(size * 4);
		buffer.order(ByteOrder.nativeOrder());

		textureIds = buffer.asIntBuffer();
		deleteCount = 0;
	}

	public void put2 (String key, int textureId) {
		this.keys.add(key);
		this.indexMap.put(key, textureId);

		this.count++;
		
		// With maxSize 150, the 151st entry gives preserve = 131 and delete = 20, so the 20 oldest
		// keys leave the map and their ids are queued.
		if (count > maxSize) {
			//删除保留7/8
			int preserve = maxSize * 7 / 8;
			int delete = count - preserve;
			
			deleteCount += delete;
			count = preserve;
			
			this.ensureCapacity(deleteCount);

			for (int i = 0; i < delete; ++i) {
				String key2 = keys.remove(0);
				Integer id = indexMap.remove(key2);
				
				textureIds.put(id);
			}
		
		}

	}
	/**
	 * 获取材质ID
	 * 
	 * @param key 材质唯一key
	 * @return 材质ID
	 */
	public int getTextureId(String key) {
		Integer id = indexMap.get(key);
		if (id != null) {
			return id;
		} else {
			// Zero means no texture for the key, and callers test for zero.
			return 0;
		}
	}
	
	public void deleteTextures (GL10 gl) {
		if (deleteCount > 0) {
			// Rewinds so that GL reads from the first queued id; clear then empties the buffer for
			// the next batch.
			this.textureIds.rewind();
			
			gl.glDeleteTextures(deleteCount, textureIds);
			textureIds.clear();
			
			deleteCount = 0;
		}
	}

	public void flush (GL10 gl) {
		// Frees any pending evictions first, so the buffer only has to hold the current entries.
		deleteTextures(gl);
		
		ensureCapacity(count);

		for (int i = 0; i < count; ++i) {
			int id = indexMap.get(keys.get(i));

			textureIds.put(id);
		}
		// Every remaining id is now queued, and the map is emptied before the second deletion
		// frees them.
		deleteCount = count;
		keys.clear();
		indexMap.clear();
		count = 0;

		deleteTextures(gl);
	}
}
