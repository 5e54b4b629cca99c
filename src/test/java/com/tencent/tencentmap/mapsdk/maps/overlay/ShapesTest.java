/*
 * Draws polylines, polygons and circles through the map of a MapView on a recording GL, wrapped in
 * a proxy that notes each glDrawArrays as "mode:count", and taps them with hand-built touch
 * events. open() creates and sizes the 480 by 800 surface, then keeps the empty map's draws in ui.
 * shapeDraws() draws one frame and removes those entries, so each test sees only its own shapes'
 * draws. Taps go to the GL view directly and wait 400 ms after release so they count as single
 * taps.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.tencent.tencentmap.mapsdk.maps.MapView;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.engine.CircleController;
import com.tencent.tencentmap.mapsdk.maps.engine.MapCircleDelegate;
import com.tencent.tencentmap.mapsdk.maps.model.Circle;
import com.tencent.tencentmap.mapsdk.maps.model.CircleOptions;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Polygon;
import com.tencent.tencentmap.mapsdk.maps.model.PolygonOptions;
import com.tencent.tencentmap.mapsdk.maps.model.Polyline;
import com.tencent.tencentmap.mapsdk.maps.model.PolylineOptions;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.RecordingGL;

/**
 * Polylines, polygons and circles added through the map an app gets from its MapView, drawn in
 * frames on the GL stand-in (480 x 800, the map centred on its start point) and tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class ShapesTest {
    /**
     * The map's start point, which is at the screen centre (240, 400) on this surface.
     */
    private static final double LAT = 39.908692;
    private static final double LNG = 116.397477;

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final RecordingGL recorder = new RecordingGL();
    /**
     * Filled by the GL proxy on each glDrawArrays and cleared at the start of every shapeDraws().
     */
    private final List<String> draws = new ArrayList<String>();
    /**
     * Null until open()'s own shapeDraws() call, so that first call removes nothing and becomes
     * the baseline.
     */
    private List<String> ui;
    private GL10 gl;
    private MapView mapView;
    private OverlayMapView glView;
    private TencentMap map;

    @Before
    public void open() {
        mapView = new MapView(activity);
        activity.setContentView(mapView);
        shadowOf(Looper.getMainLooper()).idle();
        glView = (OverlayMapView) mapView.getChildAt(0);
        GL10 recording = recorder.gl();
        // Every GL call is forwarded to the recording GL; for glDrawArrays(mode, first, count),
        // args[0] is the mode and args[2] the vertex count.
        gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (proxy, method, args) -> {
            if (method.getName().equals("glDrawArrays")) {
                draws.add(draw((Integer) args[0], (Integer) args[2]));
            }
            return method.invoke(recording, args);
        });
        glView.onSurfaceCreated(gl, null);
        glView.onSurfaceChanged(gl, 480, 800);
        map = mapView.getMap();
        // Baseline taken with no shapes added: logo and control draws only.
        ui = shapeDraws();
    }

    @After
    public void close() {
        mapView.onDestroy();
    }

    private static String draw(int mode, int count) {
        return mode + ":" + count;
    }

    /**
     * The draws (mode:vertices) of one frame, less those of the empty map's logo and controls.
     */
    private List<String> shapeDraws() {
        draws.clear();
        // Exactly one frame per call, so the list holds that frame's draws alone.
        glView.onDrawFrame(gl);
        List<String> shapes = new ArrayList<String>(draws);
        if (ui != null) {
            // removeAll drops every entry equal to one in the baseline, leaving the shapes' draws.
            shapes.removeAll(ui);
        }
        return shapes;
    }

    /**
     * A tap on the map view, and the wait after it for no second tap.
     */
    private void tap(float x, float y) {
        long down = SystemClock.uptimeMillis();
        // Down and up share the down time; the 50 ms of looper time between them keeps the press
        // short of a long press.
        glView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        glView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void polylineDrawsAndIsTappedOnItsLineOnly() {
        List<Object[]> clicks = new ArrayList<Object[]>();
        map.setOnPolylineClickListener((line, point) -> clicks.add(new Object[] {line, point}));
        // A horizontal line at the start latitude from 116.3 to 116.5 passes through the screen
        // centre.
        Polyline line = map.addPolyline(new PolylineOptions().add(new LatLng(LAT, 116.3), new LatLng(LAT, 116.5)).color(0xffff0000).width(8));
        line.setColors(new int[] {2, 4}, new int[] {0, 1});
        // A frame is drawn so the line is on screen before it is tapped.
        shapeDraws();

        // A tap at the centre hits the line; the reported point lies at the start longitude to
        // 1e-3.
        tap(240, 400);
        assertEquals(1, clicks.size());
        assertEquals(line, clicks.get(0)[0]);
        assertEquals(LNG, ((LatLng) clicks.get(0)[1]).longitude, 1e-3);
        // 100 px above the line is a miss, so the count stays at 1.
        tap(240, 300);
        assertEquals(1, clicks.size());

        // Now vertical through the start longitude from 39.8 to 40.0, so (240, 300) lies on it and
        // the tap counts.
        line.setPoints(Arrays.asList(new LatLng(39.8, LNG), new LatLng(40.0, LNG)));
        tap(240, 300);
        assertEquals(2, clicks.size());
        // Hidden, the line takes no tap; shown again it does, and once removed it never does.
        line.setVisible(false);
        tap(240, 300);
        assertEquals(2, clicks.size());
        line.setVisible(true);
        tap(240, 300);
        assertEquals(3, clicks.size());
        line.remove();
        tap(240, 300);
        assertEquals(3, clicks.size());
    }

    @Test
    public void aPolylineWhosePointsAreClearedTakesNoTap() {
        List<Polyline> clicks = new ArrayList<Polyline>();
        map.setOnPolylineClickListener((line, point) -> clicks.add(line));
        Polyline line = map.addPolyline(new PolylineOptions().add(new LatLng(LAT, 116.3), new LatLng(LAT, 116.5)).width(8));
        // With no points left, a tap where the line was reaches no listener.
        line.setPoints(new ArrayList<LatLng>());
        tap(240, 400);
        assertEquals(Collections.emptyList(), clicks);
    }

    @Test
    public void polygonIsFilledAndOutlinedOnceItHasThreeCorners() {
        // Two corners make no polygon: nothing is drawn.
        Polygon polygon = map.addPolygon(new PolygonOptions().add(new LatLng(39.9, 116.39), new LatLng(39.92, 116.40)));
        assertEquals(Collections.emptyList(), shapeDraws());

        // A dart: four corners, one of them inward, cut into two triangles.
        polygon.setPoints(Arrays.asList(new LatLng(39.9, 116.39), new LatLng(39.92, 116.40), new LatLng(39.9, 116.41), new LatLng(39.91, 116.40)));
        // Two triangles give 6 triangle vertices, and the outline loop has one vertex per corner:
        // 4.
        assertEquals(Arrays.asList(draw(GL10.GL_TRIANGLES, 6), draw(GL10.GL_LINE_LOOP, 4)), shapeDraws());
        polygon.setVisible(false);
        assertEquals(Collections.emptyList(), shapeDraws());
        polygon.setVisible(true);
        polygon.remove();
        assertEquals(Collections.emptyList(), shapeDraws());
    }

    @Test
    public void aPolygonCutToTwoCornersIsNoLongerDrawn() {
        Polygon polygon = map.addPolygon(new PolygonOptions().add(new LatLng(39.9, 116.39), new LatLng(39.92, 116.40), new LatLng(39.9, 116.41)));
        // Three corners give one triangle (3 vertices) and a loop of 3.
        assertEquals(Arrays.asList(draw(GL10.GL_TRIANGLES, 3), draw(GL10.GL_LINE_LOOP, 3)), shapeDraws());
        polygon.setPoints(Arrays.asList(new LatLng(39.9, 116.39), new LatLng(39.92, 116.40)));
        assertEquals(Collections.emptyList(), shapeDraws());
    }

    @Test
    public void circleIsDrawnAtItsRadiusAndNotAtZero() {
        // At radius 0 no draw is made.
        Circle circle = map.addCircle(new CircleOptions().center(new LatLng(LAT, LNG)).radius(0).fillColor(0x4000ff00));
        assertEquals(Collections.emptyList(), shapeDraws());

        circle.setRadius(500);
        // At 500 m the fill fan has 62 vertices and the outline loop 60.
        assertEquals(Arrays.asList(draw(GL10.GL_TRIANGLE_FAN, 62), draw(GL10.GL_LINE_LOOP, 60)), shapeDraws());
        // Hiding and removing both leave no draw.
        circle.setVisible(false);
        assertEquals(Collections.emptyList(), shapeDraws());
        circle.setVisible(true);
        circle.remove();
        assertEquals(Collections.emptyList(), shapeDraws());
    }

    @Test
    public void circlesAreClearedAndAReleasedDelegateIgnoresCalls() {
        // A delegate and controller built straight on the GL view, not through the map, still draw
        // in its frames.
        MapCircleDelegate delegate = new MapCircleDelegate(glView);
        CircleController circles = new CircleController(delegate);
        circles.addCircle(new CircleOptions().center(new LatLng(LAT, LNG)).radius(500));
        circles.addCircle(new CircleOptions().center(new LatLng(LAT, 116.4)).radius(300));
        // Two circles, each one fan and one loop, make 4 draws.
        assertEquals(4, shapeDraws().size());
        circles.clearCircles();
        assertEquals(Collections.emptyList(), shapeDraws());

        // Releasing twice and clearing after release must run without throwing; the test needs no
        // assertion for that.
        delegate.release();
        delegate.release();
        circles.clearCircles();
    }
}
