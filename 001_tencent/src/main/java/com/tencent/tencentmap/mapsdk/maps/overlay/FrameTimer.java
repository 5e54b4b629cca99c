package com.tencent.tencentmap.mapsdk.maps.overlay;

/**
 * The time between two frames of the map, in milliseconds.
 */
public final class FrameTimer {
    private static long frameInterval = 16;

    private FrameTimer() {
    }

    public static void setFrameInterval(long milliseconds) {
        frameInterval = milliseconds;
    }

    public static long getFrameInterval() {
        return frameInterval;
    }
}
