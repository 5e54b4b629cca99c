/*
 * Drives StreetViewPanoramaView end to end in Robolectric. It covers opening panoramas by id or by
 * place, caching, retries, camera gestures, moving between panoramas, overlays, markers, the
 * gallery, thumbnails, usage counts and the key check. A local server reached through the proxy
 * setting answers street view, stats and key requests, and tests swap its handlers to count or
 * refuse requests. Frames are drawn by hand on a RecordingGL, whose logged call names show what
 * each frame drew. Background results arrive through the main looper, so drawUntil and waitFor
 * alternate idling the looper with short sleeps until a condition holds. Listeners go on the
 * EventDispatcher singleton, and moves are started through the StreetViewController2 singleton.
 */
package com.tencent.tencentmap.streetviewsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.Matrix;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.tencentmap.streetviewsdk.data.Point;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import standin.KeyCheckHost;
import standin.RecordingGL;
import standin.StandInServer;
import standin.StatHost;
import standin.StreetViewHost;

@RunWith(RobolectricTestRunner.class)
public class StreetViewPanoramaViewTest {
    /**
     * Panorama ids answered by the street view host; the tests rely only on which id is which, not
     * on their digits.
     */
    private static final String FIRST = "10011001120101100001";
    private static final String SECOND = "10011001120101100002";
    private static final String THIRD = "10011001120101100003";
    private static final String FOURTH = "10011001120101100004";

    /**
     * Logs every GL call name across all frames of a test. drawn() looks only at the calls one
     * frame added.
     */
    private final RecordingGL gl = new RecordingGL();
    /**
     * Finish-listener results in order: true when a panorama is shown, false on failure. open adds
     * this listener to every new view.
     */
    private final List<Boolean> finished = new CopyOnWriteArrayList<>();
    /**
     * Panorama ids reported by the change listener that show installs, so it only holds moves made
     * after the first panorama.
     */
    private final List<String> movedTo = new CopyOnWriteArrayList<>();
    /**
     * Payloads of event 1 as float arrays. Tests read [0] as the distance in metres and [1] as the
     * heading in degrees.
     */
    private final List<float[]> moves = new CopyOnWriteArrayList<>();
    private StandInServer server;
    private StreetViewHost streetView;
    private final StatHost stats = new StatHost();
    private Activity activity;
    private StreetViewPanoramaView view;

