/*
 * Compresses the location server's request bodies with zlib deflate and inflates its answers back,
 * so decode(encode(b)) returns b.
 */
package com.tencent.tencent.map.lbssdk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/** Packing of the location server's request and answer bodies: zlib (deflate) both ways. */
public final class PayloadCodec {
    public static byte[] encode(byte[] data) throws IOException {
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        // Closing the stream finishes the deflater and writes the zlib trailer, so the buffer is
        // read only after the try block ends.
        try (DeflaterOutputStream out = new DeflaterOutputStream(packed)) {
            out.write(data);
        }
        return packed.toByteArray();
    }

    public static byte[] decode(byte[] data) throws IOException {
        try (InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(data))) {
            return in.readAllBytes();
        }
    }
}
