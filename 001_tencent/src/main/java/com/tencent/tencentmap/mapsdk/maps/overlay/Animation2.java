package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.os.SystemClock;

/**
 * An animation of a GL overlay, stepped once a frame: each step works out how far along the
 * duration it is and hands the values for that point to the updater. The callback hears when it
 * starts and when it has run its duration.
 */
public abstract class Animation2 {

    public interface AnimationCallback {
        void onAnimationStart();

        void onAnimationFinish();
    }

    public interface AnimationUpdater {
        void onRotate(float angle, float pivotX, float pivotY, float pivotZ);

        void onAlpha(float alpha);

        void onMove(int latE6, int lngE6);

        void onScale(float scaleX, float scaleY);
    }

    protected AnimationCallback callback;
    protected AnimationUpdater updater;
    protected GeoPoint from;
    protected GeoPoint to;
    private long duration = 500;
    private long startTime;
    private boolean running;

    public void setCallback(AnimationCallback callback) {
        this.callback = callback;
    }

    public void setUpdater(AnimationUpdater updater) {
        this.updater = updater;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Starts from the first point towards the second (either may be null for animations that do
     * not move).
     */
    public boolean start(GeoPoint from, GeoPoint to) {
        this.from = from;
        this.to = to;
        startTime = SystemClock.uptimeMillis();
        running = true;
        if (callback != null) {
            callback.onAnimationStart();
        }
        return true;
    }

    public void step() {
        if (!running) {
            return;
        }
        float fraction = duration <= 0 ? 1f : Math.min(1f, (SystemClock.uptimeMillis() - startTime) / (float) duration);
        if (updater != null) {
            apply(fraction);
        }
        if (fraction >= 1f) {
            running = false;
            if (callback != null) {
                callback.onAnimationFinish();
            }
        }
    }

    public boolean isFinished() {
        return !running;
    }

    public void stop() {
        running = false;
    }

    /**
     * Hands the updater the values at this fraction (0 to 1) of the duration.
     */
    protected abstract void apply(float fraction);
}
