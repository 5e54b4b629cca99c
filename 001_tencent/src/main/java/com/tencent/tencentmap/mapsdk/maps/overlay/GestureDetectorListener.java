package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.graphics.PointF;

/**
 * The gestures found in the touches on the map view, in screen pixels. A method that returns true
 * consumes the gesture: the listeners after it do not hear of it. Scroll distances are how far the
 * fingers moved, fling velocities are in pixels a second the same way, onSkew's distance is how far
 * two fingers moved up together, onRotate's angle is how many degrees two fingers turned clockwise,
 * and onScale gives the fingers' centre and distance apart before and after a move.
 */
public interface GestureDetectorListener {
    void onGestureFinish();

    boolean onDown(float x, float y);

    boolean onUp(float x, float y);

    boolean onSingleTap(float x, float y);

    boolean onDoubleTap(float x, float y);

    boolean onDoubleTapMove(float x, float y);

    boolean onDoubleTapUp(float x, float y);

    boolean onLongPress(float x, float y);

    boolean onScroll(float distanceX, float distanceY);

    boolean onFling(float velocityX, float velocityY);

    boolean onMultiTouchBegin();

    boolean onMultiTouchEnd();

    boolean onTwoFingerUp();

    boolean onTwoFingerSingleTap(float x, float y);

    boolean onTwoFingerScroll(float distanceX, float distanceY);

    boolean onSkew(float distanceY);

    boolean onRotate(PointF preCenter, PointF postCenter, float angle);

    boolean onScale(PointF preCenter, PointF postCenter, double preVector, double postVector);
}
