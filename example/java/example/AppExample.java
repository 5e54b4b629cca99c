package example;

import android.app.Application;

import com.tencent.tencentmap.mapsdk.map.MapResourceUtil;
import com.tencent.tencentmap.mapsdk.maps.a.an;
import com.tencent.tencentmap.mapsdk.search.PoiItem;
import com.tencent.tencentmap.mapsdk.search.PoiSearch;
import com.tencent.tencentmap.mapsdk.statistics.BeaconAPI;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.KeyHost;
import standin.SearchHost;
import standin.StandInServer;

/**
 * An app's part, under Robolectric as the Android host: it calls the library's public starts and
 * prints what each comes back with. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        BeaconAPI.initBeacon(app);
        System.out.println("statistics: started with key " + an.appKey + ", version " + an.version);
        BeaconAPI.accumulateEvent("map_open");
        boolean taken = BeaconAPI.OnUserActionEvent("route_search", true, 320, 2048,
                Collections.singletonMap("city", "beijing"), true);
        System.out.println("statistics: user action taken " + taken + ", events held " + an.events);

        try (StandInServer servers = StandInServer.start().host("api.map.qq.com", new SearchHost())
                .host("apikey.maps.example", new KeyHost()).useAsProxy()) {
            try {
                new PoiSearch(app).searchPoiInCity("购物", "北京");
            } catch (Exception e) {
                System.out.println("poi search: " + e.getMessage());
            }
            // Behind the key check: the state an accepted key leaves.
            MapResourceUtil.authState = MapResourceUtil.AuthState.SUCCESS;
            for (PoiItem item : new PoiSearch(app).searchPoiInCity("购物", "北京").getCurrentPagePoiItems()) {
                System.out.println("poi search: " + item.name + ", " + item.address);
            }
            MapResourceUtil.authState = MapResourceUtil.AuthState.NONE;
        }
    }
}
