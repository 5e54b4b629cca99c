/*
 * Tests WifiScanCache. A cell and scan stored with update, plus an answer stored with
 * setCachedResult, is returned by lookup only under three conditions: the cell is the same, enough
 * access points match, and the answer is accurate and recent enough.
 */
package com.tencent.tencentmap.lbssdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WifiScanCacheTest {
    /**
     * The stored answer, with an accuracy of 40.
     */
    private static final String ANSWER = "{\"location\":{\"latitude\":39.9,\"longitude\":116.4,\"accuracy\":40}}";

    private WifiScanCache cache;

    @Before
    public void freshCache() {
        // Clears the singleton so each test starts with an empty cache.
        ReflectionHelpers.setStaticField(WifiScanCache.class, "instance", null);
        cache = WifiScanCache.getInstance();
    }

    /**
     * Builds one ScanResult per BSSID, each at level -60.
     */
    private static List<ScanResult> scan(String... bssids) {
        List<ScanResult> results = new ArrayList<>();
        for (String bssid : bssids) {
            ScanResult result = new ScanResult();
            result.BSSID = bssid;
            result.level = -60;
            results.add(result);
        }
        return results;
    }

    @Test
    public void givesTheAnswerBackForTheSameCellAndAccessPoints() {
        cache.update(460, 0, 4100, 12345, scan("a", "b", "c"));
        cache.setCachedResult(ANSWER);
        // Two of the three access points, b and c, match, so the answer comes back; a different
        // cell id gets null.
        assertEquals(ANSWER, cache.lookup(460, 0, 4100, 12345, scan("b", "c", "d")));
        assertNull(cache.lookup(460, 0, 4100, 999, scan("a", "b", "c")));
    }

    @Test
    public void refusesTooFewMatchesInaccurateAndOldAnswers() {
        cache.update(460, 0, 4100, 12345, scan("a", "b", "c"));
        cache.setCachedResult(ANSWER);
        // Only one of the three access points matches, which is too few.
        assertNull(cache.lookup(460, 0, 4100, 12345, scan("a", "x", "y")));

        // Replacing 40 with 6000 gives an accuracy large enough to be refused.
        cache.setCachedResult(ANSWER.replace("40", "6000"));
        assertNull(cache.lookup(460, 0, 4100, 12345, scan("a", "b", "c")));

        cache.setCachedResult(ANSWER);
        // The stored scan time is moved back 31 s, which is old enough to be refused.
        ReflectionHelpers.setField(cache, "lastScanTime", System.currentTimeMillis() - 31000); // scanned 31 s ago
        assertNull(cache.lookup(460, 0, 4100, 12345, scan("a", "b", "c")));
    }
}
