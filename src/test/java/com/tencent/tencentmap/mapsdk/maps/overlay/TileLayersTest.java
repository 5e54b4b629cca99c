/*
 * Checks that the heat map and the world tile overlay produce tiles off the draw thread, store
 * them as files, and draw them as textures. Each test builds a MapView in a Robolectric activity
 * and drives its GL view's frame callbacks by hand on a RecordingGL. Each frame's glDrawArrays and
 * glGenTextures calls are counted from the recorded call names. The bare map's own draws are taken
 * once in open and subtracted afterwards, so drawn holds only the overlay's share and goes
 * negative when the logo is dropped. framesUntil keeps drawing frames until a condition holds,
 * because tiles arrive from background work.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import com.tencent.tencentmap.mapsdk.maps.MapView;
import com.tencent.tencentmap.mapsdk.maps.model.HeatDataNode;
import com.tencent.tencentmap.mapsdk.maps.model.HeatOverlay;
import com.tencent.tencentmap.mapsdk.maps.model.HeatOverlayOptions;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.DoubleAccumulator;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import standin.RecordingGL;
import standin.StandInServer;
import standin.WorldTileHost;

/**
 * The heat map and the world tile overlay: tiles worked out or fetched off the draw thread,
 * cached on the app's storage and drawn as textures in frames on the GL stand-in (480 x 800).
 */
@RunWith(RobolectricTestRunner.class)
public class TileLayersTest {
    /**
     * A point the tests treat as inside China, in degrees. The camera takes integer microdegrees,
     * so the tests multiply by 1e6 and truncate.
     */
    private static final double LAT = 39.908692;
    private static final double LNG = 116.397477;

    /**
     * Built in a field initialiser, so JUnit's fresh instance per test gives every test its own
     * activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Appends the name of every GL call to calls; tileDraws clears that list before each frame, so
     * it only ever holds one frame.
     */
    private final RecordingGL recorder = new RecordingGL();
    private MapView mapView;
    private OverlayMapView glView;
    private GL10 gl;
    /**
     * The glDrawArrays count of one frame of the bare map, taken in open before any overlay
     * exists; every later frame's count has it subtracted.
     */
    private int uiDraws;
    /**
     * The overlay draws of the most recent frame. Conditions passed to framesUntil read this
     * field, so it only changes when tileDraws runs.
     */
    private int drawn;
    /**
     * A running total of glGenTextures over every frame drawn in the test. It is never reset, so
     * tests compare it with a snapshot taken earlier.
     */
    private int textures;

    @Before
    public void open() {
        // Marks external storage as mounted before the view is built, since the heat tiles are
        // expected in a directory under it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mapView = new MapView(activity);
        activity.setContentView(mapView);
        // Runs pending main-thread work so that the MapView's child exists before getChildAt(0)
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        glView = (OverlayMapView) mapView.getChildAt(0);
        gl = recorder.gl();
        // The surface callbacks are called by hand with a 480 x 800 size, so frames can be drawn
        // on the test thread with no GL thread running.
        glView.onSurfaceCreated(gl, null);
        glView.onSurfaceChanged(gl, 480, 800);
        // uiDraws is still 0 at this point, so tileDraws returns the full draw count of the bare
        // map, and that count becomes the baseline.
        uiDraws = tileDraws();
    }

    @After
    public void close() {
        mapView.onDestroy();
    }

    /**
     * The draws of one frame beyond those of the bare map's logo and controls.
     */
    private int tileDraws() {
        recorder.calls.clear();
        glView.onDrawFrame(gl);
        List<String> calls = new ArrayList<String>(recorder.calls);
        textures += Collections.frequency(calls, "glGenTextures");
        // Example: with a baseline of N, a frame that draws six tiles and drops one of the map's
        // own draws gives (N - 1 + 6) - N = 5. That is the count the world tile test waits for.
        drawn = Collections.frequency(calls, "glDrawArrays") - uiDraws;
        return drawn;
    }

    /**
     * Draws frames, a little apart as the map settles, until the condition holds (or 20 s pass).
     */
    private void framesUntil(BooleanSupplier condition) throws InterruptedException {
        // A 20 s deadline, checked before each frame.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            tileDraws();
            // The pause between frames gives background tile work and file writes time to finish.
            Thread.sleep(200);
        }
        // Fails the test if the deadline passed while the condition was still false.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Adds one node of the given weight at LAT, LNG. The colour mapper counts its calls in mapped
     * and keeps the largest density it sees in peak. This shows whether tiles were computed again
     * and with what peak. ready counts the overlay's ready callbacks.
     */
    private HeatOverlay addHeatMap(double value, AtomicInteger ready, AtomicInteger mapped, DoubleAccumulator peak) {
        return mapView.getMap().addHeatOverlay(new HeatOverlayOptions()
                .nodes(Collections.singletonList(new HeatDataNode(new LatLng(LAT, LNG), value)))
                .colorMapper(density -> {
                    mapped.incrementAndGet();
                    peak.accumulate(density);
                    return 0x80ff0000;
                }).onHeatMapReadyListener(ready::incrementAndGet));
    }

