/*
 * Turns gestures from the map view into camera changes on the controller, with each gesture gated
 * by the current GestureRule. The listener registers with the view when constructed.
 * setGestureRule removes it from the view when the rule is disabled and adds it back otherwise.
 * Zoom gestures pass the controller a Runnable that calls onZoomFinished. A fling runs as a timed
 * action added to the controller, and onUp or onTwoFingerUp stop it. Single taps go to the element
 * manager's hit test. onSingleTap returns the hit result, onDoubleTapMove and an applied onSkew
 * return true, and the other handlers return false.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.graphics.PointF;

import com.tencent.map.lib.gl.ScreenInfo;
import com.tencent.tencentmap.streetviewsdk.EasingUtil;

public class MapGestureListener extends GestureListener {

    private MapContext mapContext;
    private GestureRule gestureRule;

    public MapGestureListener(MapContext mapContext) {
        this.mapContext = mapContext;
        this.mapContext.getMapView().addListener(this);
        gestureRule = new GestureRule();
    }

    /**
     * The rule is stored even when it is disabled, so the per-gesture checks use it if the
     * listener is added again later.
     */
    public void setGestureRule(GestureRule gestureRule) {
        this.gestureRule = gestureRule;
        boolean isDisable = gestureRule.isDisabled();
        if (isDisable) {
            mapContext.getMapView().removeListener(this);
        } else {
            mapContext.getMapView().addListener(this);
        }
    }

    @Override
    public boolean onDoubleTap(float x, float y) {

        if (!gestureRule.isZoomEnabled()) {
            return false;
        }

        final MapController2 ctrl = mapContext.getController();
        Runnable runnable = new Runnable() {
            public void run() {
                ctrl.onZoomFinished();
            }
        };
        // Zooms either about the screen centre or about the tapped point, depending on the rule.
        if (gestureRule.isZoomAtCenter()) {
            ctrl.zoomIn(runnable);
        } else {
            ctrl.zoomInAt(x, y, runnable);
        }
        return false;
    }

    @Override
    public boolean onSingleTap(float x, float y) {
        MapLog.debug("onSingleTap");
        if (!gestureRule.isTapEnabled()) {
            return false;
        }
        // True only when an overlay or the native renderer reports a hit at this point.
        boolean consume = hitTestElements(x, y);
        return consume;
    }

    @Override
    public boolean onFling(float velocityX, float velocityY) {

        if (!gestureRule.isScrollEnabled()) {
            return false;
        }

        animateFling(velocityX, velocityY);
        return false;
    }

    @Override
    public boolean onScroll(float distanceX, float distanceY) {

        if (!gestureRule.isScrollEnabled()) {
            return false;
        }

        mapContext.getController().scrollBy(distanceX, distanceY);
        return false;
    }

    @Override
    public boolean onShowPress(float x, float y) {
        // none
        return false;
    }

    private float startZoom;
    @Override
    public boolean onZoomBegin(float x, float y) {

        if (!gestureRule.isZoomEnabled()) {
            return false;
        }

        // startZoom is the base for every onDoubleTapMove in this gesture.
        this.startZoom = mapContext.getController().getScale();
        return false;
    }

    @Override
    public boolean onDoubleTapMove(float x, float y) {
        if (!gestureRule.isZoomEnabled()) {
            return false;
        }

        // 映射dy的值
        y = 1 - (y / ScreenInfo.screenHeight);
        // The touch y becomes 1 at the top and 0 at the bottom of the surface (the height set in
        // onSurfaceChanged), then is scaled to 0..10. Example: y at three quarters of the height
        // gives 0.25, then 2.5, then a factor of 0.6, so the scale is 0.6 × startZoom.
        y = easeZoomFactor(y * 10);
        mapContext.getController().setScale(y * startZoom);

        return true;
    }

    /**
     * Piecewise linear: 0..5 maps to 0.2..1 and 5..10 maps to 1..5. A touch at mid-height keeps
     * the starting scale, the bottom edge gives a fifth of it and the top edge gives five times
     * it.
     */
    private static float easeZoomFactor(float v) {
        if (v < 5) {
            v = 0.2f + 0.8f * v / 5;
        } else {
            v = 1.f + 4.f * (v - 5) / 5;
        }
        return v;
    }

    @Override
    public boolean onDown(float x, float y) {
        // none

        return false;
    }

    @Override
    public boolean onTwoFingerSingleTap(float x, float y) {
        // Zooms out only when the rule's two-finger-tap zoom is enabled.
        if (gestureRule.isTwoFingerTapZoomEnabled()) {
            final MapController2 ctrl = mapContext.getController();
            ctrl.zoomOut(new Runnable() {
                public void run() {
                    ctrl.onZoomFinished();
                }
            });
        }
        return false;
    }

    private boolean flinging;

    @Override
    public boolean onTwoFingerUp() {

        // A finger lifting ends any running fling at once, instead of letting it ease out.
        if (flinging) {
            mapContext.getController().stopAnimation();
            flinging = false;
        }
        return false;
    }

    @Override
    public boolean onSkew(float distanceY) {
        if (!gestureRule.isSkewEnabled()) {
            return false;
        }

        if(!mapContext.getController().isTiltRotateEnabled() ){
            return false;
        }

        // Halving twice and then doubling passes a quarter of the vertical drag: a drag of 40
        // calls tiltBy(10).
        distanceY = distanceY / 8;
        distanceY = distanceY * 2;
        mapContext.getController().tiltBy(distanceY  );
        return true;

    }

    @Override
    public boolean onLongPressEnd() {
        // none

        return false;
    }

    @Override
    public boolean onRotate(PointF preCenter, PointF postCenter, float newAngle) {
        if (!gestureRule.isRotateEnabled()) {
            return false;
        }

        if(!mapContext.getController().isTiltRotateEnabled() ){
            return false;
        }

        mapContext.getController().rotate(newAngle, preCenter.x, preCenter.y, postCenter.x, postCenter.y);
        return false;

    }

    @Override
    public boolean onScale(PointF preCenter, PointF postCenter, double preVector, double postVector) {
        if (!gestureRule.isZoomEnabled()) {
            return false;
        }
        // The ratio of the finger spans after and before the move. Fingers moving from 200 to 300
        // apart give 1.5.
        double scale = postVector / preVector;
        final MapController2 ctrl = mapContext.getController();
        ctrl.scaleBy(scale, preCenter.x, preCenter.y, postCenter.x, postCenter.y, new Runnable() {
            @Override
            public void run() {
                ctrl.onZoomFinished();
            }
        });
        return false;
    }

    @Override
    public boolean onUp(float x, float y) {

        if (flinging) {
            mapContext.getController().stopAnimation();
            flinging = false;
        }
        return false;
    }

    @Override
    public boolean onTouchCancel(float x, float y) {
        // none
        return false;
    }

    /**
     * Only one fling runs at a time. onUp and onTwoFingerUp stop it early.
     */
    private void animateFling(float velocityX, float velocityY) {
        if (flinging) {
            return;
        }

        // RATE converts velocity into total fling distance. When both axes are below 500 it
        // divides by 500, when both are below 1000 it divides by 1000, and otherwise it divides by
        // 128. Example: vx = 2000 and vy = 0 give RATE 128 and a distance of 15.625.
        final int RATE;
        if (Math.abs(velocityX) < 500 && Math.abs(velocityY) < 500) {
            RATE = 500;
        } else if (Math.abs(velocityX) < 1000 && Math.abs(velocityY) < 1000) {
            RATE = 1000;
        } else {
            RATE = 128;
        }
        final float DISTANCE_X = velocityX / RATE;
        final float DISTANCE_Y = velocityY / RATE;
        final long MIN_MOVE_TWEEN_DURATION = 512;
        float maxVelocity = Math.max(Math.abs(velocityX), Math.abs(velocityY));
        // The cast to long happens before the shift, so the duration is an eighth of the larger
        // velocity, with a minimum of 512 ms. 2000 gives 250, which is raised to 512, and 8000
        // gives 1000.
        final long MOVE_TWEEN_DURATION = Math.max(MIN_MOVE_TWEEN_DURATION, (long) maxVelocity >> 3);

        final PointF out = new PointF(DISTANCE_X, DISTANCE_Y);
        // A zero fling returns before flinging is set, so the flag is never left on without an
        // action.
        if (out.x == 0 && out.y == 0) {
            return;
        }

        final long START_TIME = System.currentTimeMillis();
        flinging = true;
        // params holds each update's x and y offsets. An axis with zero distance keeps its initial
        // 0.
        MainThreadTask action = new MainThreadTask(3, new double[]{0, 0}) {

            @Override
            public void onStop() {

                // Clears the flag when the controller stops the action, so later flings can start.
                flinging = false;
            }

            @Override
            public boolean update() {
                long curTime = System.currentTimeMillis();
                long duration = curTime - START_TIME;

                // Once the duration has passed, update clears flinging and returns true.
                if (duration > MOVE_TWEEN_DURATION) {
                    flinging = false;
                    return true;
                }

                if (out.x != 0) {
                    // easeOutQuad, with start out.x and change -out.x, moves the step from the
                    // full distance at time 0 towards 0 at the end, so each update's step shrinks
                    // as the fling slows.
                    double stepX = EasingUtil.easeOutQuad(duration, out.x, -out.x, MOVE_TWEEN_DURATION);
                    params[0] = stepX;
                }

                if (out.y != 0) {
                    double stepY = EasingUtil.easeOutQuad(duration, out.y, -out.y, MOVE_TWEEN_DURATION);
                    params[1] = stepY;
                }

                return false;
            }
        };
        mapContext.getController().addAction(action);
    }

    private boolean hitTestElements(float x, float y) {

        // Passes the tap to the element manager with this context's projection.
        boolean consume = mapContext.getElementManager().dispatchTouch(mapContext.getProjection(), x, y);
        return consume;
    }

}
