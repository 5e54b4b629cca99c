/*
 * Serves tiles from cache where possible and fetches the rest in one batched request on its own
 * thread. TileDownloadCallback receives exactly the missing list, so its order matches the tile
 * list in the URL.
 */
package com.tencent.tencentmap.streetviewsdk;

import java.util.ArrayList;

public final class TileLoadThread extends Thread {
	private String svid;
	private StreetViewManager owner;
	private ModelType type;
	private ArrayList<Tile> tiles;

	public TileLoadThread(StreetViewManager owner, String svid, ModelType ptype, ArrayList<Tile> tiles) {
		this.owner = owner;
		this.svid = svid;
		this.type = ptype;
		this.tiles = tiles;
	}

	@Override
	public final void run() {
		ArrayList<Tile> missing = owner.filterUncachedTiles(svid, type, tiles);
		if(missing.isEmpty()){
			return;
		}
		HttpLoader downloader = owner.downloader;
		StringBuffer sb = new StringBuffer();
		sb.append("http://sv1.map.qq.com/");
		sb.append("multile?svid=").append(svid);
		sb.append("&tiles=");
		// Each tile is written as level_x_y plus a comma, and the trailing comma is deleted
		// afterwards. For example, tiles at level 0 with grids (1,2) and (1,3) give "0_1_2,0_1_3".
		for(Tile tile : missing){
			sb.append(tile.level);
			sb.append("_");
			sb.append(tile.gridPos.x);
			sb.append("_");
			sb.append(tile.gridPos.y);
			sb.append(",");
		}
		sb.deleteCharAt(sb.length() - 1);
		StreetViewManager.appendMapType(sb, type);
		String url = sb.toString();
		downloader.load(url, new TileDownloadCallback(owner, missing, type, svid));
	}

}
