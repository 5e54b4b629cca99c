package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.graphics.PointF;

/**
 * A gesture listener that consumes nothing: subclasses override the gestures they want. Besides the
 * detector's gestures it hears of each move of a finger on the map and of the steps between.
 */
public class GestureListener implements GestureDetectorListener {
    @Override
    public void onGestureFinish() {
    }

    @Override
    public boolean onDown(float x, float y) {
        return false;
    }

    @Override
    public boolean onUp(float x, float y) {
        return false;
    }

    public boolean onMove(float x, float y) {
        return false;
    }

    /**
     * A finger has rested where it went down for a moment, without moving or lifting.
     */
    public boolean onShowPress(float x, float y) {
        return false;
    }

    /**
     * The second touch of a double tap starts to drag: a one-finger zoom follows, reported by
     * onDoubleTapMove.
     */
    public boolean onZoomBegin(float x, float y) {
        return false;
    }

    /**
     * The finger of a long press lifted.
     */
    public boolean onLongPressEnd() {
        return false;
    }

    public boolean onTouchCancel(float x, float y) {
        return false;
    }

    @Override
    public boolean onSingleTap(float x, float y) {
        return false;
    }

    @Override
    public boolean onDoubleTap(float x, float y) {
        return false;
    }

    @Override
    public boolean onDoubleTapMove(float x, float y) {
        return false;
    }

    @Override
    public boolean onDoubleTapUp(float x, float y) {
        return false;
    }

    @Override
    public boolean onLongPress(float x, float y) {
        return false;
    }

    @Override
    public boolean onScroll(float distanceX, float distanceY) {
        return false;
    }

    @Override
    public boolean onFling(float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onMultiTouchBegin() {
        return false;
    }

    @Override
    public boolean onMultiTouchEnd() {
        return false;
    }

    @Override
    public boolean onTwoFingerUp() {
        return false;
    }

    @Override
    public boolean onTwoFingerSingleTap(float x, float y) {
        return false;
    }

    @Override
    public boolean onTwoFingerScroll(float distanceX, float distanceY) {
        return false;
    }

    @Override
    public boolean onSkew(float distanceY) {
        return false;
    }

    @Override
    public boolean onRotate(PointF preCenter, PointF postCenter, float angle) {
        return false;
    }

    @Override
    public boolean onScale(PointF preCenter, PointF postCenter, double preVector, double postVector) {
        return false;
    }
}
