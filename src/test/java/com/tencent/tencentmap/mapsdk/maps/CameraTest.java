/*
 * Drives TencentMap's camera through CameraUpdate types, animations and the projection with a
 * TestMap, reading results back from getCameraPosition and getProjection. Most tests call
 * test.layOut() first; the projection checks put the view at 480 by 800 with the camera target at
 * its centre, (240, 400). Animations advance only through test.frames, and each test gets a new
 * TestMap, whose camera starts at zoom 11 as boundsAskedForBeforeLayoutAreShownOnceLaidOut shows.
 */
package com.tencent.tencentmap.mapsdk.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.LatLngBounds;
import com.tencent.tencentmap.mapsdk.maps.model.VisibleRegion;
import com.tencent.tencentmap.mapsdk.maps.overlay.CameraParams;
import com.tencent.tencentmap.mapsdk.maps.overlay.Projection2;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    /**
     * South-west and north-east corners of the box every update carries and assertShowsBounds
     * checks.
     */
    private static final LatLng SW = new LatLng(39.8, 116.2);
    private static final LatLng NE = new LatLng(40.0, 116.6);

    private final TestMap test = new TestMap(false);
    private final TencentMap map = test.map;

    @After
    public void close() {
        test.close();
    }

    /**
     * Puts the same SW to NE box in both bounds and latLngBounds, so whichever field a type reads
     * holds the box; callers fill in the type's other fields through getParams().
     */
    private static CameraUpdate update(int type) {
        CameraParams params = new CameraParams();
        params.type = type;
        params.bounds = new LatLngBounds(SW, NE);
        params.latLngBounds = params.bounds;
        return new CameraUpdate(params);
    }

    /**
     * moveCamera takes effect at once: the position is read straight after, with no frames.
     */
    private CameraPosition move(CameraUpdate update) {
        map.moveCamera(update);
        return map.getCameraPosition();
    }

    private void assertAt(LatLng expected, LatLng actual) {
        assertEquals(expected.latitude, actual.latitude, 1e-5);
        assertEquals(expected.longitude, actual.longitude, 1e-5);
    }

    /**
     * The bounds fit the view less the padding on every side, touching it on one.
     */
    private void assertShowsBounds(int padding) {
        Point sw = map.getProjection().toScreenLocation(SW);
        Point ne = map.getProjection().toScreenLocation(NE);
        // Both corners must lie inside the 480 by 800 view less the padding, with one pixel of
        // slack either way for rounding.
        assertTrue(sw + " " + ne, sw.x >= padding - 1 && ne.x <= 480 - padding + 1 && ne.y >= padding - 1 && sw.y <= 800 - padding + 1);
        assertTrue(sw + " " + ne, Math.min(sw.x, ne.y) <= padding + 1 || Math.max(ne.x, sw.y) >= 480 - padding - 1);
    }

    @Test
    public void eachKindOfUpdateMovesTheCamera() {
        test.layOut();
        CameraUpdate to = update(8);
        to.getParams().latLngWithZoom = new LatLng(31.23, 121.47);
        to.getParams().zoom = 12.5f;
        CameraPosition at = move(to);
        assertAt(new LatLng(31.23, 121.47), at.target);
        assertEquals(12.5f, at.zoom, 1e-3);
        // From 12.5, the type 0 update gives 13.5 and type 1 brings it back to 12.5.
        assertEquals(13.5f, move(update(0)).zoom, 1e-3);
        assertEquals(12.5f, move(update(1)).zoom, 1e-3);

        CameraUpdate zoomTo = update(3);
        zoomTo.getParams().zoomLevel = 25;
        // Asking for 25 leaves the camera at the maximum, 20; from there a zoomFactor of -2 gives
        // 18.
        assertEquals("kept at the highest level", map.getMaxZoomLevel(), move(zoomTo).zoom, 1e-3);
        assertEquals(20f, map.getMaxZoomLevel(), 0);
        assertEquals(3f, map.getMinZoomLevel(), 0);
        CameraUpdate by = update(4);
        by.getParams().zoomFactor = -2;
        assertEquals(18f, move(by).zoom, 1e-3);

        // The scroll of 50, -30 pixels must carry the ground that was under (100, 200) to (150,
        // 170).
        LatLng under = map.getProjection().fromScreenLocation(new Point(100, 200));
        CameraUpdate scroll = update(2);
        scroll.getParams().pixelX = 50;
        scroll.getParams().pixelY = -30;
        move(scroll);
        assertAt(under, map.getProjection().fromScreenLocation(new Point(150, 170)));
        // Zooming by one at (150, 170) goes from 18 to 19 and keeps the same ground under that
        // point, as the following assertAt checks.
        CameraUpdate zoomAt = update(5);
        zoomAt.getParams().zoomDelta = 1;
        zoomAt.getParams().pixelPoint = new Point(150, 170);
        assertEquals(19f, move(zoomAt).zoom, 1e-3);
        assertAt(under, map.getProjection().fromScreenLocation(new Point(150, 170)));

        CameraUpdate position = update(6);
        position.getParams().cameraPosition = CameraPosition.builder().target(new LatLng(22.54, 114.06)).zoom(9).rotate(30).skew(20).build();
        at = move(position);
        assertAt(new LatLng(22.54, 114.06), at.target);
        assertEquals(9f, at.zoom, 1e-3);
        assertEquals(30f, at.rotate, 1e-3);
        assertEquals(20f, at.skew, 1e-3);
        CameraUpdate turn = update(12);
        turn.getParams().rotate = 90;
        turn.getParams().skew = 40;
        at = move(turn);
        assertEquals(90f, at.rotate, 1e-3);
        assertEquals(40f, at.skew, 1e-3);
        // Type 7 moves the target only: the zoom stays at the 9 set by the type 6 update.
        CameraUpdate latLng = update(7);
        latLng.getParams().latLng = new LatLng(30.0, 120.0);
        assertAt(new LatLng(30.0, 120.0), move(latLng).target);
        assertEquals(9f, map.getCameraPosition().zoom, 1e-3);

        CameraUpdate bounds = update(11);
        bounds.getParams().padLeft = bounds.getParams().padRight = bounds.getParams().padTop = bounds.getParams().padBottom = 40;
        at = move(bounds);
        // After the 90-degree turn and 40-degree tilt above, the fitting update must bring both
        // back to 0 as it fits the box.
        assertEquals("north up and flat", 0f, at.rotate + at.skew, 1e-3);
        assertShowsBounds(40);
        CameraUpdate padded = update(10);
        padded.getParams().padding = 100;
        move(padded);
        assertShowsBounds(100);
        LatLng center = new LatLng(0, 0);
        // getZoomForPaddedBounds must give the zoom the padded update chose and write the centre
        // it picked into the LatLng passed in, which must equal the camera target.
        assertEquals(map.getCameraPosition().zoom, map.getZoomForPaddedBounds(100, 100, 100, 100, SW, NE, center), 1e-3);
        assertAt(map.getCameraPosition().target, center);
    }

    @Test
    public void animationsEndInTheirCallbackOrAreCancelled() {
        test.layOut();
        List<String> calls = new ArrayList<>();
        TencentMap.CancelableCallback callback = new TencentMap.CancelableCallback() {
            public void onFinish() {
                calls.add("finish");
            }

            public void onCancel() {
                calls.add("cancel");
            }
        };
        CameraUpdate to = update(8);
        to.getParams().latLngWithZoom = new LatLng(31.23, 121.47);
        to.getParams().zoom = 14;
        // From zoom 11, three frames into a 200 ms animation to 14 the zoom must lie between the
        // two; fifteen more end it with one onFinish.
        map.animateCamera(to, 200, callback);
        test.frames(3);
        assertTrue("under way", map.getCameraPosition().zoom < 14 && map.getCameraPosition().zoom > 11);
        test.frames(15);
        assertEquals(List.of("finish"), calls);
        assertAt(new LatLng(31.23, 121.47), map.getCameraPosition().target);
        assertEquals(14f, map.getCameraPosition().zoom, 1e-2);

        // The 500 ms zoom-out by one, started at 14, is stopped after two frames: clearAnimation
        // calls onCancel, and the zoom stays above 13 because the step never completes.
        map.animateCamera(update(1), 500, callback);
        test.frames(2);
        map.clearAnimation();
        test.frames(30);
        assertEquals(List.of("finish", "cancel"), calls);
        assertTrue(map.getCameraPosition().zoom > 13);
    }

    @Test
    public void cameraCallsWithALevelMoveTheCameraOverASecond() {
        test.layOut();
        // After ten frames the zoom is still below 14; sixty frames in all reach the target, zoom,
        // rotation and tilt.
        map.setCameraWithLevel(new LatLng(31.23, 121.47), 30, 20, 14, false);
        test.frames(10);
        assertTrue("under way", map.getCameraPosition().zoom < 14);
        test.frames(50);
        CameraPosition at = map.getCameraPosition();
        assertAt(new LatLng(31.23, 121.47), at.target);
        assertEquals(14f, at.zoom, 1e-2);
        assertEquals(30f, at.rotate, 1e-2);
        assertEquals(20f, at.skew, 1e-2);

        // Zero rotation and tilt must bring both back to 0 from the 30 and 20 set before.
        map.animateCameraWithLevel(new LatLng(22.54, 114.06), 0, 0, 9, true);
        test.frames(60);
        at = map.getCameraPosition();
        assertAt(new LatLng(22.54, 114.06), at.target);
        assertEquals(9f, at.zoom, 1e-2);
        assertEquals(0f, at.rotate + at.skew, 1e-2);

        map.setCamera(new LatLng(30.0, 120.0), 45, 0, false);
        test.frames(60);
        assertAt(new LatLng(30.0, 120.0), map.getCameraPosition().target);
        assertEquals(45f, map.getCameraPosition().rotate, 1e-2);
    }

    @Test
    public void theDistanceBetweenTwoPointsIsInMetres() {
        // A tenth of a degree of longitude at 39.9 degrees north is about 111,320 × cos 39.9° / 10
        // ≈ 8,540 m; one degree of latitude at the equator is about 111 km.
        assertEquals(8540, map.getDistance(new LatLng(39.9, 116.3), new LatLng(39.9, 116.4)), 30);
        assertEquals(111_000, map.getDistance(new LatLng(0, 0), new LatLng(1, 0)), 1000);
    }

    @Test
    public void theProjectionMapsScreenAndGroundBothWays() {
        test.layOut();
        Projection2 projection = map.getProjection();
        CameraPosition camera = map.getCameraPosition();
        // A screen point must come back to itself through fromScreenLocation then
        // toScreenLocation.
        assertEquals(new Point(240, 400), projection.toScreenLocation(camera.target));
        LatLng corner = projection.fromScreenLocation(new Point(30, 700));
        assertEquals(new Point(30, 700), projection.toScreenLocation(corner));

        VisibleRegion region = projection.getVisibleRegion();
        // farLeft is the screen's top left and nearRight its bottom right.
        assertAt(projection.fromScreenLocation(new Point(0, 0)), region.farLeft);
        assertAt(projection.fromScreenLocation(new Point(480, 800)), region.nearRight);
        assertTrue(region.latLngBounds.northeast.latitude > camera.target.latitude);
        // at zoom 11 a pixel spans 2^9 level-20 pixels: about 39 m at 40 degrees north
        double metres = projection.getLatitudeScale(camera.target.latitude);
        assertEquals(2 * Math.PI * 6378137 * Math.cos(Math.toRadians(camera.target.latitude)) / (256 << 11), metres, 1e-6);
    }

    @Test
    public void boundsAskedForBeforeLayoutAreShownOnceLaidOut() {
        CameraUpdate bounds = update(9);
        bounds.getParams().boundsPadding = 60;
        // Before layOut the view has no size, so the update leaves the zoom at 11; after layout
        // and 40 frames the box must be fitted with 60 pixels of padding.
        map.moveCamera(bounds);
        assertEquals("nothing moves without a size", 11f, map.getCameraPosition().zoom, 1e-3);
        test.layOut();
        test.frames(40);
        assertShowsBounds(60);
    }
}
