package example;

import android.app.Application;

import com.tencent.tencentmap.mapsdk.maps.a.an;
import com.tencent.tencentmap.mapsdk.statistics.BeaconAPI;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app's part, under Robolectric as the Android host: it calls the library's public starts and
 * prints what each comes back with. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();

        BeaconAPI.initBeacon(app);
        System.out.println("statistics: started with key " + an.appKey + ", version " + an.version);
        BeaconAPI.accumulateEvent("map_open");
        boolean taken = BeaconAPI.OnUserActionEvent("route_search", true, 320, 2048,
                Collections.singletonMap("city", "beijing"), true);
        System.out.println("statistics: user action taken " + taken + ", events held " + an.events);
    }
}
