/*
 * Checks the answers MapEngine's bridge object gives when it is called back the way the engine
 * calls it. Each test builds a MapView in an activity, reads the engine's private jni field, and
 * calls jni.callback with a request code, an integer argument, a string and a byte array. One test
 * checks text drawing and measuring, image loading and file saving. The other checks map-data
 * downloads, which go to the engine's data listener, first through a local server and then through
 * an app-supplied fetcher.
 */
package com.tencent.map.lib.gl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Looper;

import com.tencent.tencentmap.mapsdk.maps.MapView;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.engine.DataFetcherManager;
import com.tencent.tencentmap.mapsdk.maps.overlay.MapConfigStore;
import com.tencent.tencentmap.mapsdk.maps.overlay.MapDataListener;
import com.tencent.tencentmap.mapsdk.maps.overlay.MapEngine;
import com.tencent.tencentmap.mapsdk.maps.overlay.OverlayMapView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.MapDataHost;
import standin.StandInServer;

/**
 * The engine's up-calls, made here as the native engine would make them, on the bridge a started
 * map gave it.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineCallbackTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private MapView view;
    private MapEngine engine;
    private JNI jni;

    /**
     * Opens a private field of MapEngine for reflection, so the tests can read the bridge object
     * and replace the data listener.
     */
    private static Field field(String name) throws NoSuchFieldException {
        Field field = MapEngine.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Polls up to 250 times at 20 ms, about 5 s in all, and then asserts the condition. It is used
     * for results that appear on other threads, such as the saved file or the downloaded blocks.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Before
    public void open() throws ReflectiveOperationException {
        view = new MapView(activity);
        activity.setContentView(view);
        // Runs the main-looper tasks that setContentView queued before the map's first child view
        // and its engine are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The map's first child is an OverlayMapView; two getEngine calls lead from it to the
        // MapEngine whose bridge object the tests call.
        engine = ((OverlayMapView) view.getChildAt(0)).getEngine().getEngine();
        jni = (JNI) field("jni").get(engine);
    }

    @After
    public void close() {
        // DataFetcherManager is a process-wide instance, so the fetcher set by one test is cleared
        // here before the next test runs.
        DataFetcherManager.getInstance().setDataFetcher(null);
        view.onPause();
        view.onDestroy();
    }

    @Test
    public void drawsAndMeasuresTextLoadsImagesAndSavesFiles() throws Exception {
        // text: 16 bytes of scale, width, height and baseline, little-endian
        byte[] box = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putFloat(1f).putInt(40).putInt(20).putInt(15).array();
        // Request 1 draws the text into a bitmap sized from the 16-byte box: width 40 and height
        // 20, in ALPHA_8.
        Bitmap label = (Bitmap) jni.callback(1, 16, "长安街", box);
        assertEquals(Arrays.asList(40, 20, Bitmap.Config.ALPHA_8), Arrays.asList(label.getWidth(), label.getHeight(), label.getConfig()));
        // Request 2 returns the measured size; three characters measure wider than the first one
        // alone.
        PointF size = (PointF) jni.callback(2, 16, "长安街", null);
        assertTrue(size.x > ((PointF) jni.callback(2, 16, "长", null)).x);

        // images: a file by its path (1), else one of the map's by its name in the config folder
        File icon = new File(MapConfigStore.getInstance(activity).getConfigDir(), "poi_icon.png");
        // The config folder may not exist yet, and ImageIO.write needs its parent directory.
        icon.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", icon);
        assertEquals(8, ((Bitmap) jni.callback(4, 1, icon.getPath(), null)).getWidth());
        assertEquals(6, ((Bitmap) jni.callback(4, 2, "poi_icon.png", null)).getHeight());
        assertNull(jni.callback(4, 1, icon.getPath() + ".gone", null));

        // a file saved whole, through a temporary one; an unknown request answers nothing
        File block = new File(activity.getCacheDir(), "block.dat");
        // The save returns null at once and writes on another thread, so the test waits until the
        // file appears before reading it.
        assertNull(jni.callback(5, 0, block.getPath(), new byte[] {1, 2, 3}));
        await(block::exists);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(block.toPath()));
        assertFalse(new File(block.getPath() + ".tmp").exists());
        assertNull(jni.callback(9, 0, block.getPath(), new byte[] {4}));
    }

    @Test
    public void downloadsTheMapDataTheEngineAsksFor() throws Exception {
        // Both lists are written from server or engine threads while the test thread reads them,
        // hence copy-on-write lists.
        List<String> fetched = new CopyOnWriteArrayList<>();
        List<String> blocks = new CopyOnWriteArrayList<>();
        // The replaced listener records each block's body as text, and records "none for" plus the
        // URL when the engine gives up on that URL.
        field("dataListener").set(engine, new MapDataListener() {
            public void writeMapData(String url, byte[] data) {
                blocks.add(new String(data, StandardCharsets.UTF_8));
            }

            public void invalidateMapData(String url) {
                blocks.add("none for " + url);
            }

            public void clearMapData(String url) {
            }

            public void requestMapData(String url) {
            }
        });
        MapDataHost host = new MapDataHost();
        String url = "http://mapdata.map.example/?qt=vd&b=1034";
        // Requests for this host reach the handler, which records the raw query before MapDataHost
        // answers it.
        try (StandInServer server = StandInServer.start().host("mapdata.map.example", exchange -> {
            fetched.add(exchange.getRequestURI().getRawQuery());
            host.handle(exchange);
        }).useAsProxy()) {
            // fetched with the map's parameters; once fetched twice, a URL is not fetched again
            for (int asked = 1; asked <= 3; asked++) {
                jni.callback(3, 0, url, null);
                // The loop counter is copied so the lambda captures an effectively final value.
                int count = asked;
                await(() -> blocks.size() == count);
            }
        }
        // The server sees the query twice, each time with pf, mapver and type appended to the
        // engine's query.
        assertEquals(Collections.nCopies(2, "qt=vd&b=1034&pf=android&mapver=3.0&type=normal"), fetched);
        assertEquals(Arrays.asList("block qt=vd&b=1034 normal", "block qt=vd&b=1034 normal", "none for " + url), blocks);

        // the app's own fetcher, when it gives one
        DataFetcherManager.getInstance().setDataFetcher(new TencentMap.DataFetcher() {
            public InputStream get(String asked) {
                return new ByteArrayInputStream(("own " + asked).getBytes(StandardCharsets.UTF_8));
            }

            public InputStream get(String asked, int start, int end) {
                return null;
            }

            public InputStream post(String asked, byte[] content) {
                return null;
            }
        });
        // This is a URL not asked for before, so the fetcher is used and the block count rises to
        // 4.
        jni.callback(3, 0, "http://mapdata.map.example/?qt=vd&b=7", null);
        await(() -> blocks.size() == 4);
        assertEquals("own http://mapdata.map.example/?qt=vd&b=7&pf=android&mapver=3.0&type=normal", blocks.get(3));
    }
}
