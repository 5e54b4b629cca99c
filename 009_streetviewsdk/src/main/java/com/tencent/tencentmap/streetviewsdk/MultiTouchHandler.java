/*
 * Turns MotionEvents into two-finger gestures reported through GestureListener: two-finger start,
 * pinch distance changes, secondary pointer up, and a quick two-finger tap. onTouchEvent keeps
 * gesture state in pinching, pointerLifted and multiTouched, and stores the last accepted finger
 * positions in points, which both the pinch and tap checks compare against. Pointer coordinates
 * come from MotionEvent getX(int) and getY(int) looked up by reflection and cached in static
 * fields.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.graphics.PointF;
import android.view.MotionEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;

public class MultiTouchHandler
{
  /**
   * Empty until a second finger goes down; from then on setPoints keeps exactly two entries.
   */
  private LinkedList<PointF> points;
  private GestureListener listener;
  private boolean pinching;
  private boolean pointerLifted;
  private long downTime = 0L;
  private boolean multiTouched = false;

  private static Method getXMethod;
  private static Method getYMethod;

  public MultiTouchHandler(GestureListener listener)
  {
    this.listener = listener;
    this.points = new LinkedList();
  }

  /**
   * Looks up getX(int) once and reuses it; returns 0 when the method cannot be found or the call
   * fails.
   */
  public static float getPointerX(MotionEvent e, int pointerIndex)
  {
    float x = 0.0F;
    if (getXMethod == null) {
      try {
        getXMethod = MotionEvent.class.getMethod("getX", new Class[] { Integer.TYPE });
      } catch (SecurityException e1) {
        e1.printStackTrace();
      } catch (NoSuchMethodException e1) {
        e1.printStackTrace();
      }
    }
    if (getXMethod == null) return x;
    try {
      x = ((Float)getXMethod.invoke(e, new Object[] { new Integer(pointerIndex) })).floatValue();
    } catch (IllegalArgumentException e1) {
    }
    catch (IllegalAccessException e1) {
      e1.printStackTrace();
    } catch (InvocationTargetException e1) {
      e1.printStackTrace();
    }
    return x;
  }

  public static float getPointerY(MotionEvent e, int pointerIndex) {
    float y = 0.0F;
    if (getYMethod == null)
      try {
        getYMethod = MotionEvent.class.getMethod("getY", new Class[] { Integer.TYPE });
      } catch (SecurityException e1) {
        e1.printStackTrace();
      } catch (NoSuchMethodException e1) {
        e1.printStackTrace();
      }
    if (getYMethod == null) return y;
    try {
      y = ((Float)getYMethod.invoke(e, new Object[] { new Integer(pointerIndex) })).floatValue();
    } catch (IllegalArgumentException e1) {
      e1.printStackTrace();
    } catch (IllegalAccessException e1) {
      e1.printStackTrace();
    } catch (InvocationTargetException e1) {
      e1.printStackTrace();
    }
    return y;
  }

  private void setPoints(float x1, float y1, float x2, float y2) {
    this.points.clear();
    this.points.add(new PointF(x1, y1));
    this.points.add(new PointF(x2, y2));
  }

  public boolean onTouchEvent(MotionEvent event)
  {
    // Masking with 0xFF keeps the action and drops the pointer index; 0 is down, 1 up, 2 move, 3
    // cancel, 4 outside, 5 pointer down, 6 pointer up.
    switch (event.getAction() & 0xFF) {
    case 0:
      this.pointerLifted = false;
      this.multiTouched = false;
      this.downTime = System.currentTimeMillis();
      break;
    case 1:
      long t = System.currentTimeMillis();
      // A tap needs the last finger up within 200 ms of the first down, a second finger seen in
      // the gesture, and the lift point less than 4 from a stored finger on both axes. With stored
      // points (100,100) and (200,100) and a lift at (102,99) after 150 ms, onTap gets the
      // midpoint (150,100).
      if ((t - this.downTime < 200L) && (this.multiTouched) && (this.points.size() > 1))
      {
        for (int i = 0; i < this.points.size(); i++) {
          float dx = Math.abs(event.getX(0) - this.points.get(i).x);
          float dy = Math.abs(event.getY(0) - this.points.get(i).y);
          if ((dx < 4.0F) && (dy < 4.0F)) {
            float x = (this.points.get(0).x + this.points.get(1).x) / 2.0F;
            float y = (this.points.get(0).y + this.points.get(1).y) / 2.0F;
            this.listener.onTap(new PointF(x, y));
            return true;
          }
        }
      }
      // Consumes the final up of a gesture whose second finger was lifted, then clears the flag.
      if (this.pointerLifted) {
        this.pointerLifted = false; return true; } break;
    case 5:
      this.pinching = true;
      this.multiTouched = true;
      float x1 = getPointerX(event, 0);
      float y1 = getPointerY(event, 0);
      float x2 = getPointerX(event, 1);
      float y2 = getPointerY(event, 1);
      // The start positions become the baseline for the first onPinch.
      setPoints(x1, y1, x2, y2);
      this.listener.onTwoFingerStart(x1, y1, x2, y2);
      break;
    case 6:
      this.pinching = false;
      this.pointerLifted = true;
      this.listener.onPointerUp(event);
      break;
    case 2:
      // points holds two entries here, since pinching is only set right after setPoints.
      if (this.pinching) onPinch(event);
      break;
    case 3:
    case 4:
    }
    // The event counts as handled while a pinch is active or a pointer has just been lifted.
    return (this.pinching) || (this.pointerLifted);
  }

  /**
   * Sends the change in finger spread since the stored points: a stored spread of 100 and a
   * current one of 130 gives 30. The baseline moves only when the listener returns true, so
   * rejected changes add up across moves.
   */
  private void onPinch(MotionEvent event)
  {
    float x1 = getPointerX(event, 0);
    float y1 = getPointerY(event, 0);
    float x2 = getPointerX(event, 1);
    float y2 = getPointerY(event, 1);

    double distance = Math.sqrt(Math.pow(x1 - x2, 2.0D) + 
      Math.pow(y1 - y2, 2.0D));
    float lastX1 = this.points.get(0).x;
    float lastY1 = this.points.get(0).y;
    float lastX2 = this.points.get(1).x;
    float lastY2 = this.points.get(1).y;
    double lastDistance = Math.sqrt(Math.pow(lastX1 - lastX2, 2.0D) + 
      Math.pow(lastY1 - lastY2, 2.0D));
    double distanceChange = distance - lastDistance;
    if (this.listener.onPinchZoom(distanceChange))
      setPoints(x1, y1, x2, y2);
  }

  public static abstract interface GestureListener
  {
    public abstract void onPointerUp(MotionEvent event);

    public abstract void onTwoFingerStart(float x1, float y1, float x2, float y2);

    public abstract boolean onPinchZoom(double distanceChange);

    public abstract void onTap(PointF point);
  }
}
