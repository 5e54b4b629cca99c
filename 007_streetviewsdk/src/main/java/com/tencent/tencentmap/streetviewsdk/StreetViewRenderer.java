/*
 * Drives the OpenGL street view scene and its touch interaction. Changes needing the GL context
 * are queued as GlTask objects and run at the start of the next onDrawFrame. Zoom and fling
 * animations advance by re-queuing a task whenever event 6, dispatched at the end of every frame,
 * reaches updateAnimations. For scene changes, event 1 starts the road animation, and
 * onMoveFinished runs only once both event 2 (animation end) and event 4 (foothold ready) have
 * arrived, in either order. Listeners are registered by cancel and removed by stop.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.nio.IntBuffer;
import java.util.LinkedList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 街景的opengl渲染器。
 */
public class StreetViewRenderer implements GLSurfaceView.Renderer, View.OnKeyListener, View.OnTouchListener, GestureHandler.GestureCallback, EventDispatcher.Listener {
    // opengl task.
    private interface GlTask {
        /**
         * Runs on the GL thread inside onDrawFrame, with that frame's GL10.
         */
        void execute(GL10 gl);
    }

    public interface ScreenshotCallback {
        /**
         * Called on the GL thread with the captured frame, or with null when the bitmap could not
         * be created.
         */
        void onCaptured(Bitmap bitmap);
    }

    // others.
    private LinkedList<GlTask> glTasks = new LinkedList<GlTask>(); // opengl任务队列。
    /**
     * Draws the road during a scene change in place of the panorama; its model is rebuilt on each
     * surface size change.
     */
    private TipModel roadRenderer = new TipModel();
    private boolean moveActive; // 街景动画是否播放中。
    /**
     * footholdReady and animationFinished are read and written under stateLock in onEvent, and
     * resetMoveState clears all three flags together.
     */
    private boolean footholdReady; // 下一张街景是否已经可以展示了。
    private boolean animationFinished; // 动画是否结束。
    /**
     * Guards the pairing of events 2 and 4 so that onMoveFinished runs once both have arrived.
     */
    private byte[] stateLock = new byte[1]; // 街景动画状态锁对象。
    /**
     * Guards zoomAnimation and flingAnimation, which the UI thread starts and cancels while the
     * event 6 handler steps or clears them.
     */
    private byte[] animationLock = new byte[1]; //动画锁。
    private GestureDetector gestureDetector; // 手势监听。
    private GestureHandler touchHandler; // 手势动作。
    private ZoomAnimation zoomAnimation; // 缩放动画。
    private FlingAnimation flingAnimation; // 惯性滑动动画。
    /**
     * Captured by the first applyViewAngles call that sees a non-zero value; 0 counts as not yet
     * set.
     */
    private float initialYaw; // 初始偏航角度。
    private float initialPitch; // 初始俯仰角度。
    private ScreenshotCallback screenshotCallback; // 获取屏幕截图完成接口。
    /**
     * Set on double tap or pinch start, and cleared on touch-up or when a zoom animation
     * completes; while null, zoom steps use zoomBy instead of zoomToward.
     */
    private PointF touchCenter; // 双指捏合的中心点。

    /**
     * 构造函数。
     */
    public StreetViewRenderer() {
        // 初始化组件。
        initComponents();
    }

    /**
     * 恢复到初始状态。
     */
    public void cancel() {

        // Listeners are registered here rather than in the constructor, so the renderer receives
        // no dispatcher events until cancel is first called.
        this.registerEventListeners();
        // Resetting the zoom needs the GL context, so it is queued for the next frame.
        queueGlTask(new GlTask() {
            @Override
            public void execute(GL10 gl) {
                // 重置缩放。
                StreetViewCamera.getInstance().resetZoom(gl);
            }
        });
        // 如果有街景动画在播，则停掉。
        if (isMoveActive()) {
            // Ends any running scene change at once, without waiting for events 2 and 4.
            onMoveFinished();
        }

    }

    public void stop() {
        // Removes the same six event ids that registerEventListeners adds.
        unregisterEventListeners();
    }

