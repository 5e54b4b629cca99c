/*
 * Maps elapsed time to a value that moves from start toward start+change over duration, along a
 * quadratic or quartic curve. Progress is elapsed/duration, so it is 0 at the start and 1 at the
 * end.
 */
package com.tencent.tencentmap.streetviewsdk;

public class EasingUtil {

    public static double easeInQuad(long elapsed, float start, float change, long duration) {
        float progress = (float) elapsed / duration;
        return change * progress * progress + start;
    }

    public static double easeOutQuad(long elapsed, float start, float change, long duration) {
        float progress = (float) elapsed / duration;
        // Slows toward the end: at progress 0.5 this gives start plus 0.75 of change, ahead of the
        // linear midpoint.
        return -change * progress * (progress - 2) + start;
    }

    public static double easeInQuart(long elapsed, float start, float change, long duration) {
        float progress = (float) elapsed / duration;
        return change * progress * progress * progress * progress + start;
    }
}
