/*
 * Runs the POI, geocoder and bus-line searches, each through its public entry point, against a
 * local server. That server has a TLS-only host with canned search replies and a key host. Setup
 * sets the static auth state to SUCCESS so most searches skip the key request. The first test sets
 * it back to NONE, so its search has to go through the key check and is refused. Teardown returns
 * the state to NONE because it is static. Some tests swap the search host's handler mid-test to
 * feed raw replies.
 */
package com.tencent.tencentmap.mapsdk.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.tencent.tencentmap.mapsdk.map.MapResourceUtil;
import com.tencent.tencentmap.mapsdk.map.MapResourceUtil.AuthState;
import com.tencent.tencentmap.mapsdk.maps.overlay.GeoPoint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.KeyHost;
import standin.SearchHost;
import standin.StandInServer;

/** The searches, each from its public start; all but the first begin behind the key check. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    /** The searches carry the user's words and places: the server answers over TLS only. */
    @Before
    public void startServers() throws Exception {
        // The key host is only reached when the auth state is not SUCCESS.
        server = StandInServer.start().host("api.map.qq.com", StandInServer.tlsOnly(new SearchHost()))
                .host("apikey.maps.example", new KeyHost()).useAsProxy();
        MapResourceUtil.authState = AuthState.SUCCESS;
    }

    @After
    public void stopServers() {
        server.close();
        MapResourceUtil.authState = AuthState.NONE;
    }

    /**
     * Keeps the items' order, so the list comparisons check ranking as well as membership.
     */
    private static List<String> names(List<PoiItem> items) {
        List<String> names = new ArrayList<>();
        for (PoiItem item : items) {
            names.add(item.name);
        }
        return names;
    }

    @Test
    public void aRefusedKeyStopsTheSearch() {
        // NONE makes the search ask the key host first, and the refusal surfaces as an exception.
        MapResourceUtil.authState = AuthState.NONE;
        try {
            new PoiSearch(app).searchPoiInCity("购物", "北京");
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage().startsWith("鉴权失败"));
        }
        // The refusal is remembered in the static state as FAIL.
        assertEquals(AuthState.FAIL, MapResourceUtil.authState);
    }

    @Test
    public void searchesACityAPageAtATime() throws Exception {
        PoiSearch search = new PoiSearch(app);
        // A capacity of 2 against 3 results: page 0 holds the first two, page 1 the last one.
        search.setPageCapacity(2);
        PoiResults first = search.searchPoiInCity("购物", "北京");
        assertEquals(3, first.getTotalPoiCount());
        assertEquals(List.of("王府井书店", "王府井百货"), names(first.getCurrentPagePoiItems()));
        PoiItem shop = first.getCurrentPagePoiItems().get(0);
        assertEquals("北京市东城区王府井大街218号", shop.address);
        assertEquals(39914094, shop.point.getLatitudeE6(), 10);
        assertEquals(116410886, shop.point.getLongitudeE6(), 10);

        // Page numbers count from 0: page 1 gives the second page, and getCurrentPageNum reports
        // 1.
        search.setPageNumber(1);
        PoiResults second = search.searchPoiInCity("购物", "北京");
        assertEquals(List.of("西单商场"), names(second.getCurrentPagePoiItems()));
        assertEquals(1, second.getCurrentPageNum());
        // A city with no matches gives an empty list rather than null.
        assertTrue(search.searchPoiInCity("购物", "广州").getCurrentPagePoiItems().isEmpty());
    }

    @Test
    public void searchesACircleAndARectangle() throws Exception {
        PoiSearch search = new PoiSearch(app);
        GeoPoint tiananmen = new GeoPoint(39908692, 116397477);
        assertEquals(List.of("王府井书店", "王府井百货"),
                names(search.searchPoiInCircle("购物", tiananmen, 1500).getCurrentPagePoiItems()));
        assertEquals(List.of("西单商场"), names(search.searchPoiInBound("购物",
                new GeoPoint(39900000, 116370000), new GeoPoint(39920000, 116400000)).getCurrentPagePoiItems()));
    }

    @Test
    public void readsServerUnitsAndRejectsABadReply() throws Exception {
        // A raw reply whose point is in server units, as strings in pointx and pointy. The search
        // must turn them into about 116.3975 east and 39.9087 north.
        server.host("api.map.qq.com", exchange -> StandInServer.reply(exchange, 200, "{\"info\":{\"type\":6,\"error\":0,"
                + "\"total\":1},\"detail\":{\"pois\":[{\"poitype\":0,\"uid\":\"u\",\"name\":\"n\",\"addr\":\"a\",\"phone\":\"\","
                + "\"pinfo\":\"\",\"classes\":\"\",\"pointx\":\"12957308\",\"pointy\":\"4852683\"}]}}"));
        GeoPoint point = new PoiSearch(app).searchPoiInCity("n", "北京").getCurrentPagePoiItems().get(0).point;
        assertEquals(116.3975, point.getLongitudeE6() / 1e6, 1e-4);
        assertEquals(39.9087, point.getLatitudeE6() / 1e6, 1e-4);

        // A body that is not JSON makes the search throw JSONException instead of returning an
        // empty result.
        server.host("api.map.qq.com", exchange -> StandInServer.reply(exchange, 200, "<html>busy</html>"));
        try {
            new PoiSearch(app).searchPoiInCity("n", "北京");
            fail();
        } catch (JSONException expected) {
        }
    }

    @Test
    public void geocodesAnAddressAndAPoint() throws Exception {
        GeocoderSearch search = new GeocoderSearch(app);
        GeocoderResult shop = search.searchFromLocationName("北京市东城区王府井大街218号");
        assertEquals("王府井书店", shop.name);
        assertEquals("东城区", shop.district);
        assertEquals(39914094, shop.point.getLatitudeE6(), 10);
        // An address with no match gives null.
        assertNull(search.searchFromLocationName("火星"));

        // Reverse geocoding returns an address list and a list of nearby POIs.
        ReGeocoderResult near = search.searchFromLocation(new GeoPoint(39908000, 116397000));
        assertEquals("北京市东城区东长安街", near.addresslist.get(0).name);
        assertEquals(List.of("天安门"), names(near.poilist));
    }

    @Test
    public void findsBusLinesAndALinesStations() throws Exception {
        BusSearch search = new BusSearch(app);
        BusResults lines = search.searchBus("北京", "1路");
        assertEquals(2, lines.totalNum);
        assertEquals("北京", lines.cityname);
        assertEquals("西单", lines.busItemList.get(0).from);
        assertEquals(6, lines.busItemList.get(0).stationnum);
        // An unknown line gives null rather than an empty result.
        assertNull(search.searchBus("北京", "999路"));

        // The detail query takes the uid from the line list above, so it depends on that search.
        BusInfoDetails line = search.searchBusInfomation(lines.busItemList.get(0).uid);
        assertEquals("北京站口东", line.to);
        assertEquals("天安门西", line.busstations.get(1).name);
        assertEquals(6, line.points.size());
        assertEquals(39904500, line.points.get(5).getLatitudeE6(), 1);
    }
}
