package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.content.Context;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reads the touches on the map view and tells its listeners the gestures in them. One finger:
 * the platform's detector finds taps (confirmed once no second tap follows), long presses, scrolls
 * and flings; a double tap zooms, or, when its second touch drags, becomes a one-finger zoom. Two
 * fingers: moving up or down together side by side is a tilt, any other move a pinch with its turn
 * and shift, and lifting them quickly without a move a two-finger tap. Each gesture goes to the
 * listeners in the order they were added until one consumes it; the steps between (a finger down,
 * moving, resting, lifting) reach every GestureListener.
 */
public class TouchHandler extends GestureDetector.SimpleOnGestureListener {
    private final List<GestureDetectorListener> listeners = new CopyOnWriteArrayList<GestureDetectorListener>();
    private final GestureDetector detector;
    private final int touchSlop;

    private boolean longPressed;
    private boolean multiTouch;
    private boolean doubleTapping;
    private boolean zooming;
    private float doubleTapX;
    private float doubleTapY;

    private boolean twoFingers;
    private boolean twoFingerTap;
    private boolean tilting;
    private boolean pinching;
    private long twoFingerDownTime;
    private final float[] twoFingerDown = new float[4];
    private final float[] twoFingerLast = new float[4];

    private interface Gesture {
        boolean on(GestureDetectorListener listener);
    }

    private interface Step {
        boolean on(GestureListener listener);
    }

