/*
 * Stream and file helpers: free space on a filesystem, strings with a one-byte length prefix,
 * draining a stream, and locating a file in the app's data directory.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.os.Environment;
import android.os.StatFs;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtils
{
  /**
   * Free bytes as block size times available blocks, multiplied in long; returns 0 when the path
   * cannot be read.
   */
  public static long getAvailableBytes(String root)
  {
    try {
      StatFs stat = new StatFs(root);
      return (long)stat.getBlockSize() * stat.getAvailableBlocks(); } catch (Exception e) {
    }
    return 0L;
  }

  public static String readString(InputStream is) throws Exception
  {
    // A zero length byte or end of stream (-1) gives an empty string; otherwise exactly that many
    // bytes are read and decoded with the platform default charset.
    int length = is.read();
    if (length <= 0) return "";
    byte[] bf = new byte[length];
    int off = 0;
    while (off < length) {
      int n = is.read(bf, off, length - off);
      if (n < 0) throw new EOFException();
      off += n;
    }
    return new String(bf);
  }

  public static void writeString(OutputStream os, String str)
    throws Exception
  {
    // Null or empty writes only the zero length byte, which readString turns back into "".
    if ((str == null) || (str.length() == 0)) {
      os.write(0);
      return;
    }
    byte[] bf = str.getBytes();
    // The length prefix is one byte, so at most 255 bytes are written and readString reads them back.
    int n = Math.min(bf.length, 255);
    os.write(n);
    os.write(bf, 0, n);
  }

  /**
   * Copies in 10240-byte chunks until end of stream; an EOFException ends the copy with the bytes
   * read so far.
   */
  public static byte[] readAll(InputStream input) throws IOException {
    byte[] bf = new byte[10240];
    int read = -1;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      while ((read = input.read(bf)) != -1)
        baos.write(bf, 0, read);
    } catch (EOFException e) {
      return baos.toByteArray();
    } finally {
      baos.close();
    }
    return baos.toByteArray();
  }

  public static File getDataFile(String name)
  {
    // The file lives under Environment.getDataDirectory() at data/<package>/files, and missing
    // directories are created first.
    String dataPath = "/data/" + StreetViewContainer.getViewContext().getPackageName() + "/files";
    File dataDir = new File(Environment.getDataDirectory(), dataPath);
    if (!dataDir.exists()) dataDir.mkdirs();
    return new File(dataDir, name);
  }
}
