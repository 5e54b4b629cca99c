package com.tencent.tencentmap.mapsdk.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

/**
 * The decoded tile bitmaps in memory by "x-y-zoom", shared by the tile layers and tile tasks.
 */
class BitmapCache {
	static class CacheEntry {
		final Bitmap bitmap;

		CacheEntry(Bitmap bitmap) {
			this.bitmap = bitmap;
		}
	}

	static final LruCache<String, CacheEntry> entries = new LruCache<String, CacheEntry>(128);

	/** Decodes an image and keeps it under the key; false when the bytes are no image. */
	static boolean put(String key, byte[] image) {
		Bitmap bitmap = image == null ? null : BitmapFactory.decodeByteArray(image, 0, image.length);
		if (bitmap == null) {
			return false;
		}
		entries.put(key, new CacheEntry(bitmap));
		return true;
	}
}
