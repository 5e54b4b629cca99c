/*
 * Tests DeflectCorrector's coordinate correction against a local server answering for
 * DeflectHost.HOST. A first point is corrected by the server. A nearby point is then corrected
 * from the stored offset with the server closed. A bad reply, or no network, yields the pair 360,
 * 360.
 */
package com.tencent.tencentmap.lbssdk.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.tencent.tencent.map.lbssdk.PayloadCodec;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.DeflectHost;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DeflectCorrectorTest {
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        // Clears the singleton so no offset stored by an earlier test carries over.
        ReflectionHelpers.setStaticField(DeflectCorrector.class, "instance", null);
        server = StandInServer.start().host(DeflectHost.HOST, new DeflectHost()).useAsProxy();
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * Turns the callback into a return value and waits up to 15 s; a callback that never comes
     * fails with a timeout.
     */
    private static double[] correct(double latitude, double longitude) throws Exception {
        CompletableFuture<double[]> result = new CompletableFuture<>();
        DeflectCorrector.getInstance().correct(latitude, longitude, (lat, lon) -> result.complete(new double[] {lat, lon}));
        return result.get(15, TimeUnit.SECONDS);
    }

    @Test
    public void correctsThroughTheServerThenFromTheOffsetNearby() throws Exception {
        double[] corrected = correct(39.9087, 116.3975);
        assertEquals(39.9087, corrected[0], 0.01);
        assertEquals(116.3975, corrected[1], 0.01);
        // The corrected point lies within 0.01 of the input but is not equal to it.
        assertNotEquals(39.9087, corrected[0], 1e-6);

        // With the server gone, the nearby point moved by +0.0003 and +0.0005 comes back moved by
        // exactly that much, so the same offset was applied.
        server.close();
        double[] nearby = correct(39.9090, 116.3980);
        assertArrayEquals(new double[] {corrected[0] + 0.0003, corrected[1] + 0.0005}, nearby, 1e-9);
    }

    @Test
    public void badReplyGivesTheFailureSentinel() throws Exception {
        // A reply with status 200 whose decoded body has status 1 is treated as a failure.
        server.host(DeflectHost.HOST, exchange -> StandInServer.reply(exchange, 200, PayloadCodec.encode("{\"status\":1}".getBytes())));
        assertArrayEquals(new double[] {360, 360}, correct(31.2304, 121.4737), 0);
    }

    @Test
    public void noNetworkGivesTheFailureSentinelAfterRetries() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With the default network inactive, the corrector returns the 360, 360 pair after
        // retrying, without the server being reached.
        shadowOf(manager).setDefaultNetworkActive(false);
        assertArrayEquals(new double[] {360, 360}, correct(22.5431, 114.0579), 0);
    }
}
