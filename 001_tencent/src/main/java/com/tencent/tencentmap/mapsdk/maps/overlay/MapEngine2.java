/*
 * Serves as the map's context object: it builds and wires together the state, renderer,
 * projection, controller and overlay manager, then drives them from the GL surface callbacks. init
 * must run before frames are drawn, because it creates the GL canvas and texture cache that
 * onSurfaceCreated and onDrawFrame use. onResume and onPause pause and restore the renderer and
 * traffic updates, and onDestroy releases them. Each onDrawFrame runs queued GL tasks, lets the
 * controller process its actions, draws tiles, annotations, frame listeners and overlays, and
 * requests another frame while any of these still has work. Frames that need no redraw advance the
 * snapshot queue. Traffic is re-requested for the visible area on camera changes and on pan
 * gestures.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.tencent.map.lib.gl.ScreenInfo;
import com.tencent.map.lib.gl.TextureCache;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javax.microedition.khronos.opengles.GL10;

public class MapEngine2 implements MapContext {

    private MapEngine renderer;
    private MapStorage mapStorage;
    private Context context;
    private MapState mapState;
    private float scale = 0.0f;
    private TextureCache glCache;
    private MapRenderView mapView;
    private MapMath screenProjection;
    private MapController2 controller;
    private Rect screenRect;
    private MapResourceLoader mapDataLoader;
    private ElementManager elementManager;
    private LineRenderer glCanvas;
    /**
     * Static, so a single traffic manager is shared by every engine in the process. Each engine
     * registers with it in init and unregisters in onDestroy.
     */
    private static TrafficManager trafficManager;
    private boolean trafficEnabled;
    /**
     * Set by onPause after the street-road layer is hidden, so onResume shows that layer again.
     */
    private boolean needsRecreate;
    private MapAdapter mapAdapter;
    /**
     * GL work posted from any thread. The next frame drains it on the GL thread under the queue's
     * own lock.
     */
    private Queue<GlTask> glTasks;
    private Snapshotter snapshotter;
    /**
     * Switches the snapshot work between two phases on idle frames. Once it is true, each idle
     * frame reads back the request framed by the previous idle frame before framing the next
     * request.
     */
    private boolean snapshotPending = false;
    /**
     * Sorted by getOrder, lowest first. Frames iterate over a copy, so a listener may add or
     * remove listeners from inside onFrame.
     */
    private List<FrameListener> frameListeners = new ArrayList<>();

    public MapEngine2(Context context, MapRenderView mapView) {
        this.context = context;
        this.mapView = mapView;
        mapState = new MapState();
        renderer = new MapEngine(context);
        screenRect = new Rect();
        elementManager = new ElementManager(this);
        // The manager, projection and controller receive this context before init runs, so they
        // must not rely on the storage, loader or GL canvas at construction.
        screenProjection = new MapMath(mapState, this);
        controller = new MapController2(this);
        renderer.setRenderRequester(controller);
        snapshotter = new Snapshotter();
        glTasks = new LinkedList<GlTask>();

        // Camera changes reported by the controller, and fling, move and scroll gestures,
        // re-request traffic for the newly visible area. refreshTraffic does nothing while traffic
        // is off.
        controller.setChangeTask(new ControllerTask() {
            @Override
            public void run() {
                refreshTraffic();
            }
        });

        mapView.addListener(new GestureListener() {
            @Override
            public boolean onFling(float velocityX, float velocityY) {
                refreshTraffic();
                return super.onFling(velocityX, velocityY);
            }

            @Override
            public boolean onMove(float x, float y) {
                refreshTraffic();
                return super.onMove(x, y);
            }

            @Override
            public boolean onScroll(float distanceX, float distanceY) {
                refreshTraffic();
                return super.onScroll(distanceX, distanceY);
            }
        });
    }

    /**
     * 初始化内核
     *
     * @return 是否初始化成功。
     */
    public boolean init(MapAdapter mapAdapter) {
        this.mapAdapter = mapAdapter;

        // With no config, the logging and demo-server flags keep their current static values.
        if (mapAdapter.getConfig() != null) {
            MapLog.logEnabled = mapAdapter.getConfig().isLogEnabled();
        }

        MapLog.info("initEngine");

        MapStorage mapStorage = mapAdapter.getStorage();

        this.mapStorage = mapStorage;

        renderer.setDataExecutor(mapAdapter.getDataExecutor());

        String mapCfgPath;
        String mapDataPath;
        String satPath;

        // Holds up to 100 entries. It is cleared whenever the GL surface is recreated, because the
        // old textures die with the context.
        glCache = new TextureCache(100);

        mapDataLoader = new MapResourceLoader(context, this, mapStorage, mapAdapter.getBitmapProvider());

        mapCfgPath = mapStorage.getConfigPath();
        mapDataPath = mapStorage.getDataPath();
        satPath = mapStorage.getSatellitePath();

        // The loader handed to the native init stays locked while that init runs.
        mapDataLoader.lockLoading();
        boolean result = renderer.init(context, mapDataLoader, mapCfgPath, mapDataPath, satPath);
        mapDataLoader.unlockLoading();

        glCanvas = new LineRenderer(this, glCache);

        // Only the first engine to run init creates the shared manager, so only that engine's
        // config sets the demo-server flag.
        if (trafficManager == null) {

            trafficManager = new TrafficManager();

            if (mapAdapter.getConfig() != null) {
                TrafficUpdater.useDemoServer = mapAdapter.getConfig().useDemoServer();
            }
        }

        trafficManager.register(this, mapAdapter.getDataExecutor());

        // Returns only the native init outcome. The GL canvas and the traffic registration are set
        // up even when that init fails.
        return result;
    }

    public TextureCache getGlCache() {
        return glCache;
    }

    private Context getContext() {
        return context;
    }

    public void onResume() {

        if (renderer == null) {
            return;
        }

        controller.onResume();
        renderer.register();
        // needsRecreate is set by onPause, so the street-road layer hidden there is shown again
        // here.
        if (needsRecreate) {
            renderer.showStreetRoad();
        }

        // Re-enabling traffic requests cities for the current zoom again, restoring updates
        // cancelled in onPause.
        if (trafficEnabled) {
            setTrafficEnabled(true);
        }

        MapLog.debug("engine resume");
    }

    public void onPause() {

        if (renderer == null) {
            return;
        }

        controller.onPause();
        renderer.hideStreetRoad();
        needsRecreate = true;
        renderer.unregister();


        // Only pending updates are cancelled. trafficEnabled stays true so that onResume can
        // restore traffic.
        if (trafficEnabled) {
            removeTraffic();
        }

        MapLog.debug("engine pause");
    }

    public void onDestroy() {

        if (renderer != null) {
            renderer.destroy();
        }
        if (trafficManager != null) {
            trafficManager.unregister(this);
        }
    }

    /**
     * Tasks run on the GL thread at the start of the next onDrawFrame. The redraw request makes
     * sure that frame is drawn.
     */
    private void postGlTask(GlTask run) {
        synchronized (glTasks) {
            glTasks.add(run);
        }
        requestRedraw();
    }

    public void restoreGlResources() {

        if (renderer == null) {
            return;
        }

        postGlTask(new MapEngine2.GlTask() {
            @Override
            public void run(GL10 gl) {
                // The renderer is checked again because the task runs later, on the GL thread.
                if (renderer == null) {
                    return;
                }

                renderer.clearDownloadUrlCache();
            }
        });
    }

    @Override
    public MapController2 getController() {
        return controller;
    }

    @Override
    public MapRenderView getMapView() {
        return mapView;
    }

    @Override
    public MapState getMapState() {
        return mapState;
    }

    @Override
    public ElementManager getElementManager() {
        return elementManager;
    }

    @Override
    public MapEngine getRenderer() {
        return renderer;
    }

    @Override
    public MapEngine getEngine() {
        return renderer;
    }

    @Override
    public OverlayManager getProjection() {
        return screenProjection;
    }

    @Override
    public Rect getScreenRect() {
        return screenRect;
    }

    public float getScale() {
        return scale;
    }

    public void onSurfaceCreated(GL10 gl) {

        if (renderer == null) {
            return;
        }

        MapLog.debug("engine createGL");

        // A new GL context invalidates every texture, so both the native texture cache and the
        // Java texture cache are dropped.
        renderer.setGlVersion(getContext(), gl);
        renderer.resetTextureCache();
        glCache.clear();
    }

    public void onSurfaceChanged(int screenWidth, int screenHeight) {

        if (renderer == null) {
            return;
        }

        screenRect.set(0, 0, screenWidth, screenHeight);

        ScreenInfo.screenWidth = screenWidth;
        ScreenInfo.screenHeight = screenHeight;

        // Example for a 1080x1920 surface: the centre is 540,960, minX is -135 and maxX is 1215,
        // minY is -240 and maxY is 2160. Each bound extends a quarter of the half-size beyond its
        // edge, and integer division truncates odd sizes.
        ScreenInfo.centerX = screenWidth / 2;
        ScreenInfo.centerY = screenHeight / 2;

        ScreenInfo.minX = -ScreenInfo.centerX / 4;
        ScreenInfo.maxX = screenWidth - ScreenInfo.minX;
        ScreenInfo.minY = -ScreenInfo.centerY / 4;
        ScreenInfo.maxY = screenHeight - ScreenInfo.minY;

        // scale keeps whatever the renderer returns for this viewport. It stays 0 until the first
        // surface change.
        scale = renderer.setViewport(screenWidth, screenHeight);

        controller.onViewportChanged();
    }

    private static interface GlTask {
        void run(GL10 gl);
    }

    private void runGlTasks(GL10 gl) {
        // The lock is held while the tasks run, so threads posting tasks wait until the whole
        // batch has run and been cleared.
        synchronized (glTasks) {
            if (glTasks.isEmpty()) {
                return;
            }
            for (GlTask r : glTasks) {
                r.run(gl);
            }
            glTasks.clear();
        }
    }

    public void onDrawFrame(GL10 gl) {

        if (renderer == null) {
            return;
        }

        runGlTasks(gl);

        // needRedraw collects whether the controller's actions, the tile pass or the annotation
        // pass still have work. If any of them does, another frame is requested.
        boolean needRedraw = controller.processActions();

        // draw map tiles
        boolean renderState = renderer.drawFrame(mapState.getFrameState());
        needRedraw |= renderState;

        // draw map annotation
        needRedraw |= renderer.drawAnnotation();

        // 调用onFrame
        List<FrameListener> listeners;
        // Frame listeners run after tiles and annotations but before overlays.
        synchronized (frameListeners) {
            listeners = new ArrayList<>(frameListeners);
        }
        for (FrameListener listener : listeners) {
            listener.onFrame(gl);
        }

        // draw map element
        glCanvas.setGl(gl);
        // Polylines go first, so every other overlay is drawn after them in the same frame.
        elementManager.drawOverlays(glCanvas, screenProjection);
        elementManager.drawElements(glCanvas, screenProjection);


        // handle snapshot
        if (!needRedraw) {
            if (snapshotPending) {
                snapshotter.captureSnapshot(gl, glCanvas, screenProjection);
                snapshotPending = false;
            }
            snapshotter.drawSnapshot(gl, glCanvas, screenProjection);
            snapshotPending = true;
        }

        if (needRedraw) {
            requestRedraw();
        }
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void setTrafficEnabled(boolean isOpen) {
        MapLog.info("setTraffic isOpen:" + isOpen);
        trafficEnabled = isOpen;
        if (isOpen) {
            // Below zoom level 11 a single fixed name is sent instead of the names of the cities
            // in view.
            if (controller.getZoomLevel() < 11) {
                showCityTraffic(new String[]{"全国"});
            } else {
                showCityTraffic(getCityNames());
            }
            showTraffic();
        } else {
            // Turning traffic off stops updates for this engine and hides the traffic layer.
            trafficManager.stop(this);
            hideTraffic();
        }
    }

    public String getCityName(GeoPoint geo) {
        // The bitmap provider's answer is preferred. The renderer's lookup at the projected point
        // is used only when the adapter or provider is missing or returns null.
        if (mapAdapter != null) {
            BitmapProvider engineCb = mapAdapter.getBitmapProvider();
            if (engineCb != null) {
                String cityName = engineCb.getCityName(geo);
                if (cityName != null) {
                    return cityName;
                }
            }
        }

        if (renderer == null) {
            // Without a renderer the result is an empty string rather than null.
            return "";
        }

        Point point = MapMath.geoToPoint(mapState, geo);
        return renderer.getCityName(point.x, point.y);
    }

    /**
     * 获取当前可见区域的城市名
     */
    public String[] getCityNames() {
        // Samples five points of the visible bounds: the centre and the four corners. The set
        // drops duplicate and empty names, so a view lying inside one city yields one name, and a
        // view across two cities yields up to two.
        Point[] featurePoint = getFeaturePoints(controller.getGeoBounds());
        HashSet<String> map = new HashSet<String>();
        for (Point p : featurePoint) {
            String cityName = getCityName(new GeoPoint(p.y, p.x));
            if (!StringUtil.isEmpty(cityName)) {
                map.add(cityName);
            }
        }
        return map.toArray(new String[0]);
    }

    private Point[] getFeaturePoints(Rect rect) {
        Point center = new Point(rect.centerX(), rect.centerY());
        Point lt = new Point(rect.left, rect.top);
        Point lb = new Point(rect.left, rect.bottom);
        Point rt = new Point(rect.right, rect.top);
        Point rb = new Point(rect.right, rect.bottom);
        return new Point[]{center, lt, lb, rt, rb};
    }

    private void showTraffic() {
        if (renderer != null) {
            renderer.showTraffic();
        }
    }

    private void hideTraffic() {
        if (renderer != null) {
            renderer.hideTraffic();
        }
    }

    /**
     * 向map发起一个重绘的请求
     */
    public void requestRedraw() {
        controller.requestRender();
    }

    /**
     * 显示城市交通信息
     */
    private void showCityTraffic(String[] cityName) {
        trafficManager.updateCities(this, cityName);
    }

    private void removeTraffic() {
        trafficManager.cancelUpdates(this);
    }

    /**
     * Uses the same zoom-level-11 rule as setTrafficEnabled, but only while traffic is on, and it
     * does not touch the traffic layer.
     */
    private void refreshTraffic() {
        if (isTrafficEnabled()) {
            if (controller.getZoomLevel() < 11) {
                trafficManager.updateCities(this, new String[]{"全国"});
            } else {
                trafficManager.updateCities(this, getCityNames());
            }
        }
    }

    public void setUse2DStyle(boolean use2DStyle) {
        if (renderer != null) {
            renderer.setPillar2DStyle(use2DStyle);
            controller.requestRender();
        }
    }

    //////////////////////
    /// BEGIN SNAPSHOT ///
    //////////////////////

    private class SnapshotRequest {
        /**
         * One queued snapshot: the geographic bounds to frame, the output size in pixels, an
         * optional overlay to draw over the map, and the callback.
         */
        private Rect bounds;
        private int width;
        private int height;
        private Overlay element;
        private SnapshotCallback callback;
        /**
         * done and the done check share the request's monitor. done is set at most once, by
         * finishRequest.
         */
        private boolean done;
        /**
         * A cancelled request is removed when it reaches the head of the queue, with no framing
         * and no callback.
         */
        private boolean cancelled;

        public synchronized boolean isDone() {
            return done;
        }

        public synchronized void markDone() {
            done = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    private class Snapshotter {
        /**
         * Requests are served strictly from the head. The head stays queued until finishRequest
         * removes it.
         */
        private final ArrayList<SnapshotRequest> requestQueue = new ArrayList<SnapshotRequest>();
        private SnapshotRequest currentRequest;

        private SnapshotRequest peekRequest() {
            SnapshotRequest result = null;
            synchronized (requestQueue) {
                if (requestQueue.size() > 0) {
                    result = requestQueue.get(0);
                }
            }
            return result;
        }

        /**
         * Frames the request's bounds inside a centred window of the snapshot size. Each padding
         * is half the leftover screen plus 20 dp. Example: a 1080-wide screen, a 600-wide snapshot
         * and density 3 give left and right padding of (1080-600)/2 + 60 = 300. beginSnapshot here
         * is matched by endSnapshot in finishRequest.
         */
        public synchronized SnapshotRequest takeRequest(GL10 gl) {
            currentRequest = peekRequest();
            if (currentRequest == null) {
                return null;
            }
            if (currentRequest.isCancelled()) {
                finishRequest(currentRequest);
                return null;
            }
            controller.beginSnapshot();
            Rect bounds = currentRequest.bounds;
            int snapshotWidth = currentRequest.width;
            int snapshotHeight = currentRequest.height;
            Rect paddingRect = new Rect();
            int PADDING = (int) (20.0f * DeviceInfo.getDensity(context));
            paddingRect.left = paddingRect.right = (ScreenInfo.screenWidth - snapshotWidth) / 2 + PADDING;
            paddingRect.top = paddingRect.bottom = (ScreenInfo.screenHeight - snapshotHeight) / 2 + PADDING;
            controller.fitBounds(bounds, paddingRect);
            return currentRequest;
        }

        public synchronized void drawSnapshot(GL10 gl, LineRenderer canvas, OverlayManager projection) {
            if (renderer == null) {
                return;
            }
            SnapshotRequest request = takeRequest(gl);
            if (request == null) {
                return;
            }
            if (!request.isCancelled()) {
                // Draws the map once straight after fitBounds moves the camera. The pixels are
                // read on a later idle frame, by captureSnapshot.
                renderer.drawFrame(mapState.getFrameState());
            }
        }

        /**
         * Reads back the request framed by the last takeRequest. If the request has an overlay,
         * the overlay's group polylines, the annotations and then the overlay itself are drawn
         * over the map before the read.
         */
        public synchronized void captureSnapshot(GL10 gl, LineRenderer canvas, OverlayManager projection) {
            if (currentRequest == null) {
                return;
            }
            if (currentRequest.isCancelled()) {
                return;
            }
            Bitmap snapshot;
            int snapshotWid = currentRequest.width;
            int snapshotHei = currentRequest.height;
            SnapshotCallback mSnapshotCallback = currentRequest.callback;
            Overlay snapshotElement = currentRequest.element;
            if (snapshotElement != null) {
                if(snapshotElement instanceof OverlayGroup){
                    OverlayGroup group = (OverlayGroup)snapshotElement;
                    group.drawPolylines(canvas,projection);
                }
                renderer.drawAnnotation();
                snapshotElement.draw(canvas, projection);
            }
            snapshot = readSnapshotPixels(gl, snapshotWid, snapshotHei);
            // callback
            if (mSnapshotCallback != null && !currentRequest.isDone()) {
                mSnapshotCallback.onSnapshot(snapshot, snapshotElement);
            }
            // snapshot finish
            finishRequest(currentRequest);
        }

        /**
         * Checking done first makes finishing happen once, so endSnapshot and the queue removal
         * run once per request.
         */
        private void finishRequest(SnapshotRequest request) {
            if (request == null || request.isDone()) {
                return;
            }
            request.markDone();
            synchronized (requestQueue) {
                requestQueue.remove(request);
            }
            controller.endSnapshot();
        }

        /**
         * Reads the centred snapshot-sized window at the same half-leftover offset that
         * takeRequest uses, without the padding.
         */
        private Bitmap readSnapshotPixels(GL10 gl, int snapshotWid, int snapshotHei) {
            int w = snapshotWid;
            int h = snapshotHei;
            int bufSize = w * h;
            int glBuf[] = new int[bufSize];
            int dstBuf[] = new int[bufSize];
            IntBuffer buf = IntBuffer.wrap(glBuf);
            buf.position(0);
            int paddingLeft = (ScreenInfo.screenWidth - snapshotWid) / 2;
            int paddingTop = (ScreenInfo.screenHeight - snapshotHei) / 2;
            gl.glReadPixels(paddingLeft, paddingTop,
                    snapshotWid, snapshotHei, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buf);
            for (int i = 0; i < h; i++) {
                for (int j = 0; j < w; j++) {
                    // The red and blue bytes are swapped into ARGB order. Green and alpha keep
                    // their positions.
                    int color = glBuf[i * w + j];     // (a, b, g, r)
                    int cb = (color >> 16) & 0xff;    // (0, 0, 0, r)
                    int cr = (color << 16) & 0xff0000;// (0, r, 0, 0)
                    // GL rows start at the bottom, so row i goes to row h-i-1 to turn the image
                    // upright. With h = 4, row 0 becomes row 3.
                    dstBuf[(h - i - 1) * w + j]
                            = (color & 0xff00ff00) | cr | cb;
                }
            }
            return Bitmap.createBitmap(dstBuf, w, h, Bitmap.Config.RGB_565);
        }
    }

    ////////////////////
    /// END SNAPSHOT ///
    ////////////////////

    public interface FrameListener {
        /**
         * Called on the GL thread every frame.
         */
        void onFrame(GL10 gl);

        /**
         * Listeners with lower values run earlier.
         */
        float getOrder();
    }

    public void addFrameListener(FrameListener listener) {
        if (listener == null) {
            return;
        }

        synchronized (frameListeners) {
            if (!frameListeners.contains(listener)) {
                frameListeners.add(listener);
                // The list is re-sorted on every add. Collections.sort is stable, so listeners
                // with equal order keep their insertion order.
                Collections.sort(frameListeners, new Comparator<FrameListener>() {
                    @Override
                    public int compare(FrameListener lhs, FrameListener rhs) {
                        return Float.compare(lhs.getOrder(), rhs.getOrder());
                    }
                });
            }
        }
    }
    /**
     * 删除onFrame监听
     */
    public void removeFrameListener(FrameListener listener) {
        if (listener == null) {
            return;
        }

        synchronized (frameListeners) {
            if (frameListeners.contains(listener)) {
                frameListeners.remove(listener);
            }
        }
    }

    @Override
    public String toString() {
        // Returns an empty string only when there is no map state.
        return mapState != null ? mapState.toString() : "";
    }
}