    private void unregisterEventListeners() {
        EventDispatcher eventDispather = EventDispatcher.getInstance();
        eventDispather.removeListener(1, this);
        eventDispather.removeListener(2, this);
        eventDispather.removeListener(4, this);
        eventDispather.removeListener(8, this);
        EventDispatcher.getInstance().removeListener(6, this);
        EventDispatcher.getInstance().removeListener(13, this);
    }

    /**
     * 初始化组件。
     */
    private void initComponents() {
        // GestureDetector handles taps, flings and scrolls; GestureHandler handles pinch zoom and
        // reports back through GestureCallback.
        gestureDetector = new GestureDetector(new GestureListener()); // new一个手势事件监听器，用于处理用户的手势事件。
        touchHandler = new GestureHandler(this); // 手势动作，主要有缩放。
    }

    /**
     * 添加opengl任务队列。
     * @param task
     */
    private void queueGlTask(GlTask task) {
        // Synchronized because tasks are added from outside the GL thread while onDrawFrame drains
        // the list on it.
        synchronized (glTasks) {
            glTasks.add(task);
        }
    }

    /**
     * 放大。
     */
    public void zoomIn() {
        // 尝试放大，returns remaining zooming value.
        float total = StreetViewCamera.getInstance().getRemainingZoom();
        // 判断是否可以放大。
        if (total != 0.0F) {
            // 启动缩放动画。
            startZoomAnimation(total);
        }
    }

    /**
     * 缩小。
     */
    public void zoomOut() {
        // 尝试缩小，return total zooming value.
        float total = StreetViewCamera.getInstance().getNextZoomDelta();
        // 是否能缩小。
        if (total != 0.0F) {
            // 启动缩放动画。
            startZoomAnimation(total);
        }
    }

    /**
     * 启动缩放动画。
     * @param total
     */
    private void startZoomAnimation(float total) {
        // Only one zoom animation runs at a time; a request made while one is active is ignored,
        // not queued.
        synchronized (animationLock) {
            if (zoomAnimation != null) {
                return;
            }
            zoomAnimation = new ZoomAnimation();
            zoomAnimation.startTime = System.currentTimeMillis();
            // distance is the change passed to easeInQuad for each step, one tenth of the total,
            // and the animation ends once the summed absolute steps reach totalDistance. Example:
            // total -2.0 gives distance -0.2 and totalDistance 2.0.
            zoomAnimation.distance = total / 10.0F;
            zoomAnimation.moved = 0;
            zoomAnimation.totalDistance = Math.abs(total);
            // Only the first step is queued here; updateAnimations queues the rest on each event
            // 6.
            queueGlTask(createZoomTask(this.zoomAnimation));
        }
    }

    /**
     * 改变了，你画吧
     */
    private void requestRedraw() {
        // Dispatches event 20 to ask for a new frame.
        EventDispatcher.getInstance().dispatchEvent(20);
    }

    /**
     * 设置背景颜色。这里是设置为黑色。
     * @param gl
     */
    private void setClearColor(GL10 gl) {
        gl.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        setClearColor(gl);

        gl.glShadeModel(GL10.GL_SMOOTH);

        // Depth is cleared to 1.0 and tested with LEQUAL, so geometry at equal depth that is drawn
        // later still passes.
        gl.glClearDepthf(1.0F);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glDepthFunc(GL10.GL_LEQUAL);

        gl.glEnable(GL10.GL_BLEND);
        // Alpha blending: the source is weighted by its alpha and the destination by one minus
        // that alpha.
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);

        gl.glEnable(GL10.GL_LINE_SMOOTH);
        gl.glHint(GL10.GL_LINE_SMOOTH_HINT, GL10.GL_NICEST);

