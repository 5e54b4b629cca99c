package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.graphics.PointF;

/**
 * The gestures found in the touches on the map view, in screen pixels. A method that returns true
 * consumes the gesture.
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
