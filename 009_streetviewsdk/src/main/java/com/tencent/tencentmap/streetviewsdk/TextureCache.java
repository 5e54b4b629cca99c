/*
 * Maps string keys to GL texture ids up to a fixed entry limit and evicts the oldest inserted keys
 * in batches. put takes no GL object, so evicted ids are queued in a direct IntBuffer until
 * deleteTextures frees them in one call. recycle queues every remaining entry and frees
 * everything.
 */
package com.tencent.tencentmap.streetviewsdk;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.microedition.khronos.opengles.GL10;

public class TextureCache {

	private int capacity;
	private int count;
	private IntBuffer textureIds;
	private Hashtable<String,Integer> indexMap;
	private ArrayList<String> keys;
	private int pendingDelete;
	
	public TextureCache(){
		this(150);
	}
	
	public TextureCache(int capacity){
		this.capacity = capacity;
		this.count = 0;
		keys = new ArrayList<String>();
		indexMap = new Hashtable<String,Integer>();
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(capacity *4);
		byteBuffer.order(ByteOrder.nativeOrder());
		textureIds = byteBuffer.asIntBuffer();
		pendingDelete = 0;
	}
	
	private void ensureCapacity(int cap){
		if (textureIds.capacity() - textureIds.position() < cap){
			// Grows by at least the request and at least doubles: with 150 slots, 140 queued and
			// 20 needed, the new buffer holds 300 and keeps the 140 queued ids.
			int capInc = Math.max(cap, textureIds.capacity());
			ByteBuffer byteBuffer = ByteBuffer.allocateDirect((textureIds.capacity() + capInc)*4);
			byteBuffer.order(ByteOrder.nativeOrder());
			IntBuffer newBuffer = byteBuffer.asIntBuffer();
			// copy the ids already queued for deletion
			textureIds.flip();
			newBuffer.put(textureIds);
			textureIds = newBuffer;
		}
	}
	
	public void put(String key,int texture){
		keys.add(key);
		indexMap.put(key, texture);
		count++;
		// Once the limit is passed, only 7/8 of capacity is kept: with capacity 150, the 151st put
		// gives left = 131 and evicts the 20 oldest keys.
		if (count > capacity){
			int left = capacity*7/8;
			int delta = count - left;
			pendingDelete += delta;
			count = left;
			ensureCapacity(pendingDelete);
			for (int i = 0;i<delta;i++){
				String removeKey = keys.remove(0);
				int value = indexMap.remove(removeKey);
				textureIds.put(value);
			}
		}
	}
	
	/**
	 * 0 means not cached; GL never issues 0 as a texture name.
	 */
	public int getTextureId(String key){
		Integer v = indexMap.get(key);
		if (v != null){
			return v.intValue();
		}
		return 0;
	}
	
	public void deleteTextures(GL10 gl){
		if (pendingDelete>0){
			// Rewinds to read the queue from index 0; clear then resets the position for new
			// entries.
			textureIds.rewind();
			gl.glDeleteTextures(pendingDelete, textureIds);
			textureIds.clear();
			pendingDelete = 0;
		}
	}
	
	public void recycle(GL10 gl){
		deleteTextures(gl);
		// Earlier evictions are flushed first so the queue starts empty; then every live id is
		// queued and deleted in one call.
		ensureCapacity(count);
		for (int i =0; i<count;i++){
			String key = keys.get(i);
			int textureId = indexMap.get(key).intValue();
			textureIds.put(textureId);
		}
		pendingDelete = count;
		keys.clear();
		indexMap.clear();
		count = 0;
		deleteTextures(gl);
	}
}
