package com.tencent.map.lib.gl;

/**
 * The size of the map's drawing surface, set when the surface changes: its width and height, its
 * centre, and the box a quarter of the half-size beyond each edge that counts as near the screen.
 */
public final class ScreenInfo {
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static int minX;
    public static int maxX;
    public static int minY;
    public static int maxY;

    private ScreenInfo() {
    }
}
