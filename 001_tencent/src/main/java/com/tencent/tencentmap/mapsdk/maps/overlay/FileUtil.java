package com.tencent.tencentmap.mapsdk.maps.overlay;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtil {
    private FileUtil() {
    }

    /**
     * True when the folder exists or could be made.
     */
    public static boolean ensureDir(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    public static void makeDirs(String path) {
        ensureDir(path);
    }

    /**
     * The file to read, or null when there is none.
     */
    public static InputStream openFile(String path) {
        try {
            return new FileInputStream(path);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * All the stream holds; empty when it cannot be read to its end.
     */
    public static byte[] readBytes(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            copy(in, out);
        } catch (IOException e) {
            return new byte[0];
        }
        return out.toByteArray();
    }

    /**
     * Writes the data to the file, after what it holds when append is set; false when it fails.
     */
    public static boolean writeFile(byte[] data, String path, boolean append) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path, append);
            out.write(data);
            return true;
        } catch (IOException e) {
            MapLog.e("writeFile " + path + ": " + e);
            return false;
        } finally {
            close(out);
        }
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        if (in == null) {
            throw new IOException("nothing to copy");
        }
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
