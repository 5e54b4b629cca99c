/*
 * Checks CoordinateCodec.decompress on three inputs. zlib data made by DeflaterOutputStream comes
 * back as the original bytes, and bytes that were never compressed come back unchanged.
 */
package com.tencent.tencentmap.mapsdk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.DeflaterOutputStream;

import org.junit.Test;

public class CoordinateCodecTest {
    @Test
    public void inflatesCompressedRepliesAndPassesPlainOnes() throws Exception {
        byte[] plain = "{\"info\":{\"error\":0}}".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        // Closing the stream writes the deflater's end, so the buffer holds a complete zlib
        // stream.
        try (DeflaterOutputStream out = new DeflaterOutputStream(packed)) {
            out.write(plain);
        }
        byte[] compressed = packed.toByteArray();

        assertArrayEquals(plain, CoordinateCodec.decompress(compressed));
        assertArrayEquals(plain, CoordinateCodec.decompress(plain));
        // A stream cut in half gives null rather than an exception.
        assertNull(CoordinateCodec.decompress(Arrays.copyOf(compressed, compressed.length / 2)));
    }
}