        // Overlays are drawn once here, after the GL state above is set.
        StreetViewController.getInstance().drawOverlays(gl);
    }

    /**
     * 屏幕宽高改变时，或者旋转时调用。
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Logger.info("onSurface changed");
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();

        // Aspect ratio for the projection; width is cast first to avoid integer division, so for
        // example 1080x1920 gives 0.5625.
        float WHScale = (float) width / height;
        StreetViewCamera.getInstance().setViewport(gl, 0, 0, width, height);
        float NEAR = 1.0F;
        float FAR = 1500.0F;
        StreetViewCamera.getInstance().setPerspective(gl, WHScale, NEAR, FAR);

        this.roadRenderer.buildTipModel();

        // A redraw is requested so the new viewport and projection show at once.
        EventDispatcher.getInstance().dispatchEvent(20);
    }

    /**
     * 画。
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        // Pending tasks run in insertion order before drawing, so their camera and texture changes
        // appear in this frame. Other threads calling queueGlTask wait on the lock until the list
        // is cleared.
        synchronized (glTasks) {
            for (int index = 0; index < glTasks.size(); index ++) {
                glTasks.get(index).execute(gl);
            }
            glTasks.clear();
        }
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        // Color and depth are cleared every frame so the depth test starts fresh.
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        setClearColor(gl);

        // Counter-clockwise winding counts as front and back faces are culled for the draws below;
        // culling is switched off again at the end of the frame.
        gl.glFrontFace(GL10.GL_CCW);
        gl.glEnable(GL10.GL_CULL_FACE);
        gl.glCullFace(GL10.GL_BACK);

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

        // Sets the camera matrix and draws the controller's front layer; the drawing below uses
        // the same matrix.
        applyViewAngles(gl);

        // A screenshot request is served once: the callback gets the pixels read here and is then
        // cleared.
        if (screenshotCallback != null) {
            screenshotCallback.onCaptured(captureScreen(gl));
            screenshotCallback = null;
        }
        // While a scene change runs, the road model is drawn instead of the panorama.
        if (isMoveActive()) {
            roadRenderer.drawAnimated(gl);
        } else {
            StreetViewController.getInstance().drawBack(gl);
        }
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisable(GL10.GL_CULL_FACE);
        // Event 6 after every frame drives updateAnimations, which re-queues animation steps and
        // asks for another frame until they finish.
        EventDispatcher.getInstance().dispatchEvent(6);
    }

    /**
     * 街景移动完成。
     */
    private void onMoveFinished() {
        // Flags are cleared at once on the calling thread, while releasing the texture, resetting
        // zoom and evicting the oldest foothold need GL, so they run on the next frame.
        resetMoveState(); // 重置移动状态。
        // 添加OpenGl Task。
        queueGlTask(new GlTask() {
            @Override
            public void execute(GL10 gl) {
                roadRenderer.releaseTexture(gl); // 释放道路纹理。
                StreetViewCamera.getInstance().resetZoom(gl); // 重置镜头的缩放级别。
                StreetViewController.getInstance().evictOldestFoothold(gl);
                StreetView.sendWhat(2);
            }
        });

        // 可以绘制了。
        requestRedraw();
    }

    /**
     * Rebuilds the view matrix each frame from identity: rotate by pitch about X, then by yaw
     * about Y, then translate -2 on Y, before the controller draws its front layer with it.
     */
    private void applyViewAngles(GL10 gl) {
        // 得到Y轴夹角。
        float yaw = StreetViewCamera.getInstance().getYaw();
        float pitch = StreetViewCamera.getInstance().getPitch();

        // 0 means not yet captured, so a real starting yaw of exactly 0 is replaced by the first
        // non-zero yaw seen.
        if (initialYaw == 0.0F) {
            initialYaw = yaw;
        }
        if (initialPitch == 0.0F) {
            initialPitch = pitch;
        }
        // 单位矩阵。
        StreetViewCamera.getInstance().loadIdentity(gl);
        StreetViewCamera.getInstance().rotate(gl, pitch, 1.0F, 0.0F, 0.0F);
        StreetViewCamera.getInstance().rotate(gl, yaw, 0.0F, 1.0F, 0.0F);
        StreetViewCamera.getInstance().translate(gl, 0.0F, -2.0F, 0.0F);
        StreetViewController.getInstance().drawFront(gl);
    }

    /**
     * 事件分发。
     * @param view
     * @param motionEvent
     * @return
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // All touch input is refused while a scene change runs.
        if (isMoveActive()) {
            return false;
        }
        synchronized (animationLock) {
            // Any touch stops a running fling. cancel sets both offsets to -1, which the fling
            // task skips, and clearing the field lets a new fling start.
            if (flingAnimation != null) {
                flingAnimation.cancel();
                flingAnimation = null;
            }
        }

        // 先交给覆盖物处理。
        boolean isHandle = StreetViewController.getInstance().onTouchEvent(motionEvent);
        // 如果覆盖物没有处理这个事件。
        if (!isHandle) {
            // Handlers are tried in order: overlays, then the pinch handler, then the gesture
            // detector; the first to return true ends the chain.
            isHandle = touchHandler.onTouchEvent(motionEvent);
        }
        if (!isHandle) {
            isHandle = gestureDetector.onTouchEvent(motionEvent);
        }
        // 绘制。
        requestRedraw();
        return isHandle;
    }

    @Override
    public boolean onKey(View view, int i, KeyEvent keyEvent) {
        // Key events are never consumed.
        return false;
    }

    /**
     * 开始惯性滑动。
     * @param offsetX
     * @param offsetY
     */
    public void startFling(float offsetX, float offsetY) {
        // Only one fling runs at a time. The offsets are scaled by the field of view, and the
        // weaker axis is set to -1, which the fling task skips. Example: offsets (0.3, 0.1) keep X
        // and drop Y, while equal magnitudes keep both.
        synchronized (animationLock) {
            if (flingAnimation != null) {
                return;
            }
            float FVO = StreetViewCamera.getInstance().getFovy();
            offsetX *= FVO;
            offsetY *= FVO;
            // 只保留主方向上的滑动。
            if (Math.abs(offsetX) > Math.abs(offsetY)) {
                offsetY = -1.0F;
            } else if (Math.abs(offsetY) > Math.abs(offsetX)) {
                offsetX = -1.0F;
            }
            long startTime = System.currentTimeMillis();
            flingAnimation = new FlingAnimation();
            flingAnimation.startTime = startTime;
            flingAnimation.offsetX = offsetX;
            flingAnimation.offsetY = offsetY;
            // Queues the first step; updateAnimations re-queues it until 500 ms have passed since
            // startTime.
            queueGlTask(createFlingTask(flingAnimation));
        }
    }

    /**
     * 事件处理类。
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent motionEvent) {
            // Returning true lets GestureDetector go on to report scroll, fling and tap callbacks
            // for this gesture.
            return true;
        }

        /**
         * 双击缩放。
         * @param motionEvent
         * @return
         */
        @Override
        public boolean onDoubleTap(MotionEvent motionEvent) {
            float x = motionEvent.getX();
            float y = motionEvent.getY();
            // The tap point becomes the center that the zoom task zooms toward.
            touchCenter = new PointF(x, y);
            // 不是最大缩放级别。
            if (!StreetViewCamera.getInstance().isMaxZoom()) {
                // 缩小。
                zoomOut();
            } else {
                // 放大。
                zoomIn();
            }
            return false;
        }

        /**
         * 惯性滑动。
         * @param motionEvent
         * @param motionEvent2
         * @param velocityX
         * @param velocityY
         * @return
         */
        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float velocityX, float velocityY) {
            // Example: a velocity of 2500 px/s with field of view 60 and a 1200 px viewport gives
            // 2500 / 5000 * 60 / 1200 = 0.025, which startFling then scales by the field of view.
            float VSCALE = 5000.0F;
            // 像素比例因子。
            float scale = getPixelScale();
            // 得到实际的移动值。x/5000.0f*相机Fvoy/height.
            float x = velocityX / VSCALE * scale;
            float y = velocityY / VSCALE * scale;
            // 开始惯性滑动。
            startFling(x, y);
            return true;
        }

        /**
         * 滚动。
         * @param motionEvent
         * @param motionEvent2
         * @param distanceX
         * @param distanceY
         * @return
         */
        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float distanceX, float distanceY) {
            // Both events are needed because filterScrollOffset judges direction from the drag
            // since the down event.
            if (motionEvent != null && motionEvent2 != null) {
                // 过滤滚动值，如果在X轴上滚动超过阀值，则Y轴上的值就为0，而直接使用X轴的移动值，以保持对X偏移量。
                PointF filterPoint = filterScrollOffset(motionEvent, motionEvent2, distanceX, distanceY);
                // 移动视图。
                moveView(filterPoint.x, filterPoint.y);
                return true;
            }
            // 没有事件，不滚动。
            return false;
        }

        /**
         * 单击事件。
         * @param motionEvent
         * @return
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
            // 覆盖物是否处理了这个事件。
            float x = motionEvent.getX();
            float y = motionEvent.getY();
            boolean isHandle = StreetViewController.getInstance().onTapAt(x, y);
            // 覆盖物没有处理，则展示下一个街景图。
            if (!isHandle) {
                EventDispatcher.getInstance().dispatchEvent(19);
            }
            return true;
        }
    }

    /**
     * 过滤滚动偏移值。
     * x/y 或 y/x 的比值大于LIMIT时，把另一方向上的偏移置为0。
     * @param e1
     * @param e2
     * @param xOffset
     * @param yOffset
     * @return
     */
    private PointF filterScrollOffset(MotionEvent e1, MotionEvent e2, float xOffset, float yOffset) {
        // Direction is judged from the whole drag, not from this step's offsets. Example: 60 px
        // across and 10 px down gives 6 > 5, so the y offset is zeroed; 40 and 10 gives 4, so both
        // offsets stay. Zero distance on one axis makes neither test true, so both offsets stay.
        float xDistance = Math.abs(e2.getX() - e1.getX()); // 获取DownEvent和移动过程中实时点之间的X值距离差距。
        float yDistance = Math.abs(e2.getY() - e1.getY()); // 获取DownEvent和移动过程中实时点之间的Y值距离差距。
        final int LIMIT_RATE = 5; // 临界值。
        // 偏移点，初始为传入的偏移量。
        PointF filterPoint = new PointF(xOffset, yOffset);
        // 如果Y上有值，并且X/Y的比值大于LIMIT，则Y的偏移量为0。
        if (yDistance > 0 && xDistance / yDistance > LIMIT_RATE) {
            filterPoint.y = 0; // 把y上的滚动值设置为0，让滚动不起作用。
        }
        // 如果X上有值，并且Y/X的比值大于LIMIT，则可以认为用户是垂直滚动，那么X上的值是不可控的，置为0。
        else if (xDistance > 0 && yDistance / xDistance > LIMIT_RATE) {
            filterPoint.x = 0;
        }
        return filterPoint; // 返回点。
    }

    /**
     * 移动视图。
     * @param xOffset
     * @param yOffset
     */
    private void moveView(float xOffset, float yOffset) {
        // Pixel offsets become angles through getPixelScale, and results within 0.1 are set to 0
        // so tiny movements are ignored. Example: at scale 0.05, a 10 px scroll gives 0.5, while a
        // 1 px scroll gives 0.05 and is dropped.
        float scale = getPixelScale(); // 因子。
        float yDistance = yOffset * scale; // y轴的实际移动值。
        float xDistance = xOffset * scale; // X轴的实际移动值。
        if (Math.abs(xDistance) <= 0.1f) {
            xDistance = 0;
        }
        if (Math.abs(yDistance) <= 0.1f) {
            yDistance = 0;
        }
        // Scroll Y changes pitch and scroll X changes yaw, with signs passed through unchanged.
        StreetViewCamera.getInstance().addPitch(yDistance);
        StreetViewCamera.getInstance().addYaw(xDistance);
    }

    /**
     * 获取像素比例因子，
     * 计算公式:FOVY(矩锥视点角度)/viewport.height(画面高度)
     * @return
     */
    private float getPixelScale() {
        float FOV = StreetViewCamera.getInstance().getFovy(); // 得到相机视点角度。
        // Index 3 of the viewport array is the height set in onSurfaceChanged; for example, a
        // field of view of 60 over 1200 px gives 0.05 per pixel.
        float scale = FOV / StreetViewCamera.getInstance().getViewportArray()[3]; // FOV/viewport.height.
        return scale;
    }

    @Override
    public void onTouchUp(MotionEvent motionEvent) {
        // Clearing the center makes later zoom steps fall back to zoomBy.
        touchCenter = null;
    }

    /**
     * 启动双指捏合监听时调用。
     * @param p1x
     * @param p1y
     * @param p2x
     * @param p2y
     */
    @Override
    public void onGestureStart(float p1x, float p1y, float p2x, float p2y) {
        // The pinch center is the midpoint of the two fingers; for example, (100, 200) and (300,
        // 400) give (200, 300).
        float downX = (p1x + p2x)/2;
        float downY = (p1y + p2y)/2;
        touchCenter = new PointF(downX, downY);
    }
    /**
     * 双指捏合动作监听事件。
     * 参数是实际移动的距离。
     * @param scale
     * @return
     */
    @Override
    public boolean onZoom(double scale) {
        // The pinch amount is scaled by zoomRange / 720 and negated, so range 72 and scale 10 give
        // a zoom of -1. touchCenter is read when the queued task runs, not when it is queued.
        final float VS = 720.0F;
        float fovRange = StreetViewCamera.getInstance().getZoomRange();
        float ss = fovRange/VS; // 比例因子。
        final float zoom = (float) (-scale * ss);
        // 添加GlTask.
        queueGlTask(new GlTask() {
            @Override
            public void execute(GL10 gl) {
                if (touchCenter != null) {
                    StreetViewCamera.getInstance().zoomToward(gl, zoom, touchCenter.x, touchCenter.y);
                } else {
                    StreetViewCamera.getInstance().zoomBy(gl, zoom);
                }
            }
        });
        return true;
    }

    /**
     * Subscribes to events 1, 2, 4, 8, 13 and 6, the same set that stop removes; onEvent handles
     * exactly these ids.
     */
    private void registerEventListeners() {
        EventDispatcher eventDispather = EventDispatcher.getInstance(); // 事件派发器。
        // 动画开始。
        eventDispather.addListener(1, this);
        // 动画播放结束。
        eventDispather.addListener(2, this);
        // 足迹加载完成。
        eventDispather.addListener(4, this);
        // 执行缩小。
        eventDispather.addListener(8, this);
        // 加载足迹。
        eventDispather.addListener(13, this);
        // 更新动画。
        EventDispatcher.getInstance().addListener(6, this);
    }

    /**
     * 事件处理。
     *
     * @param eventId
     * @param param
     */
    @Override
    public void onEvent(int eventId, Object param) {
        switch (eventId) {
            // 街景换场景的动画开始播放。
            case 1:
                // Event 1 carries a float array whose first element is the move distance and
                // second the direction; the road animation also takes the current pitch and the
                // controller's scale.
                float[] moveParams = (float[]) param;
                float moveDistance = moveParams[0];
                float moveDir = moveParams[1];
                float curRoadWid = StreetViewController.getInstance().getCurrentScale();
                roadRenderer.startAnimation(moveDistance, moveDir, StreetViewCamera.getInstance().getPitch(), curRoadWid);
                // Setting moveActive makes onTouch refuse input and onDrawFrame draw the road
                // model.
                setMoveActive();
                requestRedraw();
                break;
            case 2:
                Logger.debug("handle EVENT_MOVE_ANIMATION_END");
                synchronized (stateLock) {
                    // Recorded under stateLock so that an event 4 arriving later sees it and
                    // finishes the move.
                    animationFinished = true;
                    /**
                     * 动画播放结束，且足迹切换结束，则调用到这里。
                     */
                    if (footholdReady) { // 把足迹（街景图）加载完成后，才能onMoveFinished，不然会显示的是空的街景。
                        Logger.debug("EVENT_MOVE_ANIMATION_END\uff0c \u5904\u7406\u52a8\u753b\u7ed3\u675f");
                        // Called while stateLock is held, so its flag reset cannot interleave with
                        // event 4.
                        onMoveFinished();
                    }
                    // 足迹没加载完，而动画播放已结束，发送消息显示进度条。
                    else if (animationFinished && !footholdReady) {
                        Logger.debug("isAnimationFinished && !isFootholdReady \u53d1\u9001show progressBar event");
                        StreetView.sendWhat(1);
                    }
                }
                break;
            case 4:
                // Messages 2 and 17 are sent for every event 4, whether or not a move is running.
                StreetView.sendWhat(2);
                StreetView.sendWhat(17);
                synchronized (stateLock) {
                    // 动画正在播着的时候。
                    if (isMoveActive()) {
                        footholdReady = true; // 足迹准备完成。
                        Logger.debug("isFootholdReady:" + footholdReady);
                        if (animationFinished) {
                            Logger.debug("EVENT_SHOW_FOOTHOLD\uff0c \u5904\u7406\u52a8\u753b\u7ed3\u675f");
                            onMoveFinished();
                        }
                    }
                }
                requestRedraw();
                break;
            // 缩小
            case 8:
                zoomOut();
                break;
            // 更新动画。
            case 6:
                updateAnimations();
                break;
            // 加载街景足迹。
            case 13:
                // Event 13 carries an Object array holding the pending StreetThumbTiles at index 0
                // and its TextureCache at index 1; the texture upload needs GL, so it is queued.
                Logger.info("EVENT_LOAD_FOOTHOLD!!!!");
                // 加载街景图。
                Object[] datas = (Object[]) param;
                // 获取街景图磁贴集合。
                final StreetThumbTiles pendingFoothold = (StreetThumbTiles) datas[0];
                // 纹理管理器。
                final TextureCache textureCache = (TextureCache) datas[1];
                // 添加opengl渲染线程的任务列表。
                queueGlTask(new GlTask() {
                    @Override
                    public void execute(GL10 gl) {
                        // 加载。
                        pendingFoothold.loadThumbTexture(gl, textureCache);
                    }
                });
                requestRedraw();
                break;
        }
    }

    /**
     * 事件更新反馈动画。
     */
    private void updateAnimations() {
        // A zoom ends when its summed step sizes reach totalDistance, which also clears
        // touchCenter; a fling ends 500 ms after startTime. Until then, one more step is queued
        // and a frame requested, and that frame fires event 6 again.
        synchronized (animationLock) {
            // 已经没有在缩放了，清除缩放动画。
            if (zoomAnimation != null) {
                if (zoomAnimation.moved >= zoomAnimation.totalDistance) {
                    zoomAnimation = null;
                    touchCenter = null;
                } else {
                    queueGlTask(createZoomTask(zoomAnimation));
                    requestRedraw();
                }
            }
            if (flingAnimation != null) {
                if (System.currentTimeMillis() - flingAnimation.startTime > 500L) {
                    flingAnimation = null;
                } else {
                    queueGlTask(createFlingTask(flingAnimation));
                    requestRedraw();
                }
            }
        }
    }

    private void setMoveActive() {
        moveActive = true;
    }

    /**
     * Clears all move flags together so the next move starts with neither event 2 nor event 4
     * recorded.
     */
    private void resetMoveState() {
        Logger.debug("stopMoveAnim");
        footholdReady = false;
        animationFinished = false;
        moveActive = false;
    }

    private boolean isMoveActive() {
        return moveActive;
    }

    /**
     * 惯性滑动动画。
     */
    private class FlingAnimation {
        private long startTime;
        /**
         * Offsets are angles spread over 500 ms; -1 marks an axis that does not move.
         */
        private float offsetX;
        private float offsetY;

        /**
         * Disables both axes instead of removing the task, so a step already queued does nothing.
         */
        void cancel() {
            offsetX = -1.0F;
            offsetY = -1.0F;
        }
    }

    /**
     * 缩放动画。
     */
    private class ZoomAnimation {
        private long startTime;
        /**
         * distance is the easing change per step; moved sums absolute steps until it reaches
         * totalDistance, the absolute total requested.
         */
        private float distance;
        private float moved;
        private float totalDistance;
    }

    /**
     * 创建滑动动画
     * @param param
     * @return
     */
    private GlTask createFlingTask(final FlingAnimation param) {
        return new GlTask() {
            @Override
            public void execute(GL10 gl) {
                // Each step subtracts easeInQuad(elapsed ms, offset, -offset, 500) from yaw for X
                // or pitch for Y. Steps apply once per frame, so the total turn depends on how
                // many frames run within 500 ms.
                long curTime = System.currentTimeMillis();
                long duration = curTime - param.startTime;
                // 横向滑动。
                if (param.offsetX != -1.0F) {
                    double stepX = EasingUtil.easeInQuad(duration, param.offsetX, -param.offsetX, 500L);
                    StreetViewCamera.getInstance().addYaw((float)(-stepX));
                }
                // 垂直滑动。
                if (param.offsetY != -1.0F) {
                    double stepY = EasingUtil.easeInQuad(duration, param.offsetY, -param.offsetY, 500L);
                    StreetViewCamera.getInstance().addPitch((float)(-stepY));
                }
            }
        };
    }

    /**
     * 创建缩放动画。
     * @param param
     * @return
     */
    private GlTask createZoomTask(final ZoomAnimation param) {
        return new GlTask() {
            @Override
            public void execute(GL10 gl) {
                long curTime = System.currentTimeMillis(); // 获取当前毫秒数。
                long duration = curTime - param.startTime; // 动画开始到现在消耗的时间。
                // Steps come from easeInQuad over a 300 ms span; unlike the fling, this animation
                // stops by summed distance, not by elapsed time.
                double step = EasingUtil.easeInQuad(duration, 0.0f, param.distance, 300L); // 预期动画开始到现在应该要移动的距离。
                param.moved = (float)(param.moved + Math.abs(step));
                // touchCenter is read at each step, so lifting the finger mid-animation switches
                // to zoomBy.
                if (touchCenter != null) {
                    StreetViewCamera.getInstance().zoomToward(gl, (float)step, touchCenter.x, touchCenter.y);
                } else {
                    StreetViewCamera.getInstance().zoomBy(gl, (float)step);
                }
            }
        };
    }

    /**
     * 截屏。
     * @param gl
     * @return
     */
    private Bitmap captureScreen(GL10 gl) {
        // Width and height come from indices 2 and 3 of the viewport array; the whole viewport is
        // read as RGBA bytes packed into ints.
        int w = StreetViewCamera.getInstance().getViewportArray()[2];
        int h = StreetViewCamera.getInstance().getViewportArray()[3];
        int bitmapBuffer[] = new int[w * h];
        int bitmapSource[] = new int[w * h];
        IntBuffer intBuffer = IntBuffer.wrap(bitmapBuffer);
        intBuffer.position(0);
        gl.glReadPixels(0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, intBuffer);
        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++) {
                int pix = bitmapBuffer[i * w + j];
                // Swaps the lowest byte and the third byte while keeping alpha and green, so
                // 0xFF332211 becomes 0xFF112233, turning the packed RGBA read into the ARGB order
                // Bitmap takes.
                int pb = (pix >> 16) & 0xff;
                int pr = (pix << 16) & 0xff0000;
                int pix1 = (pix & 0xff00ff00) | pr | pb;
                // GL rows start at the bottom, so row i is written to row h-i-1 to flip the image
                // upright.
                bitmapSource[(h - i - 1) * w + j] = pix1;
            }
        }
        Bitmap last;
        try {
            // RGB_565 drops alpha; any failure, including out-of-memory, returns null to the
            // callback.
            last = Bitmap.createBitmap(bitmapSource, w, h, Bitmap.Config.RGB_565);
        } catch (Exception e) {
            return null;
        } catch (OutOfMemoryError oom) {
            return null;
        }
        return last;
    }
}
