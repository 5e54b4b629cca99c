/*
 * Stores street data as files grouped into per-page subdirectories of a "street" cache directory.
 * That directory is on external storage when it is mounted and under the data directory otherwise.
 * save() first prunes the oldest entries once the cache holds 1000 or more, and refuses to write
 * when less than 5 MiB is free. open() returns a stream over a stored file.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;

public class StreetFileCache {
	/**
	 * Overwrites any existing file with the whole of content. Returns false when there is no cache
	 * directory, page is null, free space is short or the write fails.
	 */
	public static boolean save(String page, String filename, byte[] content) {
		File file = getCacheFile(page, filename);
		if (file == null) {
			return false;
		}
		trimCache();
		String dir = file.getParent();
		if ((dir != null) && (IoUtils.getAvailableBytes(dir) < 5242880L)) {
			return false;
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			fos.write(content);
		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e1) {
			e1.printStackTrace();
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
		return true;
	}

	/**
	 * Returns null when the file is missing or cannot be opened; the caller owns the stream and
	 * must close it.
	 */
	public static InputStream open(String page, String filename) {
		File file = getCacheFile(page, filename);
		if (file == null) {
			return null;
		}
		try {
			return new FileInputStream(file);
		} catch (FileNotFoundException e) {
		}
		return null;
	}

	private static void trimCache() {
		File cacheDir = getCacheDir();
		if (cacheDir == null) {
			return;
		}
		final File[] files = cacheDir.listFiles();
		// Only top-level entries are counted, mostly page directories. With 1200 entries, the 800
		// oldest by modification time are removed along with their contents.
		if ((files == null) || (files.length < 1000)) {
			return;
		}
		// oldest files first
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File file1, File file2) {
				// Returns only the sign of the long difference instead of casting it to int,
				// because that cast could overflow and misorder files that are far apart in time.
				long diff = file1.lastModified() - file2.lastModified();
				if (diff < 0) {
					return -1;
				}
				if (diff == 0) {
					return 0;
				}
				return 1;
			}
		});
		int number = files.length * 2 / 3;
		for (int i = 0; i < number; i++) {
			deleteRecursive(files[i]);
		}
	}

	private static void deleteRecursive(File file) {
		if (file.isDirectory()) {
			File[] childFiles = file.listFiles();
			for (File child : childFiles) {
				deleteRecursive(child);
			}
		}
		file.delete();
	}

	private static File getCacheFile(String page, String filename) {
		File cacheDir = getCacheDir();
		if ((cacheDir == null) || (page == null)) {
			return null;
		}
		File pageDir = new File(cacheDir, page);
		if (!pageDir.exists()) {
			pageDir.mkdir();
		}
		File file = new File(pageDir, filename);
		return file;
	}

	private static File getCacheDir() {
		File baseDir = getExternalDir("street");
		if (baseDir == null) {
			baseDir = getInternalDir("street");
		}
		if (baseDir == null) {
			return null;
		}
		if (!baseDir.exists()) {
			baseDir.mkdirs();
		}
		return baseDir;
	}

	private static File getInternalDir(String dirType) {
		if (Environment.getDataDirectory() == null) {
			return null;
		}
		File storedDir = new File(Environment.getDataDirectory(), "/data/com.tencent.map/files");
		File newdir = new File(storedDir, dirType);
		return newdir;
	}

	private static File getExternalDir(String dirType) {
		if ((Environment.getExternalStorageState() == null)
				|| (!Environment.getExternalStorageState().equals("mounted"))
				|| (Environment.getExternalStorageDirectory() == null)) {
			return null;
		}
		File dir = new File(Environment.getExternalStorageDirectory(), dirType);
		return dir;
	}
}
