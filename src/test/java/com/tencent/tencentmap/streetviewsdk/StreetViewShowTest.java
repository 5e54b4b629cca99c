/*
 * Tests a street-view facade and the view it creates under Robolectric, with a local HTTP server
 * answering the app's requests. Before each test, the server is started with one handler per host
 * and an Activity is built to hold the view. Facade tests call showStreetView, then idle the main
 * looper until the app's listener hears something. View tests build StreetView directly in open
 * and play the host's part themselves, calling the renderer's frame method and idling the main
 * looper in turn. Teardown detaches any attached view before destroying the facade singleton and
 * closing the server.
 */
package com.tencent.tencentmap.streetviewsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.tencent.tencentmap.mapsdk.maps.overlay.GeoPoint;
import com.tencent.tencentmap.streetviewsdk.overlay.ItemizedOverlay;
import com.tencent.tencentmap.streetviewsdk.overlay.OverlayManager;
import com.tencent.tencentmap.streetviewsdk.overlay.model.ItemModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import standin.KeyHost;
import standin.RecordingGL;
import standin.StandInServer;
import standin.StreetViewHost;

/**
 * 007's facade StreetViewShow, whose key check the key server's stand-in always refuses, and its
 * view StreetView, created directly (behind the check) on the live engine.
 */
@RunWith(RobolectricTestRunner.class)
public class StreetViewShowTest {
    /**
     * Panorama ids the server knows: FIRST and SECOND are the two scenes of one scenic area
     * (tapping the second strip item on FIRST moves to SECOND), and WITH_TIPS has entrance and
     * linked-place tips.
     */
    private static final String FIRST = "10011001120101100001";
    private static final String SECOND = "10011001120101100002";
    private static final String WITH_TIPS = "10011001120101100008";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Path and raw query of each request to the key host, in arrival order; a copy-on-write list
     * because server threads add while the test thread reads.
     */
    private final List<String> keyChecks = new CopyOnWriteArrayList<>();
    /** Requests to the other .example hosts (the search). */
    private final List<String> otherRequests = new CopyOnWriteArrayList<>();
    private final Listener listener = new Listener();
    private final Observer observer = new Observer();
    /**
     * Receives every GL call the renderer makes, so tests can ask whether a call such as
     * glDrawElements happened.
     */
    private final RecordingGL gl = new RecordingGL();
    private StandInServer server;
    private StreetViewHost streetView;
    private Activity activity;
    private StreetView view;

    @Before
    public void startHost() throws Exception {
        // The engine is given phone-state permission, free space on "/" and mounted external
        // storage before any test code runs.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowStatFs.registerStats("/", 100_000, 50_000, 50_000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        KeyHost keys = new KeyHost();
        streetView = new StreetViewHost();
        // Routes by host name: .com goes to streetView, whose per-path request counts count()
        // reads; the key host is logged, then answered by KeyHost; any other .example host is
        // logged and answered 404. useAsProxy lets the app's requests reach these handlers.
        server = StandInServer.start().host(".com", streetView).host("apikey.maps.example", exchange -> {
            // Path and query are kept together so tests can check the query parameters of the key
            // check.
            keyChecks.add(exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getRawQuery());
            keys.handle(exchange);
        }).host(".example", exchange -> {
            otherRequests.add(exchange.getRequestURI().getPath());
            StandInServer.reply(exchange, 404, "");
        }).useAsProxy();
        // The Activity only hosts the view: open passes the view to setContentView, which attaches
        // it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopHost() {
        // view is null in facade-only tests; it is removed before destory so the view's detach
        // runs first.
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        // destory drops the singleton, so the next getInstance returns a new facade, as
        // destoryLeavesALateReplyUnheard checks.
        StreetViewShow.getInstance().destory();
        server.close();
    }

    // The facade: the key check comes first, over https, and is refused.