    @Before
    public void startHost() throws Exception {
        // Lets the device id be read; the stats test expects it in the reported key.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // StatFs queries on / report 50,000 of 100,000 blocks free and available.
        ShadowStatFs.registerStats("/", 100_000, 50_000, 50_000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        streetView = new StreetViewHost();
        // The .com entry takes the panorama, thumbnail, tile and photo paths, and tests replace it
        // to watch those. streetview.example takes place searches, and the same StreetViewHost
        // answers both.
        server = StandInServer.start().host(".com", streetView).host("streetview.example", streetView)
                .host("ping.stats.example", stats).host("keys.auth.example", new KeyCheckHost()).useAsProxy();
        // A new activity for each test, so each open() sets a fresh content view.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopHost() {
        // Detaches a view still attached, so no test leaves one behind.
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        server.close();
        // The key server's refusal stays for the process.
        AppContextHolder.keyValid = true;
    }

    @Test
    public void opensAPanoramaByIdWithItsThumbnailAndTiles() throws Exception {
        List<String> changes = new CopyOnWriteArrayList<>();
        StreetViewPanorama panorama = open().getStreetViewPanorama();
        panorama.setOnStreetViewPanoramaChangeListener(changes::add);
        CountDownLatch infoIn = new CountDownLatch(1);
        // The latch lets the test wait for this event without drawing any frame.
        EventDispatcher.getInstance().addListener(13, (what, obj) -> infoIn.countDown());
        panorama.setPosition(FIRST);
        // As in an app, the street info is in before the view's first layout.
        assertTrue(infoIn.await(10, TimeUnit.SECONDS));
        // The first finish result only comes while frames are drawn.
        drawUntil(() -> !finished.isEmpty());

        // Exactly one finish, and it is a success.
        assertEquals(List.of(true), finished);
        assertEquals(List.of(FIRST), changes);
        StreetViewPanoramaInfo info = panorama.getCurrentStreetViewInfo();
        assertEquals(FIRST, info.panoId);
        assertEquals(116.397, info.longitude, 1e-5);
        assertEquals(39.909, info.latitude, 1e-5);
        // The street info is written to disk under the panorama's id.
        assertTrue(cached(FIRST, "street_info.dat"));
        // It stands in a scenic area: the area's scenes and their photos come in too.
        waitFor(() -> cached(SECOND, "photo.dat"));
        assertTrue(cached("scene_info", "s1.dat") && cached(FIRST, "photo.dat"));

        // The drawn frames ask for the visible tiles; once they are in, the next frame makes
        // textures of them.
        drawUntil(() -> count("/multile") > 0);
        // Waits without drawing until some level-0 sphere tile file of FIRST is on disk.
        waitFor(StreetViewPanoramaViewTest::tileCached);
        // A snapshot of the textures made so far, so that only the next frame's new ones are
        // counted.
        long textures = gl.calls.stream().filter("glGenTextures"::equals).count();
        view.getWorld().onDrawFrame(gl.gl());
        assertTrue(gl.calls.stream().filter("glGenTextures"::equals).count() > textures);
        // Still one street info request and one thumbnail request, so the frames never asked for
        // them again.
        assertEquals(1, count("/sv"));
        assertEquals(1, count("/mthumb"));
    }

    @Test
    public void reopensFromTheDiskCacheAfterTheViewIsDetached() throws Exception {
        open().getStreetViewPanorama().setPosition(FIRST);
        // Also waits for the photo list request, so the disk holds every file before the view
        // goes.
        drawUntil(() -> !finished.isEmpty() && count("/photos") > 0);
        ((ViewGroup) view.getParent()).removeView(view);

        // Cleared so the second open's result is the only one checked.
        finished.clear();
        open().getStreetViewPanorama().setPosition(FIRST);
        drawUntil(() -> !finished.isEmpty());
        assertEquals(List.of(true), finished);
        // Request counts unchanged from the first open: the second view took street info,
        // thumbnail and photo list from disk.
        assertEquals(1, count("/sv"));
        assertEquals(1, count("/mthumb"));
        assertEquals(1, count("/photos"));
    }

    @Test
    public void retriesEndInFalseForABadReplyAndForAFailedRequest() throws Exception {
        StreetViewPanorama panorama = open().getStreetViewPanorama();
        // Past the view's retry timer's first check, so that only the retries below run.
        Thread.sleep(200);
        // A well-formed deflated reply in GBK whose detail lacks the street fields.
        byte[] notStreetInfo = deflate("{\"detail\":{}}".getBytes("GBK"));
        // Six replies go out before the false finish, both for this body and for an HTTP 404.
        assertEquals(6, repliesUntilFalse(panorama, 200, notStreetInfo));
        assertEquals(6, repliesUntilFalse(panorama, 404, "no such panorama".getBytes("UTF-8")));
    }

    @Test
    public void looksAroundThroughThePanoramaAndTellsTheCameraListener() throws Exception {
        StreetViewPanorama panorama = show(FIRST);
        List<StreetViewPanoramaCamera> cameras = new CopyOnWriteArrayList<>();
        panorama.setOnStreetViewPanoramaCameraChangeListener(cameras::add);
        // Each setter animates, so the values are only reached after frames are drawn.
        panorama.setPanoramaBearing(90);
        panorama.setPanoramaTilt(20);
        panorama.setZoomLevel(1);
        // Waits for the zoom to come within 0.01 of 1 and for at least one camera event.
        drawUntil(() -> panorama.getZoomLevel() > 0.99f && !cameras.isEmpty());

        // The last camera event holds the settled values.
        StreetViewPanoramaCamera camera = cameras.get(cameras.size() - 1);
        assertEquals(1, camera.zoom, 1e-3);
        assertEquals(20, camera.tilt, 1e-3);
        assertEquals(90, camera.bearing, 1e-3);
        // Looking down stops at 15 degrees on a portrait screen.
        panorama.setPanoramaTilt(-40);
        // The setter clamps at once; no frame is needed.
        assertEquals(-15, panorama.getPanoramaTilt(), 1e-3);
    }

    @Test
    public void turnsAndZoomsByTouchAsLongAsTheGesturesAreOn() throws Exception {
        StreetViewPanorama panorama = show(FIRST);
        // Robolectric's velocity tracker mixes in other tests' touches from about the same clock
        // time: this test's touches come a minute later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // A drag to the left turns the view, kept to its main axis; its fling turns it further.
        long t = SystemClock.uptimeMillis();
        // Ten moves of 20 px left and 2 px down, 20 ms apart, covering 200 px across and 20 px
        // down. Tilt stays exactly 0.
        touch(t, t, MotionEvent.ACTION_DOWN, 300, 200);
        for (int step = 1; step <= 10; step++) {
            touch(t, t + 20 * step, MotionEvent.ACTION_MOVE, 300 - 20 * step, 200 + 2 * step);
        }
        touch(t, t + 220, MotionEvent.ACTION_UP, 100, 220);
        float dragged = panorama.getPanoramaBearing();
        // The drag alone turns the view by more than 10 degrees.
        assertTrue(dragged > 10);
        assertEquals(0, panorama.getPanoramaTilt(), 0);
        // Further frames keep turning from the fling's speed.
        drawUntil(() -> panorama.getPanoramaBearing() > dragged + 1);

        // Fingers spreading zoom in; a double tap zooms in a level, a two-finger tap out a level.
        t = SystemClock.uptimeMillis();
        // Two fingers start 80 px apart and spread to 240 - 80 = 160 px. The pointer index 1 sits
        // in the bits from 8 up of the action.
        touch(t, t, MotionEvent.ACTION_DOWN, 120, 200);
        touch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | 1 << 8, 120, 200, 200, 200);
        touch(t, t + 20, MotionEvent.ACTION_MOVE, 80, 200, 240, 200);
        touch(t, t + 30, MotionEvent.ACTION_POINTER_UP | 1 << 8, 80, 200, 240, 200);
        touch(t, t + 40, MotionEvent.ACTION_UP, 70, 200);
        drawUntil(() -> panorama.getZoomLevel() > 0.1f);
        float pinched = panorama.getZoomLevel();
        doubleTap(160, 200);
        // The double tap adds one full level on top of the pinch.
        zoomUntil(() -> panorama.getZoomLevel() > pinched + 0.99f);
        float doubled = panorama.getZoomLevel();
        t = SystemClock.uptimeMillis();
        // A second finger goes down and up without moving: a two-finger tap, one level out.
        touch(t, t, MotionEvent.ACTION_DOWN, 120, 200);
        touch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | 1 << 8, 120, 200, 200, 200);
        touch(t, t + 20, MotionEvent.ACTION_POINTER_UP | 1 << 8, 120, 200, 200, 200);
        touch(t, t + 30, MotionEvent.ACTION_UP, 120, 200);
        zoomUntil(() -> panorama.getZoomLevel() < doubled - 0.99f);

