/*
 * Unpacks compressed byte arrays. unzip looks for the gzip header and reads such data through
 * GZIPInputStream; it hands anything else to inflate, which runs a zlib Inflater. Failures give
 * null rather than an exception.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;

public final class ZipUtil {
    private ZipUtil() {
    }

    /**
     * Zlib data inflated, or null when it is not zlib data.
     */
    public static byte[] inflate(byte[] data) {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                // If no bytes come out while the inflater wants more input or a preset dictionary,
                // the data is cut short or cannot be read; returning null here stops an endless
                // loop.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    return null;
                }
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (DataFormatException e) {
            return null;
        } finally {
            // Frees the inflater's native memory on every path, including the early null returns.
            inflater.end();
        }
    }

    /**
     * Gzip or zlib data unpacked, or null when it is neither.
     */
    public static byte[] unzip(byte[] data) {
        // 0x1f 0x8b are the gzip magic bytes, and the length test requires at least one byte after
        // them.
        if (data != null && data.length > 2 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                FileUtil.copy(new GZIPInputStream(new ByteArrayInputStream(data)), out);
                return out.toByteArray();
            } catch (IOException e) {
                return null;
            }
        }
        // Data without the gzip header, including arrays of two bytes or fewer, goes to zlib
        // inflation; null input gives null.
        return data == null ? null : inflate(data);
    }
}
