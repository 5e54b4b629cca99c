/*
 * Holds the HttpLoader shared by every load thread and task. Cached street info, thumbnails and
 * tiles are read here through StreetFileCache. The class also builds the cache file names and the
 * map-type query parameter, so that readers and the download callbacks agree on paths.
 */
package com.tencent.tencentmap.streetviewsdk;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class StreetViewManager {
	
	public static StreetViewManager instance;
	
	public static StreetViewManager getInstance(){
		if(instance == null){
			instance = new StreetViewManager();
		}
		return instance;
	}
	
	public HttpLoader downloader = new HttpLoader();
	private StreetViewManager(){}
	
	/**
	 * Returns true only when the file exists and the callback accepts it. The stream is closed
	 * right after the callback returns, so the callback must consume it before returning.
	 */
	static boolean loadStreetInfoFile(String svid, DataCallback callback) {
		String path = "street_info.dat";
		InputStream stream = StreetFileCache.open(svid, path);
		if(stream == null){
			return false;
		}
		boolean success = callback.onInputStream(stream);
		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Loads the thumbnail at level 0 on its own thread, from the cache or else the server.
	 */
	void loadThumb(String svid, ModelType type, DataCallback callback) {
		new ThumbLoadThread(this, svid, type, callback, 0).start();
	}

	/**
	 * Running count of response bytes consumed; TileDownloadCallback adds the count header, the
	 * size table and each tile body to it.
	 */
	int bytesRead;

	boolean loadThumbFile(String svid, ModelType mapType, DataCallback callback) {
		String path = thumbFileName(mapType);
		InputStream inputStream = StreetFileCache.open(svid, path);
		if(inputStream == null){
			return false;
		}
		boolean success = callback.onInputStream(inputStream);
		try {
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Returns, in input order, the tiles that were not served from cache. A tile counts as cached
	 * only if its file opens and its onInputStream accepts the data.
	 */
	ArrayList<Tile> filterUncachedTiles(String svid, ModelType ptype, ArrayList<Tile> tiles) {
		ArrayList<Tile> uncachedTiles = new ArrayList<Tile>();
		for (Tile tile : tiles) {
			String path = tileFileName(tile, ptype);
			InputStream inputStream = StreetFileCache.open(svid, path);
			boolean success = inputStream != null && tile.onInputStream(inputStream);
			if(!success){
				uncachedTiles.add(tile);
			}
			if(inputStream != null){
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return uncachedTiles;
	}

	/**
	 * Only CUBE sends "mobile-cube"; every other type sends "mobile".
	 */
	static void appendMapType(StringBuffer sb, ModelType ptype) {
		String mapType = "mobile";
		switch (ptype) {
		case CUBE:
			mapType = "mobile-cube";
			break;
		default:
			break;
		}
		sb.append("&mtype=").append(mapType);
	}

	
	/**
	 * Names are keyed by the enum ordinal, so reordering ModelType changes the names and
	 * strands files already cached.
	 */
	static String thumbFileName(ModelType ptype){
		return "thumb_" + ptype.ordinal() + ".dat";
	}
	
	/**
	 * For example, ordinal 1, level 2 and grid (3, 4) give "1_2_3_4.dat". The ordinal caveat of
	 * thumbFileName applies here too.
	 */
	static String tileFileName(Tile tile, ModelType ptype) {
		StringBuilder sb = new StringBuilder();
		sb.append(ptype.ordinal() + "_");
		sb.append(tile.level).append("_");
		sb.append(tile.gridPos.x).append("_");
		sb.append(tile.gridPos.y).append(".dat");
		return sb.toString();
	}
	
	static String sceneFileName(String sceneId) {
		return sceneId + ".dat";
	}
}
