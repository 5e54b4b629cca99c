package com.tencent.tencentmap.mapsdk.maps.overlay;

/**
 * Names the texture that draws a line's colours, so that lines with the same colours share it.
 */
public final class TextureRegistry {
    private TextureRegistry() {
    }

    public static String createKey(int[] colors) {
        StringBuilder key = new StringBuilder("line");
        for (int color : colors) {
            key.append('_').append(Integer.toHexString(color));
        }
        return key.toString();
    }
}
