/*
 * Holds touch-gesture state for a listener and reads pointer coordinates from a MotionEvent
 * through reflection. getPointerX and getPointerY look up MotionEvent's indexed getX or getY once
 * and cache the Method in a static field. They return 0 when the lookup or the call fails.
 * setSegment replaces the point list with the two ends of one segment, and TouchListener declares
 * the callbacks.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.graphics.PointF;
import android.view.MotionEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;

public final class TouchTracker {
    public long lastEventTime = 0L;

    public TouchListener listener;

    public boolean dragging;

    public boolean consumed = false;

    public boolean moved;

    public LinkedList<PointF> points;

    private static Method getXMethod = null;

    private static Method getYMethod = null;

    public TouchTracker(TouchListener ts) {
        listener = ts;
        points = new LinkedList<PointF>();
    }

    /**
     * Returns 0.0 when the method cannot be found or the call throws; an IllegalArgumentException
     * yields 0.0 without a trace. The lookup is retried on every call until it succeeds, and the
     * pointer index is passed boxed as an Integer.
     */
    public static float getPointerX(MotionEvent motionevent, int i) {
        if (getXMethod == null)
            try {
                getXMethod = MotionEvent.class.getMethod("getX", Integer.TYPE);
            } catch (SecurityException securityexception) {
                securityexception.printStackTrace();
            } catch (NoSuchMethodException nosuchmethodexception) {
                nosuchmethodexception.printStackTrace();
            }
        if (getXMethod == null)
            return 0.0F;
        float f = 0.0F;
        try {
            f = ((Float) getXMethod.invoke(motionevent, new Integer(i))).floatValue();
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return f;
    }

    /**
     * Works like getPointerX but calls the indexed getY; here an IllegalArgumentException also
     * prints a trace before returning 0.0.
     */
    public static float getPointerY(MotionEvent motionevent, int i) {
        if (getYMethod == null)
            try {
                getYMethod = MotionEvent.class.getMethod("getY", Integer.TYPE);
            } catch (SecurityException securityexception) {
                securityexception.printStackTrace();
            } catch (NoSuchMethodException nosuchmethodexception) {
                nosuchmethodexception.printStackTrace();
            }
        if (getYMethod == null)
            return 0.0F;
        float f = 0.0F;
        try {
            f = ((Float) getYMethod.invoke(motionevent, new Integer(i))).floatValue();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return f;
    }

    public void setSegment(float fromX, float fromY, float toX, float toY) {
        // Afterwards points holds exactly two entries, the from point followed by the to point.
        points.clear();
        points.add(new PointF(fromX, fromY));
        points.add(new PointF(toX, toY));
    }

    /**
     * Callbacks for a tracked gesture: onSegment receives a segment's two ends, onPointAdded a
     * single point, onScaleChanged a scale value with a boolean reply, and onReset takes no
     * arguments.
     */
    public static interface TouchListener {
        public abstract void onSegment(float fromX, float fromY, float toX, float toY);

        public abstract void onPointAdded(PointF pf);

        public abstract boolean onScaleChanged(double scale);

        public abstract void onReset();
    }
}
