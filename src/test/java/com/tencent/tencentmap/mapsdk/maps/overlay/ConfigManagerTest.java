/*
 * Runs ConfigManager's update check against a local server that takes the config host's requests
 * as proxy and answers over TLS only, then checks the files, versions and last check time in
 * MapConfigStore. check() resets the manager's static instance and enabled flag by reflection,
 * calls checkUpdate() and joins the manager's worker threads, so each run acts like a fresh
 * process and finishes before the assertions. storeVersions() fixes the local versions and clears
 * the files before each test; stop() waits, closes the server and resets again.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ConfigHost;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MapConfigStore store = MapConfigStore.getInstance(app);
    /** The files the config server was asked about, "+data" where their data was wanted. */
    private final List<String> asked = new CopyOnWriteArrayList<>();
    private StandInServer server;

    /** Waits for the checks started so far, each on a thread of its own. */
    private static void finishChecks() throws InterruptedException {
        // Every live thread is scanned; those whose class is nested in ConfigManager (name
        // "ConfigManager$…") are joined for up to 20 s each, and threads already ended do not
        // appear.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().startsWith(ConfigManager.class.getName() + "$")) {
                thread.join(20000);
            }
        }
    }

    /** A new start of the process: no manager yet, and the check not switched off. */
    private static void restart() throws ReflectiveOperationException {
        Field instance = ConfigManager.class.getDeclaredField("instance");
        Field enabled = ConfigManager.class.getDeclaredField("enabled");
        instance.setAccessible(true);
        enabled.setAccessible(true);
        // Clearing the static instance makes the next getInstance() build a new manager.
        instance.set(null, null);
        // The switch is set back to true, since the manifest test turns it off.
        enabled.set(null, true);
    }

    private File file(String name) {
        return new File(store.getConfigDir(), name);
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
    }

    /** Config and icons are written to disk as sent: the server answers over TLS only. */
    private void serve(boolean badDigest) throws IOException {
        // The handler is reachable over TLS only and is registered for the config host through the
        // proxy.
        server = StandInServer.start().host("sdksso.map.example", StandInServer.tlsOnly(new ConfigHost() {
            @Override
            protected ConfDataItem answer(ConfInfo info) throws IOException {
                // Each request is logged by config name, with "+data" added when dataFlag is 1.
                asked.add(info.name + (info.dataFlag == 1 ? "+data" : ""));
                ConfDataItem item = super.answer(info);
                // Only answers that carry data get their md5 string reversed, so the file's digest
                // no longer matches while version answers stay valid.
                if (badDigest && item.data != null) {
                    item.md5 = new StringBuilder(item.md5).reverse().toString();
                }
                return item;
            }
        })).useAsProxy();
    }

    private void check() throws Exception {
        restart();
        // checkUpdate() starts the work on ConfigManager's own threads; finishChecks() joins them
        // before the test reads anything.
        ConfigManager.getInstance(app).checkUpdate();
        finishChecks();
    }

    @Before
    public void storeVersions() throws Exception {
        // Waits for any check still running from an earlier test, so it cannot write after the
        // reset below.
        finishChecks();
        // Local versions: map config 0, POI icons 3, navigation icons 1, satellite icons 2; with
        // the server's 2, 3, 2 and 2, only map config and navigation icons are newer.
        store.setMapConfigLastCheckTime(0);
        store.setMapConfigVersion(0);
        store.setPoiIconVersion(3);
        store.setPoiIconNaviVersion(1);
        store.setPoiIconSatVersion(2);
        new File(store.getConfigDir()).mkdirs();
        // Deleted so each existence check below reflects only this test's check.
        for (String name : new String[] {"mapconfig.dat", "poi_icon.png", "poi_icon_navi.png", "poi_icon_sat.png"}) {
            file(name).delete();
        }
    }

    @After
    public void stop() throws Exception {
        finishChecks();
        if (server != null) {
            server.close();
        }
        // Reset after the test as well, so no later test finds this test's manager or switch
        // state.
        restart();
    }

    @Test
    public void fetchesTheFilesTheServerHasNewerOnceADay() throws Exception {
        serve(false);
        check();
        // the server's versions: mapcfg 2 (sent deflated), poi_icon 3, poi_icon_nav 2, poi_icon_sat 2
        assertEquals(Arrays.asList("mapcfg", "mapcfg+data", "poi_icon", "poi_icon_nav", "poi_icon_nav+data", "poi_icon_sat"), asked);
        assertTrue(read("mapconfig.dat").startsWith("# map engine style config, version 2\n"));
        // Bytes 1 to 3 of a PNG file's signature read "PNG".
        assertEquals("PNG", read("poi_icon_navi.png").substring(1, 4));
        assertFalse(file("poi_icon.png").exists());
        assertFalse(file("poi_icon_sat.png").exists());
        assertEquals(2, store.getMapConfigVersion());
        assertEquals(2, store.getPoiIconNaviVersion());
        // The last check time is stored only after a successful check.
        assertTrue(store.getMapConfigLastCheckTime() > 0);

        // A second check on the same day sends no request, so the count stays at 6.
        check();
        assertEquals(6, asked.size());
    }

    @Test
    public void keepsItsFilesOnABadDigestOrReply() throws Exception {
        Files.write(file("mapconfig.dat").toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        serve(true);
        check();
        // A bad digest leaves the old file, both versions and a last check time of 0, so the next
        // check will try again.
        assertEquals("kept", read("mapconfig.dat"));
        assertFalse(file("poi_icon_navi.png").exists());
        assertEquals(0, store.getMapConfigVersion());
        assertEquals(1, store.getPoiIconNaviVersion());
        assertEquals(0, store.getMapConfigLastCheckTime());

        // The handler is swapped for a plain 200 reply that is no valid packet; the result must be
        // the same.
        server.host("sdksso.map.example", exchange -> StandInServer.reply(exchange, 200, "not a packet"));
        check();
        assertEquals("kept", read("mapconfig.dat"));
        assertEquals(0, store.getMapConfigLastCheckTime());
    }

    @Test
    public void asksNothingWhenTheManifestSwitchesItOff() throws Exception {
        Bundle meta = new Bundle();
        meta.putString(MapUtils.KEY_CONFIG_ENABLED, "false");
        // The meta-data is set on the package info Robolectric holds for this app, which is where
        // the manager reads the switch.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        serve(false);
        restart();
        // With the switch off, checkUpdate() returns false and sends no request at all.
        assertFalse(ConfigManager.getInstance(app).checkUpdate());
        finishChecks();
        assertTrue(asked.isEmpty());
    }
}
