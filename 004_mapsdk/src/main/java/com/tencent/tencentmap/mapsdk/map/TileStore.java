/*
 * Keeps each downloaded tile image as a file in one directory and, when a tile is asked for,
 * decodes that file into the shared bitmap cache.
 */
package com.tencent.tencentmap.mapsdk.map;

import com.tencent.tencentmap.mapsdk.map.Tiles.TileCoord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Downloaded tile images on disk, one file a tile, so that a tile is fetched once.
 */
class TileStore implements TileListener {
	private final File dir;

	TileStore(File dir) {
		this.dir = dir;
	}

	void put(byte[] image, int x, int y, int zoom) {
		// The directory is created on every write, so it may be removed between writes; a failed
		// write is ignored.
		dir.mkdirs();
		try (OutputStream out = new FileOutputStream(new File(dir, x + "-" + y + "-" + zoom))) {
			out.write(image);
		} catch (IOException e) {
		}
	}

	@Override
	public boolean onTileRequested(TileCoord tile) {
		// The file name and the cache key both come from tile.toString(), which has to match the
		// x-y-zoom naming that put uses.
		File file = new File(dir, tile.toString());
		try {
			// False when there is no file or when its bytes do not decode to an image.
			return file.exists() && BitmapCache.put(tile.toString(), Files.readAllBytes(file.toPath()));
		} catch (IOException e) {
			return false;
		}
	}
}