    public TouchHandler(Context context) {
        detector = new GestureDetector(context, this);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addListener(GestureDetectorListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(GestureDetectorListener listener) {
        listeners.remove(listener);
    }

    /**
     * Offers a gesture to the listeners, the last added first, until one consumes it: the map view
     * (taps on its overlays, the app's gesture listener) comes before the camera's own handling.
     */
    private boolean dispatch(Gesture gesture) {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            if (gesture.on(listeners.get(i))) {
                return true;
            }
        }
        return false;
    }

    private void step(Step step) {
        for (GestureDetectorListener listener : listeners) {
            if (listener instanceof GestureListener) {
                step.on((GestureListener) listener);
            }
        }
    }

    private void finish() {
        for (GestureDetectorListener listener : listeners) {
            listener.onGestureFinish();
        }
    }

    public boolean onTouch(View view, MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                longPressed = false;
                multiTouch = false;
                dispatch(l -> l.onDown(x, y));
                break;
            case MotionEvent.ACTION_MOVE:
                step(l -> l.onMove(x, y));
                if (twoFingers && event.getPointerCount() >= 2) {
                    twoFingerMove(event);
                } else if (doubleTapping) {
                    if (!zooming && Math.hypot(x - doubleTapX, y - doubleTapY) > touchSlop) {
                        zooming = true;
                        step(l -> l.onZoomBegin(x, y));
                    }
                    if (zooming) {
                        dispatch(l -> l.onDoubleTapMove(x, y));
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    multiTouch = true;
                    twoFingers = true;
                    twoFingerTap = true;
                    tilting = false;
                    pinching = false;
                    twoFingerDownTime = event.getEventTime();
                    read(event, twoFingerDown);
                    read(event, twoFingerLast);
                    dispatch(l -> l.onMultiTouchBegin());
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (twoFingers && event.getPointerCount() == 2) {
                    twoFingers = false;
                    dispatch(l -> l.onTwoFingerUp());
                    if (twoFingerTap && event.getEventTime() - twoFingerDownTime < ViewConfiguration.getLongPressTimeout()) {
                        final float cx = (twoFingerLast[0] + twoFingerLast[2]) / 2;
                        final float cy = (twoFingerLast[1] + twoFingerLast[3]) / 2;
                        dispatch(l -> l.onTwoFingerSingleTap(cx, cy));
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (doubleTapping) {
                    if (!zooming) {
                        dispatch(l -> l.onDoubleTap(x, y));
                    }
                    dispatch(l -> l.onDoubleTapUp(x, y));
                }
                if (longPressed) {
                    step(l -> l.onLongPressEnd());
                }
                // Before the detector sees the lift, which may start a fling.
                dispatch(l -> l.onUp(x, y));
                if (multiTouch) {
                    dispatch(l -> l.onMultiTouchEnd());
                }
                finish();
                break;
            case MotionEvent.ACTION_CANCEL:
                step(l -> l.onTouchCancel(x, y));
                finish();
                break;
            default:
                break;
        }
        detector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            doubleTapping = false;
            zooming = false;
            twoFingers = false;
        }
        return true;
    }

    private static void read(MotionEvent event, float[] out) {
        out[0] = event.getX(0);
        out[1] = event.getY(0);
        out[2] = event.getX(1);
        out[3] = event.getY(1);
    }

    /**
     * Once a finger has left its place, the two-finger move is a tilt if both moved mostly up or
     * mostly down, side by side, and a pinch otherwise; it stays what it began as.
     */
    private void twoFingerMove(MotionEvent event) {
        float[] now = new float[4];
        read(event, now);
        if (!tilting && !pinching) {
            float dx0 = now[0] - twoFingerDown[0];
            float dy0 = now[1] - twoFingerDown[1];
            float dx1 = now[2] - twoFingerDown[2];
            float dy1 = now[3] - twoFingerDown[3];
            if (Math.hypot(dx0, dy0) <= touchSlop && Math.hypot(dx1, dy1) <= touchSlop) {
                return;
            }
            twoFingerTap = false;
            boolean sideBySide = Math.abs(now[3] - now[1]) < Math.abs(now[2] - now[0]);
            tilting = sideBySide && dy0 * dy1 > 0 && Math.abs(dy0) > Math.abs(dx0) && Math.abs(dy1) > Math.abs(dx1);
            pinching = !tilting;
        }
        float[] last = twoFingerLast;
        if (tilting) {
            final float up = (last[1] + last[3] - now[1] - now[3]) / 2;
            dispatch(l -> l.onSkew(up));
        } else {
            final PointF before = new PointF((last[0] + last[2]) / 2, (last[1] + last[3]) / 2);
            final PointF after = new PointF((now[0] + now[2]) / 2, (now[1] + now[3]) / 2);
            final double spanBefore = Math.hypot(last[2] - last[0], last[3] - last[1]);
            final double spanAfter = Math.hypot(now[2] - now[0], now[3] - now[1]);
            double turn = Math.toDegrees(Math.atan2(now[3] - now[1], now[2] - now[0])
                    - Math.atan2(last[3] - last[1], last[2] - last[0]));
            final float angle = (float) ((turn + 540) % 360 - 180);
            dispatch(l -> l.onScale(before, after, spanBefore, spanAfter));
            dispatch(l -> l.onRotate(before, after, angle));
            dispatch(l -> l.onTwoFingerScroll(after.x - before.x, after.y - before.y));
        }
        System.arraycopy(now, 0, twoFingerLast, 0, 4);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        final float x = e.getX();
        final float y = e.getY();
        return dispatch(l -> l.onSingleTap(x, y));
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        doubleTapping = true;
        doubleTapX = e.getX();
        doubleTapY = e.getY();
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        final float x = e.getX();
        final float y = e.getY();
        step(l -> l.onShowPress(x, y));
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (doubleTapping || multiTouch) {
            return;
        }
        longPressed = true;
        final float x = e.getX();
        final float y = e.getY();
        dispatch(l -> l.onLongPress(x, y));
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (multiTouch) {
            return false;
        }
        // The detector gives how far the view would scroll, the other way from the finger.
        return dispatch(l -> l.onScroll(-distanceX, -distanceY));
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (multiTouch) {
            return false;
        }
        return dispatch(l -> l.onFling(velocityX, velocityY));
    }
}