    @Test
    public void showStreetViewByIdEndsInAuthFail() throws Exception {
        // 30 and 10 are the angles to apply; the refusal means they are never applied, so the
        // bearing stays 0.
        StreetViewShow.getInstance().showStreetView(app, FIRST, listener, 30, 10);
        // The refusal reaches the listener through the main looper, so the looper is idled until
        // something is heard, at most 500 rounds of 20 ms.
        idleUntil(() -> !listener.heard.isEmpty());

        assertEquals(List.of("authFail"), listener.heard);
        assertEquals(1, keyChecks.size());
        String check = keyChecks.get(0);
        // The value of from and the one after nt= are not pinned, so only the path, the fixed
        // parameters and their order are checked.
        assertTrue(check, check.startsWith("/mkey/index.php/mkey/check?output=json&pf=ASvSdk&from="));
        assertTrue(check, check.contains("&ver=1.0.5&nt=") && check.contains("&hm=robolectric"));
        // The angles are applied only after a key the server accepts.
        assertEquals(0, StreetViewCamera.getInstance().getBearing(), 0);
    }

    @Test
    public void showStreetViewNearAPointEndsInAuthFailWithoutASearch() throws Exception {
        // Coordinates are in millionths of a degree, so 39909000 is 39.909; the point search would
        // go to another .example host, and none is asked because the refusal comes first.
        StreetViewShow.getInstance().showStreetView(app, new GeoPoint(39909000, 116397000), 1, listener, 0, 0);
        idleUntil(() -> !listener.heard.isEmpty());

        assertEquals(List.of("authFail"), listener.heard);
        assertEquals(1, keyChecks.size());
        assertEquals(List.of(), otherRequests);
    }

    @Test
    public void withoutANetworkTheKeyCheckRefusesAtOnce() {
        // With no active network the refusal is synchronous: the listener has heard it before the
        // call returns, no looper idling is needed, and no key request is sent.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        StreetViewShow.getInstance().showStreetView(app, FIRST, listener, 0, 0);

        assertEquals(List.of("authFail"), listener.heard);
        assertEquals(List.of(), keyChecks);
    }

    @Test
    public void destoryLeavesALateReplyUnheard() throws Exception {
        StreetViewShow show = StreetViewShow.getInstance();
        show.showStreetView(app, FIRST, listener, 0, 0);
        show.destory();
        // waitFor, not idleUntil: the key request reaching the server depends only on background
        // threads.
        waitFor(() -> !keyChecks.isEmpty());
        // About a second of idling gives the late reply every chance to arrive and be delivered;
        // the listener must still be empty.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertEquals(List.of(), listener.heard);
        assertNotSame(show, StreetViewShow.getInstance());
    }

    @Test
    public void requestStreetThumbGivesTheThumbnailOrAFailure() throws Exception {
        List<Object> thumbs = new CopyOnWriteArrayList<>();
        // thumbsInto records one entry per answer: the known FIRST gives 64, and an id the server
        // does not know gives "fail".
        StreetThumbListener thumbListener = StreetViewPanoramaViewTest.thumbsInto(thumbs);
        StreetViewShow.getInstance().requestStreetThumb(FIRST, thumbListener);
        // Thumbnail answers arrive without the main looper being idled, so a plain wait is enough.
        waitFor(() -> thumbs.size() == 1);
        StreetViewShow.getInstance().requestStreetThumb("10011001120101109999", thumbListener);
        waitFor(() -> thumbs.size() == 2);

        assertEquals(List.of(64, "fail"), thumbs);
    }

    @Test
    public void getStreetStatusGivesTheOpenPanorama() throws Exception {
        open(FIRST, observer);
        drawUntil(() -> observer.heard.contains("loaded"));
        // The bearing is set after loading so the status must reflect the live camera, read back
        // as yawAngle 45.
        StreetViewCamera.getInstance().setBearing(45);

        StreetViewStatus status = StreetViewShow.getInstance().getStreetStatus();
        assertEquals(FIRST, status.svid);
        assertEquals(45, status.yawAngle, 0);
        // Position is compared to within 10 millionths of a degree.
        assertEquals(39909000, status.latitudeE6, 10);
        assertEquals(116397000, status.longitudeE6, 10);
    }

