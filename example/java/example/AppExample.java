/*
 * Drives the library's public entry points inside a Robolectric test and prints one line per
 * result: statistics, a POI search and its overlay, the vector map, street view and its older
 * facade, GPS, and coordinate correction. Each networked step runs inside a StandInServer that has
 * handlers registered per host and useAsProxy called, and closes before the next step starts.
 * Robolectric runs no GL thread, so surface and frame callbacks are called by hand with a
 * RecordingGL. The main looper is idled after steps that post work to it. Results that arrive
 * asynchronously are awaited by polling listener-filled lists or a CompletableFuture.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.tencent.tencentmap.mapsdk.map.MapResourceUtil;
import com.tencent.tencentmap.mapsdk.map.MapView;
import com.tencent.tencentmap.mapsdk.map.PoiOverlay;
import com.tencent.tencentmap.mapsdk.maps.CameraUpdate;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;

import com.tencent.tencentmap.lbssdk.service.DeflectCorrector;
import com.tencent.tencentmap.lbssdk.service.GpsLocator;
import com.tencent.tencentmap.mapsdk.maps.a.an;
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory;
import com.tencent.tencentmap.mapsdk.maps.model.CircleOptions;
import com.tencent.tencentmap.mapsdk.maps.model.HeatDataNode;
import com.tencent.tencentmap.mapsdk.maps.model.HeatOverlayOptions;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions;
import com.tencent.tencentmap.mapsdk.maps.model.PolygonOptions;
import com.tencent.tencentmap.mapsdk.maps.overlay.CameraParams;
import com.tencent.tencentmap.mapsdk.maps.overlay.MapConfigStore;
import com.tencent.tencentmap.mapsdk.maps.overlay.OverlayMapView;
import com.tencent.tencentmap.mapsdk.search.PoiItem;
import com.tencent.tencentmap.mapsdk.search.PoiSearch;
import com.tencent.tencentmap.mapsdk.statistics.BeaconAPI;
import com.tencent.tencentmap.streetviewsdk.StreetViewPanorama;
import com.tencent.tencentmap.streetviewsdk.StreetViewPanoramaInfo;
import com.tencent.tencentmap.streetviewsdk.StreetViewPanoramaView;
import com.tencent.tencentmap.streetviewsdk.StreetViewListener;
import com.tencent.tencentmap.streetviewsdk.StreetViewShow;
import com.tencent.tencentmap.streetviewsdk.overlay.ItemizedOverlay;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import standin.ConfigHost;
import standin.DeflectHost;
import standin.KeyCheckHost;
import standin.KeyHost;
import standin.RecordingGL;
import standin.SearchHost;
import standin.StandInServer;
import standin.StreetViewHost;
import standin.TileHost;

/**
 * An app's part, under Robolectric as the Android host: it calls the library's public starts and
 * prints what each comes back with. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppExample {
    /**
     * One test method, so all steps share one Application and run in the order written; only the
     * first POI search catches its exception, so a throw from any other step ends the run.
     */
    @Test
    public void run() throws Exception {
        // The single Application passed to the library below, and the one whose permissions are
        // granted for street view.
        Application app = RuntimeEnvironment.getApplication();

        // Started before any event is recorded; the line after prints an.appKey and an.version as
        // they stand once initBeacon returns.
        BeaconAPI.initBeacon(app);
        System.out.println("statistics: started with key " + an.appKey + ", version " + an.version);
        BeaconAPI.accumulateEvent("map_open");
        // The boolean result is printed with an.events, so a taken action can be matched against
        // what is held.
        boolean taken = BeaconAPI.OnUserActionEvent("route_search", true, 320, 2048,
                Collections.singletonMap("city", "beijing"), true);
        System.out.println("statistics: user action taken " + taken + ", events held " + an.events);

        // The search, key and tile handlers answer for the whole block; the server closes only
        // after the MapView below is destroyed.
        try (StandInServer servers = StandInServer.start().host("api.map.qq.com", new SearchHost())
                .host("apikey.maps.example", new KeyHost()).host("tiles.maps.example", new TileHost()).useAsProxy()) {
            try {
                // Runs before authState is set, so whatever it throws is printed and the run goes
                // on.
                new PoiSearch(app).searchPoiInCity("购物", "北京");
            } catch (Exception e) {
                System.out.println("poi search: " + e.getMessage());
            }
            // Behind the key check: the state an accepted key leaves.
            MapResourceUtil.authState = MapResourceUtil.AuthState.SUCCESS;
            // The same query with authState forced to SUCCESS; its current page feeds both the
            // printout and the overlay.
            List<PoiItem> shops = new PoiSearch(app).searchPoiInCity("购物", "北京").getCurrentPagePoiItems();
            for (PoiItem item : shops) {
                System.out.println("poi search: " + item.name + ", " + item.address);
            }
            // Set back to NONE so the later map and street view steps do not start from the forced
            // SUCCESS.
            MapResourceUtil.authState = MapResourceUtil.AuthState.NONE;

            // setup takes the Activity through its lifecycle to visible, so the view gets a
            // window.
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            MapView map = new MapView(activity);
            activity.setContentView(map);
            PoiOverlay overlay = new PoiOverlay();
            overlay.setPoiItems(shops);
            map.addOverlay(overlay);
            // Runs what setContentView and addOverlay left queued on the main looper before any
            // pixel position is read.
            shadowOf(Looper.getMainLooper()).idle();
            // shops.get(0) throws when the search page is empty, which ends the run.
            Point marker = map.getProjection().toPixels(shops.get(0).point, null);
            // Down at event time 0 and up at 20, at the same spot 10 px above the marker's point,
            // so the map sees a short press with no movement.
            map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, marker.x, marker.y - 10, 0));
            map.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, marker.x, marker.y - 10, 0));
            // Runs the tap handling queued on the main looper before the info window's views are
            // looked up.
            shadowOf(Looper.getMainLooper()).idle();
            // The default info window's title and snippet views have the ids 1000 and 1001.
            System.out.println("map: a tap on the marker of " + overlay.getFocus().name + " shows a window with \""
                    + ((TextView) map.getChildAt(0).findViewById(1000)).getText() + "\" and \""
                    + ((TextView) map.getChildAt(0).findViewById(1001)).getText() + "\"");
            // Destroyed before the block closes the servers the map was talking to.
            map.onDestroy();
        }

        // The vector map: a MapView in an Activity; the host's GL thread is played here with the
        // GL10 stand-in, as Robolectric runs none.
        StandInServer configServer = StandInServer.start().host("sdksso.map.example", new ConfigHost()).useAsProxy();
        // Set before the MapView is built, so anything read of external storage during
        // construction already sees MEDIA_MOUNTED.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity mapActivity = Robolectric.buildActivity(Activity.class).setup().get();
        com.tencent.tencentmap.mapsdk.maps.MapView mapView = new com.tencent.tencentmap.mapsdk.maps.MapView(mapActivity);
        mapActivity.setContentView(mapView);
        // Idled after setContentView so the width and height passed to onSurfaceChanged come from
        // the laid-out view.
        shadowOf(Looper.getMainLooper()).idle();
        TencentMap map = mapView.getMap();
        mapView.onResume();
        // The view's first child is taken as the renderer whose GL callbacks are driven by hand.
        OverlayMapView renderer = (OverlayMapView) mapView.getChildAt(0);
        // RecordingGL keeps each GL call it receives in calls; gl gives the GL10 the renderer
        // draws with.
        RecordingGL recorder = new RecordingGL();
        GL10 gl = recorder.gl();
        // Created, then sized, then drawn: the order a GL thread would call them in.
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, mapView.getWidth(), mapView.getHeight());
        CameraParams zoomIn = new CameraParams(); // type 0: one level in
        map.moveCamera(new CameraUpdate(zoomIn));
        // The marker goes at the camera target as it stands after the zoom, with an asset bitmap
        // as icon.
        map.addMarker(new MarkerOptions().position(map.getCameraPosition().target).icon(BitmapDescriptorFactory.fromAsset("compass.png")));
        // Prints the ids of a circle of radius 800 around the target and of a three-point polygon.
        System.out.println("vector map: circle " + map.addCircle(new CircleOptions().center(map.getCameraPosition().target).radius(800)).getId()
                + " and polygon " + map.addPolygon(new PolygonOptions().add(new LatLng(39.9, 116.39), new LatLng(39.92, 116.4), new LatLng(39.9, 116.41))).getId() + " added");
        // One heat node of weight 1 at the camera target.
        System.out.println("vector map: heat map " + map.addHeatOverlay(new HeatOverlayOptions().nodes(Collections.singletonList(new HeatDataNode(map.getCameraPosition().target, 1)))).getId() + " added");
        // Three frames; calls is never cleared here, so the printed count also holds the surface
        // callbacks' calls.
        for (int frame = 0; frame < 3; frame++) {
            renderer.onDrawFrame(gl);
        }
        // Whether glDrawArrays was called is printed as whether the logo was drawn.
        System.out.println("vector map: camera " + map.getCameraPosition() + "; 3 frames drawn with "
                + recorder.calls.size() + " GL calls, logo drawn " + recorder.called("glDrawArrays")
                + "; config version " + MapConfigStore.getInstance(app).getMapConfigVersion() + " from the config server");
        // Read after the frames: city at the target, map version, compass setting, and a distance
        // rounded to whole metres.
        System.out.println("vector map: city " + map.getCityName(map.getCameraPosition().target) + ", map version " + map.getMapVersion() + ", compass on " + map.getUiSettings().isCompassEnabled()
                + ", (39.9, 116.3) to (39.9, 116.4) is " + Math.round(map.getDistance(new LatLng(39.9, 116.3), new LatLng(39.9, 116.4))) + " m");
        // Paused, then destroyed, then the config server closed, before street view starts.
        mapView.onPause();
        mapView.onDestroy();
        configServer.close();

        // Street view: the device as an app has it, the stand-in servers, the view in an
        // Activity, and the GL thread's part (surface, frames) done here.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The root filesystem reports 100,000 blocks with 50,000 free and 50,000 available, so
        // free-space queries on / get an answer.
        ShadowStatFs.registerStats("/", 100_000, 50_000, 50_000);
        // Set again, as for the vector map, before the street view is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Street view data, key check and key requests are answered for the whole block, which
        // covers the facade as well.
        try (StandInServer server = StandInServer.start().host(".com", new StreetViewHost()).host("streetview.example", new StreetViewHost())
                .host("keys.auth.example", new KeyCheckHost()).host("apikey.maps.example", new KeyHost()).useAsProxy()) {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            StreetViewPanoramaView view = new StreetViewPanoramaView(activity);
            activity.setContentView(view);
            StreetViewPanorama panorama = view.getStreetViewPanorama();
            // A CopyOnWriteArrayList, as the listener may add from another thread while the frame
            // loop reads it.
            List<Boolean> finished = new CopyOnWriteArrayList<>();
            // Each Boolean the finish listener receives is kept; the frame loop stops at the
            // first.
            panorama.setOnStreetViewPanoramaFinishListener(finished::add);
            panorama.setPosition(116.397, 39.90906); // the panorama nearest a place, longitude first
            // A separate recorder whose calls are not inspected.
            GL10 streetGl = new RecordingGL().gl();
            view.getWorld().onSurfaceCreated(streetGl, null);
            view.getWorld().onSurfaceChanged(streetGl, 480, 800);
            // At most 200 frames, each followed by an idle and a 20 ms sleep, so the wait is
            // bounded near 4 seconds (200 × 20 ms) plus drawing time.
            for (int frame = 0; frame < 200 && finished.isEmpty(); frame++) {
                view.getWorld().onDrawFrame(streetGl);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // Read even if no finish arrived; finished then prints as [].
            StreetViewPanoramaInfo info = panorama.getCurrentStreetViewInfo();
            System.out.println("street view: opened " + finished + ", panorama " + info.panoId + " at "
                    + info.latitude + ", " + info.longitude);
            // Set to 30 and read back in the next line together with the zoom level.
            panorama.setPanoramaBearing(30);
            System.out.println("street view: turned to bearing " + panorama.getPanoramaBearing() + ", zoom " + panorama.getZoomLevel());

            // The older facade: its key check (https) comes first, and the key server refuses.
            List<String> heard = new CopyOnWriteArrayList<>();
            // Each listener callback appends one label to heard; the loop below waits for the
            // first.
            StreetViewShow.getInstance().showStreetView(activity, "10011001120101100001", new StreetViewListener() {
                @Override public void onViewReturn(View streetView) { heard.add("a view"); }
                @Override public void onNetError() { heard.add("onNetError"); }
                @Override public void onDataError() { heard.add("onDataError"); }
                @Override public void onAuthFail() { heard.add("onAuthFail"); }
                @Override public ItemizedOverlay getOverlay() { return null; }
                @Override public void onLoaded() { heard.add("onLoaded"); }
            }, 0, 0);
            // Same bound as the frame loop: up to 200 idles 20 ms apart.
            for (int i = 0; i < 200 && heard.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            System.out.println("street view facade: showStreetView by id ends in " + heard);
            // The facade is torn down before the Activity finishes and the servers close.
            StreetViewShow.getInstance().destory();
            activity.finish();
        }

        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Enabled before start, so the GPS provider is on when the locator begins.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        GpsLocator gps = new GpsLocator();
        gps.start(new GpsLocator.GpsCallback() {
            public void onLocation(GpsLocator.CachedLocation fix) {
                System.out.println("location: GPS fix " + fix.getLocation().getLatitude() + ", " + fix.getLocation().getLongitude() + ", valid " + fix.isValid());
            }

            public void onStatus(int status) {
                System.out.println("location: GPS status " + status);
            }
        }, app);
        // simulateLocation gives this fix to the listeners registered with the shadow
        // LocationManager; the idle after runs anything it queued on the main looper.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9087);
        fix.setLongitude(116.3975);
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // Stopped only after the idle, so a fix delivered through the looper is printed first.
        gps.stop();

        try (StandInServer server = StandInServer.start().host(DeflectHost.HOST, new DeflectHost()).useAsProxy()) {
            CompletableFuture<String> corrected = new CompletableFuture<>();
            // The callback completes the future with the corrected pair as text.
            DeflectCorrector.getInstance().correct(39.9087, 116.3975, (lat, lon) -> corrected.complete(lat + ", " + lon));
            // get waits up to 15 seconds and throws TimeoutException otherwise, ending the run.
            System.out.println("location: 39.9087, 116.3975 corrected to " + corrected.get(15, TimeUnit.SECONDS));
        }
    }
}
