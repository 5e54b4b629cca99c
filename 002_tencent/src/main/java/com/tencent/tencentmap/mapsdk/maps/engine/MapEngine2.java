/*
 * Builds and owns the map engine's parts: renderer, render state, element layer, projection and
 * controller. It implements the context those parts use to reach each other. The constructor wires
 * them together, and initEngine creates the GL cache, data loader, line canvas and offline
 * downloader. initEngine must therefore run before onSurfaceCreated and onDrawFrame, which use the
 * cache and canvas. Other threads hand work to the GL thread through pendingRuns, which
 * onDrawFrame drains at the start of each frame. A frame then draws the base map, annotations, the
 * z-sorted GL layers and the element layer, and requests another frame while any of them reports
 * more work.
 */
package com.tencent.tencentmap.mapsdk.maps.engine;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;

import com.tencent.map.lib.gl.GlCache;
import com.tencent.map.lib.gl.ScreenInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javax.microedition.khronos.opengles.GL10;

public class MapEngine2 implements MapContext {
    MapEngine mapRenderer;
    GlCache glCache;
    private Context context;
    private MapView mapView;
    private MapDataLoader mapDataLoader;
    private RenderState renderState;
    private ProjectionHolder projector;
    private boolean initialized = false;
    private MapController controller;
    private Rect viewport;
    private LineBuilder glCanvas;
    private ElementLayer elementManager;
    private float scale = 0.0f;
    private boolean trafficEnabled;
    private boolean streetRoadVisible;
    private OfflineDownloader offlineDownloader;
    private MapAdapter adapter;
    private StorageManager storage;
    /**
     * Guarded by its own monitor and kept sorted by ascending z-index by addGlLayer.
     */
    private List<GlLayer> glLayers = new ArrayList();
    private PendingHolder pendingHolder;
    /**
     * Work queued from any thread, run on the GL thread at the start of the next frame; guarded by
     * its own monitor.
     */
    private Queue<GlRunnable> pendingRuns;

    public interface GlLayer {
        void draw(GL10 gl10);

        float getZIndex();
    }

    interface GlRunnable {
        void run(GL10 gl10);
    }

    private class PendingHolder {
        private final ArrayList<Object> items = new ArrayList();
    }

    @Override
    public String toString() {
        return this.renderState != null ? this.renderState.toString() : "";
    }

    public MapEngine getRenderer() {
        return this.mapRenderer;
    }

    /**
     * The render state is created before the projection holder that reads it, and the controller
     * before the renderer is told to send render requests to it.
     */
    public MapEngine2(Context context, MapView mapView) {
        this.context = context;
        this.mapView = mapView;
        this.renderState = new RenderState();
        this.mapRenderer = new MapEngine(context);
        this.viewport = new Rect();
        this.elementManager = new ElementLayer(this);
        this.projector = new ProjectionHolder(this.renderState, this);
        this.controller = new MapController(this);
        this.mapRenderer.setRenderRequester(this.controller);
        this.pendingHolder = new PendingHolder();
        this.pendingRuns = new LinkedList();
    }

    /**
     * Returns the renderer's init result. The GL canvas and offline downloader are still created
     * when it is false.
     */
    public boolean initEngine(MapAdapter adapter, TafDownloader tafDownloader) {
        this.adapter = adapter;
        if (adapter.getLogSettings() != null) {
            // Without log settings, Logger.enabled keeps its current value.
            Logger.enabled = adapter.getLogSettings().isLogEnabled();
        }
        Logger.info("initEngine");
        StorageManager storage = adapter.getStorageManager();
        this.storage = storage;
        this.mapRenderer.setExecutor(adapter.getExecutor());
        this.glCache = new GlCache(100);
        this.mapDataLoader = new MapDataLoader(this.context, this, storage, adapter.getCityNameProvider());
        String mapCfgPath = storage.getConfigPath();
        String mapDataPath = storage.getDataPath();
        String satPath = storage.getSatellitePath();
        // Renderer init runs between beginInit and endInit so the loader knows when initial
        // loading is in progress.
        this.mapDataLoader.beginInit();
        boolean result = this.mapRenderer.initEngine(this.context, this.mapDataLoader, mapCfgPath, mapDataPath, satPath);
        this.mapDataLoader.endInit();
        this.glCanvas = new LineBuilder(this, this.glCache);
        // A second initEngine call keeps the existing downloader.
        if (null == this.offlineDownloader) {
            this.offlineDownloader = new OfflineDownloader(this, tafDownloader);
        }
        return result;
    }

