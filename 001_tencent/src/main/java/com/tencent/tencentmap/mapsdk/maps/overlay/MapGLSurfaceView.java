/*
 * Hosts the map in an OpenGL surface that is its own renderer, forwarding the surface-created,
 * size-changed and draw callbacks to one MapEngine2 and all touches to a TouchHandler. The engine,
 * touch handler and MapController are built once in init and kept for the view's life. Frames are
 * drawn only on request, so refresh is how the engine and overlays get a redraw. The camera,
 * projection and state getters all hand out parts of the same engine. Pause, resume and window
 * detach are passed on to the engine.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.tencent.map.lib.gl.TextureCache;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MapGLSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer, MapRenderView {
    private MapEngine2 engine;

    private TouchHandler touchHandler;

    private boolean glSupported;

    private MapController controller;

    public MapGLSurfaceView(Context context) {
        super(context);
        init();
    }

    /**
     * setRenderer must come before setRenderMode, because GLSurfaceView creates its render thread
     * in setRenderer and setRenderMode needs it. The engine is given this view, so its redraw
     * requests come back to refresh.
     */
    private void init() {
        setRenderer(this);
        // render only when requested
        setRenderMode(0);
        this.touchHandler = new TouchHandler(getContext().getApplicationContext());
        this.engine = new MapEngine2(getContext().getApplicationContext(), this);
        this.controller = new MapController(this.engine);
        this.glSupported = GlSupport.isSupported(this, true);
    }

    /**
     * The engine only gets a first redraw when init accepts the adapter; on false, nothing is
     * drawn until something else calls refresh.
     */
    public void setAdapter(MapAdapter adapter) {
        boolean result = this.engine.init(adapter);
        if (result) {
            this.engine.getController().refresh();
        }
    }

    public OverlayManager getOverlayManager() {
        return this.engine.getProjection();
    }

    public MapController2 getCamera() {
        return this.engine.getController();
    }

    // The names the overlays reach the camera, projection and state by.
    public MapController2 getMapController() {
        return getCamera();
    }

    public MapController2 getRenderer() {
        return getCamera();
    }

    public OverlayManager getProjection() {
        return getOverlayManager();
    }

    public MapState getMapState() {
        return getMapModel();
    }

    public MapEngine2 getEngine() {
        return this.engine;
    }

    public MapController getController() {
        return this.controller;
    }

    public MapState getMapModel() {
        return this.engine.getMapState();
    }

    public MapContext getMapContext() {
        return this.engine;
    }

    /**
     * Falls back to a scale of 1.0 when there is no engine.
     */
    public float getScale() {
        MapEngine2 mapEngine = this.engine;
        if (mapEngine != null) {
            return mapEngine.getScale();
        }
        return 1.0f;
    }

    @Override
    public void onResume() {
        // GLSurfaceView's own pause and resume only run when GL was reported as supported; the
        // engine is told either way.
        if (this.glSupported) {
            super.onResume();
        }
        this.engine.onResume();
    }

    @Override
    public void onPause() {
        if (this.glSupported) {
            super.onPause();
        }
        this.engine.onPause();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The engine is destroyed after the superclass has handled the detach.
        super.onDetachedFromWindow();
        this.engine.onDestroy();
    }

    protected TextureCache getGlContext() {
        return this.engine.getGlCache();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        this.engine.onSurfaceCreated(gl);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.engine.onSurfaceChanged(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        long start = System.currentTimeMillis();
        this.engine.onDrawFrame(gl);
        long usedTime = System.currentTimeMillis() - start;
        // Only frames slower than 50 ms are logged, so a 20 ms frame logs nothing and a 60 ms
        // frame logs "onDrawFrame usedTime:60".
        if (usedTime > 50) {
            MapLog.log("onDrawFrame usedTime:" + usedTime);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns false when there is no handler, so the event is not consumed.
        TouchHandler touchHandler = this.touchHandler;
        if (touchHandler != null) {
            return touchHandler.onTouch(this, event);
        }
        return false;
    }

    @Override
    public void refresh() {
        // A visibility of 0 is View.VISIBLE, so a hidden or gone view skips the render request.
        if (getVisibility() != 0) {
            return;
        }
        requestRender();
    }

    @Override
    public void addListener(GestureDetectorListener listener) {
        this.touchHandler.addListener(listener);
    }

    @Override
    public void removeListener(GestureDetectorListener listener) {
        this.touchHandler.removeListener(listener);
    }

    public void set2DStyle(boolean use2dStyle) {
        MapEngine2 mapEngine = this.engine;
        if (mapEngine != null) {
            mapEngine.setUse2DStyle(use2dStyle);
        }
    }

    public void addFrameListener(MapEngine2.FrameListener listener) {
        MapEngine2 mapEngine = this.engine;
        if (mapEngine != null) {
            mapEngine.addFrameListener(listener);
        }
    }

    public void removeFrameListener(MapEngine2.FrameListener listener) {
        MapEngine2 mapEngine = this.engine;
        if (mapEngine != null) {
            mapEngine.removeFrameListener(listener);
        }
    }
}
