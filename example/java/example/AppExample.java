package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.tencent.tencentmap.lbssdk.service.DeflectCorrector;
import com.tencent.tencentmap.lbssdk.service.GpsLocator;
import com.tencent.tencentmap.mapsdk.maps.a.an;
import com.tencent.tencentmap.mapsdk.statistics.BeaconAPI;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.DeflectHost;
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

        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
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
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9087);
        fix.setLongitude(116.3975);
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        gps.stop();

        try (StandInServer server = StandInServer.start().host(DeflectHost.HOST, new DeflectHost()).useAsProxy()) {
            CompletableFuture<String> corrected = new CompletableFuture<>();
            DeflectCorrector.getInstance().correct(39.9087, 116.3975, (lat, lon) -> corrected.complete(lat + ", " + lon));
            System.out.println("location: 39.9087, 116.3975 corrected to " + corrected.get(15, TimeUnit.SECONDS));
        }
    }
}
