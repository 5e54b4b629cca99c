/*
 * Drives PoiOverlay and RouteOverlay on a MapView shown in an activity, with map tiles served by
 * TileHost through a local server. Taps are sent as touch events at a point's screen position.
 * Info windows are found as the map's first child, and routes are checked by drawing the view to a
 * bitmap and sampling pixels. Native graphics mode lets those samples see real colours.
 */
package com.tencent.tencentmap.mapsdk.map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.tencent.tencentmap.mapsdk.maps.overlay.GeoPoint;
import com.tencent.tencentmap.mapsdk.route.QBusRouteInfo;
import com.tencent.tencentmap.mapsdk.route.QBusRouteSegment;
import com.tencent.tencentmap.mapsdk.route.QDriveRouteInfo;
import com.tencent.tencentmap.mapsdk.route.QPlaceMark;
import com.tencent.tencentmap.mapsdk.search.PoiItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;
import standin.TileHost;

/** The POI and route overlays on a MapView shown in an activity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayTest {
    /**
     * Positions are given in millionths of a degree.
     */
    private static final GeoPoint SQUARE = new GeoPoint(39908692, 116397477);
    private static final GeoPoint STATION = new GeoPoint(39902780, 116427287);
    private StandInServer server;
    private MapView map;

    @Before
    public void showMap() throws Exception {
        server = StandInServer.start().host("tiles.maps.example", new TileHost()).useAsProxy();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        map = new MapView(activity);
        activity.setContentView(map);
        shadowOf(getMainLooper()).idle();
    }

    @After
    public void closeMap() {
        // One test destroys the map itself and sets the field to null, so it is not destroyed
        // twice.
        if (map != null) {
            map.onDestroy();
        }
        server.close();
    }

    private static PoiItem poi(String name, String address, GeoPoint point) {
        PoiItem item = new PoiItem();
        item.name = name;
        item.address = address;
        item.point = point;
        return item;
    }

    /**
     * Taps dy pixels below the point's screen position, or above it when dy is negative, then runs
     * the main looper so the click is handled. An offset of -10 hits a POI and +40 misses it.
     */
    private void tap(GeoPoint point, int dy) {
        Point at = map.getProjection().toPixels(point, null);
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y + dy, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, at.x, at.y + dy, 0));
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Views 1000 and 1001 in an info window hold the title and the detail line.
     */
    private static String text(View window, int id) {
        return ((TextView) window.findViewById(id)).getText().toString();
    }

    private int pixelAt(GeoPoint point) {
        // The map is drawn into an ARGB bitmap and then sampled at the point's current projection,
        // so the result follows zoom and drag.
        Bitmap shot = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(shot));
        Point at = map.getProjection().toPixels(point, null);
        return shot.getPixel(at.x, at.y);
    }

    @Test
    public void aTapOnAPoiShowsItsWindowAndMovesTheMapThere() {
        PoiOverlay overlay = new PoiOverlay();
        PoiItem shop = poi("王府井书店", "王府井大街218号", new GeoPoint(39914094, 116410886));
        overlay.setPoiItems(List.of(poi("天安门", "", SQUARE), shop));
        map.addOverlay(overlay);

        tap(shop.point, -10);
        assertSame(shop, overlay.getFocus());
        View window = map.getChildAt(0);
        assertEquals("王府井书店", text(window, 1000));
        assertEquals("王府井大街218号", text(window, 1001));
        // After 400 ms the map has moved to centre the tapped POI, and the window's bottom sits 30
        // px above the POI's screen position.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(shop.point, map.getMapCenter());
        assertEquals(map.getProjection().toPixels(shop.point, null).y - 30, window.getBottom());

        // A tap 40 px below the POI misses it; the window is removed and focus is cleared.
        tap(shop.point, 40);
        assertEquals(0, map.getChildCount());
        assertNull(overlay.getFocus());
    }

    @Test
    public void theFirstPoiOfANewListShowsItsOwnWindow() {
        PoiOverlay overlay = new PoiOverlay();
        // Animation is off, so this test need not wait for the map to move.
        overlay.setAnimationEnable(false);
        overlay.setPoiItems(List.of(poi("天安门", "", SQUARE)));
        map.addOverlay(overlay);
        tap(SQUARE, -10);

        // The new list replaces the old one; tapping its first item shows that item's own title.
        overlay.setPoiItems(List.of(poi("北京站", "毛家湾胡同甲13号", STATION)));
        tap(STATION, -10);
        assertEquals("北京站", text(map.getChildAt(0), 1000));
    }

    @Test
    public void aMapDestroyedWhileMovingToATappedPoiStopsThere() {
        PoiOverlay overlay = new PoiOverlay();
        PoiItem shop = poi("王府井书店", "王府井大街218号", new GeoPoint(39914094, 116410886));
        overlay.setPoiItems(List.of(shop));
        map.addOverlay(overlay);
        tap(shop.point, -10);
        // The map is destroyed 100 ms into the move to the POI. The test passes if the move that
        // is still running, and a later animateTo, do not throw.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        MapView destroyed = map;
        map = null;
        destroyed.onDestroy();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        destroyed.getController().animateTo(SQUARE);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void showsTheAppsWindowAndNothingForAnEmptyList() {
        PoiOverlay overlay = new PoiOverlay();
        final TextView appWindow = new TextView(map.getContext());
        overlay.setCustomInfoWindowAdapter(new PoiOverlay.CustomInfoWindowAdapter() {
            @Override
            public View getInfoWindowView(PoiItem item) {
                appWindow.setText(item.name);
                return appWindow;
            }

            @Override
            public MapView.LayoutParams getInfowindowLayoutOutParameter(GeoPoint point, int width, int height) {
                // Both -2 values are WRAP_CONTENT; the window is anchored at the POI with no
                // offset.
                return new MapView.LayoutParams(-2, -2, point, 0, 0, 0);
            }
        });
        overlay.setPoiItems(List.of(poi("天安门", "", SQUARE)));
        map.addOverlay(overlay);
        overlay.showInfoWindow(0);
        assertSame(appWindow, map.getChildAt(0));
        assertEquals("天安门", appWindow.getText().toString());
        overlay.closeInfoWindow();
        assertEquals(0, map.getChildCount());

        // With an empty list, a tap where a POI used to be shows no window and sets no focus.
        overlay.setPoiItems(new ArrayList<PoiItem>());
        tap(SQUARE, -10);
        assertNull(overlay.getFocus());
        assertEquals(0, map.getChildCount());
    }

    @Test
    public void drawsADriveRouteThatFollowsZoomAndDrag() {
        QDriveRouteInfo drive = new QDriveRouteInfo();
        drive.start = new QPlaceMark();
        drive.start.point = SQUARE;
        drive.end = new QPlaceMark();
        drive.end.point = STATION;
        // The corner shares SQUARE's latitude and STATION's longitude, so the first leg runs
        // straight along one latitude.
        GeoPoint corner = new GeoPoint(SQUARE.getLatitudeE6(), STATION.getLongitudeE6());
        drive.routeNodeList = List.of(SQUARE, corner, STATION);
        RouteOverlay route = new RouteOverlay();
        route.setDriveRouteInfo(drive);
        map.addOverlay(route);

        // This point is three quarters of the way along that first leg, so it lies on the drawn
        // line.
        GeoPoint onTheRoute = new GeoPoint(SQUARE.getLatitudeE6(), (SQUARE.getLongitudeE6() + 3 * STATION.getLongitudeE6()) / 4);
        assertEquals(Color.BLUE, pixelAt(onTheRoute));
        // The route's end at STATION is drawn in orange.
        assertEquals(0xFFFF8C00, pixelAt(STATION));
        map.setZoomLevel(map.getZoomLevel() + 1);
        assertEquals(Color.BLUE, pixelAt(onTheRoute));

        GeoPoint center = map.getMapCenter();
        long now = SystemClock.uptimeMillis();
        // The drag moves 60 px left and 30 px down. The centre's longitude grows, and the route is
        // redrawn under the moved view.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 200, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 140, 230, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 140, 230, 0));
        assertTrue(map.getMapCenter().getLongitudeE6() > center.getLongitudeE6());
        assertEquals(Color.BLUE, pixelAt(onTheRoute));
    }

    @Test
    public void marksEachLegOfABusRoute() {
        // A walking leg of 350 m starting at node 0, followed by a bus leg starting at node 1.
        QBusRouteSegment walk = new QBusRouteSegment();
        walk.distance = 350;
        walk.startIdxInRouteNodeList = 0;
        QBusRouteSegment ride = new QBusRouteSegment();
        ride.busRouteSegmentType = QBusRouteSegment.KQBUS_ROUTESEGMENT_TYPE_BUS;
        ride.name = "1路";
        ride.whereGetOn = "天安门东";
        ride.whereGetOff = "北京站口东";
        ride.startIdxInRouteNodeList = 1;
        QBusRouteInfo bus = new QBusRouteInfo();
        bus.routeNodeList = List.of(SQUARE, new GeoPoint(39907500, 116401300), STATION);
        bus.routeSegmentList = List.of(walk, ride);
        RouteOverlay route = new RouteOverlay();
        route.setBusRouteInfo(bus);
        map.addOverlay(route);

        // The bus leg's window is built from the line name and the boarding and alighting stops;
        // the walk leg's window shows its 350 m distance.
        route.showInfoWindow(1);
        assertEquals("换乘1路", text(map.getChildAt(0), 1000));
        assertEquals("从天安门东上车,到北京站口东下车", text(map.getChildAt(0), 1001));
        route.showInfoWindow(0);
        assertEquals("大约350米", text(map.getChildAt(0), 1001));
    }
}
