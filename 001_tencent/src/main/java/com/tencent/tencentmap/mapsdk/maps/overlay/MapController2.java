package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The camera of one map and its action queue. A change of the camera goes into the map state,
 * tells the listeners and asks for a frame. Animations and tasks wait in the render scheduler and
 * run one step a frame from processActions(); while the map is resumed, the scheduler's thread
 * folds render requests into one refresh a frame and reports the camera idle, on the main thread,
 * half a second after its last change.
 */
public class MapController2 implements RenderRequester, RenderScheduler.ActionExecutor {

    /**
     * Told of each step of a camera animation, to apply it.
     */
    public interface AnimationListener {
        void onAnimationStep(MainThreadTask task);
    }

    private final MapContext mapContext;
    private final RenderScheduler scheduler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<AnimationListener> animationListeners = new CopyOnWriteArrayList<AnimationListener>();
    private final List<CameraIdleListener> idleListeners = new CopyOnWriteArrayList<CameraIdleListener>();
    private final List<MapChangeListener> changeListeners = new CopyOnWriteArrayList<MapChangeListener>();
    private final List<MapStatusListener> statusListeners = new CopyOnWriteArrayList<MapStatusListener>();
    private final List<MapRotateListener> rotateListeners = new CopyOnWriteArrayList<MapRotateListener>();
    private IdleListener idleListener;
    private CameraChangeListener cameraChangeListener;
    private ControllerTask changeTask;
    private final MapGestureListener gestureListener;
    private boolean satellite;
    private MapState snapshotSaved;

    public MapController2(MapContext mapContext) {
        this.mapContext = mapContext;
        this.scheduler = new RenderScheduler(this);
        this.gestureListener = new MapGestureListener(mapContext);
        scheduler.setIdleListener(new IdleListener() {
            @Override
            public void onIdle() {
                mainHandler.post(idleRunnable);
            }
        });
    }

    private final Runnable idleRunnable = new Runnable() {
        @Override
        public void run() {
            if (idleListener != null) {
                idleListener.onIdle();
            }
            for (CameraIdleListener listener : idleListeners) {
                listener.onCameraIdle();
            }
        }
    };

    private MapState state() {
        return mapContext.getMapState();
    }

