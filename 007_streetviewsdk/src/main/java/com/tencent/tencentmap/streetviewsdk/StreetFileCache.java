/*
 * Stores and reads files in an on-disk cache laid out as root/svid/fileName. The root is a
 * "street" folder on external storage when it is mounted, and under the data directory otherwise.
 * saveFile first prunes the root once it holds 1000 or more entries, then refuses to write if less
 * than 5 MB is free. openFile only opens the file and returns null when it is missing.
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

	// 在缓存中，保存文件，如果成功，那么返回true
	// streetRequest : svid/filename
	public static boolean saveFile(String svid, String fileName, byte[] data) {
		// Resolving the path also creates the svid folder if it is absent.
		File file = getCacheFile(svid, fileName);
		if (file == null) {
			return false;
		}
		// 优先清理文件数量
		trimCache();

		// 检查剩余空间
		String dir = file.getParent();
		if (dir != null) {
			long remainSpace = IoUtil.getAvailableSpace(dir);
			// 5 * 1024 * 1024 is 5,242,880 bytes; below that nothing is written and false is
			// returned.
			if (remainSpace < 5 * 1024 * 1024) {
				return false;
			}
		}

		FileOutputStream fos = null;
		try {
			// Replaces any existing file with the same name.
			fos = new FileOutputStream(file);
			fos.write(data);
		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e) {
			e.printStackTrace();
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

	// 从缓存中获取文件,如果得到了，就返回,streetRequest : svid/filename
	public static InputStream openFile(String svid, String fileName) {
		// Returns null when there is no cache root, no svid or no such file.
		File file = getCacheFile(svid, fileName);
		if (file == null) {
			return null;
		}

		try {
			FileInputStream fis = new FileInputStream(file);
			return fis;
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	private static void trimCache() {
		File dir = getCacheDir();
		if (dir == null) {
			return;
		}
		File[] childs = dir.listFiles();
		// Pruning counts only the direct children of the root, which are the svid folders, and
		// ignores total size. For example, 1200 entries gives 1200*2/3 = 800 oldest deleted, and
		// 1000 gives 666.
		if (childs != null && childs.length >= 1000) {
			// 按修改日期排序
			Arrays.sort(childs, new Comparator<File>() {
				@Override
				public int compare(File lhs, File rhs) {
					// Sorts ascending by modification time, so the oldest entries come first and
					// are the ones deleted.
					long left = lhs.lastModified();
					long right = rhs.lastModified();
					if (left < right) {
						return -1;
					} else if (left == right) {
						return 0;
					} else {
						return 1;
					}

				}
			});

			int needDeleteSize = childs.length * 2 / 3;
			for (int index = 0; index < needDeleteSize; index++) {
				File f = childs[index];
				deleteRecursively(f);
			}

		}
	}

	/**
	 * Empties a folder before deleting it, because File.delete does not remove a non-empty
	 * directory.
	 */
	private static void deleteRecursively(File f) {
		if (f.isDirectory()) {
			for (File child : f.listFiles()) {
				deleteRecursively(child);
			}
		}
		f.delete();
	}

	private static File getCacheFile(String dirName, String fileName) {

		final File rootDir = getCacheDir();
		if (rootDir == null || dirName == null) {
			return null;
		}
		File dir = new File(rootDir, dirName);
		// Uses mkdir rather than mkdirs, relying on getCacheDir having already created the root.
		if (!dir.exists()) {
			dir.mkdir();
		}

		return new File(dir, fileName);
	}

	private static File getCacheDir() {
		// External storage takes priority; the data-directory location is used only when external
		// storage is unavailable.
		File rootDir = getExternalDirFile("street");
		if (rootDir == null) {
			rootDir = getDataDirFile("street");
		}
		if (rootDir == null) {
			return null;
		}
		if (!rootDir.exists()) {
			rootDir.mkdirs();
		}

		return rootDir;
	}

	private static File getDataDirFile(String fileName) {
		if (Environment.getDataDirectory() == null) {
			return null;
		}
		File fileDir = new File(Environment.getDataDirectory(),
				"/data/com.tencent.map/files");
		File dir = new File(fileDir, fileName);
		return dir;
	}

	private static File getExternalDirFile(String fileName) {
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		if (Environment.getExternalStorageState() == null
				|| !Environment.getExternalStorageState().equals("mounted")
				|| Environment.getExternalStorageDirectory() == null) {
			return null;
		}

		File dir = new File(Environment.getExternalStorageDirectory(), fileName);
		return dir;
	}
}
