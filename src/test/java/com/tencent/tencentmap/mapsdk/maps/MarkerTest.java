/*
 * Drives markers on a laid-out TestMap. add() places each marker at a screen point with a 40 by 40
 * icon and draws one frame. listen() appends map, marker, info-window and compass clicks to the
 * shared events list, and the tests compare that list after taps, long-press drags and an
 * animation. Screen points and LatLngs are converted both ways through the map's projection, so
 * positions are checked in pixels. TestMap's taps wait 400 ms after release, so each tap reaches
 * the listeners as one click.
 */
package com.tencent.tencentmap.mapsdk.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.view.View;
import android.widget.TextView;

import com.tencent.tencentmap.mapsdk.maps.model.Animation;
import com.tencent.tencentmap.mapsdk.maps.model.AnimationListener;
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions;
import com.tencent.tencentmap.mapsdk.maps.overlay.Animation2;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MarkerTest {
    /**
     * Built laid out (true) so the 480 by 800 surface size exists and the projection maps pixels;
     * a new instance per test gives each test its own map.
     */
    private final TestMap test = new TestMap(true);
    private final TencentMap map = test.map;
    /**
     * Listener events in arrival order; the assertions compare whole sequences, so order and
     * duplicates matter.
     */
    private final List<String> events = new ArrayList<>();

    @After
    public void close() {
        test.close();
    }

    /**
     * A marker with the 40 by 40 pixel test icon, standing on its point (the default anchor), drawn
     * once.
     */
    private Marker add(float x, float y, MarkerOptions options) {
        // The point comes from the screen position through the projection; one frame is drawn so
        // the new marker is on screen before a test taps it.
        Marker marker = map.addMarker(options.position(test.at(x, y)).icon(BitmapDescriptorFactory.fromAsset("compass.png")));
        test.frames(1);
        return marker;
    }

    private void listen() {
        map.setOnMapClickListener(p -> events.add("map"));
        map.setOnMarkerClickListener(m -> events.add("marker " + m.getTitle()));
        map.setOnInfoWindowClickListener(m -> events.add("window " + m.getTitle()));
        map.setOnCompassClickedListener(() -> events.add("compass"));
    }

    private String title() {
        // Id 1 is taken to be the title TextView of the info window on screen; findViewById
        // returns null and this throws if no such view is shown.
        return ((TextView) test.view.findViewById(1)).getText().toString();
    }

    @Test
    public void markersAreAddedChangedAndRemoved() {
        listen();
        // With the marker standing on its point, the icon of a marker at (100, 300) covers x 80 to
        // 120 and y 260 to 300.
        Marker first = add(100, 300, new MarkerOptions().title("a").alpha(0.8f).rotation(30));
        Marker second = add(300, 300, new MarkerOptions().title("b").is3D(true));
        assertEquals(0.8f, first.getAlpha(), 1e-6);
        assertEquals(30f, first.getRotation(), 1e-6);
        first.setAlpha(0.5f);
        // Each setter is read back through its getter, with no frame drawn in between.
        first.setRotation(45);
        first.setZIndex(2);
        assertEquals(0.5f, first.getAlpha(), 1e-6);
        assertEquals(45f, first.getRotation(), 1e-6);

        LatLng moved = test.at(200, 500);
        // The frame drawn after the move lets the next taps hit the marker at its new place.
        first.setPosition(moved);
        test.frames(1);
        assertEquals(moved.latitude, first.getPosition().latitude, 1e-6);
        // A tap at (200, 480) lies 20 px above the moved point (200, 500), inside the icon's y 460
        // to 500; (300, 280) hits the second marker the same way.
        test.tap(200, 480);
        test.tap(300, 280);
        assertEquals(List.of("marker a", "marker b"), events);

        // Removing one marker and hiding the other, then drawing a frame, leaves both places
        // empty, so the same taps reach the map listener.
        first.remove();
        second.setVisible(false);
        test.frames(1);
        events.clear();
        test.tap(200, 480);
        test.tap(300, 280);
        assertEquals("a removed and a hidden marker take no taps", List.of("map", "map"), events);
    }

    @Test
    public void aTapShowsTheInfoWindowWhoseTapReachesItsListener() {
        listen();
        add(240, 400, new MarkerOptions().title("Zoo").snippet("open"));
        // (240, 380) is inside the icon's y 360 to 400, so the marker click fires and its default
        // info window opens with the title.
        test.tap(240, 380);
        assertEquals(List.of("marker Zoo"), events);
        assertEquals("Zoo", title());
        // The window is drawn in a frame before it is tapped.
        test.frames(1);
        // y 355 is just above the icon's top at 360, so that tap lands on the window; y 390 is on
        // the icon again and counts as a marker click.
        test.tap(240, 355);
        test.tap(240, 390);
        assertEquals("the window stands above the marker", List.of("marker Zoo", "window Zoo", "marker Zoo"), events);

        // an adapter's own window is shown; where it has none, the default window is
        TextView own = new TextView(test.view.getContext());
        own.setText("own");
        // Returning null for "Park" makes the map fall back to its default window, whose title
        // TextView is read below; every other marker gets the adapter's own view.
        map.setInfoWindowAdapter(new TencentMap.InfoWindowAdapter() {
            public View getInfoWindow(Marker marker) {
                return marker.getTitle().equals("Park") ? null : own;
            }

            public View getInfoContents(Marker marker) {
                return null;
            }

            public View getInfoWindowPressState(Marker marker) {
                return null;
            }
        });
        // A window opened by showInfoWindow() adds no event; after(10) lets posted work run before
        // the title is read.
        add(100, 600, new MarkerOptions().title("Park")).showInfoWindow();
        TestMap.after(10);
        assertEquals("Park", title());
        // Tapping Zoo again now shows the adapter's own view, and that view must be attached to
        // the map view.
        test.tap(240, 380);
        assertTrue(test.view.indexOfChild(own) >= 0);
        assertEquals("a window shown by the app is no click", List.of("marker Zoo", "window Zoo", "marker Zoo", "marker Zoo"), events);
    }

    @Test
    public void aLongPressDragsADraggableMarker() {
        // Recorded so the test can prove a press on a marker is not also reported as a map long
        // press.
        map.setOnMapLongClickListener(p -> events.add("long"));
        map.setOnMarkerDragListener(new TencentMap.OnMarkerDragListener() {
            public void onMarkerDragStart(Marker marker) {
                events.add("start");
            }

            public void onMarkerDrag(Marker marker) {
                events.add("drag");
            }

            public void onMarkerDragEnd(Marker marker) {
                events.add("end");
            }
        });
        // Camera target taken before the drag, to show the drag moves the marker and not the map.
        LatLng center = map.getCameraPosition().target;
        Marker marker = add(240, 400, new MarkerOptions().draggable(true));
        // The finger goes down at (240, 390) inside the icon, holds for 800 ms to make a long
        // press, then makes five moves of (20, 20) 10 ms apart and lifts: one start, five drags,
        // one end.
        test.drag(240, 390, 100, 100, 5, 800);
        assertEquals(List.of("start", "drag", "drag", "drag", "drag", "drag", "end"), events);
        test.frames(1);
        // The marker's point ends where the finger lifted, (340, 490), not at its own point moved
        // by the finger's (100, 100), which would give (340, 500).
        assertEquals(new Point(340, 490), test.on(marker.getPosition()));
        assertEquals("the map stays", center.longitude, map.getCameraPosition().target.longitude, 1e-9);

        events.clear();
        // A marker that is no longer draggable swallows the same press: no drag events, no map
        // long press, and it stays put.
        marker.setDraggable(false);
        test.drag(340, 480, 50, 0, 5, 800);
        assertEquals("a marker held is no map long press", List.of(), events);
        assertEquals(new Point(340, 490), test.on(marker.getPosition()));
    }

    @Test
    public void anAnimationMovesAndFadesTheMarker() {
        // The start and end points of the move, taken from screen pixels before the marker is
        // added.
        LatLng start = test.at(100, 100);
        LatLng end = test.at(300, 500);
        Marker marker = add(100, 100, new MarkerOptions());
        Animation animation = new Animation();
        // apply(f) is fed the animation's progress f; alpha goes 1 - f/2, so f = 1 leaves 0.5.
        // Position is handed to onMove in microdegrees (degrees times 1e6, truncated to int),
        // linearly interpolated between start and end.
        animation.glAnimation = new Animation2() {
            @Override
            protected void apply(float f) {
                updater.onAlpha(1 - f / 2);
                updater.onMove((int) ((start.latitude + (end.latitude - start.latitude) * f) * 1e6),
                        (int) ((start.longitude + (end.longitude - start.longitude) * f) * 1e6));
            }
        };
        marker.setAnimation(animation);
        marker.setAnimationListener(new AnimationListener() {
            public void onAnimationStart() {
                events.add("start");
            }

            public void onAnimationEnd() {
                events.add("end");
            }
        });
        // startAnimation() must return true for the listener's start event to be expected.
        assertTrue(marker.startAnimation());
        // 40 frames advance the looper by 40 x 20 = 800 ms, which the test relies on to cover the
        // whole animation.
        test.frames(40);
        assertEquals(List.of("start", "end"), events);
        // Truncating to whole microdegrees moves the point by far less than a pixel at this zoom,
        // so it projects back to exactly (300, 500).
        assertEquals(new Point(300, 500), test.on(marker.getPosition()));
        assertEquals(0.5f, marker.getAlpha(), 1e-6);
        assertNotNull(marker.getPosition());
    }
}
