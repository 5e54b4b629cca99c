/*
 * Serves map tiles from a local server that counts requests and can be switched to answer 503,
 * lays out 256-pixel map views, and draws them until tile work settles, reading the middle pixel.
 * Each test draws a map, then checks the in-memory bitmap cache by level suffix and the request
 * count. The cache is static, so stop() empties it and destroys every view after each test.
 */
package com.tencent.tencentmap.mapsdk.map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;
import standin.TileHost;

/** The map's raster tiles: downloaded in batches, kept on disk, and scaled in while a level loads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TileLayerTest {
    /**
     * Incremented by the server handler for every tile request, failed ones included; tests
     * compare it before and after a draw to see whether anything was fetched.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Written by the test and read by the server's handler, hence volatile; while true every
     * request gets 503 instead of a tile.
     */
    private volatile boolean failing = false;
    private final List<MapView> maps = new ArrayList<>();
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        TileHost tiles = new TileHost();
        server = StandInServer.start().host("tiles.maps.example", exchange -> {
            // Counting comes before the failing check, so a 503 still counts as a request.
            requests.incrementAndGet();
            if (failing) {
                StandInServer.reply(exchange, 503, "busy");
            } else {
                tiles.handle(exchange);
            }
        }).useAsProxy();
    }

    @After
    public void stop() {
        for (MapView map : maps) {
            map.onDestroy();
        }
        server.close();
        // BitmapCache.entries is static and would otherwise carry tiles into the next test.
        BitmapCache.entries.evictAll();
    }

    private MapView showMap() {
        // An exact 256 by 256 measure and layout gives the view a size to ask tiles for; adding it
        // to maps lets stop() destroy it.
        MapView map = new MapView(RuntimeEnvironment.getApplication());
        map.measure(View.MeasureSpec.makeMeasureSpec(256, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(256, View.MeasureSpec.EXACTLY));
        map.layout(0, 0, 256, 256);
        maps.add(map);
        return map;
    }

    /** Draws until the tiles' lookups and downloads are through; the pixel in the middle. */
    private static int settle(MapView map) {
        Bitmap shot = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        // Each of the 25 rounds draws, advances the main looper by 100 ms and runs the layer
        // worker's queue, so a lookup started by one draw can finish and be shown by a later one;
        // the draw after the loop paints the result.
        for (int i = 0; i < 25; i++) {
            map.draw(new Canvas(shot));
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            shadowOf(map.layerManager.worker.getLooper()).idle();
        }
        map.draw(new Canvas(shot));
        return shot.getPixel(128, 128);
    }

    private static boolean cachedAtLevel(int level) {
        for (String key : BitmapCache.entries.snapshot().keySet()) {
            // Cache keys end in "-" and the level, so "-11" matches level 11 keys but not level 1
            // ones.
            if (key.endsWith("-" + level)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void downloadsTheTilesInViewAndKeepsThem() {
        int middle = settle(showMap());
        assertNotEquals(0xFFF2EFE9, middle);
        assertTrue(cachedAtLevel(11));
        assertTrue(cachedAtLevel(9));
        int downloads = requests.get();
        assertTrue(downloads > 1);

        // Emptying only the memory cache and drawing a fresh map must give the same pixel with no
        // new requests, so the tiles come back from disk.
        BitmapCache.entries.evictAll();
        assertEquals(middle, settle(showMap()));
        assertEquals(downloads, requests.get());
    }

    @Test
    public void showsTheLevelBeforeScaledWhileABatchFails() {
        MapView map = showMap();
        int middle = settle(map);
        failing = true;
        int before = requests.get();
        // With the server failing, the level 12 batch cannot load; the middle pixel must still
        // match level 11's, scaled in, and nothing at 12 is cached.
        map.setZoomLevel(12);
        assertEquals(middle, settle(map));
        assertTrue(requests.get() > before);
        assertFalse(cachedAtLevel(12));
    }
}
