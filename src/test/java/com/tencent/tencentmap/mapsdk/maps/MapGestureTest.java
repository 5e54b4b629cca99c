/*
 * Feeds touch sequences to a TestMap and checks the camera and the app's listeners. Gestures are
 * built from test.touch calls separated by TestMap.after pauses; doubleTapAt leaves its second
 * touch down so a test can lift it or drag it, and twoFingers moves two pointers in steps.
 * Positions are checked by asking test.at which LatLng lies under a screen point before and after.
 */
package com.tencent.tencentmap.mapsdk.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.TencentMapGestureListener;
import com.tencent.tencentmap.mapsdk.maps.overlay.CameraParams;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapGestureTest {
    /**
     * Pointer index 1 placed in the action's index bits, ORed with ACTION_POINTER_DOWN or
     * ACTION_POINTER_UP to address the second finger.
     */
    private static final int SECOND = MotionEvent.ACTION_POINTER_INDEX_MASK & (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    private final TestMap test = new TestMap(true);
    private final TencentMap map = test.map;

    @After
    public void close() {
        test.close();
    }

    private CameraPosition camera() {
        return map.getCameraPosition();
    }

    private void doubleTapAt(float x, float y) {
        // Down, up, then a second down 100 ms later with no closing up: callers add the up for a
        // plain double tap or move the finger first for a one-finger zoom.
        test.touch(MotionEvent.ACTION_DOWN, x, y);
        test.touch(MotionEvent.ACTION_UP, x, y);
        TestMap.after(100);
        test.touch(MotionEvent.ACTION_DOWN, x, y);
    }

    /**
     * Two fingers from a to b, each given as x0, y0, x1, y1, in ten steps.
     */
    private void twoFingers(float[] a, float[] b) {
        test.touch(MotionEvent.ACTION_DOWN, a[0], a[1]);
        test.touch(MotionEvent.ACTION_POINTER_DOWN | SECOND, a);
        float[] at = a.clone();
        for (int i = 1; i <= 10; i++) {
            TestMap.after(10);
            for (int k = 0; k < 4; k++) {
                // Step i puts each coordinate i tenths of the way from a to b; for a = {190, 400,
                // 290, 400} and b = {140, 400, 340, 400}, step 5 gives {165, 400, 315, 400}.
                at[k] = a[k] + (b[k] - a[k]) * i / 10;
            }
            test.touch(MotionEvent.ACTION_MOVE, at);
        }
        test.touch(MotionEvent.ACTION_POINTER_UP | SECOND, b);
        test.touch(MotionEvent.ACTION_UP, b[0], b[1]);
        // The two ups and the 400 ms wait end the gesture before the camera is read.
        TestMap.after(400);
    }

    @Test
    public void tapsAndLongPressesReachTheAppAsLatLngs() {
        List<LatLng> clicks = new ArrayList<>();
        List<LatLng> longClicks = new ArrayList<>();
        map.setOnMapClickListener(clicks::add);
        map.setOnMapLongClickListener(longClicks::add);
        // Read before touching, so the click must report the same position the point showed
        // beforehand.
        LatLng under = test.at(100, 200);

        test.tap(100, 200);
        assertEquals(1, clicks.size());
        assertEquals(under.latitude, clicks.get(0).latitude, 1e-5);
        assertEquals(under.longitude, clicks.get(0).longitude, 1e-5);

        // A drag with no offset is reported to the long-click listener at the same LatLng and adds
        // nothing to clicks.
        test.drag(100, 200, 0, 0, 0, 800);
        TestMap.after(400);
        assertEquals(1, longClicks.size());
        assertEquals(under.latitude, longClicks.get(0).latitude, 1e-5);
        assertEquals("a long press is no tap", 1, clicks.size());
    }

    @Test
    public void aDragMovesTheMapWithTheFingerAndAFlingCarriesItOn() {
        LatLng under = test.at(100, 400);
        // Dragging 200 pixels right keeps the ground from under (100, 400) under the finger at
        // (300, 400); 40 more frames let the fling carry the map on, so that point then shows
        // ground further west.
        test.drag(100, 400, 200, 0, 20, 0);
        assertEquals(under.latitude, test.at(300, 400).latitude, 1e-4);
        assertEquals(under.longitude, test.at(300, 400).longitude, 1e-4);
        test.frames(40);
        assertTrue("the fling carries the map on past the finger", test.at(300, 400).longitude < under.longitude - 1e-3);
    }

    @Test
    public void aDoubleTapZoomsInWhereItIsAndItsDragZoomsWithOneFinger() {
        List<LatLng> clicks = new ArrayList<>();
        map.setOnMapClickListener(clicks::add);
        float zoom = camera().zoom;
        LatLng under = test.at(120, 300);
        // The double tap raises the zoom by one without moving the longitude under the tap point,
        // and delivers no click.
        doubleTapAt(120, 300);
        test.touch(MotionEvent.ACTION_UP, 120, 300);
        TestMap.after(400);
        assertEquals(zoom + 1, camera().zoom, 1e-3);
        assertEquals(under.longitude, test.at(120, 300).longitude, 1e-5);
        assertTrue(clicks.isEmpty());

        // the second touch drags up: the map zooms in by the finger's height on the screen, no double tap
        zoom = camera().zoom;
        doubleTapAt(240, 400);
        for (int y = 380; y >= 200; y -= 20) {
            TestMap.after(10);
            test.touch(MotionEvent.ACTION_MOVE, 240, y);
        }
        test.touch(MotionEvent.ACTION_UP, 240, 200);
        TestMap.after(400);
        // log2 3 ≈ 1.585, so moving the second touch up 200 pixels, from 400 to 200, must triple
        // the scale, within 0.05 levels.
        assertEquals(zoom + Math.log(3) / Math.log(2), camera().zoom, 0.05);
    }

    @Test
    public void twoFingersPinchTurnTiltAndTapTheMap() {
        float zoom = camera().zoom;
        // The fingers go from 100 pixels apart to 200, doubling the span, so the zoom rises by
        // log2 2 = 1.
        twoFingers(new float[] {190, 400, 290, 400}, new float[] {140, 400, 340, 400});
        assertEquals("spread to twice the span", zoom + 1, camera().zoom, 0.01);

        // The pair turns from a horizontal line to a vertical one about the same centre, (240,
        // 400), and rotate must then read 270.
        twoFingers(new float[] {190, 400, 290, 400}, new float[] {240, 350, 240, 450});
        assertEquals("turned a quarter clockwise", 270, camera().rotate, 0.5);

        // Both fingers move up 40 pixels with span and angle unchanged; the test expects 10
        // degrees of skew.
        twoFingers(new float[] {190, 400, 290, 400}, new float[] {190, 360, 290, 360});
        assertEquals("moved up 40 pixels", 10, camera().skew, 0.5);

        zoom = camera().zoom;
        // Both fingers down for 80 ms without moving, then up, counts as a two-finger tap.
        test.touch(MotionEvent.ACTION_DOWN, 200, 400);
        test.touch(MotionEvent.ACTION_POINTER_DOWN | SECOND, 200, 400, 280, 400);
        TestMap.after(80);
        test.touch(MotionEvent.ACTION_POINTER_UP | SECOND, 200, 400, 280, 400);
        test.touch(MotionEvent.ACTION_UP, 200, 400);
        TestMap.after(400);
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
            // events.add returns true, so the listener reports the tap as handled.
            public boolean onSingleTap(float x, float y) { return events.add("tap"); }
            public boolean onFling(float vx, float vy) { return false; }
            public boolean onScroll(float dx, float dy) { return false; }
            public boolean onLongPress(float x, float y) { return false; }
            public boolean onDown(float x, float y) { return false; }
            public boolean onUp(float x, float y) { return false; }
            public void onMapStable() { events.add("stable"); }
        });
        test.view.onResume();
        CameraParams turn = new CameraParams();
        turn.type = 12;
        turn.rotate = 90;
        map.moveCamera(new CameraUpdate(turn));
        // The finish is awaited through TestMap.within rather than read right after moveCamera;
        // only the first change must come before it.
        assertTrue(TestMap.within(3000, () -> events.contains("finished 90")));
        assertTrue(events.toString(), events.indexOf("change") < events.indexOf("finished 90"));
        assertEquals(1, events.stream().filter("loaded"::equals).count());
        assertTrue(events.contains("stable"));

        // the compass shows while the map is turned, below the padding; a tap on it turns the map north
        map.setMapPadding(50);
        events.clear();
        // With the map at 90 degrees and a padding of 50, (20, 70) hits the compass: rotate is 0
        // as soon as tap returns, the compass listener fires, and a finish at 0 follows without a
        // second loaded.
        test.tap(20, 70);
        assertEquals(0, camera().rotate, 1e-3);
        assertTrue(events.contains("compass"));
        assertTrue(TestMap.within(3000, () -> events.contains("finished 0")));
        assertEquals("loaded once", -1, events.indexOf("loaded"));

        events.clear();
        // Facing north the compass is hidden, so the same tap reaches only onSingleTap, with no
        // camera events.
        test.tap(20, 70);
        assertEquals("no compass on a map facing north", List.of("tap"), events);
    }
}