    /**
     * Tells everyone who follows the camera that it changed, and asks for a frame.
     */
    private void cameraChanged(int oldLevel, float oldRotation) {
        MapState state = state();
        for (MapChangeListener listener : changeListeners) {
            listener.onMapChanged();
        }
        MapState.MapChangeType type = state.getScaleLevel() != oldLevel
                ? MapState.MapChangeType.SCALE_LEVEL_CHANGED : MapState.MapChangeType.NO_CHANGED;
        for (MapStatusListener listener : statusListeners) {
            listener.onMapStatusChanged(type);
        }
        if (state.getRotation() != oldRotation) {
            for (MapRotateListener listener : rotateListeners) {
                listener.onMapRotate(state.getRotation());
            }
        }
        scheduler.onCameraChange(state);
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(state);
        }
        if (changeTask != null) {
            changeTask.run();
        }
        requestRender();
    }

    // ---- camera state

    public GeoPoint getGeoCenter() {
        return state().getCenter();
    }

    public GeoPoint getCenter() {
        return getGeoCenter();
    }

    public float getRotation() {
        return state().getRotation();
    }

    public float getRotate() {
        return getRotation();
    }

    public float getSkew() {
        return state().getSkew();
    }

    /**
     * The absolute scale, 2^(zoom - 20).
     */
    public float getScale() {
        return state().getScale();
    }

    public int getScaleLevel() {
        return state().getScaleLevel();
    }

    public int getZoomLevel() {
        return getScaleLevel();
    }

    /**
     * The scale within the current level, from 1 up to 2.
     */
    public float getScaleRatio() {
        return state().getScaleRatio();
    }

    public float getGlScale() {
        return getScaleRatio();
    }

    /**
     * A copy of the camera, to work out projections without moving the map.
     */
    public MapState getMapState() {
        return new MapState(state());
    }

    /**
     * The geographic box around the visible map: x is the longitude and y the latitude, in E6.
     */
    public Rect getGeoBounds() {
        Rect screen = mapContext.getScreenRect();
        OverlayManager projection = mapContext.getProjection();
        Rect bounds = null;
        int[][] corners = {{0, 0}, {screen.width(), 0}, {0, screen.height()}, {screen.width(), screen.height()}};
        for (int[] corner : corners) {
            GeoPoint p = projection.fromScreenLocation(new DoublePoint(corner[0], corner[1]));
            if (bounds == null) {
                bounds = new Rect(p.getLongitudeE6(), p.getLatitudeE6(), p.getLongitudeE6(), p.getLatitudeE6());
            } else {
                bounds.union(p.getLongitudeE6(), p.getLatitudeE6());
            }
        }
        return bounds;
    }

    public boolean isSatellite() {
        return satellite;
    }

    // ---- camera changes

    public void setGeoCenter(int latE6, int lngE6) {
        int level = getScaleLevel();
        float rotation = getRotation();
        state().setGeoCenter(latE6, lngE6);
        cameraChanged(level, rotation);
    }

    public void setRotate(float rotation) {
        int level = getScaleLevel();
        float oldRotation = getRotation();
        state().setRotate(rotation);
        cameraChanged(level, oldRotation);
    }

    public void setRotateDegrees(double rotation) {
        setRotate((float) rotation);
    }

    public void setSkew(float skew) {
        int level = getScaleLevel();
        float rotation = getRotation();
        state().setSkew(skew);
        cameraChanged(level, rotation);
    }

    public void setSkewDegrees(double skew) {
        setSkew((float) skew);
    }

    public void resetRotateAndSkew() {
        setRotate(0f);
        setSkew(0f);
    }

    /**
     * Sets the absolute scale, kept within the map's scale levels.
     */
    public void setScale(float scale) {
        int level = getScaleLevel();
        float rotation = getRotation();
        state().setScale(scale);
        cameraChanged(level, rotation);
    }

    public void setScaleImmediate(float scale) {
        setScale(scale);
    }

    /**
     * Moves to another scale level, keeping the scale within the level.
     */
    public void setZoomLevel(int level) {
        setScale((float) Math.pow(2, level - MapState.MAX_SCALE_LEVEL) * getScaleRatio());
    }

    /**
     * Multiplies the scale by one frame's ratio of a zoom animation.
     */
    public void setAnimationScale(float ratio) {
        setScale(getScale() * ratio);
    }

    /**
     * Moves the map content by (dx, dy) screen pixels: what was under (x, y) comes under
     * (x + dx, y + dy).
     */
    public void scrollBy(double dx, double dy) {
        DoublePoint c = screenCenter();
        GeoPoint center = mapContext.getProjection().fromScreenLocation(new DoublePoint(c.x - dx, c.y - dy));
        setGeoCenter(center.getLatitudeE6(), center.getLongitudeE6());
    }

    public void translate(int dx, int dy) {
        scrollBy(dx, dy);
    }

    /**
     * Scales by factor around the screen point (x, y), which stays where it is; (centerX, centerY)
     * is the view's centre. The runnable, if any, runs after.
     */
    public void zoomAt(float factor, float x, float y, int centerX, int centerY, Runnable done) {
        scrollBy(centerX - x, centerY - y);
        setScale(getScale() * factor);
        scrollBy(x - centerX, y - centerY);
        if (done != null) {
            done.run();
        }
    }

    /**
     * Where the camera's centre is drawn on the view.
     */
    private DoublePoint screenCenter() {
        Rect screen = mapContext.getScreenRect();
        MapState state = state();
        return new DoublePoint(screen.width() * (0.5 + state.getCenterRatioX()), screen.height() * (0.5 + state.getCenterRatioY()));
    }

    public void zoomIn(Runnable done) {
        DoublePoint center = screenCenter();
        zoomInAt((float) center.x, (float) center.y, done);
    }

    /**
     * Zooms in one level around the screen point (x, y).
     */
    public void zoomInAt(float x, float y, Runnable done) {
        DoublePoint center = screenCenter();
        zoomAt(2f, x, y, (int) center.x, (int) center.y, done);
    }

    public void zoomOut(Runnable done) {
        DoublePoint center = screenCenter();
        zoomAt(0.5f, (float) center.x, (float) center.y, (int) center.x, (int) center.y, done);
    }

    /**
     * A zoom gesture ended: the frame shows where it came to.
     */
    public void onZoomFinished() {
        requestRender();
    }

    /**
     * Scales by factor around (x, y), then moves what was there to (toX, toY): a pinch.
     */
    public void scaleBy(double factor, float x, float y, float toX, float toY, Runnable done) {
        DoublePoint center = screenCenter();
        zoomAt((float) factor, x, y, (int) center.x, (int) center.y, null);
        scrollBy(toX - x, toY - y);
        if (done != null) {
            done.run();
        }
    }

    /**
     * Turns the map content by angle degrees clockwise on the screen, around (toX, toY), where the
     * turning fingers have come to; (x, y) is where they were.
     */
    public void rotate(float angle, float x, float y, float toX, float toY) {
        DoublePoint center = screenCenter();
        scrollBy(center.x - toX, center.y - toY);
        setRotate(getRotation() - angle);
        scrollBy(toX - center.x, toY - center.y);
    }

    public void tiltBy(float degrees) {
        setSkew(getSkew() + degrees);
    }

    public boolean isTiltRotateEnabled() {
        return true;
    }

    /**
     * Shows the geographic box (x = longitude, y = latitude, E6) as large as it fits in the view
     * less the padding in pixels, north up and flat.
     */
    public void fitBounds(Rect geoBounds, Rect padding) {
        Rect screen = mapContext.getScreenRect();
        DoublePoint a = MapMath.toWorldPixel(new GeoPoint(geoBounds.top, geoBounds.left));
        DoublePoint b = MapMath.toWorldPixel(new GeoPoint(geoBounds.bottom, geoBounds.right));
        double width = Math.max(1, Math.abs(b.x - a.x));
        double height = Math.max(1, Math.abs(b.y - a.y));
        double free = Math.max(1, screen.width() - padding.left - padding.right);
        double freeHeight = Math.max(1, screen.height() - padding.top - padding.bottom);
        GeoPoint center = MapMath.fromWorldPixel((a.x + b.x) / 2, (a.y + b.y) / 2);
        int level = getScaleLevel();
        float rotation = getRotation();
        MapState state = state();
        state.setRotate(0f);
        state.setSkew(0f);
        state.setScale((float) Math.min(free / width, freeHeight / height));
        state.setGeoCenter(center.getLatitudeE6(), center.getLongitudeE6());
        cameraChanged(level, rotation);
        scrollBy((padding.left - padding.right) / 2.0, (padding.top - padding.bottom) / 2.0);
    }

    public void setSatellite(boolean satellite) {
        this.satellite = satellite;
        requestRender();
    }

    /**
     * Draws the centre off the middle of the view, by fractions of its size; the third value is
     * not used.
     */
    public void setOffsetRatio(float x, float y, int unused) {
        int level = getScaleLevel();
        float rotation = getRotation();
        state().setCenterRatio(x, y);
        cameraChanged(level, rotation);
    }

    /**
     * Saves the camera while a snapshot moves it; endSnapshot puts it back.
     */
    public void beginSnapshot() {
        snapshotSaved = getMapState();
    }

    public void endSnapshot() {
        if (snapshotSaved == null) {
            return;
        }
        MapState saved = snapshotSaved;
        snapshotSaved = null;
        int level = getScaleLevel();
        float rotation = getRotation();
        MapState state = state();
        GeoPoint center = saved.getCenter();
        state.setGeoCenter(center.getLatitudeE6(), center.getLongitudeE6());
        state.setScale(saved.getScale());
        state.setRotate(saved.getRotation());
        state.setSkew(saved.getSkew());
        cameraChanged(level, rotation);
    }

    // ---- animations and tasks

    public void startAnimation(MapAnimation animation) {
        addAction(animation);
    }

    /**
     * Cancels the animations and moves waiting in the queue; tasks that run a Runnable stay.
     */
    public void stopAnimation() {
        scheduler.removeFinishedActions();
    }

    public void addAction(MainThreadTask task) {
        scheduler.addAction(task);
    }

    /**
     * Runs one step of the head of the queue; true while more waits.
     */
    public boolean processActions() {
        return scheduler.processNextAction();
    }

    @Override
    public void execute(MainThreadTask task) {
        if (task == MainThreadTask.REFRESH) {
            mapContext.getMapView().refresh();
        } else if (task.runnable != null) {
            task.runnable.run();
        } else if (task.type == 3) {
            scrollBy(task.params[0], task.params[1]);
        } else {
            for (AnimationListener listener : animationListeners) {
                listener.onAnimationStep(task);
            }
        }
    }

    /**
     * Asks for a frame; requests made within one frame interval give one frame.
     */
    @Override
    public void requestRender() {
        scheduler.requestRender();
    }

    /**
     * New traffic data came in: draws it.
     */
    public void refreshTraffic() {
        requestRender();
    }

    /**
     * Asks the view for a frame at once.
     */
    public void refresh() {
        mapContext.getMapView().refresh();
    }

    // ---- listeners

    public void addAnimationListener(AnimationListener listener) {
        animationListeners.add(listener);
    }

    public void addIdleListener(CameraIdleListener listener) {
        if (!idleListeners.contains(listener)) {
            idleListeners.add(listener);
        }
    }

    public void removeIdleListener(CameraIdleListener listener) {
        idleListeners.remove(listener);
    }

    public void setIdleListener(IdleListener listener) {
        this.idleListener = listener;
    }

    public void addMapChangeListener(MapChangeListener listener) {
        changeListeners.add(listener);
    }

    public void removeMapChangeListener(MapChangeListener listener) {
        changeListeners.remove(listener);
    }

    public void addMapStatusListener(MapStatusListener listener) {
        statusListeners.add(listener);
    }

    public void removeMapStatusListener(MapStatusListener listener) {
        statusListeners.remove(listener);
    }

    public void addMapRotateListener(MapRotateListener listener) {
        rotateListeners.add(listener);
    }

    public void removeMapRotateListener(MapRotateListener listener) {
        rotateListeners.remove(listener);
    }

    public void setCameraChangeListener(CameraChangeListener listener) {
        this.cameraChangeListener = listener;
    }

    public void setChangeTask(ControllerTask task) {
        this.changeTask = task;
    }

    /**
     * The rule the map's gestures follow.
     */
    public void setGestureRule(GestureRule rule) {
        gestureListener.setGestureRule(rule);
    }


    // ---- life of the view

    public void onResume() {
        scheduler.stop();
        scheduler.start();
    }

    public void onPause() {
        scheduler.stop();
    }

    /**
     * The view got a new size, which shows another part of the map.
     */
    public void onViewportChanged() {
        cameraChanged(getScaleLevel(), getRotation());
    }
}
