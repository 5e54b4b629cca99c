package com.tencent.tencentmap.mapsdk.map;

import com.tencent.tencentmap.mapsdk.map.BitmapCache.CacheEntry;
import com.tencent.tencentmap.mapsdk.map.Tiles.TileCoord;
import com.tencent.tencentmap.mapsdk.util.NetClient;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * A request for a batch of tiles: fetches its URL and parses the reply.
 */
abstract class BaseTask {
	protected ArrayList<TileCoord> coords;

	BaseTask(ArrayList<TileCoord> coords) {
		this.coords = coords;
	}

	/** The cached bitmap of a tile, or null. */
	static CacheEntry getCache(String key) {
		return BitmapCache.entries.get(key);
	}

	/** Runs the request; null when there is no URL or the request or its reply fails. */
	Object execute() {
		try {
			String url = buildUrl();
			return url == null ? null : parseResponse(NetClient.request(url, "Android_SDK").data);
		} catch (IOException | JSONException e) {
			return null;
		}
	}

	protected abstract String buildUrl();

	protected abstract Object parseResponse(byte[] data) throws IOException, JSONException;
}