    public GlCache getGlCache() {
        return this.glCache;
    }

    private Context getContext() {
        return this.context;
    }

    public void onPause() {
        if (this.mapRenderer == null) {
            return;
        }
        this.controller.onPause();
        this.mapRenderer.startMonitoring();
        if (this.streetRoadVisible) {
            this.mapRenderer.showStreetRoad();
        }
        // The offline downloader is paused or resumed only while traffic is on, matching
        // setEnabled, which starts and stops it.
        if (this.trafficEnabled && null != this.offlineDownloader) {
            this.offlineDownloader.pause();
        }
    }

    public void onResume() {
        if (this.mapRenderer == null) {
            return;
        }
        this.controller.onResume();
        this.mapRenderer.hideStreetRoad();
        this.mapRenderer.stopMonitoring();
        if (this.trafficEnabled && null != this.offlineDownloader) {
            this.offlineDownloader.resume();
        }
    }

    public void onDestroy() {
        if (this.mapRenderer != null) {
            this.mapRenderer.destroy();
        }
        if (null != this.offlineDownloader) {
            this.offlineDownloader.destroy();
        }
        if (this.controller != null) {
            this.controller.destroy();
        }
    }

    /**
     * Queues run for the GL thread, then requests a frame so onDrawFrame drains the queue soon.
     */
    private void postRunnable(GlRunnable run) {
        synchronized (this.pendingRuns) {
            this.pendingRuns.add(run);
        }
        requestRender();
    }

    /**
     * Clears the renderer's download URL cache on the GL thread, checking again there because the
     * renderer could be gone by the time it runs.
     */
    public void scheduleRedraw() {
        if (this.mapRenderer == null) {
            return;
        }
        postRunnable(new GlRunnable() {
            @Override
            public void run(GL10 gl) {
                if (MapEngine2.this.mapRenderer != null) {
                    MapEngine2.this.mapRenderer.clearDownloadUrlCache();
                }
            }
        });
    }

    @Override
    public MapController getController() {
        return this.controller;
    }

    @Override
    public MapView getMapView() {
        return this.mapView;
    }

    @Override
    public RenderState getRenderState() {
        return this.renderState;
    }

    @Override
    public ElementLayer getElementLayer() {
        return this.elementManager;
    }

    @Override
    public MapEngine getMapEngine() {
        return this.mapRenderer;
    }

    @Override
    public Projection getProjection() {
        return this.projector;
    }

    @Override
    public Rect getViewport() {
        return this.viewport;
    }

    public float getScale() {
        return this.scale;
    }

    public void onSurfaceCreated(GL10 gl) {
        if (this.mapRenderer == null) {
            return;
        }
        Logger.debug("engine createGL");
        this.mapRenderer.initGl(getContext(), gl);
        this.mapRenderer.onGlReady();
        this.glCache.reset();
    }

    public void onSurfaceChanged(int width, int height) {
        if (this.mapRenderer == null) {
            return;
        }
        // Example for 1080 x 1920: centre (540, 960), minX = -540 / 4 = -135, maxX = 1080 + 135 =
        // 1215, minY = -240, maxY = 2160.
        this.viewport.set(0, 0, width, height);
        ScreenInfo.screenWidth = width;
        ScreenInfo.screenHeight = height;
        ScreenInfo.centerX = width / 2;
        ScreenInfo.centerY = height / 2;
        // bounds extend a quarter of the half-size beyond each screen edge
        ScreenInfo.minX = (-ScreenInfo.centerX) / 4;
        ScreenInfo.maxX = width - ScreenInfo.minX;
        ScreenInfo.minY = (-ScreenInfo.centerY) / 4;
        ScreenInfo.maxY = height - ScreenInfo.minY;
        // The renderer returns the scale for the new size, which getScale then reports; the
        // controller is told after the scale is stored.
        this.scale = this.mapRenderer.setViewport(width, height);
        this.controller.onViewportChanged();
    }

