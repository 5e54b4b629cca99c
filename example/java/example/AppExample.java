package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import com.tencent.tencentmap.mapsdk.maps.a.an;
import com.tencent.tencentmap.mapsdk.statistics.BeaconAPI;
import com.tencent.tencentmap.streetviewsdk.StreetViewPanorama;
import com.tencent.tencentmap.streetviewsdk.StreetViewPanoramaInfo;
import com.tencent.tencentmap.streetviewsdk.StreetViewPanoramaView;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import standin.KeyCheckHost;
import standin.RecordingGL;
import standin.StandInServer;
import standin.StreetViewHost;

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

        // Street view: the device as an app has it, the stand-in servers, the view in an
        // Activity, and the GL thread's part (surface, frames) done here.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowStatFs.registerStats("/", 100_000, 50_000, 50_000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try (StandInServer server = StandInServer.start().host(".com", new StreetViewHost())
                .host("keys.auth.example", new KeyCheckHost()).useAsProxy()) {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            StreetViewPanoramaView view = new StreetViewPanoramaView(activity);
            activity.setContentView(view);
            StreetViewPanorama panorama = view.getStreetViewPanorama();
            List<Boolean> finished = new CopyOnWriteArrayList<>();
            panorama.setOnStreetViewPanoramaFinishListener(finished::add);
            panorama.setPosition("10011001120101100001");
            RecordingGL gl = new RecordingGL();
            view.getWorld().onSurfaceCreated(gl.gl(), null);
            view.getWorld().onSurfaceChanged(gl.gl(), 480, 800);
            for (int frame = 0; frame < 200 && finished.isEmpty(); frame++) {
                view.getWorld().onDrawFrame(gl.gl());
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            StreetViewPanoramaInfo info = panorama.getCurrentStreetViewInfo();
            System.out.println("street view: opened " + finished + ", panorama " + info.panoId + " at "
                    + info.latitude + ", " + info.longitude);
            activity.finish();
        }
    }
}
