/*
 * Keeps tile images on external storage, grouping each 128 by 128 block of tiles at one zoom into
 * an index file and a data file. writeTile appends a 4-byte big-endian length plus the image bytes
 * to the data file, then stores that record's start offset in the tile's 4-byte slot of the index.
 * readTile walks the same path in reverse: slot, offset, length, bytes, then BitmapFactory
 * decoding. Both sides get file names and slots from buildFilePaths and tileIndexOf, so those two
 * must stay in step for reads to find writes. One shared instance is handed out by getInstance.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

class DiskTileCache {

	/**
	 * The JVM creates the instance only when getInstance first touches this holder class, so
	 * creation is lazy and needs no explicit locking.
	 */
	private static class InstanceHolder {
		public static final DiskTileCache instance = new DiskTileCache();
	}

	public static DiskTileCache getInstance() {
		return InstanceHolder.instance;
	}

	// 磁盘缓存块大小
	private final int gridSize = 128;

	/**
	 * Appended to the external storage root by getCacheDir; every cache file sits beneath it.
	 */
	private static String cacheDirName = "/ExampleMapSDK/WorldMap";

	/**
	 * 使用块的形式存储瓦片
	 * 每128*128块瓦片共用一个索引文件(.idx)和一个数据文件(.dat)
	 * 文件名形如: 级别_块X_块Y.idx、级别_块X_块Y.dat
	 * 索引文件中每张瓦片占4个字节，表示该瓦片在.dat文件的偏移位置
	 * 0xff表示还没有任何缓存
	 */
	private String[] buildFilePaths(TileImage tile, boolean forRead) {

		// Block coordinates come from integer division: tile (300, 5) at zoom 9 falls in block (2,
		// 0), since 300 / 128 = 2 and 5 / 128 = 0.
		int gridX = tile.getX() / gridSize;
		int gridY = tile.getY() / gridSize;

		// 设置一个二级目录，每个二级目录存放100个索引和数据文件
		int blocksPerDir = 10;
		// Blocks are spread over subdirectories of 10 by 10 blocks; block (2, 0) lands in 0/0, so
		// the tile above maps to .../glGrid/9/0/0/9_2_0.idx and 9_2_0.dat.
		int dir2x = gridX / blocksPerDir;
		int dir2y = gridY / blocksPerDir;

		//保存文件路径
		String[] strFileNames = new String[2];

		StringBuilder builder = new StringBuilder();

		String path = DiskTileCache.getCacheDir();

		// Without mounted external storage there is no path; callers treat null as a miss or a
		// failed write.
		if (path == null) {
			return null;
		}
		builder.append(path);
		builder.append("/");
		builder.append(getLayerName(tile));
		builder.append("/");
		builder.append(tile.getZoom()); // Z
		builder.append("/");
		builder.append(dir2x);
		builder.append("/");
		builder.append(dir2y);
		builder.append("/");

		// Only writers create the directory chain; readers just probe, so a read never creates
		// folders.
		if (!forRead) {
			File fileDirectory = new File(builder.toString());
			if (!fileDirectory.exists()) {
				fileDirectory.mkdirs();
			}
		}

		builder.append(tile.getZoom());
		builder.append("_");
		builder.append(gridX);
		builder.append("_");
		builder.append(gridY);

		// index file
		strFileNames[0] = builder.toString() + ".idx";

		// data file
		strFileNames[1] = builder.toString() + ".dat";

		return strFileNames;
	}

	/**
	 * 图层的前缀
	 */
	public String getLayerName(TileImage tile) {
		// Every tile gets this same prefix, whatever its argument.
		return "glGrid";
	}

	/**
	 * 把int转换成byte数组，低位字节在前
	 */
	private byte[] intToBytes(int i) {

		// Little-endian: 0x01020304 gives {04, 03, 02, 01}. Callers reverse the result before
		// writing, so the files hold big-endian values.
		byte[] bt = new byte[4];

		bt[0] = (byte) (0xff & i);
		bt[1] = (byte) ((0xff00 & i) >> 8);
		bt[2] = (byte) ((0xff0000 & i) >> 16);
		// The arithmetic shift may sign-extend, but the byte cast keeps only the low 8 bits, so
		// the top byte still comes out right.
		bt[3] = (byte) ((0xff000000 & i) >> 24);

		return bt;
	}

	// 翻转4字节的字节序
	private void reverseBytes(byte[] bytInit) {

		if (bytInit == null || bytInit.length != 4) {
			return;
		}

		// Swaps in place, turning the big-endian bytes from disk into the little-endian order
		// bytesToInt expects, and back for writing; arrays that are null or not 4 long are left
		// untouched.
		byte bytTem = bytInit[0];

		bytInit[0] = bytInit[3];
		bytInit[3] = bytTem;

		bytTem = bytInit[1];
		bytInit[1] = bytInit[2];
		bytInit[2] = bytTem;

		return;
	}

	private int bytesToInt(byte[] bytes) {

		// Each byte is masked after shifting so the sign of a negative byte cannot spill into
		// higher bits; four 0xff bytes give -1, the marker for an empty index slot.
		int num = bytes[0] & 0xFF;

		num |= ((bytes[1] << 8) & 0xFF00);

		num |= ((bytes[2] << 16) & 0xFF0000);

		num |= ((bytes[3] << 24) & 0xFF000000);

		return num;
	}

	/**
	 * 计算瓦片在第几个格子，支持一维索引
	 */
	private int tileIndexOf(int tileX, int tileY) {

		// Column-major slot inside the block: tile (300, 5) gives 44 * 128 + 5 = 5637, whose entry
		// starts at byte 5637 * 4 = 22548 of the index file. Negative coordinates can give a
		// negative slot, which both readTile and writeTile reject.
		int iIndex = -1;
		int iModuloTileX = tileX % gridSize;
		int iModuloTileY = tileY % gridSize;

		iIndex = iModuloTileX * gridSize + iModuloTileY;

		return iIndex;
	}

	/**
	 * Reads through readTile and hands the bitmap to the HeatTile; false means a miss, an
	 * undecodable record or an exception from setBitmap.
	 */
	public boolean loadTile(HeatTile tile) {

		Bitmap bitmap = readTile(new TileImage(tile.getTileX(), tile.getTileY(), tile.getZoom()));

		try {
			if (bitmap == null) {
				return false;
			}

			tile.setBitmap(bitmap);
		} catch (Exception oom) {
			return false;
		}

		return true;
	}

	/**
	 * 读取缓存中的瓦片
	 */
	public Bitmap readTile(TileImage tile) {
		// 块索引文件

		//文件目录
		String[] strFileNames = buildFilePaths(tile, true);

		// Rejects a missing path array, including one whose entries are all null.
		if (strFileNames == null || strFileNames.length != 2 || strFileNames[0].equals("")
				|| Arrays.equals(strFileNames, new String[strFileNames.length])) {
			return null;
		}
		File fileIndex = new File(strFileNames[0]);

		// An absent or empty index means nothing in this block was ever written.
		if (!fileIndex.exists() || fileIndex.length() == 0) {
			return null;
		}
		// 载入索引文件，看这个瓦片有没有缓存
		int iIndexPosition = tileIndexOf(tile.getX(), tile.getY());

		if (iIndexPosition < 0) {
			return null;
		}
		RandomAccessFile randomIndex = null;
		byte[] bytRead = new byte[4];
		int iIndex;

		try {

			randomIndex = new RandomAccessFile(fileIndex, "r");
			// Each slot is 4 bytes wide, so the slot number times 4 is its byte offset.
			randomIndex.seek(iIndexPosition * 4);
			//读取索引
			randomIndex.read(bytRead, 0, 4);
			reverseBytes(bytRead);
			iIndex = bytesToInt(bytRead);

		} catch (Exception e) {
			return null;
		} finally {
			try {
				randomIndex.close();
			} catch (Exception e) {
			}
			randomIndex = null;
		}
		// 尝试在缓存中读取瓦片
		if (iIndex < 0) {
			// A slot still holding the 0xff fill reads as -1, meaning this tile was never cached.
			return null;
		}
		// 打开二进制数据文件
		File fileCach = new File(strFileNames[1]);

		if (!fileCach.exists()) {
			return null;
		}

		RandomAccessFile randomCach = null;
		int iLength = 0;

		try {
			randomCach = new RandomAccessFile(fileCach, "r");
			// Each record starts with its 4-byte length, followed by the image bytes.
			randomCach.seek(iIndex);
			randomCach.read(bytRead, 0, 4);
			reverseBytes(bytRead);
			iLength = bytesToInt(bytRead);
		} catch (Exception e) {
			try {
				randomCach.close();
			} catch (Exception e1) {
			}
			randomCach = null;
			return null;
		}

		// Guards against a corrupt length: in a 10,000-byte file with a record at offset 9,000, at
		// most 996 image bytes may follow the length field.
		if (iLength <= 0 || iLength > fileCach.length() - iIndex - 4) {

			try {
				randomCach.close();
			} catch (Exception e) {
			}
			randomCach = null;

			return null;
		}
		byte[] btyImg = new byte[iLength];

		try {
			randomCach.read(btyImg, 0, iLength);
		} catch (IOException e) {
			return null;
		} finally {
			try {
				randomCach.close();
			} catch (Exception e) {
			}
			randomCach = null;
		}

		Bitmap bitMapObj = null;

		try {
			// A failed decode yields null, which is also stored on the tile and returned.
			bitMapObj = BitmapFactory.decodeByteArray(btyImg, 0, btyImg.length);
		} catch (Exception oom) {
			bitMapObj = null;
		}

		tile.setBitmap(bitMapObj);

		return bitMapObj;
	}

	/**
	 * 保存瓦片到缓存
	 */
	public boolean saveTile(HeatTile tile, Bitmap bitmap) {

		// Re-encodes as PNG, so the cache always stores PNG bytes whatever format was downloaded.
		byte[] bytImg = BitmapUtil.toBytes(bitmap, Bitmap.CompressFormat.PNG);

		return writeTile(bytImg, new TileImage(tile.getTileX(), tile.getTileY(), tile.getZoom()));
	}

	/**
	 * Synchronized so two writers cannot interleave an append with an index update; readTile takes
	 * no lock.
	 */
	public synchronized boolean writeTile(byte[] bytImg, TileImage tile) {

		if (bytImg == null) {
			return false;
		}
		int iLength = bytImg.length;

		if (iLength <= 0) {
			return false;
		}

		// 写入二进制文件
		//文件目录
		String[] strFileNames = buildFilePaths(tile, false);

		if (strFileNames == null || strFileNames.length != 2 || strFileNames[0].equals("")
				|| Arrays.equals(strFileNames, new String[strFileNames.length])) {
			return false;
		}
		File fileCach = new File(strFileNames[1]);

		if (!fileCach.exists()) {

			boolean boCreateFile = false;
			try {
				boCreateFile = fileCach.createNewFile();
			} catch (Exception e) {
			}
			if (!boCreateFile) {
				return false;
			}
		}
		RandomAccessFile randomData = null;
		try {
			// In rws mode each write reaches the storage device, content and metadata, before
			// returning.
			randomData = new RandomAccessFile(fileCach, "rws");
		} catch (Exception e) {
		}

		if (randomData == null) {
			return false;
		}
		byte[] bytLength = intToBytes(iLength);
		reverseBytes(bytLength);
		long lCachLength = 0;

		try {

			// The record goes at the current end of the file, and that start offset is what the
			// index will store. Writing the same tile again appends a new record and repoints the
			// slot, leaving the earlier bytes in place.
			lCachLength = randomData.length();
			randomData.seek(lCachLength);

			//保存用4个byte保存长度
			randomData.write(bytLength);
			//保存数据
			randomData.write(bytImg);
			randomData.close();

		} catch (Exception e) {
			FileUtil.close(randomData);
			return false;
		}
		randomData = null;
		File fileIndex = new File(strFileNames[0]);

		if (!fileIndex.exists()) {

			boolean boCreateIndexFile = false;
			try {
				boCreateIndexFile = fileIndex.createNewFile();
			} catch (Exception e) {
			}
			if (!boCreateIndexFile) {
				return false;
			}
		}
		RandomAccessFile randomIndex = null;
		try {
			randomIndex = new RandomAccessFile(fileIndex, "rws");
		} catch (Exception e) {
		}

		if (randomIndex == null) {
			return false;
		}
		// 更新索引
		long iIndexLength = 0;

		try {
			// 首先，确保索引文件的长度是128*128*4
			iIndexLength = randomIndex.length();
		} catch (Exception e) {
		}

		if (iIndexLength == 0) {

			// A new index gets 128 * 128 slots of 4 bytes, all 0xff, so every slot reads as -1
			// (empty) until written.
			byte[] bytInitIndex = new byte[65536];
			Arrays.fill(bytInitIndex, (byte) 0xff);

			try {
				randomIndex.write(bytInitIndex);
			} catch (Exception e) {
			}
		}

		// 写入索引
		int iIndexPosition = tileIndexOf(tile.getX(), tile.getY());

		if (iIndexPosition < 0) {

			try {
				randomIndex.close();
			} catch (Exception e) {
			}
			return false;
		}

		try {
			randomIndex.seek(iIndexPosition * 4);
		} catch (Exception e) {
			FileUtil.close(randomIndex);
			return false;
		}

		// Stores the record's start offset, big-endian like the length field.
		byte[] bytIndexLength = intToBytes((int) lCachLength);
		reverseBytes(bytIndexLength);

		try {
			randomIndex.write(bytIndexLength);
			randomIndex.close();
		} catch (Exception e) {
			FileUtil.close(randomIndex);
			return false;
		}
		randomIndex = null;

		return true;
	}

	/**
	 * Empties the cache root while the root directory itself remains; false when storage is
	 * missing or the first file that cannot be deleted is hit.
	 */
	public boolean clearCache() {

		//文件目录
		String path = DiskTileCache.getCacheDir();

		if (path == null) {
			return false;
		}
		try {
			File sdkDir = new File(path);

			if (!sdkDir.isDirectory() || !this.deleteRecursive(sdkDir)) {
				return false;
			}

		} catch (Exception e) {
			return false;
		}

		return true;
	}

	private boolean deleteRecursive(File dir) {

		if (!dir.isDirectory()) {
			return false;
		}
		// Subdirectories are emptied first so each directory is empty before its own delete.
		for (File f : dir.listFiles()) {

			if (f.isDirectory()) {
				this.deleteRecursive(f);
			}

			if (!f.delete()) {
				return false;
			}
		}

		return true;
	}

	public static String getCacheDir() {

		// Returns the cache root, creating it if needed, or null when external storage is not
		// mounted or an exception occurs.
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		String fileDir = null;

		try {

			if (!sdCardExist) {
				return null;
			}
			fileDir = Environment.getExternalStorageDirectory().getPath();

			String dirPath = fileDir + DiskTileCache.cacheDirName;
			File dir = new File(dirPath);

			if (!dir.exists()) {
				dir.mkdirs();
			}

			return dirPath;
		} catch (Exception e) {
			return null;
		}
	}
}
