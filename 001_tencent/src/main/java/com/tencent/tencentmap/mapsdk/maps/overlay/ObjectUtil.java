package com.tencent.tencentmap.mapsdk.maps.overlay;

import java.util.Arrays;

/**
 * Field equality for the wire structures: values, lists and byte arrays by content.
 */
public final class ObjectUtil {
    private ObjectUtil() {
    }

    public static boolean equal(int a, int b) {
        return a == b;
    }

    public static boolean equal(Object a, Object b) {
        if (a instanceof byte[] && b instanceof byte[]) {
            return Arrays.equals((byte[]) a, (byte[]) b);
        }
        return a == null ? b == null : a.equals(b);
    }
}
