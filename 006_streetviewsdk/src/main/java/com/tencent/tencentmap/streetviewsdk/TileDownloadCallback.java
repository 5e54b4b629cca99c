/*
 * Parses a batched tile response in three stages: a four-byte count, then one four-byte size per
 * tile, then the tile bodies. Each body goes to the Tile at the same index, and accepted bodies
 * are cached under cacheKey. Every stage adds its bytes to the owner's bytesRead, and transport
 * errors reach every requested tile.
 */
package com.tencent.tencentmap.streetviewsdk;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

final class TileDownloadCallback implements ResponseCallback {
	private StreetViewManager owner;
	private ArrayList<Tile> tiles;
	private ModelType type;
	private String cacheKey;
	
	TileDownloadCallback(StreetViewManager owner, ArrayList<Tile> tiles, ModelType ptype, String cacheKey) {
		this.owner = owner;
		this.tiles = tiles;
		this.type = ptype;
		this.cacheKey = cacheKey;
	}

	// Response layout: tile count, then the size of each tile, then the tile bytes.
	@Override
	public final void onResponse(int statusCode, InputStream mixedTileData) throws IOException {
		
		// The loop is needed because read may return fewer bytes than asked. End of stream before
		// four bytes throws EOFException.
		byte[] countBytes = new byte[4];
		for (int off = 0; off < countBytes.length;) {
			int read = mixedTileData.read(countBytes, off, countBytes.length - off);
			if (read < 0) {
				throw new EOFException();
			}
			off += read;
		}
		this.owner.bytesRead += countBytes.length;
		int count = ByteUtils.readInt(countBytes, 0);
		new StringBuilder().append("返回:").append(count).append("个瓦块图片");
		// A count above the number of requested tiles cannot be matched to Tiles, so the response
		// is rejected. A smaller count is accepted, and the trailing tiles then get neither data
		// nor an error.
		if (count < 0 || count > tiles.size()) {
			throw new IOException("data error");
		}
		int[] tileSizes = new int[count];
		for (int i = 0; i < count; i++) {
			byte[] sizeBytes = new byte[4];
			for (int off = 0; off < sizeBytes.length;) {
				int read = mixedTileData.read(sizeBytes, off, sizeBytes.length - off);
				if (read < 0) {
					throw new EOFException();
				}
				off += read;
			}
			this.owner.bytesRead += sizeBytes.length;
			tileSizes[i] = ByteUtils.readInt(sizeBytes, 0);
			if (tileSizes[i] < 0) {
				throw new IOException("data error");
			}
		}
		for (int i = 0; i < count; i++) {
			byte[] tileData = readTile(mixedTileData, tileSizes[i]);
			this.owner.bytesRead += tileData.length;
			// Tiles are matched by position, so the server must return them in the order the URL
			// listed them.
			Tile tile = this.tiles.get(i);
			boolean success = tile.onData(tileData);
			if (success) {
				String fileName = StreetViewManager.tileFileName(tile, this.type);
				boolean saved = StreetFileCache.save(cacheKey, fileName,
						tileData);
				if (saved) {
					new StringBuilder().append("存储tile:").append(fileName)
							.append(saved);
				}
			} else {
				tile.onException(new Exception(tile.toString() + "加载瓦片图片失败"));
			}
		}
	}

	/**
	 * Reads exactly size bytes in chunks of at most 8192. For example, 20000 takes at least three
	 * reads (8192, 8192, 3616), while size 0 returns an empty array.
	 */
	private static byte[] readTile(InputStream in, int size) throws IOException {
		byte[] buf = new byte[8192];
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, buf.length));
		int remaining = size;
		while (remaining > 0) {
			int read = in.read(buf, 0, Math.min(buf.length, remaining));
			if (read < 0) {
				throw new EOFException();
			}
			out.write(buf, 0, read);
			remaining -= read;
		}
		return out.toByteArray();
	}

	@Override
	public final void onError(String url, Exception e) {
		e.printStackTrace();
		for (Tile tile : tiles) {
			tile.onException(e);
		}
	}
}
