/*
 * Tests GpsLocator against the shadow location manager. Fixes and satellite states are simulated
 * on the main looper, and the callback records every location and status it receives. Fixes reach
 * the callback until stop. Fixes with out-of-range coordinates are dropped. Fixes with too few
 * satellites in use arrive marked invalid.
 */
package com.tencent.tencentmap.lbssdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class GpsLocatorTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowLocationManager locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    private final List<GpsLocator.CachedLocation> fixes = new ArrayList<>();
    private final List<Integer> states = new ArrayList<>();
    /**
     * Records every location and status the locator reports, in order.
     */
    private final GpsLocator.GpsCallback callback = new GpsLocator.GpsCallback() {
        @Override
        public void onLocation(GpsLocator.CachedLocation cachedLocation) {
            fixes.add(cachedLocation);
        }

        @Override
        public void onStatus(int status) {
            states.add(status);
        }
    };

    private void feed(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // The clock is moved forward before the timestamp is taken, so each fix is stamped with
        // the new time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past the 1 s update interval
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations.simulateLocation(fix);
        // Delivers the simulated fix to the locator's listener on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void satellites(int visible, int used) {
        GnssStatus.Builder status = new GnssStatus.Builder();
        for (int i = 0; i < visible; i++) {
            // Each of the visible satellites is GPS, and the first `used` of them are flagged as
            // used in the fix.
            status.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 30, 45, 90, false, false, i < used, false, 0, false, 0);
        }
        locations.simulateGnssStatus(status.build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void enableGps() {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @Test
    public void fixesReachTheCallbackUntilStopped() {
        GpsLocator gps = new GpsLocator();
        assertTrue(gps.start(callback, context));

        // Six visible with four used is enough for the fix that follows to be marked valid.
        satellites(6, 4);
        feed(39.9087, 116.3975);
        assertEquals(1, fixes.size());
        assertEquals(39.9087, fixes.get(0).getLocation().getLatitude(), 0);
        assertTrue(fixes.get(0).isValid());

        // Turning the GPS provider off reports status 0 to the callback.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(0), states);

        // After stop, another fix leaves the count at one.
        gps.stop();
        feed(39.9, 116.4);
        assertEquals(1, fixes.size());
    }

    @Test
    public void rejectsBadFixesAndFixesFromTooFewSatellites() {
        GpsLocator gps = new GpsLocator();
        assertTrue(gps.start(callback, context));
        // A latitude of 0, a longitude of 200 and the third latitude are each rejected, so no fix
        // reaches the callback.
        feed(0, 116.3975);
        feed(39.9, 200);
        feed(29.999998211860657, 116.3975);
        assertTrue(fixes.isEmpty());

        // Five visible with two used still lets the fix through, but it is marked invalid.
        satellites(5, 2);
        feed(39.9087, 116.3975);
        assertFalse(fixes.get(0).isValid());
    }
}