    @Test
    public void theAppsOverlayJoinsTheViewTheFacadeHearsFrom() throws Exception {
        List<Integer> touches = new CopyOnWriteArrayList<>();
        // The overlay the app's listener hands out; onTouch records each action and returns false.
        listener.overlay = new ItemizedOverlay() {
            @Override
            public int size() {
                return 0;
            }

            @Override
            public ItemModel getItem(int position) {
                return null;
            }

            @Override
            public boolean onTouch(MotionEvent event) {
                touches.add(event.getAction());
                return false;
            }
        };
        // The facade is first refused, which puts "authFail" into the listener's record.
        StreetViewShow.getInstance().showStreetView(app, FIRST, listener, 0, 0);
        idleUntil(() -> !listener.heard.isEmpty());
        // Behind the check: the view an accepted key hands the app, the facade its listener.
        open(FIRST, StreetViewShow.getInstance());
        drawUntil(() -> listener.heard.contains("loaded"));
        drag(100, 300);

        assertEquals(List.of("authFail", "loaded"), listener.heard);
        assertEquals(MotionEvent.ACTION_DOWN, (int) touches.get(0));
    }

    // The view: loads, draws, touch, moves, scene strip and tips, retries, release.

    @Test
    public void opensAPanoramaDrawsItAndShowsItsScenes() throws Exception {
        // Child layout relied on below: 0 is the GL surface, 3 and 4 hold the entrance and
        // linked-place tips, 5 holds the scene strip, and 6 is the scene's name; child 2 is hidden
        // for this panorama.
        open(FIRST, observer);
        drawUntil(() -> observer.heard.contains("loaded"));
        // The view hears the overlay manager before the loaded event, each exactly once.
        assertEquals(List.of("overlays", "loaded"), observer.heard);
        assertEquals(FIRST, StreetViewController2.getInstance().getCurrentSvid());

        // The frames that follow draw it: its thumbnail becomes a texture, and its tiles come in.
        drawUntil(() -> gl.called("glDrawElements") && count("/multile") > 0);
        // It stands in a scenic area: the strip shows the exit item and its two scenes with
        // their photos, and the current scene's name.
        idleUntil(() -> strip().getChildCount() == 3 && count("/image") == 2);
        assertEquals(View.VISIBLE, view.getChildAt(5).getVisibility());
        assertEquals(View.GONE, view.getChildAt(2).getVisibility());
        assertEquals("金水桥", ((TextView) view.getChildAt(6)).getText().toString());
    }

    @Test
    public void aDragTurnsTheCameraOnceLoaded() throws Exception {
        open(FIRST, observer);
        // A drag before loading finishes leaves the camera untouched; the same drag after loading
        // turns it.
        drag(100, 300);
        assertEquals(0, StreetViewCamera.getInstance().getBearing(), 0);

        drawUntil(() -> observer.heard.contains("loaded"));
        drag(100, 300);
        assertTrue(StreetViewCamera.getInstance().getBearing() != 0);
    }