    @Test
    public void heatMapIsWorkedOutIntoCachedTilesAndReadBackFromThem() throws InterruptedException {
        AtomicInteger ready = new AtomicInteger();
        AtomicInteger mapped = new AtomicInteger();
        DoubleAccumulator peak = new DoubleAccumulator(Math::max, 0);
        addHeatMap(1, ready, mapped, peak);
        File cache = new File(Environment.getExternalStorageDirectory(), "TencentMapSDK/HeatMap/" + activity.getPackageName());
        // Waits until one frame draws 12 overlay quads.
        framesUntil(() -> drawn == 12);
        assertEquals(1, ready.get());
        // Each of the 12 drawn tiles has its own file in the cache directory.
        assertEquals(12, cache.list().length);
        // The node's weight times the kernel's centre for the radius of 18 pixels: 1 - e^-1.8.
        assertEquals(1 - Math.exp(-1.8), peak.get(), 0.01);

        // A pan away loses the tiles' textures; back again, they are read from their files.
        int worked = mapped.get();
        // Pans one degree east; the longitude is scaled to microdegrees before the int cast.
        glView.getCamera().setGeoCenter((int) (LAT * 1e6), (int) ((LNG + 1) * 1e6));
        // The 12 tiles of the new place are written beside the first ones, giving 12 + 12 = 24
        // files.
        framesUntil(() -> drawn == 12 && cache.list().length == 24);
        int before = textures;
        glView.getCamera().setGeoCenter((int) (LAT * 1e6), (int) (LNG * 1e6));
        // Returning home needs at least 12 new textures, which shows the earlier textures were not
        // kept through the pan.
        framesUntil(() -> drawn == 12 && textures >= before + 12);
        // mapped is unchanged since before the first pan, so neither pan ran the colour mapper.
        // The home tiles came back from their files.
        assertEquals(worked, mapped.get());
    }

    @Test
    public void updatedHeatDataIsWorkedOutAfreshAndARemovedHeatMapIsGone() throws InterruptedException {
        AtomicInteger ready = new AtomicInteger();
        AtomicInteger mapped = new AtomicInteger();
        DoubleAccumulator peak = new DoubleAccumulator(Math::max, 0);
        HeatOverlay heat = addHeatMap(1, ready, mapped, peak);
        framesUntil(() -> drawn == 12);
        double first = peak.get();

        // Resets the accumulator to its identity, 0, so the peak of the updated data is read on
        // its own.
        peak.reset();
        heat.updateData(Collections.singletonList(new HeatDataNode(new LatLng(LAT, LNG), 0.5)));
        // ready reaching 2 marks the second computation; peak above 0 shows that computation's
        // mapping has already run.
        framesUntil(() -> ready.get() == 2 && drawn == 12 && peak.get() > 0);
        // Halving the node's weight halves the peak density, to within 1e-6.
        assertEquals(first / 2, peak.get(), 1e-6);

        heat.remove();
        // A single frame right after remove draws nothing beyond the bare map.
        assertEquals(0, tileDraws());
    }

    /**
     * The world tile server, refusing each tile's first two requests, and every request once it is
     * told to stop serving.
     */
    private static StandInServer tileServer(AtomicBoolean serving) throws IOException {
        // The handler answers each tile URI separately; attempts is concurrent because the server
        // can handle requests on several threads.
        WorldTileHost tiles = new WorldTileHost();
        Map<String, Integer> attempts = new ConcurrentHashMap<String, Integer>();
        return StandInServer.start().host("tiles.example", exchange -> {
            // merge adds 1 and returns the new count, keyed by the full URI. A tile's requests
            // count 1 and 2 (refused), then 3 (served, since 3 > 2).
            if (serving.get() && attempts.merge(exchange.getRequestURI().toString(), 1, Integer::sum) > 2) {
                tiles.handle(exchange);
            } else {
                // Also the answer to every request once serving is false, even for tiles already
                // served before.
                StandInServer.reply(exchange, 503, "busy");
            }
        }).useAsProxy();
    }

    @Test
    public void worldTilesAreFetchedOutsideChinaInPlaceOfTheLogoAndReadBackFromTheDisk() throws Exception {
        AtomicBoolean serving = new AtomicBoolean(true);
        try (StandInServer server = tileServer(serving)) {
            // A point outside China, in microdegrees; a negative longitude lies west.
            glView.getCamera().setGeoCenter(51507400, -127800);
            // London's six tiles, each fetched at its third try, drawn with the logo hidden.
            framesUntil(() -> drawn == 5);

            // With serving off, a new place only gets 503s. No tile is drawn and the logo stays
            // hidden, so drawn settles at -1.
            serving.set(false);
            glView.getCamera().setGeoCenter(48856600, 2352200);
            framesUntil(() -> drawn == -1);
            glView.getCamera().setGeoCenter(51507400, -127800);
            // Back at the first place the six tiles are drawn again while the server refuses
            // everything, so they come from the disk.
            framesUntil(() -> drawn == 5);

            // Back in China nothing is drawn and the logo is back.
            glView.getCamera().setGeoCenter((int) (LAT * 1e6), (int) (LNG * 1e6));
            // One frame is enough here; nothing is waited for.
            assertEquals(0, tileDraws());
        }
    }
}
