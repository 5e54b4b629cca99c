/*
 * Defines the tile coordinates passed around the layer code, identified by x, y and zoom alone,
 * plus a static hook that lets a TileListener serve tiles locally. OffsetTileCoord adds a screen
 * position and RenderTile adds the bitmap to draw. Either can stand in for a plain TileCoord in
 * equality checks and in list lookups.
 */
package com.tencent.tencentmap.mapsdk.map;

import android.graphics.Bitmap;

class Tiles
{
	private static TileListener listener = null;

	static void setListener(TileListener tileListener)
	{
		listener = tileListener;
	}

	/**
	 * Asks the listener for a tile it holds locally. When it has the tile, its bitmap is cached and
	 * the callback told; false sends the tile on to be downloaded.
	 */
	static boolean execute(TileCoord tile, GridLayer.Callback callback)
	{
		// Read once into a local so a concurrent setListener cannot swap the listener between the
		// null check and the call.
		TileListener current = listener;
		if (current == null || !current.onTileRequested(tile))
		{
			return false;
		}
		callback.onRefresh();
		return true;
	}

	/**
	 * 瓦片类
	 * 
	 */
	static class TileCoord
	{
		public final int x;
		public final int y;
		// 地图等级
		public final int zoom;

		public MapType mapType = MapType.NONE;

		public TileCoord(int x, int y, int zoom)
		{
			this.x = x;
			this.y = y;
			this.zoom = zoom;
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o)
				return true;
			if (!(o instanceof TileCoord))
				return false;
			final TileCoord coord = (TileCoord) o;
			// mapType is ignored, and subclasses compare equal to a TileCoord with the same
			// coordinates.
			return coord.x == this.x && coord.y == this.y && coord.zoom == this.zoom;
		}

		@Override
		public int hashCode()
		{
			// Example: (1, 2, 3) hashes to 7 + 22 + 39 = 68.
			return x * 7 + y * 11 + zoom * 13;
		}

		@Override
		public String toString()
		{
			StringBuilder strBuild = new StringBuilder();
			strBuild.append(this.x);
			strBuild.append("-");
			strBuild.append(this.y);
			strBuild.append("-");
			strBuild.append(this.zoom);
			// Gives the "x-y-zoom" form used as the tileSource key.
			return strBuild.toString();
		}
	}

	/**
	 * 偏移瓦片类
	 * 
	 */
	static class OffsetTileCoord extends TileCoord
	{
		public float screenX = 0;
		public float screenY = 0;

		public OffsetTileCoord(int x, int y, int zoom)
		{
			super(x, y, zoom);
		}
	}

	static class RenderTile extends OffsetTileCoord
	{
		Bitmap bitmap = null;
		float scale = 1.0f;
		boolean visible = true;

		public RenderTile(int x, int y, int zoom)
		{
			super(x, y, zoom);
		}
	}
}
