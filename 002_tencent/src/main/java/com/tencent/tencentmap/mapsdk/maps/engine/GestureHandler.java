/*
 * Turns touch gestures from the map view into map camera changes, taps on elements, and fling
 * animations, following the flags in a GestureRule. The handler registers itself with the map view
 * when built, and setGestureRule removes or re-adds it as the rule is disabled or enabled. Zoom
 * gestures run animations through the controller, which calls onZoomFinished when they end.
 * onZoomBegin stores the scale that onDoubleTapMove multiplies. A fling runs as a controller
 * action; the flinging field stops a second fling from starting, and onUp and onTwoFingerUp cancel
 * the running one. After release clears mapContext, the handlers that check it return true and do
 * nothing.
 */
package com.tencent.tencentmap.mapsdk.maps.engine;

import android.graphics.PointF;

import com.tencent.map.lib.gl.ScreenInfo;
import com.tencent.tencentmap.mapsdk.maps.overlay.GestureListener;
import com.tencent.tencentmap.mapsdk.maps.overlay.GestureRule;
import com.tencent.tencentmap.mapsdk.maps.overlay.MainThreadTask;
import com.tencent.tencentmap.mapsdk.maps.overlay.MapContext;
import com.tencent.tencentmap.mapsdk.maps.overlay.MapController2;
import com.tencent.tencentmap.mapsdk.maps.overlay.MapLog;
import com.tencent.tencentmap.streetviewsdk.EasingUtil;

public class GestureHandler extends GestureListener {
    private MapContext mapContext;
    private float scaleAtStart;
    private GestureRule gestureRule;

    public GestureHandler(MapContext mapContext) {
        this.mapContext = mapContext;
        this.mapContext.getMapView().addListener(this);
        this.gestureRule = new GestureRule();
    }

    /**
     * With no context, after release, the new rule is ignored and is not stored.
     */
    public void setGestureRule(GestureRule gestureRule) {
        if (this.mapContext == null) {
            return;
        }
        this.gestureRule = gestureRule;
        boolean isDisable = gestureRule.isDisabled();
        if (isDisable) {
            this.mapContext.getMapView().removeListener(this);
        } else {
            this.mapContext.getMapView().addListener(this);
        }
    }

