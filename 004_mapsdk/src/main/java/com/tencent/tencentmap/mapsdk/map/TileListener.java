package com.tencent.tencentmap.mapsdk.map;

import com.tencent.tencentmap.mapsdk.map.Tiles.TileCoord;

/**
 * Hears the tile requests that Tiles.execute makes, and answers them from what it holds.
 */
interface TileListener {

	/** Puts the tile's bitmap in the cache; false when it has no such tile. */
	boolean onTileRequested(TileCoord tile);
}
