package com.tencent.tencentmap.streetviewsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.zip.DeflaterOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import standin.KeyCheckHost;
import standin.RecordingGL;
import standin.StandInServer;
import standin.StreetViewHost;

@RunWith(RobolectricTestRunner.class)
public class StreetViewPanoramaViewTest {
    private static final String FIRST = "10011001120101100001";
    private static final String SECOND = "10011001120101100002";

    private final RecordingGL gl = new RecordingGL();
    private final List<Boolean> finished = new CopyOnWriteArrayList<>();
    private StandInServer server;
    private StreetViewHost streetView;
    private Activity activity;
    private StreetViewPanoramaView view;

    @Before
    public void startHost() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowStatFs.registerStats("/", 100_000, 50_000, 50_000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        streetView = new StreetViewHost();
        server = StandInServer.start().host(".com", streetView).host("keys.auth.example", new KeyCheckHost()).useAsProxy();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopHost() {
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        server.close();
    }

    @Test
    public void opensAPanoramaByIdWithItsThumbnailAndTiles() throws Exception {
        List<String> changes = new CopyOnWriteArrayList<>();
        StreetViewPanorama panorama = open().getStreetViewPanorama();
        panorama.setOnStreetViewPanoramaChangeListener(changes::add);
        CountDownLatch infoIn = new CountDownLatch(1);
        EventDispatcher.getInstance().addListener(13, (what, obj) -> infoIn.countDown());
        panorama.setPosition(FIRST);
        // As in an app, the street info is in before the view's first layout.
        assertTrue(infoIn.await(10, TimeUnit.SECONDS));
        drawUntil(() -> !finished.isEmpty());

        assertEquals(List.of(true), finished);
        assertEquals(List.of(FIRST), changes);
        StreetViewPanoramaInfo info = panorama.getCurrentStreetViewInfo();
        assertEquals(FIRST, info.panoId);
        assertEquals(116.397, info.longitude, 1e-5);
        assertEquals(39.909, info.latitude, 1e-5);
        assertTrue(cached(FIRST, "street_info.dat"));
        // It stands in a scenic area: the area's scenes and their photos come in too.
        waitFor(() -> cached(SECOND, "photo.dat"));
        assertTrue(cached("scene_info", "s1.dat") && cached(FIRST, "photo.dat"));

        // The drawn frames ask for the visible tiles; once they are in, the next frame makes
        // textures of them.
        drawUntil(() -> count("/multile") > 0);
        waitFor(StreetViewPanoramaViewTest::tileCached);
        long textures = gl.calls.stream().filter("glGenTextures"::equals).count();
        view.getWorld().onDrawFrame(gl.gl());
        assertTrue(gl.calls.stream().filter("glGenTextures"::equals).count() > textures);
        assertEquals(1, count("/sv"));
        assertEquals(1, count("/mthumb"));
    }

    @Test
    public void reopensFromTheDiskCacheAfterTheViewIsDetached() throws Exception {
        open().getStreetViewPanorama().setPosition(FIRST);
        drawUntil(() -> !finished.isEmpty() && count("/photos") > 0);
        ((ViewGroup) view.getParent()).removeView(view);

        finished.clear();
        open().getStreetViewPanorama().setPosition(FIRST);
        drawUntil(() -> !finished.isEmpty());
        assertEquals(List.of(true), finished);
        assertEquals(1, count("/sv"));
        assertEquals(1, count("/mthumb"));
        assertEquals(1, count("/photos"));
    }

    @Test
    public void retriesEndInFalseForABadReplyAndForAFailedRequest() throws Exception {
        StreetViewPanorama panorama = open().getStreetViewPanorama();
        // Past the view's retry timer's first check, so that only the retries below run.
        Thread.sleep(200);
        byte[] notStreetInfo = deflate("{\"detail\":{}}".getBytes("GBK"));
        assertEquals(6, repliesUntilFalse(panorama, 200, notStreetInfo));
        assertEquals(6, repliesUntilFalse(panorama, 404, "no such panorama".getBytes("UTF-8")));
    }

    /**
     * Opens the first id against a server that answers each request with the given reply, and
     * after each failure retries as the view's retry timer does, until the finish listener hears.
     * Gives the number of replies sent by then.
     */
    private int repliesUntilFalse(StreetViewPanorama panorama, int status, byte[] reply) throws Exception {
        AtomicInteger replies = new AtomicInteger();
        AtomicInteger failures = new AtomicInteger();
        List<Integer> repliesWhenHeard = new CopyOnWriteArrayList<>();
        server.host(".com", exchange -> {
            replies.incrementAndGet();
            StandInServer.reply(exchange, status, reply);
        });
        EventDispatcher.EventListener failed = (what, obj) -> failures.incrementAndGet();
        EventDispatcher.getInstance().addListener(9, failed);
        EventDispatcher.getInstance().addListener(10, failed);
        panorama.setOnStreetViewPanoramaFinishListener(success -> repliesWhenHeard.add(success ? -1 : replies.get()));
        panorama.setPosition(FIRST);
        for (int attempts = 1; attempts < 10 && repliesWhenHeard.isEmpty(); attempts++) {
            int made = attempts;
            waitFor(() -> failures.get() >= made);
            if (repliesWhenHeard.isEmpty()) {
                StreetViewController2.getInstance().jumpToStreet(FIRST);
            }
        }
        return repliesWhenHeard.get(0);
    }

    private StreetViewPanoramaView open() {
        view = new StreetViewPanoramaView(activity);
        activity.setContentView(view);
        view.getStreetViewPanorama().setOnStreetViewPanoramaFinishListener(finished::add);
        view.getWorld().onSurfaceCreated(gl.gl(), null);
        view.getWorld().onSurfaceChanged(gl.gl(), 480, 800);
        return view;
    }

    /** The host's part: draws frames and runs the main thread's messages until the condition holds. */
    private void drawUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            view.getWorld().onDrawFrame(gl.gl());
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Runs the main thread's messages, as the host does, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private int count(String path) {
        return streetView.requests.getOrDefault(path, 0);
    }

    /** Whether one of the first panorama's level-0 sphere tiles (8 x 4) is in the disk cache. */
    private static boolean tileCached() {
        for (int tile = 0; tile < 32; tile++) {
            if (cached(FIRST, "1_0_" + tile / 4 + "_" + tile % 4 + ".dat")) {
                return true;
            }
        }
        return false;
    }

    private static boolean cached(String page, String name) {
        try (InputStream in = StreetFileCache.open(page, name)) {
            return in != null;
        } catch (IOException e) {
            return false;
        }
    }

    private static byte[] deflate(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream zlib = new DeflaterOutputStream(out)) {
            zlib.write(data);
        }
        return out.toByteArray();
    }
}
