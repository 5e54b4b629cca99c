package com.tencent.tencentmap.mapsdk.maps.overlay;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Numbers and text as the engine lays them out: little-endian 4-byte ints and floats, text in
 * UTF-16 (two bytes a character).
 */
public final class ByteConverter {
    private ByteConverter() {
    }

    public static int bytesToInt(byte[] data) {
        return ByteBuffer.wrap(data, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    public static float bytesToFloat(byte[] data) {
        return ByteBuffer.wrap(data, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
    }

    /**
     * The first byte: any value but 0 is true.
     */
    public static boolean toBoolean(byte[] data) {
        return data[0] != 0;
    }

    public static byte[] intToBytes(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    public static String bytesToString(byte[] data) {
        return new String(data, StandardCharsets.UTF_16LE);
    }

    public static byte[] stringToBytes(String s) {
        return s.getBytes(StandardCharsets.UTF_16LE);
    }
}
