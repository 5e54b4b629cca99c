/*
 * Counts and inspects the GL calls of single frames drawn through test.glView and logged by
 * test.recorder, and checks how UI settings, the map type, the screenshot request and the location
 * layer change them. draws() compares a frame's glDrawArrays count with the plain map's, so an
 * extra control or layer shows as one draw more or fewer. Camera turns go through type 12 updates
 * in turn().
 */
package com.tencent.tencentmap.mapsdk.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.location.Location;

import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.overlay.CameraParams;
import com.tencent.tencentmap.mapsdk.maps.overlay.MapUtils;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What the map draws over itself and the app switches: compass, logo, scale bar, gestures, map
 * type, the screenshot and the my-location layer. A frame's textured quads and shapes are its
 * glDrawArrays calls.
 */
@RunWith(RobolectricTestRunner.class)
public class MapUiTest {
    private final TestMap test = new TestMap(true);
    private final TencentMap map = test.map;

    @After
    public void close() {
        // The type goes back to 1 before closing because the satellite test reads it through the
        // static MapUtils.getUrlSuffix().
        map.setMapType(1);
        test.close();
    }

    /**
     * The GL calls of one frame.
     */
    private List<String> frame() {
        // Clearing first leaves only this frame's calls in the list; the copy keeps later frames
        // from changing the returned one.
        test.recorder.calls.clear();
        test.glView.onDrawFrame(test.gl);
        return new ArrayList<>(test.recorder.calls);
    }

    private int draws() {
        return (int) frame().stream().filter("glDrawArrays"::equals).count();
    }

    private void turn(float rotate, float skew) {
        CameraParams turn = new CameraParams();
        turn.type = 12;
        turn.rotate = rotate;
        turn.skew = skew;
        map.moveCamera(new CameraUpdate(turn));
    }

    @Test
    public void theCompassShowsOnlyWhileTheMapIsTurnedOrTilted() {
        int plain = draws();
        assertFalse("hidden at north", frame().contains("glRotatef"));
        // Tilting alone adds one draw, so the compass shows for skew as well as rotation;
        // glRotatef appears once the map is also turned.
        turn(0, 30);
        assertEquals(plain + 1, draws());
        turn(45, 30);
        assertTrue(frame().contains("glRotatef"));

        map.getUiSettings().setCompassEnabled(false);
        assertFalse(map.getUiSettings().isCompassEnabled());
        assertEquals(plain, draws());
        // With the compass off, a tap at (20, 20) leaves the 45-degree turn in place.
        test.tap(20, 20);
        assertEquals("no compass to tap", 45, map.getCameraPosition().rotate, 1e-3);
    }

    @Test
    public void uiSettingsSwitchTheLogoScaleBarAndGesturesAndTheMapType() {
        UiSettings ui = map.getUiSettings();
        int plain = draws();
        // The logo and the scale bar each account for one draw.
        ui.setLogoEnabled(false);
        assertEquals(plain - 1, draws());
        ui.setScaleControlsEnabled(false);
        assertFalse(ui.isScaleControlsEnabled());
        assertEquals(plain - 2, draws());

        ui.setScrollGesturesEnabled(false);
        LatLng center = map.getCameraPosition().target;
        // With scrolling off, the drag that later moves the map must leave the longitude unchanged
        // to 1e-9.
        test.drag(100, 400, 200, 0, 20, 0);
        assertEquals(center.longitude, map.getCameraPosition().target.longitude, 1e-9);

        map.setMapType(2);
        assertEquals(2, map.getMapType());
        assertTrue(MapUtils.getUrlSuffix().endsWith("type=satellite"));

        // reset turns scrolling, the scale bar and the compass back on and restores the plain draw
        // count, so the same drag then moves the map west.
        ui.reset();
        assertTrue(ui.isScrollGesturesEnabled() && ui.isScaleControlsEnabled() && ui.isCompassEnabled());
        assertEquals(plain, draws());
        test.drag(100, 400, 200, 0, 20, 0);
        assertTrue(map.getCameraPosition().target.longitude < center.longitude);
    }

    @Test
    public void aScreenShotIsTheNextFrameOnce() {
        List<Bitmap> shots = new ArrayList<>();
        map.requestScreenShot(shots::add, Bitmap.Config.ARGB_8888);
        // The GPU's first pixel, bottom left, is red (bytes R, G, B, A).
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (proxy, method, args) -> {
            // Every call goes on to test.gl; only glReadPixels is altered, writing the red pixel
            // into index 0 of its pixel buffer, args[6].
            if (method.getName().equals("glReadPixels")) {
                ((IntBuffer) args[6]).put(0, 0xff0000ff);
            }
            return method.invoke(test.gl, args);
        });
        test.glView.onDrawFrame(gl);
        // Two frames yield one bitmap, so the request is served by one frame only; after(0) lets
        // the callback run before counting.
        test.glView.onDrawFrame(gl);
        TestMap.after(0);
        assertEquals(1, shots.size());
        Bitmap shot = shots.get(0);
        assertEquals(480, shot.getWidth());
        assertEquals(800, shot.getHeight());
        assertEquals(Bitmap.Config.ARGB_8888, shot.getConfig());
        // GL rows start at the bottom, so the first pixel read lands at (0, 799), as opaque red in
        // ARGB; the top left must stay 0.
        assertEquals(0xffff0000, shot.getPixel(0, 799));
        assertEquals(0, shot.getPixel(0, 0));
    }

    @Test
    public void eachFixOfTheLocationSourceIsShownUntilTheLayerIsSwitchedOff() {
        List<String> source = new ArrayList<>();
        List<LocationSource.OnLocationChangedListener> listener = new ArrayList<>();
        map.setLocationSource(new LocationSource() {
            public void activate(OnLocationChangedListener l) {
                source.add("activate");
                listener.add(l);
            }

            public void deactivate() {
                source.add("deactivate");
            }
        });
        List<Location> changes = new ArrayList<>();
        map.setOnMyLocationChangeListener(changes::add);
        int plain = draws();
        // Enabling activates the source and keeps its listener; there is no location until the
        // first one arrives.
        map.setMyLocationEnabled(true);
        assertTrue(map.isMyLocationEnabled());
        assertNull(map.getMyLocation());

        Location fix = new Location("gps");
        fix.setLatitude(39.91);
        fix.setLongitude(116.40);
        fix.setAccuracy(300);
        // The location is stored, passed once to the change listener, and adds three draws.
        listener.get(0).onLocationChanged(fix);
        assertEquals(39.91, map.getMyLocation().getLatitude(), 1e-9);
        assertEquals(List.of(fix), changes);
        assertEquals("the marker and the accuracy circle's fill and edge", plain + 3, draws());

        // The source sees two activations before the one deactivation, the layer's draws go away,
        // and enabling again has no effect because the source is dropped.
        map.setMyLocationEnabled(false);
        assertEquals(List.of("activate", "activate", "deactivate"), source);
        assertFalse(map.isMyLocationEnabled());
        assertEquals(plain, draws());
        map.setMyLocationEnabled(true);
        assertFalse("the source is forgotten", map.isMyLocationEnabled());
    }
}