    @Override
    public boolean onDoubleTap(float x, float y) {
        if (this.mapContext == null) {
            return true;
        }
        // With zoom enabled, a double tap starts a zoom-in, either at the centre or at the
        // touch point. The controller is told the gesture ended when the zoom completes.
        if (this.gestureRule.isZoomEnabled()) {
            MapController2 ctrl = this.mapContext.getController();
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    ctrl.onZoomFinished();
                }
            };
            if (this.gestureRule.isZoomAtCenter()) {
                ctrl.zoomIn(r);
            } else {
                ctrl.zoomInAt(x, y, r);
            }
        }
        return false;
    }

    /**
     * Set by startFling on each call, even when no fling starts.
     */
    private boolean flingPending = false;

    @Override
    public boolean onSingleTap(float x, float y) {
        MapLog.debug("onSingleTap");
        if (this.gestureRule.isTapEnabled()) {
            return handleTap(x, y);
        }
        return false;
    }

    /**
     * Hands the tap to the element manager with the current projection, and returns whether
     * something consumed it.
     */
    private boolean handleTap(float x, float y) {
        if (this.mapContext == null) {
            return true;
        }
        return this.mapContext.getElementManager().dispatchTouch(this.mapContext.getProjection(), x, y);
    }

    @Override
    public boolean onFling(float velocityX, float velocityY) {
        if (this.gestureRule.isScrollEnabled()) {
            startFling(velocityX, velocityY);
        }
        return false;
    }

    /**
     * True while a fling action runs; cleared by its update, by onStop, or when onUp or
     * onTwoFingerUp stop the animation.
     */
    private boolean flinging;

    @Override
    public boolean onScroll(float distanceX, float distanceY) {
        if (this.mapContext == null) {
            return true;
        }
        if (this.gestureRule.isScrollEnabled()) {
            // Scroll distances go straight to the controller, with no animation.
            this.mapContext.getController().scrollBy(distanceX, distanceY);
        }
        return false;
    }

    @Override
    public boolean onLongPress(float x, float y) {
        return false;
    }

    @Override
    public boolean onZoomBegin(float x, float y) {
        if (this.mapContext == null) {
            return true;
        }
        // scaleAtStart is the base that onDoubleTapMove multiplies, so it only updates while zoom
        // is enabled.
        if (this.gestureRule.isZoomEnabled()) {
            this.scaleAtStart = this.mapContext.getController().getScale();
        }
        return false;
    }

    /**
     * Sets the scale to scaleAtStart times a factor taken from the finger's height on screen.
     * Example: y at a quarter of screenHeight gives (1 - 0.25) * 10 = 7.5, so the factor is 1 +
     * 2.5 * 4 / 5 = 3, tripling the scale. The top edge gives 5x, the bottom 0.2x and mid-screen
     * 1x. Returns true even when zoom is disabled.
     */
    @Override
    public boolean onDoubleTapMove(float x, float y) {
        if (this.mapContext == null) {
            return true;
        }
        if (this.gestureRule.isZoomEnabled()) {
            this.mapContext.getController().setScale(this.scaleAtStart * scaleFactor((1.0f - (y / ScreenInfo.screenHeight)) * 10.0f));
        }
        return true;
    }

    // maps 0..5 to 0.2..1 and 5..10 to 1..5
    private static float scaleFactor(float factor) {
        // The two pieces meet at 1.0 when factor is 5, so the scale does not jump as the finger
        // crosses the middle of the screen.
        return factor < 5.0f ? 0.2f + ((0.8f * factor) / 5.0f) : 1.0f + (((factor - 5.0f) * 4.0f) / 5.0f);
    }

    @Override
    public boolean onDown(float x, float y) {
        return false;
    }

    @Override
    public boolean onTwoFingerSingleTap(float x, float y) {
        if (this.mapContext == null) {
            return true;
        }
        if (this.gestureRule.isTwoFingerTapZoomEnabled()) {
            final MapController2 ctrl = this.mapContext.getController();
            // A two-finger tap zooms out one animated step, and tells the controller the zoom
            // ended when it does.
            ctrl.zoomOut(new Runnable() {
                @Override
                public void run() {
                    ctrl.onZoomFinished();
                }
            });
        }
        return false;
    }

    @Override
    public boolean onTwoFingerUp() {
        if (this.mapContext == null) {
            return true;
        }
        // Lifting the fingers during a fling stops the animation at once instead of letting it
        // ease out.
        if (this.flinging) {
            this.mapContext.getController().stopAnimation();
            this.flinging = false;
        }
        return false;
    }

    @Override
    public boolean onSkew(float distanceY) {
        if (this.mapContext == null) {
            return true;
        }
        if (this.gestureRule.isSkewEnabled()) {
            // Tilt is refused, and the gesture not consumed, when the controller has tilt and
            // rotation turned off.
            if (!this.mapContext.getController().isTiltRotateEnabled()) {
                return false;
            }
            // Tilt equals a quarter of the vertical drag: a 40 pixel drag tilts by 10.
            this.mapContext.getController().tiltBy((distanceY / 8.0f) * 2.0f);
            return true;
        }
        return false;
    }

    @Override
    public boolean onLongPressEnd() {
        return false;
    }

    @Override
    public boolean onRotate(PointF preCenter, PointF postCenter, float angle) {
        if (this.mapContext == null) {
            return true;
        }
        if (this.gestureRule.isRotateEnabled()) {
            if (!this.mapContext.getController().isTiltRotateEnabled()) {
                return false;
            }
            // The pre and post centres let the controller pivot the rotation around the moving
            // midpoint of the fingers.
            this.mapContext.getController().rotate(angle, preCenter.x, preCenter.y, postCenter.x, postCenter.y);
        }
        return false;
    }

    @Override
    public boolean onScale(PointF preCenter, PointF postCenter, double preVector, double postVector) {
        if (this.mapContext == null) {
            return true;
        }
        if (this.gestureRule.isZoomEnabled()) {
            // Ratio of finger spacing after and before the move: fingers going from 200 to 300
            // pixels apart give 1.5, which zooms in.
            double scale = postVector / preVector;
            MapController2 ctrl = this.mapContext.getController();
            ctrl.scaleBy(scale, preCenter.x, preCenter.y, postCenter.x, postCenter.y, new Runnable() {
                @Override
                public void run() {
                    ctrl.onZoomFinished();
                }
            });
        }
        return false;
    }

    @Override
    public boolean onUp(float x, float y) {
        if (this.mapContext == null) {
            return true;
        }
        if (this.flinging) {
            this.mapContext.getController().stopAnimation();
            this.flinging = false;
        }
        return false;
    }

    @Override
    public boolean onTouchCancel(float x, float y) {
        return false;
    }

    /**
     * Starts an eased scroll whose distance is velocity / 64 and whose length is velocity >> 3 ms,
     * but at least 512. Example: 3200 px/s gives 50 px over max(512, 400) = 512 ms, and 8000 px/s
     * gives 125 px over 1000 ms. A fling already running is not restarted or extended.
     */
    private void startFling(float velocityX, float velocityY) {
        if (this.mapContext == null) {
            return;
        }
        this.flingPending = true;
        if (this.flinging) {
            return;
        }
        final int RATE = 64;
        final float DISTANCE_X = velocityX / RATE;
        final float DISTANCE_Y = velocityY / RATE;
        final long MIN_MOVE_TWEEN_DURATION = 512;

        final long MOVE_TWEEN_DURATION = Math.max(MIN_MOVE_TWEEN_DURATION, ((long) Math.max(Math.abs(velocityX), Math.abs(velocityY))) >> 3);
        final PointF out = new PointF(DISTANCE_X, DISTANCE_Y);
        // Zero velocity on both axes gives nothing to animate, and flinging stays false.
        if (out.x == 0.0f && out.y == 0.0f) {
            return;
        }
        final long START_TIME = System.currentTimeMillis();
        this.flinging = true;
        // params holds the x and y offsets that the controller reads on each update, starting at
        // 0.
        MainThreadTask action = new MainThreadTask(3, new double[]{0.0d, 0.0d}) {
            @Override
            public void onStop() {
                GestureHandler.this.flinging = false;
            }

            @Override
            public boolean update() {
                long curTime = System.currentTimeMillis();
                long duration = curTime - START_TIME;
                if (duration > MOVE_TWEEN_DURATION) {
                    GestureHandler.this.flinging = false;
                    return true;
                }
                // A zero axis is skipped and its param stays 0.
                if (out.x != 0.0f) {
                    this.params[0] = EasingUtil.easeOutQuad(duration, out.x, -out.x, MOVE_TWEEN_DURATION);
                }
                if (out.y != 0.0f) {
                    this.params[1] = EasingUtil.easeOutQuad(duration, out.y, -out.y, MOVE_TWEEN_DURATION);
                }
                return false;
            }
        };
        this.mapContext.getController().addAction(action);
    }

    /**
     * After this, the handlers that check mapContext return early, and setGestureRule ignores new
     * rules.
     */
    public void release() {
        this.mapContext = null;
    }
}
