package com.tencent.tencentmap.mapsdk.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.TencentMapGestureListener;
import com.tencent.tencentmap.mapsdk.maps.overlay.CameraParams;
import com.tencent.tencentmap.mapsdk.maps.overlay.OverlayMapView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.RecordingGL;

@RunWith(RobolectricTestRunner.class)
public class MapGestureTest {
    private MapView mapView;
    private TencentMap map;
    private OverlayMapView glView;
    private GL10 gl;
    private long downTime;

    @Before
    public void open() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mapView = new MapView(activity);
        activity.setContentView(mapView);
        map = mapView.getMap();
        glView = (OverlayMapView) mapView.getChildAt(0);
        gl = new RecordingGL().gl();
        glView.onSurfaceCreated(gl, null);
        glView.onSurfaceChanged(gl, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void close() {
        mapView.onPause();
        mapView.onDestroy();
    }

    private static void after(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * One touch event at the current time; xy holds one or two fingers.
     */
    private void touch(int action, float... xy) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        MotionEvent event = MotionEvent.obtain(downTime, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        glView.dispatchTouchEvent(event);
        event.recycle();
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        after(50);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /**
     * One finger from (x, y) by (dx, dy) in steps 10 ms apart.
     */
    private void drag(float x, float y, float dx, float dy, int steps) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= steps; i++) {
            after(10);
            touch(MotionEvent.ACTION_MOVE, x + dx * i / steps, y + dy * i / steps);
        }
        touch(MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    /**
     * Two fingers from a to b, each given as x0, y0, x1, y1, in ten steps.
     */
    private void twoFingers(float[] a, float[] b) {
        touch(MotionEvent.ACTION_DOWN, a[0], a[1]);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), a);
        float[] at = a.clone();
        for (int i = 1; i <= 10; i++) {
            after(10);
            for (int k = 0; k < 4; k++) {
                at[k] = a[k] + (b[k] - a[k]) * i / 10;
            }
            touch(MotionEvent.ACTION_MOVE, at);
        }
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), b);
        touch(MotionEvent.ACTION_UP, b[0], b[1]);
        after(400);
    }

    private void frames(int count) {
        for (int i = 0; i < count; i++) {
            after(20);
            glView.onDrawFrame(gl);
        }
    }

    /**
     * Lets the frame loop run until the condition holds or the time is up.
     */
    private static boolean within(long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && !condition.getAsBoolean()) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    private CameraPosition camera() {
        return map.getCameraPosition();
    }

    private LatLng at(float x, float y) {
        return map.getProjection().fromScreenLocation(new Point((int) x, (int) y));
    }

    @Test
    public void tapsAndLongPressesReachTheAppAsLatLngs() {
        List<LatLng> clicks = new ArrayList<>();
        List<LatLng> longClicks = new ArrayList<>();
        map.setOnMapClickListener(clicks::add);
        map.setOnMapLongClickListener(longClicks::add);
        LatLng under = at(100, 200);

        tap(100, 200);
        assertTrue("a tap is reported once no second tap can follow", clicks.isEmpty());
        after(400);
        assertEquals(1, clicks.size());
        assertEquals(under.latitude, clicks.get(0).latitude, 1e-5);
        assertEquals(under.longitude, clicks.get(0).longitude, 1e-5);

        touch(MotionEvent.ACTION_DOWN, 100, 200);
        after(800);
        touch(MotionEvent.ACTION_UP, 100, 200);
        after(400);
        assertEquals(1, longClicks.size());
        assertEquals(under.latitude, longClicks.get(0).latitude, 1e-5);
        assertEquals("a long press is no tap", 1, clicks.size());
    }

    @Test
    public void aDragMovesTheMapWithTheFingerAndAFlingCarriesItOn() {
        LatLng under = at(100, 400);
        drag(100, 400, 200, 0, 20);
        assertEquals(under.latitude, at(300, 400).latitude, 1e-4);
        assertEquals(under.longitude, at(300, 400).longitude, 1e-4);
        frames(40);
        assertTrue("the fling carries the map on past the finger", at(300, 400).longitude < under.longitude - 1e-3);
    }

    @Test
    public void aDoubleTapZoomsInWhereItIsAndItsDragZoomsWithOneFinger() {
        List<LatLng> clicks = new ArrayList<>();
        map.setOnMapClickListener(clicks::add);
        float zoom = camera().zoom;
        LatLng under = at(120, 300);
        tap(120, 300);
        after(100);
        tap(120, 300);
        after(400);
        assertEquals(zoom + 1, camera().zoom, 1e-3);
        assertEquals(under.longitude, at(120, 300).longitude, 1e-5);
        assertTrue(clicks.isEmpty());

        // second touch drags up: the map zooms in by the finger's height on the screen, no double tap
        zoom = camera().zoom;
        tap(240, 400);
        after(100);
        touch(MotionEvent.ACTION_DOWN, 240, 400);
        for (int y = 380; y >= 200; y -= 20) {
            after(10);
            touch(MotionEvent.ACTION_MOVE, 240, y);
        }
        touch(MotionEvent.ACTION_UP, 240, 200);
        after(400);
        assertEquals(zoom + Math.log(3) / Math.log(2), camera().zoom, 0.05);
    }

    @Test
    public void twoFingersPinchTurnTiltAndTapTheMap() {
        float zoom = camera().zoom;
        twoFingers(new float[] {190, 400, 290, 400}, new float[] {140, 400, 340, 400});
        assertEquals("spread to twice the span", zoom + 1, camera().zoom, 0.01);

        twoFingers(new float[] {190, 400, 290, 400}, new float[] {240, 350, 240, 450});
        assertEquals("turned a quarter clockwise", 270, camera().rotate, 0.5);

        twoFingers(new float[] {190, 400, 290, 400}, new float[] {190, 360, 290, 360});
        assertEquals("moved up 40 pixels", 10, camera().skew, 0.5);

        zoom = camera().zoom;
        touch(MotionEvent.ACTION_DOWN, 200, 400);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 400, 280, 400);
        after(80);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 400, 280, 400);
        touch(MotionEvent.ACTION_UP, 200, 400);
        after(400);
        assertEquals("a two-finger tap zooms out", zoom - 1, camera().zoom, 1e-3);
    }

    @Test
    public void cameraChangesLoadingTheCompassAndGesturesReachTheApp() throws InterruptedException {
        List<String> events = new ArrayList<>();
        map.setOnCameraChangeListener(new TencentMap.OnCameraChangeListener() {
            public void onCameraChange(CameraPosition position) {
                events.add("change");
            }

            public void onCameraChangeFinished(CameraPosition position) {
                events.add("finished " + Math.round(position.rotate));
            }
        });
        map.setOnMapLoadedCallback(() -> events.add("loaded"));
        map.setOnCompassClickedListener(() -> events.add("compass"));
        map.setGestureListener(new TencentMapGestureListener() {
            public boolean onDoubleTap(float x, float y) { return false; }
            public boolean onSingleTap(float x, float y) { return events.add("tap"); }
            public boolean onFling(float vx, float vy) { return false; }
            public boolean onScroll(float dx, float dy) { return false; }
            public boolean onLongPress(float x, float y) { return false; }
            public boolean onDown(float x, float y) { return false; }
            public boolean onUp(float x, float y) { return false; }
            public void onMapStable() { events.add("stable"); }
        });
        mapView.onResume();
        CameraParams turn = new CameraParams();
        turn.type = 12;
        turn.rotate = 90;
        map.moveCamera(new CameraUpdate(turn));
        assertTrue(within(3000, () -> events.contains("finished 90")));
        assertTrue(events.toString(), events.indexOf("change") < events.indexOf("finished 90"));
        assertEquals(1, events.stream().filter("loaded"::equals).count());
        assertTrue(events.contains("stable"));

        // the compass shows while the map is turned, below the padding; a tap on it turns the map north
        map.setMapPadding(50);
        events.clear();
        tap(20, 70);
        after(400);
        assertEquals(0, camera().rotate, 1e-3);
        assertTrue(events.contains("compass"));
        assertTrue(within(3000, () -> events.contains("finished 0")));
        assertEquals("loaded once", -1, events.indexOf("loaded"));

        events.clear();
        tap(20, 70);
        after(400);
        assertEquals("no compass on a map facing north", List.of("tap"), events);
    }
}
