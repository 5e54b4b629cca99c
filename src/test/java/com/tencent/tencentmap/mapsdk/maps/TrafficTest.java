/*
 * Checks city naming and traffic polling on a laid-out TestMap. moveTo() sets the camera through a
 * CameraParams update and draws a frame so the engine sees the new view, and trafficTime() reads
 * the time stamp of the traffic data the engine holds for a city. With a local StandInServer
 * taking the traffic host's requests as proxy, the tests wait through TestMap.within() for data to
 * reach the engine or for the request count to stay put. close() switches traffic off before
 * tearing down the view and, when one was started, the server.
 */
package com.tencent.tencentmap.mapsdk.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.overlay.CameraParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import standin.TrafficHost;

/**
 * Traffic polled from the stand-in traffic server for the cities the engine names in view, and
 * the city names themselves (the engine stand-in knows Beijing and Shanghai).
 */
@RunWith(RobolectricTestRunner.class)
public class TrafficTest {
    private final TestMap test = new TestMap(true);
    private final TencentMap map = test.map;
    /**
     * Started only by the traffic tests, so close() checks it for null.
     */
    private StandInServer server;

    @After
    public void close() {
        // Traffic goes off first, then the view is paused and destroyed, then the server is
        // closed.
        map.setTrafficEnabled(false);
        test.close();
        if (server != null) {
            server.close();
        }
    }

    private void moveTo(double lat, double lng, float zoom) {
        CameraParams to = new CameraParams();
        to.type = 8;
        to.latLngWithZoom = new LatLng(lat, lng);
        to.zoom = zoom;
        // The update is wrapped in a CameraUpdate and applied without animation; the frame drawn
        // after it lets the engine take the new camera.
        map.moveCamera(new CameraUpdate(to));
        test.frames(1);
    }

    /**
     * The time stamp of the city's traffic data the engine holds, 0 for none.
     */
    private long trafficTime(String city) {
        // Read through the GL view's engine wrapper down to the engine itself; 0 when it has no
        // data for that city.
        return test.glView.getEngine().getEngine().getTrafficCityInfo(city).timeStamp;
    }

    @Test
    public void namesTheCityAtAPointAndTheMapVersion() {
        // One frame is drawn first so the engine has a view before it is asked.
        test.frames(1);
        assertEquals("北京", map.getCityName(new LatLng(39.95, 116.3)));
        assertEquals("上海", map.getCityName(new LatLng(31.2, 121.5)));
        // A point in neither city the engine knows gives the empty string.
        assertEquals("", map.getCityName(new LatLng(23.1, 113.3)));
        assertEquals("3.0", map.getMapVersion());
    }

    @Test
    public void trafficFollowsTheCitiesInViewUntilSwitchedOff() throws Exception {
        TrafficHost traffic = new TrafficHost();
        // The server takes requests for TrafficHost.HOST as proxy, so the map's polls reach the
        // TrafficHost handler, which records each city asked.
        server = StandInServer.start().host(TrafficHost.HOST, traffic).useAsProxy();
        moveTo(39.9087, 116.3975, 12);
        map.setTrafficEnabled(true);
        assertTrue(TestMap.within(5000, () -> trafficTime("北京") != 0));
        // The time stamp is in seconds, so it is compared with currentTimeMillis() / 1000 and must
        // be within a minute of now.
        assertTrue(Math.abs(trafficTime("北京") - System.currentTimeMillis() / 1000) < 60);

        moveTo(31.23, 121.47, 12);
        assertTrue(TestMap.within(5000, () -> trafficTime("上海") != 0));
        moveTo(31.23, 121.47, 8);
        // At zoom 8, below level 11, the poll asks for the whole-country data instead of a city.
        assertTrue("below level 11 the whole country's", TestMap.within(5000, () -> trafficTime("全国") != 0));
        // Exactly one request per view, in order: Beijing, Shanghai, then the whole country.
        assertEquals(List.of("北京", "上海", "全国"), traffic.asked);

        map.setTrafficEnabled(false);
        assertFalse(map.isTrafficEnabled());
        // Switching off drops the engine's data at once: Shanghai's time stamp is back to 0.
        assertEquals("the engine's traffic is off", 0, trafficTime("上海"));
        moveTo(39.9087, 116.3975, 12);
        // Five minutes of looper time pass after a move back to Beijing; then 300 ms of real time
        // must bring no fourth request.
        TestMap.after(5 * 60_000);
        assertFalse(TestMap.within(300, () -> traffic.asked.size() > 3));
    }

    @Test
    public void aFailedPollIsTriedThreeTimesAndHandsTheEngineNothing() throws Exception {
        List<String> asked = Collections.synchronizedList(new ArrayList<>());
        // Every request is answered 503, so no poll ever succeeds.
        server = StandInServer.start().host(TrafficHost.HOST, exchange -> {
            asked.add(exchange.getRequestURI().getQuery());
            StandInServer.reply(exchange, 503, "busy");
        }).useAsProxy();
        moveTo(39.9087, 116.3975, 12);
        map.setTrafficEnabled(true);
        // Three attempts, then none more within 300 ms.
        assertTrue(TestMap.within(5000, () -> asked.size() == 3));
        assertFalse(TestMap.within(300, () -> asked.size() > 3));
        // The query must start with qt=rtt, the city name as c and fm=1.
        assertTrue(asked.get(0), asked.get(0).startsWith("qt=rtt&c=北京&fm=1"));
        // A failed poll leaves the engine without data, yet the traffic switch stays on.
        assertEquals(0, trafficTime("北京"));
        assertTrue(map.isTrafficEnabled());
    }
}
