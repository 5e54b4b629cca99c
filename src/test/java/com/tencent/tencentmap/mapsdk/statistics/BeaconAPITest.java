/*
 * Checks BeaconAPI through the static fields of an that it fills: context, app key, version,
 * flags, user id and the event list. It also checks the identity read from ic.a, which is passed
 * on only as a hash. Those fields keep their values between tests, so each test starts from null
 * and an empty list. Events are compared as an.Event values, so all six of their fields must
 * match.
 */
package com.tencent.tencentmap.mapsdk.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.tencent.tencentmap.mapsdk.maps.a.an;
import com.tencent.tencentmap.mapsdk.maps.a.ic;

import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BeaconAPITest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void resetAnalytics() {
        an.context = null;
        an.userId = null;
        an.events.clear();
        // The identity is read during initBeacon, so it has to be set before that call.
        ic.a = null;
    }

    @Test
    public void startsTheClientAndReportsEvents() {
        BeaconAPI.initBeacon(app);
        assertSame(app, an.context);
        assertEquals(BeaconAPI.COMMON_APP_KEY, an.appKey);
        assertEquals("4.2.2", an.version);
        assertFalse(an.flagA || an.flagB);
        assertNull(an.userId);

        Map<String, String> params = Collections.singletonMap("city", "beijing");
        BeaconAPI.accumulateEvent("open");
        BeaconAPI.accumulateEvent("load", false, 120);
        BeaconAPI.accumulateEvent("search", true, 30, params);
        assertTrue(BeaconAPI.OnUserActionEvent("route", true, 45, 2048, params, true));

        // The shorter overloads fill in defaults: success true, -1 for both numbers, null
        // parameters and false for the last flag.
        assertEquals(new an.Event("open", true, -1, -1, null, false), an.events.get(0));
        assertEquals(new an.Event("load", false, 120, -1, null, false), an.events.get(1));
        assertEquals(new an.Event("search", true, 30, -1, params, false), an.events.get(2));
        assertEquals(new an.Event("route", true, 45, 2048, params, true), an.events.get(3));
    }

    @Test
    public void passesOnlyTheHashOfTheIdentity() {
        ic.a = "user-42";
        BeaconAPI.initBeacon(app);
        // Only the decimal String.hashCode of the identity reaches userId.
        assertEquals(Integer.toString("user-42".hashCode()), an.userId);

        // Cleared first, so a value left by the first init cannot satisfy the null check below.
        an.userId = null;
        ic.a = "  ";
        BeaconAPI.initBeacon(app);
        assertNull(an.userId);
    }

    @Test
    public void dropsEventsWithoutAName() {
        BeaconAPI.initBeacon(app);
        // A null name is dropped by each of the three overloads.
        BeaconAPI.accumulateEvent(null);
        BeaconAPI.accumulateEvent(null, true, 10);
        BeaconAPI.accumulateEvent(null, true, 10, Collections.emptyMap());
        assertTrue(an.events.isEmpty());
    }

    @Test
    public void userActionIsFalseWhenTheClientFails() {
        BeaconAPI.initBeacon(app);
        // A null name makes OnUserActionEvent return false and record nothing.
        assertFalse(BeaconAPI.OnUserActionEvent(null, true, 1, 1, null, false));
        assertTrue(an.events.isEmpty());
    }
}