    /**
     * Runs the queued work in order and empties the queue. The lock is held throughout, so
     * postRunnable callers wait until the drain ends.
     */
    private void runPending(GL10 gl) {
        synchronized (this.pendingRuns) {
            if (this.pendingRuns.isEmpty()) {
                return;
            }
            for (GlRunnable run : this.pendingRuns) {
                run.run(gl);
            }
            this.pendingRuns.clear();
        }
    }

    /**
     * Result of the last frame: true when that frame asked for another one.
     */
    public static volatile boolean needsRender = false;

    public void onDrawFrame(GL10 gl) {
        if (this.mapRenderer == null) {
            return;
        }
        // Queued work runs before anything is drawn, so its effects show in this same frame.
        runPending(gl);
        boolean render = this.controller.isAnimating();
        // Later stages only OR into render, so one stage reporting more work is enough to request
        // the next frame.
        render |= this.mapRenderer.drawFrame(this.renderState.getFrameState());
        render |= this.mapRenderer.drawAnnotation();
        synchronized (this.glLayers) {
            for (GlLayer layer : this.glLayers) {
                layer.draw(gl);
            }
        }
        this.glCanvas.setGl(gl);
        render |= this.elementManager.drawElements(this.glCanvas, this.projector);
        // Published to other threads through the volatile field before the next frame is
        // requested.
        needsRender = render;
        if (render) {
            requestRender();
        }
    }

    public boolean isTrafficEnabled() {
        return this.trafficEnabled;
    }

    /**
     * Does nothing, and leaves trafficEnabled unchanged, until initEngine has created the
     * downloader. True shows traffic and starts downloading; false hides it and stops.
     */
    public void setEnabled(boolean isOpen) {
        if (null != this.offlineDownloader) {
            this.trafficEnabled = isOpen;
            if (isOpen) {
                resumeEngine();
                this.offlineDownloader.start();
                return;
            }
            pauseEngine();
            this.offlineDownloader.stop();
        }
    }

    /**
     * Asks the adapter's city name provider first. If there is none, or it returns null, the
     * renderer is asked at the screen point of geo; with no renderer the result is "".
     */
    public String getCityName(GeoPoint geo) {
        if (this.adapter != null) {
            CityNameProvider engineCb = this.adapter.getCityNameProvider();
            if (engineCb != null) {
                String cityName = engineCb.getCityName(geo);
                if (cityName != null) {
                    return cityName;
                }
            }
        }
        if (this.mapRenderer == null) {
            return "";
        }
        Point p = ProjectionHolder.toScreenPoint(this.renderState, geo);
        return this.mapRenderer.getCityName(p.x, p.y);
    }

    private void resumeEngine() {
        if (this.mapRenderer != null) {
            this.mapRenderer.showTraffic();
        }
    }

    private void pauseEngine() {
        if (this.mapRenderer != null) {
            this.mapRenderer.hideTraffic();
        }
    }

    public void requestRender() {
        this.controller.requestRender();
    }

    /**
     * The flag goes to the renderer's pillar drawing, and a redraw shows the change.
     */
    public void setUse2DStyle(boolean use2DStyle) {
        if (null != this.mapRenderer) {
            this.mapRenderer.drawPillars(use2DStyle);
            this.controller.requestRender();
        }
    }

    /**
     * Ignores null and layers already present. Collections.sort is stable, so layers with equal
     * z-index keep the order they were added in. Example: z-indices 1.0 and 3.0, then adding 2.0,
     * gives 1.0, 2.0, 3.0.
     */
    public void addGlLayer(GlLayer layer) {
        if (layer != null) {
            synchronized (this.glLayers) {
                if (this.glLayers.contains(layer)) {
                    return;
                }
                this.glLayers.add(layer);
                Collections.sort(this.glLayers, new Comparator() {
                    public int compareLayers(GlLayer lhs, GlLayer rhs) {
                        return Float.compare(lhs.getZIndex(), rhs.getZIndex());
                    }

                    @Override
                    public int compare(Object x0, Object x1) {
                        return compareLayers((GlLayer) x0, (GlLayer) x1);
                    }
                });
            }
        }
    }

    /**
     * Null or absent layers are ignored; the lock keeps removal from racing the draw loop in
     * onDrawFrame.
     */
    public void removeGlLayer(GlLayer layer) {
        if (layer != null) {
            synchronized (this.glLayers) {
                if (this.glLayers.contains(layer)) {
                    this.glLayers.remove(layer);
                }
            }
        }
    }
}