        // With the gestures off, a drag and a double tap leave the camera as it is.
        panorama.setPanningGesturesEnabled(false);
        // Both gestures are off before the drag and the double tap below.
        panorama.setZoomGesturesEnabled(false);
        float bearing = panorama.getPanoramaBearing();
        float zoom = panorama.getZoomLevel();
        t = SystemClock.uptimeMillis();
        touch(t, t, MotionEvent.ACTION_DOWN, 300, 200);
        touch(t, t + 50, MotionEvent.ACTION_MOVE, 100, 200);
        touch(t, t + 100, MotionEvent.ACTION_UP, 100, 200);
        doubleTap(160, 200);
        // Twenty frames give any animation time to run; none may change the camera.
        for (int frame = 0; frame < 20; frame++) {
            view.getWorld().onDrawFrame(gl.gl());
        }
        // Exact equality: not even a fraction of a degree may move.
        assertEquals(bearing, panorama.getPanoramaBearing(), 0);
        assertEquals(zoom, panorama.getZoomLevel(), 0);
    }

    @Test
    public void showsTheDetailTilesAtTheHighestZoomOnWifi() throws Exception {
        // Wi-Fi becomes the active network for this test.
        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        List<String> tiles = new CopyOnWriteArrayList<>();
        server.host(".com", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/multile")) {
                // Takes the value of the tiles= parameter and splits it on commas into tile names.
                tiles.addAll(List.of(exchange.getRequestURI().getQuery().replaceAll(".*tiles=([^&]*).*", "$1").split(",")));
            }
            streetView.handle(exchange);
        });
        StreetViewPanorama panorama = show(FIRST);
        drawUntil(() -> !tiles.isEmpty());
        // At the starting zoom on Wi-Fi, every requested tile name starts with 0_.
        assertTrue(tiles.stream().allMatch(tile -> tile.startsWith("0_")));

        panorama.setZoomLevel(2);
        // At zoom 2, names starting with 1_ are requested.
        drawUntil(() -> tiles.stream().anyMatch(tile -> tile.startsWith("1_")));
    }

    @Test
    public void aSpherePanoramaOpenedAfterTheCubeOneAsksForSphereTiles() throws Exception {
        List<String> tiles = new CopyOnWriteArrayList<>();
        server.host(".com", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/multile")) {
                // Reduces each tile query to the panorama id and its mtype, separated by a space.
                tiles.add(exchange.getRequestURI().getQuery().replaceAll("svid=(\\d+).*mtype=([^&]*).*", "$1 $2"));
            }
            streetView.handle(exchange);
        });
        StreetViewPanorama panorama = show(THIRD);
        // THIRD's tiles are requested with the cube mtype.
        drawUntil(() -> tiles.contains(THIRD + " mobile-cube"));
        panorama.setPosition(FIRST);
        drawUntil(() -> tiles.stream().anyMatch(tile -> tile.startsWith(FIRST)));
        // Every request for FIRST uses mtype mobile; none keeps the cube type of the panorama
        // shown before it. The list is the failure message.
        assertTrue(tiles.toString(), tiles.stream().filter(tile -> tile.startsWith(FIRST)).allMatch((FIRST + " mobile")::equals));
    }

    @Test
    public void movesAlongTheRoadByItsArrowWithTheMoveAnimation() throws Exception {
        StreetViewPanorama panorama = show(FIRST);
        AtomicInteger animationsEnded = new AtomicInteger();
        EventDispatcher.getInstance().addListener(2, (what, obj) -> animationsEnded.incrementAndGet());
        // One frame sets the camera matrices that arrowOnScreen projects with.
        view.getWorld().onDrawFrame(gl.gl());
        float[] north = arrowOnScreen(0);

        // A tap on the sky, or on the arrow while user navigation is off, goes nowhere.
        tap(160, 20);
        panorama.setUserNavigationEnabled(false);
        // User navigation is off, so this tap on the arrow must start no move.
        tap(north[0], north[1]);
        assertEquals(List.of(), moves);
        panorama.setUserNavigationEnabled(true);
        tap(north[0], north[1]);
        // With navigation on, the same tap reports SECOND through the change listener.
        assertEquals(List.of(SECOND), movedTo);
        // 10 m straight ahead.
        assertEquals(10, moves.get(0)[0], 1e-3);
        // The heading is relative to the view, and straight ahead is 360 rather than 0.
        assertEquals(360, moves.get(0)[1], 1e-3);
        // Done when one animation-end event is heard and the current panorama is SECOND.
        drawUntil(() -> animationsEnded.get() == 1 && SECOND.equals(panorama.getCurrentStreetViewInfo().panoId));
        // glReadPixels is called during the move animation.
        assertTrue(gl.called("glReadPixels"));
    }

    @Test
    public void movesOnlyToATargetWithin60DegreesOfTheView() throws Exception {
        StreetViewPanorama panorama = show(FIRST);
        // THIRD's place in pixel units, east of FIRST.
        Point east = new Point();
        east.svid = THIRD;
        east.x = 12957264;
        east.y = 4852727;

        // 90 degrees off the view: the view zooms in instead.
        StreetViewController2.getInstance().onPointSelected(east);
        // Instead of moving, the view zooms in by one level.
        drawUntil(() -> panorama.getZoomLevel() > 0.99f);
        assertEquals(List.of(), moves);
        // 10 degrees off.
        panorama.setPanoramaBearing(80);
        StreetViewController2.getInstance().onPointSelected(east);
        assertEquals(List.of(THIRD), movedTo);
        assertEquals(10, moves.get(0)[0], 1e-3);
        // A target 10 degrees clockwise of the view gives 360 - 10 = 350.
        assertEquals(350, moves.get(0)[1], 1e-3);
    }

    @Test
    public void entersByTheEntranceLabelAndLeavesByTheGallerysExit() throws Exception {
        StreetViewPanorama panorama = show(FIRST);
        // The entrance's label is up, 20 m straight ahead; a tap on it counts once no double tap can follow.
        drawUntil(() -> drawn("glScalef") == 1);
        // 5 px above the centre, on the label straight ahead.
        tap(view.getWidth() / 2, view.getHeight() / 2 - 5);
        // 350 ms of looper time passes, beyond the platform's 300 ms double-tap window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        // Indoors, the gallery gets its items.
        drawUntil(() -> FOURTH.equals(panorama.getCurrentStreetViewInfo().panoId) && gallery().hasChildren());
        // Indoors it looks the panorama's best way.
        assertEquals(180, panorama.getPanoramaBearing(), 1e-3);
        assertEquals(-5, panorama.getPanoramaTilt(), 1e-3);

        ((ViewGroup) gallery().getChildAt(0)).getChildAt(0).performClick();
        // Clicking the gallery's first item, the exit, leads back to FIRST.
        drawUntil(() -> FIRST.equals(panorama.getCurrentStreetViewInfo().panoId));
        // Back where it was, looking as it did.
        assertEquals(0, panorama.getPanoramaBearing(), 1e-3);
        assertEquals(0, panorama.getPanoramaTilt(), 1e-3);
    }

    @Test
    public void movesByALinkedPoiLabelUnlessItIsHidden() throws Exception {
        StreetViewPanorama panorama = show(SECOND);
        // Its label is up, 20 m straight ahead.
        drawUntil(() -> drawn("glScalef") == 1);
        // Each drawn() call is one frame, so toggling the label shows in the very next frame.
        panorama.setIndoorLinkPoiEnabled(false);
        assertEquals(0, drawn("glScalef"));
        panorama.setIndoorLinkPoiEnabled(true);
        assertEquals(1, drawn("glScalef"));

        // Taps the label straight ahead, 5 px above the centre.
        tap(view.getWidth() / 2, view.getHeight() / 2 - 5);
        drawUntil(() -> FOURTH.equals(panorama.getCurrentStreetViewInfo().panoId));
    }

    @Test
    public void eachToggleHidesTheOverlaysOfItsKind() throws Exception {
        StreetViewPanorama panorama = show(FIRST);
        // The entrance label is up, and the road strips and names blend on their own.
        drawUntil(() -> drawn("glScalef") == 1);
        // The two blended draws are the road strips and the names.
        assertEquals(2, drawn("glBlendFunc"));
        panorama.setStreetNamesEnabled(false);
        // Turning street names off removes both blended draws but leaves the label.
        assertEquals(0, drawn("glBlendFunc"));
        assertEquals(1, drawn("glScalef"));
        panorama.setIndoorGuidanceEnabled(false);
        // Indoor guidance controls the entrance label.
        assertEquals(0, drawn("glScalef"));
    }

    @Test
    public void drawsMarkersScaledByDistanceAndNoneBeyond5000m() throws Exception {
        StreetViewPanorama panorama = show(THIRD);
        // 50 m and 6000 m north of the panorama.
        Marker near = new Marker(ProjectionUtil.metersToLat(ProjectionUtil.shiftY(4852727 + 50)), 116.39708);
        Marker far = new Marker(ProjectionUtil.metersToLat(ProjectionUtil.shiftY(4852727 + 6000)), 116.39708);
        panorama.addMarker(near);
        panorama.addMarker(far);
        // Only the near marker is drawn; the far one lies beyond 5000 m.
        assertEquals(1, drawn("glScalef"));
        panorama.removeMarker(near);
        assertEquals(0, drawn("glScalef"));
        panorama.addMarker(near);
        // clearAllMarker removes the re-added near marker.
        panorama.clearAllMarker();
        assertEquals(0, drawn("glScalef"));

        // The scale falls with distance: 1 at 100 and 0.19 at 1000, with 1 as the second argument.
        assertEquals(1, near.onGetItemScale(100, 1), 1e-6);
        assertEquals(0.19f, near.onGetItemScale(1000, 1), 1e-6);
    }

    @Test
    public void opensThePanoramaNearestAPlaceSearchedFor() throws Exception {
        List<String> searches = new CopyOnWriteArrayList<>();
        server.host("streetview.example", exchange -> {
            // Keeps the query from x= on.
            searches.add(exchange.getRequestURI().getQuery().replaceAll(".*&x=", "x="));
            streetView.handle(exchange);
        });
        StreetViewPanorama panorama = open().getStreetViewPanorama();
        // Longitude first: 8 m north of the first panorama, 2 m from the second.
        panorama.setPosition(116.397, 39.90906);
        drawUntil(() -> !finished.isEmpty());
        // The nearer panorama, SECOND, wins.
        assertEquals(SECOND, panorama.getCurrentStreetViewInfo().panoId);
        // In pixels, x first, within 5: 2 m from the fourth, 8 m from the second.
        panorama.setPosition(12957254, 4852745, 5);
        drawUntil(() -> finished.size() == 2);
        assertEquals(FOURTH, panorama.getCurrentStreetViewInfo().panoId);
        assertEquals(List.of(true, true), finished);
        // The longitude-latitude search goes out as x and y with r=100 when no radius is given.
        // The pixel search keeps its radius of 5.
        assertEquals(List.of("x=12957254&y=4852735&r=100", "x=12957254&y=4852745&r=5"), searches);
    }

    @Test
    public void aSearchEndsInFalseOfflineWithNothingNearABadReplyOrAFailedRequest() throws Exception {
        StreetViewPanorama panorama = open().getStreetViewPanorama();
        ConnectivityManager network = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo connected = network.getActiveNetworkInfo();
        // With no active network the search fails before any request, so false is already in
        // finished without waiting.
        shadowOf(network).setActiveNetworkInfo(null);
        panorama.setPosition(116.397, 39.909);
        assertEquals(List.of(false), finished);
        // The network is restored for the searches below.
        shadowOf(network).setActiveNetworkInfo(connected);
        // 4 km north: no panorama within 5 m.
        panorama.setPosition(116.397, 39.94, 5);
        // The empty answer ends in the second false.
        waitFor(() -> finished.size() == 2);
        // A record without its place and road.
        server.host("streetview.example", exchange -> StandInServer.reply(exchange, 200, "{\"detail\":{\"svid\":\"" + FIRST + "\"}}"));
        panorama.setPosition(12957254, 4852727);
        waitFor(() -> finished.size() == 3);
        // Refused: tried four times, 2 s apart, the last time at the code's fallback address, which
        // the proxy setting brings to the stand-in too.
        List<String> hosts = new CopyOnWriteArrayList<>();
        server.host("streetview.example", exchange -> {
            hosts.add("named");
            StandInServer.reply(exchange, 503, "");
        }).host("203.0.113.23", exchange -> {
            hosts.add("fallback");
            StandInServer.reply(exchange, 503, "");
        });
        panorama.setPosition(12957254, 4852727);
        waitFor(() -> finished.size() == 4);
        assertEquals(List.of(false, false, false, false), finished);
        assertEquals(List.of("named", "named", "named", "fallback"), hosts);
        // No failed search ever led to a street info request.
        assertEquals(0, count("/sv"));
    }

    @Test
    public void aSearchAnsweredAfterAnOpenByIdLeavesThatOpenAlone() throws Exception {
        StreetViewPanorama panorama = open().getStreetViewPanorama();
        // 4 km north: nothing within 5 m. The panorama opened by id before that answer is in stands.
        panorama.setPosition(116.397, 39.94, 5);
        panorama.setPosition(FIRST);
        // Waits for the finish and for no background task to be running or queued, so the late
        // search answer has been handled.
        drawUntil(() -> !finished.isEmpty() && backgroundIdle());
        // Runs whatever the background tasks posted.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the open by id finished; the later empty answer added no false.
        assertEquals(List.of(true), finished);
    }

    @Test
    public void theScenesOfAnAreaWhoseListFailedOnceComeWithTheNextPanoramaThere() throws Exception {
        AtomicInteger lists = new AtomicInteger();
        server.host(".com", exchange -> {
            // Only the first photo list request is refused.
            if ("/photos".equals(exchange.getRequestURI().getPath()) && lists.incrementAndGet() == 1) {
                StandInServer.reply(exchange, 503, "");
            } else {
                streetView.handle(exchange);
            }
        });
        StreetViewPanorama panorama = show(FIRST);
        // Waits for the refused list and for the background work to settle before moving.
        waitFor(() -> lists.get() == 1 && backgroundIdle());
        shadowOf(Looper.getMainLooper()).idle();
        panorama.setPosition(SECOND);
        // Three children: the exit item and the area's two scenes.
        drawUntil(() -> scenes().getChildCount() == 3);
        // The list is requested again with the next panorama in the same area.
        assertEquals(2, lists.get());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void theGalleryShowsTheScenesWithTheirPhotosAndATapOpensOne() throws Exception {
        StreetViewPanorama panorama = show(FIRST);
        // The scenic area's two scenes follow the exit item, each with its photo; the name is the current scene's.
        waitFor(() -> scenes().getChildCount() == 3 && photo(1) != null && photo(2) != null);
        // Child 7 of the view is the scene name text.
        TextView name = (TextView) view.getChildAt(7);
        assertEquals("金水桥", name.getText().toString());
        assertEquals(View.VISIBLE, name.getVisibility());
        // 8 scaled pixels at twice the base density.
        assertEquals(16, name.getTextSize(), 0.01);
        assertEquals(View.VISIBLE, gallery().getVisibility());
        // Child 3, the logo, is hidden while the gallery shows.
        assertEquals(View.INVISIBLE, view.getChildAt(3).getVisibility());

        // Switched off, the logo stands in the gallery's place, and the name is hidden.
        panorama.setStreetGalleryEnabled(false);
        panorama.setScenceNameEnabled(false);
        // The visibility checks below run after pending main-thread messages.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, gallery().getVisibility());
        assertEquals(View.VISIBLE, view.getChildAt(3).getVisibility());
        assertEquals(View.INVISIBLE, name.getVisibility());
        panorama.setStreetGalleryEnabled(true);
        panorama.setScenceNameEnabled(true);

        // Item 2 is the area's second scene; its tap opens SECOND and the name follows.
        scenes().getChildAt(2).performClick();
        drawUntil(() -> SECOND.equals(panorama.getCurrentStreetViewInfo().panoId) && "城楼".equals(name.getText().toString()));
        assertEquals(View.VISIBLE, name.getVisibility());
        assertEquals(View.VISIBLE, gallery().getVisibility());
    }

    @Test
    public void requestStreetThumbGivesTheThumbnailOrAFailure() throws Exception {
        List<Object> thumbs = new CopyOnWriteArrayList<>();
        StreetThumbListener listener = thumbsInto(thumbs);
        StreetViewPanorama.requestStreetThumb(FIRST, listener);
        waitFor(() -> thumbs.size() == 1);
        StreetViewPanorama.requestStreetThumb("10011001120101109999", listener);
        waitFor(() -> thumbs.size() == 2);
        // 64 is the width of the returned bitmap; the unknown id ends in a failure.
        assertEquals(List.of(64, "fail"), thumbs);
    }

    @Test
    public void theCountOfOpenedPanoramasIsReportedAtTheNextStart() throws Exception {
        shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("860000000000001");
        // Deletes the saved counts file, so this start has nothing left over to report.
        new File(Environment.getDataDirectory(), "data/" + activity.getPackageName() + "/files/streetsdkuo.dat").delete();
        StreetViewPanorama panorama = open().getStreetViewPanorama();
        // Counting starts once the last start's counts are read and reported (none here).
        waitFor(() -> ReflectionHelpers.<Boolean>getField(StatManager.getInstance(), "ready"));
        panorama.setPosition(FIRST);
        drawUntil(() -> !finished.isEmpty());
        panorama.setPosition(SECOND);
        drawUntil(() -> finished.size() == 2);
        // No counts are reported while the first view lives, although it opened two panoramas.
        assertEquals(Map.of(), stats.counts);

        // Saved as the view goes, reported as the next one starts.
        ((ViewGroup) view.getParent()).removeView(view);
        // A new view's start reports the count saved when the old one was detached.
        open();
        waitFor(() -> !stats.counts.isEmpty());
        // Two opened panoramas, under a key that ends with a bar and the device id.
        assertEquals(Map.of("500008|860000000000001", 2), stats.counts);
    }

    @Test
    public void theKeyCheckAtTheStartIsRefusedAndShowsTheAuthFailedImage() throws Exception {
        List<String> checks = new CopyOnWriteArrayList<>();
        server.host("keys.auth.example", exchange -> {
            // The raw query, kept as sent.
            checks.add(exchange.getRequestURI().getRawQuery());
            new KeyCheckHost().handle(exchange);
        });
        open();
        // Child 2 stays hidden until the refusal comes back.
        assertEquals(View.INVISIBLE, view.getChildAt(2).getVisibility());
        waitFor(() -> view.getChildAt(2).getVisibility() == View.VISIBLE);
        assertFalse(AppContextHolder.keyValid);
        // The query begins with the output and platform parameters and carries the SDK version and
        // a network field.
        assertTrue(checks.get(0), checks.get(0).startsWith("output=json&pf=AndSVSdk&suid="));
        assertTrue(checks.get(0), checks.get(0).contains("&ver=1.1.0&nt="));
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
        // Every request to .com is counted and gets the same status and body.
        server.host(".com", exchange -> {
            replies.incrementAndGet();
            StandInServer.reply(exchange, status, reply);
        });
        // One counter for events 9 and 10; the loop counts each as one failed attempt.
        EventDispatcher.EventListener failed = (what, obj) -> failures.incrementAndGet();
        EventDispatcher.getInstance().addListener(9, failed);
        EventDispatcher.getInstance().addListener(10, failed);
        // A success is recorded as -1; otherwise the reply count at the false finish is recorded.
        panorama.setOnStreetViewPanoramaFinishListener(success -> repliesWhenHeard.add(success ? -1 : replies.get()));
        panorama.setPosition(FIRST);
        // At most nine attempts. Each waits for its own failure event, then jumps again as the
        // retry timer would, unless the finish was already heard.
        for (int attempts = 1; attempts < 10 && repliesWhenHeard.isEmpty(); attempts++) {
            int made = attempts;
            waitFor(() -> failures.get() >= made);
            if (repliesWhenHeard.isEmpty()) {
                StreetViewController2.getInstance().jumpToStreet(FIRST);
            }
        }
        // Throws if no finish was heard within the attempts.
        return repliesWhenHeard.get(0);
    }

    private StreetViewPanoramaView open() {
        // Replaces the activity's content with a new view each time, and the view field follows
        // the newest one.
        view = new StreetViewPanoramaView(activity);
        activity.setContentView(view);
        // Registered before any setPosition, so no finish result can be missed.
        view.getStreetViewPanorama().setOnStreetViewPanoramaFinishListener(finished::add);
        view.getWorld().onSurfaceCreated(gl.gl(), null);
        // A 480 x 800 surface until show resizes it to the laid-out view.
        view.getWorld().onSurfaceChanged(gl.gl(), 480, 800);
        return view;
    }

    /**
     * Opens the panorama in a new view and draws until it is shown, on a surface of the view's
     * laid-out size; then keeps the moves it starts and the panoramas they go to.
     */
    private StreetViewPanorama show(String svid) throws InterruptedException {
        StreetViewPanorama panorama = open().getStreetViewPanorama();
        panorama.setPosition(svid);
        drawUntil(() -> !finished.isEmpty());
        // The GL surface gets the view's real size, so screen taps match the projection.
        view.getWorld().onSurfaceChanged(gl.gl(), view.getWidth(), view.getHeight());
        panorama.setOnStreetViewPanoramaChangeListener(movedTo::add);
        // Listeners added here stay on the dispatcher singleton.
        EventDispatcher.getInstance().addListener(1, (what, move) -> moves.add((float[]) move));
        return panorama;
    }

    /** Draws until the condition holds, then a frame more for the last step of the zoom's animation. */
    private void zoomUntil(BooleanSupplier condition) throws InterruptedException {
        drawUntil(condition);
        view.getWorld().onDrawFrame(gl.gl());
    }

    /** Draws one frame; gives how often it made the given GL call. */
    private long drawn(String call) {
        int from = gl.calls.size();
        view.getWorld().onDrawFrame(gl.gl());
        return gl.calls.subList(from, gl.calls.size()).stream().filter(call::equals).count();
    }

    /** Sends the view a touch: one x, y pair per finger down. */
    private void touch(long downTime, long time, int action, float... xy) {
        // One pointer for each x, y pair; pointer ids follow their order, 0 first.
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] points = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < fingers.length; i++) {
            fingers[i] = new MotionEvent.PointerProperties();
            fingers[i].id = i;
            fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            points[i] = new MotionEvent.PointerCoords();
            points[i].x = xy[2 * i];
            points[i].y = xy[2 * i + 1];
        }
        // Zero meta state, buttons, device, edges, source and flags, with a precision of 1 on both
        // axes.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, time, action, fingers.length, fingers, points, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        touch(t, t, MotionEvent.ACTION_DOWN, x, y);
        // 50 ms from down to up, short enough to count as a tap.
        touch(t, t + 50, MotionEvent.ACTION_UP, x, y);
    }

    private void doubleTap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        touch(t, t, MotionEvent.ACTION_DOWN, x, y);
        touch(t, t + 50, MotionEvent.ACTION_UP, x, y);
        // The second down comes 150 ms after the first, inside the double-tap window.
        touch(t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y);
        touch(t + 150, t + 200, MotionEvent.ACTION_UP, x, y);
    }

    /** Where a point of the direction arrow of the given heading is on screen, as the arrow places itself. */
    private static float[] arrowOnScreen(float heading) {
        float[] arrow = new float[16];
        Matrix.setIdentityM(arrow, 0);
        // Rotates by 360 - heading about y, moves 5 units ahead and 0.2 up, then tilts 25 degrees
        // about x.
        Matrix.rotateM(arrow, 0, 360 - heading, 0, 1, 0);
        Matrix.translateM(arrow, 0, 0, 0.2f, -5);
        Matrix.rotateM(arrow, 0, 25, 1, 0, 0);
        StreetViewCamera camera = StreetViewCamera.getInstance();
        // Projects the point (0.2, 0, -0.5) of the arrow through the current view matrix into
        // window coordinates.
        float[] window = camera.project(camera.multiplyViewMatrix(arrow), new Point3D(0.2f, 0, -0.5f));
        // GL window y grows upward, so it is flipped against the viewport height into a touch y.
        return new float[] {window[0], camera.getViewport()[3] - window[1]};
    }

    /** A thumbnail listener that keeps each thumbnail's width, or "fail". */
    static StreetThumbListener thumbsInto(List<Object> thumbs) {
        return new StreetThumbListener() {
            @Override
            public void onGetThumb(Bitmap bitmap) {
                thumbs.add(bitmap.getWidth());
            }

            @Override
            public void onGetThumbFail() {
                thumbs.add("fail");
            }
        };
    }

    /** Whether the background tasks (searches, scene lists, photos) have run and posted their results. */
    private static boolean backgroundIdle() {
        // AsyncTask's shared pool is a ThreadPoolExecutor, hence the cast to read its count and
        // queue.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // True only when no task is running and none is queued.
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
    }

    /** The gallery's items: the exit item, then a scene each. */
    private ViewGroup scenes() {
        return (ViewGroup) gallery().getChildAt(0);
    }

    private Object photo(int item) {
        return ((ImageView) scenes().getChildAt(item).findViewById(33)).getDrawable();
    }

    private AdapterScrollView gallery() {
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof AdapterScrollView) {
                return (AdapterScrollView) view.getChildAt(i);
            }
        }
        // Null when no gallery is among the view's children; callers then fail with a
        // NullPointerException.
        return null;
    }

    /** The host's part: draws frames and runs the main thread's messages until the condition holds. */
    private void drawUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds with 20 ms sleeps, about 10 s plus drawing time.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            view.getWorld().onDrawFrame(gl.gl());
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Fails the test if the rounds ran out first.
        assertTrue(condition.getAsBoolean());
    }

    /** Runs the main thread's messages, as the host does, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Unlike drawUntil, no frame is drawn, so nothing that only frames trigger happens here.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private int count(String path) {
        // 0 for a path never requested.
        return streetView.requests.getOrDefault(path, 0);
    }

    /** Whether one of the first panorama's level-0 sphere tiles (8 x 4) is in the disk cache. */
    private static boolean tileCached() {
        for (int tile = 0; tile < 32; tile++) {
            // tile / 4 and tile % 4 give the two indices, so tile 5 gives 1_0_1_1.dat. Indices run
            // over 0..7 and 0..3.
            if (cached(FIRST, "1_0_" + tile / 4 + "_" + tile % 4 + ".dat")) {
                return true;
            }
        }
        return false;
    }

    private static boolean cached(String page, String name) {
        try (InputStream in = StreetFileCache.open(page, name)) {
            // A null stream means the file is not there; an IOException counts as not cached too.
            return in != null;
        } catch (IOException e) {
            return false;
        }
    }

    private static byte[] deflate(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing finishes the zlib stream before the bytes are taken.
        try (DeflaterOutputStream zlib = new DeflaterOutputStream(out)) {
            zlib.write(data);
        }
        return out.toByteArray();
    }
}