    @Test
    public void aLaterLayoutLeavesTheOpenPanoramaAsItIs() throws Exception {
        open(FIRST, observer);
        drawUntil(() -> observer.heard.contains("loaded"));
        // A second layout at a new size, followed by 25 frames, must not start another load: the
        // record stays at one overlays/loaded pair.
        view.layout(0, 0, 240, 400);
        for (int i = 0; i < 25; i++) {
            renderer().onDrawFrame(gl.gl());
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertEquals(List.of("overlays", "loaded"), observer.heard);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void theScenesNameIsEightScaledPixelsHigh() throws Exception {
        open(FIRST, observer);
        drawUntil(() -> observer.heard.contains("loaded"));
        idleUntil(() -> strip().getChildCount() == 3);

        assertEquals(16, ((TextView) view.getChildAt(6)).getTextSize(), 0.01);
    }

    @Test
    public void aTapOnASceneMovesThere() throws Exception {
        open(FIRST, observer);
        drawUntil(() -> observer.heard.contains("loaded"));
        idleUntil(() -> strip().getChildCount() == 3);

        // Item 0 of the strip is the exit item and items 1 and 2 are the scenes; tapping item 2
        // loads SECOND, adding a second overlays/loaded pair, so four entries.
        strip().getChildAt(2).performClick();
        drawUntil(() -> observer.heard.size() == 4);
        assertEquals(SECOND, StreetViewController2.getInstance().getCurrentSvid());
        assertEquals(SECOND, StreetViewShow.getInstance().getStreetStatus().svid);
    }

    @Test
    public void entrancesAndLinkedPlacesGetTipsHandedToTheEngine() throws Exception {
        List<Integer> handedOn = new CopyOnWriteArrayList<>();
        open(WITH_TIPS, observer);
        // Each event's payload is a list of views; event 21 records its size and event 22 records
        // the negated size, so one list can tell them apart: 2 entrance tips and 1 linked place
        // give 2 and -1.
        EventDispatcher.getInstance().addListener(21, (what, views) -> handedOn.add(((List<?>) views).size()));
        EventDispatcher.getInstance().addListener(22, (what, views) -> handedOn.add(-((List<?>) views).size()));
        drawUntil(() -> observer.heard.contains("loaded") && handedOn.size() == 2);

        assertEquals(List.of("书店", "茶馆"), tipNames((ViewGroup) view.getChildAt(3)));
        assertEquals(List.of("邮局"), tipNames((ViewGroup) view.getChildAt(4)));
        assertTrue(handedOn.contains(2) && handedOn.contains(-1));
    }

    @Test
    public void aFailedRequestIsRetriedByTheNetworkTimer() throws Exception {
        AtomicBoolean failNext = new AtomicBoolean(true);
        server.host(".com", exchange -> {
            // getAndSet makes only the first /sv request fail with 503; the retry is answered
            // normally.
            if (exchange.getRequestURI().getPath().equals("/sv") && failNext.getAndSet(false)) {
                StandInServer.reply(exchange, 503, "");
            } else {
                streetView.handle(exchange);
            }
        });
        open(FIRST, observer);
        drawUntil(() -> observer.heard.contains("loaded"));

        // The failure is heard as "netError" before the retry succeeds and the panorama loads.
        assertEquals(List.of("netError", "overlays", "loaded"), observer.heard);
    }

    @Test
    public void detachingReleasesTheEngine() throws Exception {
        CountDownLatch stripShown = new CountDownLatch(1);
        // Photo requests are held until the strip has its three items, so the photos can only
        // arrive after the view is detached.
        server.host(".com", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/image")) {
                awaitQuietly(stripShown);
            }
            streetView.handle(exchange);
        });
        open(FIRST, observer);
        drawUntil(() -> observer.heard.contains("loaded") && strip().getChildCount() == 3);
        // The scenes' photos come in now, and reach the strip only after it is detached.
        stripShown.countDown();
        // Both scenes' photos are written to the file cache before the view is detached.
        waitFor(() -> cached(FIRST, "photo.dat") && cached(SECOND, "photo.dat"));
        ((ViewGroup) view.getParent()).removeView(view);
        shadowOf(Looper.getMainLooper()).idle();

        // Detaching clears the view context and the controller's current info.
        assertNull(StreetViewContainer.getViewContext());
        assertNull(StreetViewController2.getInstance().getCurrentInfo());
        // Event 9 dispatched after release must produce nothing new for the detached view's
        // listener.
        EventDispatcher.getInstance().dispatchEvent(9);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("overlays", "loaded"), observer.heard);
    }

    @Test
    public void aViewDetachedWhileLoadingHearsNothingMore() throws Exception {
        CountDownLatch detached = new CountDownLatch(1);
        AtomicBoolean asked = new AtomicBoolean();
        // Every .com request is held until the view is detached, so the street info request is
        // still open at detach time.
        server.host(".com", exchange -> {
            asked.set(true);
            awaitQuietly(detached);
            streetView.handle(exchange);
        });
        open(FIRST, observer);
        waitFor(asked::get);
        ((ViewGroup) view.getParent()).removeView(view);
        detached.countDown();
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        // Its street info request was cut off: no scenes were asked for, and nothing was heard.
        assertEquals(0, count("/photos"));
        assertEquals(List.of(), observer.heard);
    }

    private void open(String svid, StreetViewListener2 viewListener) {
        // The view starts loading svid on its own; the looper is idled so attachment completes
        // before the surface calls.
        view = new StreetView(activity, svid, viewListener);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        // The test calls the surface callbacks as a GL thread would, with a 480 × 800 surface.
        renderer().onSurfaceCreated(gl.gl(), null);
        renderer().onSurfaceChanged(gl.gl(), 480, 800);
    }

    /** The renderer the view gave its GL surface: what the host's GL thread calls. */
    private GLSurfaceView.Renderer renderer() {
        // Child 0 is the GL surface; its renderer is read from GLSurfaceView's private mRenderer
        // field.
        return ReflectionHelpers.getField(view.getChildAt(0), "mRenderer");
    }

    private ViewGroup strip() {
        return (ViewGroup) ((ViewGroup) view.getChildAt(5)).getChildAt(0);
    }

    /** The names the tips show: icon, name, arrow in a row (a linked place's row stands in a column). */
    private static List<String> tipNames(ViewGroup tips) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tips.getChildCount(); i++) {
            ViewGroup tip = (ViewGroup) tips.getChildAt(i);
            // An entrance tip holds icon, name and arrow directly; a linked place wraps them in an
            // inner group, so the name is child 1 of whichever group holds the row.
            ViewGroup text = tip.getChildAt(0) instanceof ViewGroup ? (ViewGroup) tip.getChildAt(0) : tip;
            names.add(((TextView) text.getChildAt(1)).getText().toString());
        }
        return names;
    }

    /** A finger dragged across the view from left to right, above the scene strip. */
    private void drag(int fromX, int toX) {
        // Moves run at y = 200, above the strip, in five steps 20 ms apart; from 100 to 300 they
        // pass x = 140, 180, 220, 260 and 300, then the finger lifts at 300 after 120 ms.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        for (int step = 1; step <= 5; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 5f, 200, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, toX, 200, 0));
    }

    /** The host's part: draws frames and runs the main thread's messages until the condition holds. */
    private void drawUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 700 rounds of 20 ms, about 14 s; the final assertion fails the test if the
        // condition never held.
        for (int i = 0; i < 700 && !condition.getAsBoolean(); i++) {
            renderer().onDrawFrame(gl.gl());
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The same loop without drawing, capped at 500 rounds, about 10 s, for conditions that
        // need only the main thread's messages.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // No looper idling at all: for conditions set by server or worker threads.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Holds a request until the test lets it go (or a failed test's time runs out). */
    private static void awaitQuietly(CountDownLatch latch) {
        try {
            // The 10 s cap frees a server thread even when a failing test never counts the latch
            // down; an interrupt is passed on by restoring the flag.
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static boolean cached(String page, String name) {
        // A null stream or an IOException both count as not cached.
        try (InputStream in = StreetFileCache.open(page, name)) {
            return in != null;
        } catch (IOException e) {
            return false;
        }
    }

    private int count(String path) {
        // The server's threads update the requests map, so it is read under its own lock; a path
        // never asked for counts 0.
        synchronized (streetView.requests) {
            return streetView.requests.getOrDefault(path, 0);
        }
    }

    /** The app's listener of the facade: what it hears, in order. */
    private static class Listener implements StreetViewListener {
        /**
         * Each callback appends its name; getOverlay returns whatever the test set, null
         * otherwise.
         */
        final List<String> heard = new CopyOnWriteArrayList<>();
        ItemizedOverlay overlay;

        @Override
        public void onViewReturn(View streetView) {
            heard.add("view");
        }

        @Override
        public void onNetError() {
            heard.add("netError");
        }

        @Override
        public void onDataError() {
            heard.add("dataError");
        }

        @Override
        public void onAuthFail() {
            heard.add("authFail");
        }

        @Override
        public ItemizedOverlay getOverlay() {
            return overlay;
        }

        @Override
        public void onLoaded() {
            heard.add("loaded");
        }
    }

    /** The view's listener: what it hears, in order. */
    private static class Observer implements StreetViewListener2 {
        /**
         * Each callback appends its name; the exception callbacks return false.
         */
        final List<String> heard = new CopyOnWriteArrayList<>();

        @Override
        public boolean onNetException() {
            heard.add("netError");
            return false;
        }

        @Override
        public boolean onParserException() {
            heard.add("dataError");
            return false;
        }

        @Override
        public void onLoadOverlay(OverlayManager overlays) {
            heard.add("overlays");
        }

        @Override
        public void onStreetLoaded() {
            heard.add("loaded");
        }
    }
}
