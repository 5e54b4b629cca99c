/*
 * Exercises a MapView inside a Robolectric activity. open() builds the view and attaches it.
 * surface() takes the view's first child as the GL view and drives it through surface creation, a
 * 480 by 800 size and one frame on a recording GL. close() pauses and destroys whatever open()
 * built. The tests check the start camera and the config files that appear in MapConfigStore's
 * directory, that a config file already there is kept, and that the loaded callback fires only
 * after the view is resumed.
 */
package com.tencent.tencentmap.mapsdk.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.tencent.tencentmap.mapsdk.maps.overlay.MapConfigStore;
import com.tencent.tencentmap.mapsdk.maps.overlay.OverlayMapView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.RecordingGL;

@RunWith(RobolectricTestRunner.class)
public class MapViewTest {
    /**
     * setup() takes the activity through create, start and resume; JUnit makes a new test instance
     * per test, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Set only by open(), so close() can tell whether a test built a view at all.
     */
    private MapView mapView;

    private MapView open() {
        mapView = new MapView(activity);
        activity.setContentView(mapView);
        // Queued main-thread work runs only when the looper is idled, so anything the view posted
        // while attaching has run before the test reads its state or files.
        shadowOf(Looper.getMainLooper()).idle();
        return mapView;
    }

    private File configFile(String name) {
        // Resolved in the config directory MapConfigStore reports for this activity, which is
        // where the tests expect the view's config files.
        return new File(MapConfigStore.getInstance(activity).getConfigDir(), name);
    }

    private static GL10 surface(MapView view, RecordingGL recorder) {
        GL10 gl = recorder.gl();
        // The cast assumes the GL view is child 0 of the MapView; any other first child fails here
        // with a ClassCastException.
        OverlayMapView glView = (OverlayMapView) view.getChildAt(0);
        // The calls follow the GL thread's order: surface created, then sized, then one frame
        // drawn.
        glView.onSurfaceCreated(gl, null);
        glView.onSurfaceChanged(gl, 480, 800);
        glView.onDrawFrame(gl);
        return gl;
    }

    /**
     * True when the map reports itself loaded within the time: the camera has come to rest.
     */
    private static boolean loadedWithin(AtomicBoolean loaded, long millis) throws InterruptedException {
        // Wall-clock deadline; each pass gives other threads 20 ms of real time and idles the
        // looper so posted callbacks can set the flag, so 800 ms allows about 40 passes.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && !loaded.get()) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Read once more after the loop, so a flag set during the last pass still counts.
        return loaded.get();
    }

    @After
    public void close() {
        if (mapView != null) {
            mapView.onPause();
            mapView.onDestroy();
        }
    }

    @Test
    public void startsWithItsConfigAndDrawsFrames() throws IOException {
        // Deleted first, so the file read below is the one this view wrote at start and not one
        // left by an earlier test.
        configFile("mapconfig.dat").delete();
        MapView view = open();
        view.onResume();
        RecordingGL recorder = new RecordingGL();
        // surface() has already drawn one frame and the next line draws a second; the recorder
        // keeps calls from both, so each assertion below is met by a call in either frame.
        GL10 gl = surface(view, recorder);
        ((OverlayMapView) view.getChildAt(0)).onDrawFrame(gl);

        CameraPosition position = view.getMap().getCameraPosition();
        // The start camera is checked to 1e-6 degrees and zoom 11 to 1e-3.
        assertEquals(39.908692, position.target.latitude, 1e-6);
        assertEquals(116.397477, position.target.longitude, 1e-6);
        assertEquals(11f, position.zoom, 1e-3);
        // the logo, sized when the view was laid out, is drawn as a textured quad
        assertTrue(recorder.called("glGenTextures"));
        assertTrue(recorder.called("glDrawArrays"));
        // The copy is read as UTF-8 and passed as the assertion message, so a failure prints what
        // was written.
        String copied = new String(Files.readAllBytes(configFile("mapconfig.dat").toPath()), StandardCharsets.UTF_8);
        assertTrue(copied, copied.contains("placeholder"));
        assertTrue(configFile("rttcfg.dat").exists());
    }

    @Test
    public void keepsConfigFilesAlreadyThere() throws IOException {
        // The directory may not exist before any view has run, so it is made before the file is
        // written.
        configFile("mapconfig.dat").getParentFile().mkdirs();
        Files.write(configFile("mapconfig.dat").toPath(), "updated".getBytes(StandardCharsets.UTF_8));
        open();
        // Opening must leave the existing content exactly as written.
        assertEquals("updated", new String(Files.readAllBytes(configFile("mapconfig.dat").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void reportsTheMapLoadedOnlyWhileResumed() throws InterruptedException {
        MapView view = open();
        AtomicBoolean loaded = new AtomicBoolean();
        // Registered before the first resume, so no load report can be missed.
        view.getMap().setOnMapLoadedCallback(() -> loaded.set(true));
        view.onResume();
        // Resumed and paused again before the surface exists, so the frame drawn by surface()
        // happens while paused and must not report a load within 800 ms.
        view.onPause();
        surface(view, new RecordingGL());
        assertFalse(loadedWithin(loaded, 800));
        view.onResume();
        // Only after the second resume may the callback fire, allowed up to 3000 ms.
        assertTrue(loadedWithin(loaded, 3000));
    }
}
