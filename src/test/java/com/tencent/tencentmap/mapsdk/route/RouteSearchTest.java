/*
 * Runs RouteSearch's transit and driving queries against a local server that answers only over TLS
 * with canned route replies, and checks how those replies fill the result objects. Before each
 * test the static auth state is set to SUCCESS so the key check passes. Afterwards it is set back
 * to NONE, because the field is static and would otherwise carry into other test classes. Places
 * are built with integer microdegree coordinates. One test replaces the host handler with a raw
 * error reply.
 */
package com.tencent.tencentmap.mapsdk.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.tencent.tencentmap.mapsdk.map.MapResourceUtil;
import com.tencent.tencentmap.mapsdk.map.MapResourceUtil.AuthState;
import com.tencent.tencentmap.mapsdk.maps.overlay.GeoPoint;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SearchHost;
import standin.StandInServer;

/** Transit and driving routes from RouteSearch, behind the key check. */
@RunWith(RobolectricTestRunner.class)
public class RouteSearchTest {
    /**
     * A field initialiser, so the bus policy set in one test does not carry into the next: JUnit
     * makes a new instance for each test.
     */
    private final RouteSearch search = new RouteSearch(RuntimeEnvironment.getApplication());
    private StandInServer server;

    /** The searches carry the user's words and places: the server answers over TLS only. */
    @Before
    public void startServer() throws Exception {
        server = StandInServer.start().host("api.map.qq.com", StandInServer.tlsOnly(new SearchHost())).useAsProxy();
        // A static field shared by every search; stopServer must reset it.
        MapResourceUtil.authState = AuthState.SUCCESS;
    }

    @After
    public void stopServer() {
        server.close();
        MapResourceUtil.authState = AuthState.NONE;
    }

    /**
     * Only name and point are set; the searches need nothing else from a place.
     */
    private static QPlaceInfo place(String name, int latE6, int lonE6) {
        QPlaceInfo place = new QPlaceInfo();
        place.name = name;
        place.point = new GeoPoint(latE6, lonE6);
        return place;
    }

    @Test
    public void plansATransitRouteByPolicy() throws Exception {
        QRouteSearchResult result = search.searchBusRoute("北京",
                place("天安门", 39908692, 116397477), place("北京站", 39902780, 116427287));
        // The result type tells which of the route fields carries the plan.
        assertEquals(QRouteSearchResult.KQROUTESEARCHRESULT_BUSROUTE, result.routeSearchResultType);
        assertEquals(39908692, result.busRoutePlanInfo.start.point.getLatitudeE6(), 20);
        QBusRouteInfo route = result.busRoutePlanInfo.routeList.get(0);
        List<QBusRouteSegment> legs = route.routeSegmentList;
        // Three legs; the assertions below read the middle one, index 1, as the bus leg.
        assertEquals(3, legs.size());
        assertEquals("1路", legs.get(1).name);
        assertEquals("天安门东", legs.get(1).whereGetOn);
        assertEquals("北京站口东", legs.get(1).whereGetOff);
        assertEquals(4, legs.get(1).stationNum);
        assertEquals(8, route.routeNodeList.size());
        // The last leg ends on the last node, index 8 - 1 = 7, and that node lies at the
        // destination to within 20 microdegrees.
        assertEquals(legs.get(2).endIdxInRouteNodeList, route.routeNodeList.size() - 1);
        assertEquals(39902780, route.routeNodeList.get(7).getLatitudeE6(), 20);
        assertEquals(116427287, route.routeNodeList.get(7).getLongitudeE6(), 20);

        QPlaceInfo xidan = place("西单站", 39906900, 116374000);
        QPlaceInfo dongdan = place("东单站", 39907500, 116418000);
        // The default policy gives a subway line as the first leg between these two stops.
        assertEquals("地铁1号线", search.searchBusRoute("北京", xidan, dongdan)
                .busRoutePlanInfo.routeList.get(0).routeSegmentList.get(0).name);
        // Without the subway, a bus line becomes the second leg.
        search.setBusRoutePolicy(RouteSearch.KQBUS_ROUTE_POLICY_NOSUBWAY);
        assertEquals("1路", search.searchBusRoute("北京", xidan, dongdan)
                .busRoutePlanInfo.routeList.get(0).routeSegmentList.get(1).name);
        search.setBusRoutePolicy(7);
        // With policy 7 the search returns null rather than a result or an exception.
        assertNull(search.searchBusRoute("北京", xidan, dongdan));
    }

    @Test
    public void plansADrivingRoute() throws Exception {
        QRouteSearchResult result = search.searchDriveRoute("北京", place("天安门", 39908692, 116397477),
                "北京", place("北京站", 39902780, 116427287));
        QDriveRouteInfo route = result.driveRouteInfo;
        assertEquals(QRouteSearchResult.KQROUTESEARCHRESULT_DRIVEROUTE, result.routeSearchResultType);
        assertEquals("北京站", route.end.name);
        assertEquals(3, route.routeNodeList.size());
        assertEquals(116427287, route.routeNodeList.get(2).getLongitudeE6(), 20);
        assertEquals(2, route.routeSegmentList.size());
        // The route distance equals the sum of its two segments' road lengths.
        assertEquals(route.routeSegmentList.get(0).roadLength + route.routeSegmentList.get(1).roadLength, route.distance);
        assertEquals("右转", route.routeSegmentList.get(1).action);
        assertEquals("北京站", route.routeSegmentList.get(1).keyPlaceList.get(0).name);
        assertEquals(3200, route.distance);
        // The taxi estimate uses the same distance as the driving route; the day and night totals
        // differ.
        assertEquals(route.distance, result.taxiInfo.distance);
        assertEquals(15, result.taxiInfo.dayTotalFee);
        assertEquals(17, result.taxiInfo.nightTotalFee);
    }

    @Test
    public void anErrorReplyThrows() throws Exception {
        // Replaces the TLS-only handler with a plain one whose reply carries an error code.
        server.host("api.map.qq.com", exchange -> StandInServer.reply(exchange, 200, "{\"info\":{\"type\":44,\"error\":3}}"));
        try {
            search.searchDriveRoute("北京", place("a", 39908692, 116397477), "北京", place("b", 39902780, 116427287));
            // fail() throws an AssertionError, which is an Error, so the catch below does not
            // swallow it.
            fail();
        } catch (Exception e) {
            assertEquals("data error", e.getMessage());
        }
    }
}
