package com.tencent.tencentmap.mapsdk.map;

import com.tencent.tencentmap.mapsdk.map.BitmapCache.CacheEntry;

/**
 * A tile layer's way into the bitmaps of downloaded tiles.
 */
class TileSource {
	void clear() {
		BitmapCache.entries.evictAll();
	}

	CacheEntry load(String key) {
		return BitmapCache.entries.get(key);
	}

	boolean storeBytes(byte[] image, String key) {
		return BitmapCache.put(key, image);
	}
}
