/*
 * Keeps the map configuration file and three POI icon images in the config directory up to date
 * from a server. checkUpdate loads the stored versions and the last check time when none is held,
 * and starts a background thread if a day has passed. For each of the four items, the thread sends
 * a probe without data. If the reply says updated, it fetches the bytes, checks their MD5, writes
 * the file and saves the new version in MapConfigStore. The check time is saved only when all four
 * succeed, and the updating flag keeps two threads from running at once.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConfigManager {
    private static volatile ConfigManager instance = null;
    /**
     * Becomes mapcfg_<suffix> in the constructor when a suffix meta value is set. It is used as
     * the name of the map config item.
     */
    private static String filePrefix = "mapcfg";
    /**
     * Static and cleared only by the constructor, so once it is false, checkUpdate returns false
     * for the life of the process.
     */
    private static boolean enabled = true;

    /**
     * Double-checked lazy singleton. The volatile field publishes the fully constructed instance
     * to other threads, and only the application context is kept.
     */
    public static ConfigManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ConfigManager.class) {
                if (instance == null) {
                    instance = new ConfigManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private Context context;
    /**
     * Zero means no check time is held, so checkUpdate reloads the stored state on every call
     * while it stays zero.
     */
    private long lastCheckTime = 0;
    /**
     * Set by compareAndSet before the thread starts and cleared when the thread's run method
     * returns.
     */
    private final AtomicBoolean updating = new AtomicBoolean(false);
    private int mapVersion = -1;
    private int poiIconVersion = -1;
    private int poiIconNavVersion = -1;
    private int poiIconSatVersion = -1;

    private ConfigManager(Context context) {
        this.context = context.getApplicationContext();
        String enabledString = MapUtils.getMetaValue(this.context, MapUtils.KEY_CONFIG_ENABLED);
        if (!TextUtils.isEmpty(enabledString) && "false".equalsIgnoreCase(enabledString)) {
            enabled = false;
        }
        String suffix = MapUtils.getMetaValue(this.context, MapUtils.KEY_CONFIG_SUFFIX);
        if (!TextUtils.isEmpty(suffix)) {
            filePrefix += "_" + suffix;
        }

    }

    /**
     * Returns false only when disabled and true otherwise, whether or not a thread started.
     * Example: if the stored check time is 90,000,000 ms old, the first call finds it past the
     * 86,400,000 ms day and starts the thread. Later calls skip the check because firstTime is
     * false, unless the stored time was 0.
     */
    public boolean checkUpdate() {
        if (!enabled) {
            return false;
        }
        boolean firstTime = false;
        if (lastCheckTime == 0) {
            MapConfigStore pref = MapConfigStore.getInstance(context);
            lastCheckTime = pref.getMapConfigLastCheckTime();
            mapVersion = pref.getMapConfigVersion();
            poiIconVersion = pref.getPoiIconVersion();
            poiIconNavVersion = pref.getPoiIconNaviVersion();
            poiIconSatVersion = pref.getPoiIconSatVersion();
            firstTime = true;
        }
        // only checks once a day, on the call that loaded the stored state
        if ((System.currentTimeMillis() - lastCheckTime) >= 1000L * 60L * 60L * 24L && firstTime
                && updating.compareAndSet(false, true)) {
            new Thread() {
                @Override
                public void run() {
                    MapConfigStore pref = MapConfigStore.getInstance(context);
                    String configDir = pref.getConfigDir();
                    // No file can be written without the directory, so the thread clears the flag
                    // and stops before fetching anything.
                    if (!FileUtil.ensureDir(configDir)) {
                        MapLog.e("Unable to create folder:" + configDir);
                        updating.set(false);
                        return;
                    }

                    ConfDataItem cir = null;
                    ConfCheckRequest req = null;
                    boolean allCheckDone = true;

                    // This probe uses dataFlag 0; only a reply with updated == 1 triggers the
                    // second request that carries the bytes.
                    req = buildRequest(mapVersion, false, filePrefix);
                    cir = fetchConfig(req);
                    if (cir != null) {
                        if (cir.updated == 1) {
                            req = buildRequest(mapVersion, true, filePrefix);
                            cir = fetchConfig(req);
                            // The map config counts version 0 as success, while the icon items
                            // below require a positive version. applyConfig returns -1 on any
                            // failure.
                            int version = applyConfig(cir, configDir + "mapconfig.dat");
                            if (version >= 0) {
                                mapVersion = version;
                                pref.setMapConfigVersion(version);
                            } else {
                                allCheckDone = false;
                            }
                        }
                    } else {
                        allCheckDone = false;
                    }

                    req = buildRequest(poiIconVersion, false, "poi_icon");
                    cir = fetchConfig(req);
                    if (cir != null) {
                        if (cir.updated == 1) {
                            req = buildRequest(poiIconVersion, true, "poi_icon");
                            cir = fetchConfig(req);
                            // Icon files get names produced by NameUtil.encode, unlike the plain
                            // mapconfig.dat above.
                            int version = applyConfig(cir, configDir + NameUtil.encode("poi_icon.png"));
                            if (version > 0) {
                                poiIconVersion = version;
                                pref.setPoiIconVersion(version);
                            } else {
                                allCheckDone = false;
                            }
                        }
                    } else {
                        allCheckDone = false;
                    }

                    req = buildRequest(poiIconNavVersion, false, "poi_icon_nav");
                    cir = fetchConfig(req);
                    if (cir != null) {
                        if (cir.updated == 1) {
                            req = buildRequest(poiIconNavVersion, true, "poi_icon_nav");
                            cir = fetchConfig(req);
                            int version = applyConfig(cir, configDir + NameUtil.encode("poi_icon_navi.png"));
                            if (version > 0) {
                                poiIconNavVersion = version;
                                pref.setPoiIconNaviVersion(version);
                            } else {
                                allCheckDone = false;
                            }
                        }
                    } else {
                        allCheckDone = false;
                    }

                    req = buildRequest(poiIconSatVersion, false, "poi_icon_sat");
                    cir = fetchConfig(req);
                    if (cir != null) {
                        if (cir.updated == 1) {
                            req = buildRequest(poiIconSatVersion, true, "poi_icon_sat");
                            cir = fetchConfig(req);
                            int version = applyConfig(cir, configDir + NameUtil.encode("poi_icon_sat.png"));
                            if (version > 0) {
                                poiIconSatVersion = version;
                                pref.setPoiIconSatVersion(version);
                            } else {
                                allCheckDone = false;
                            }
                        }
                    } else {
                        allCheckDone = false;
                    }
                    // A failed probe or apply leaves the stored check time old, so the next load
                    // of the stored state will try again.
                    if (allCheckDone) {
                        lastCheckTime = System.currentTimeMillis();
                        pref.setMapConfigLastCheckTime(lastCheckTime);
                    }
                    updating.set(false);
                }
            }.start();
            return true;
        }

        return true;
    }

    /**
     * Wraps a single ConfInfo in a new request; withData becomes dataFlag 1, otherwise 0.
     */
    private ConfCheckRequest buildRequest(int version, boolean withData, String sname) {
        ConfCheckRequest request = new ConfCheckRequest();
        ConfInfo info = new ConfInfo();
        info.dataFlag = withData ? 1 : 0;
        info.version = version;
        info.name = sname;
        ArrayList<ConfInfo> list = new ArrayList<ConfInfo>();
        list.add(info);
        request.setConfInfos(list);

        return request;
    }

    /**
     * Encodes the request into a packet, posts it and decodes the reply body into a
     * ConfCheckResponse. Returns the first ConfDataItem, or null when there is no response, no
     * body, an empty list or an exception, which is only logged.
     */
    private ConfDataItem fetchConfig(ConfCheckRequest req) {
        try {
            Packet packet = PacketUtil.build(req, 8, "CMD_ConfCheck");
            NetResponse response = NetUtil.post("https://sdksso.map.example", "androidsdk", packet.encode("UTF-8"), null);
            if (response != null && response.data != null) {
                byte[] data = response.data;
                Packet responsePacket = PacketUtil.parse(data);
                JceInputStream jceInputStream = new JceInputStream(responsePacket.getBody());
                jceInputStream.setEncoding("utf-8");
                ConfCheckResponse confResponse = new ConfCheckResponse();
                confResponse.readFrom(jceInputStream);
                if (confResponse.confInfos != null && confResponse.confInfos.size() > 0) {
                    return confResponse.confInfos.get(0);
                }
            }
        } catch (Exception e) {
            MapLog.e("getConfInfoRsp get exception:" + e.getMessage());
        }
        return null;
    }

    /**
     * Returns the item's version only after its bytes match the sent MD5 and are written to
     * targetFile; otherwise it returns -1. Zipped bytes are inflated before they are hashed.
     * Example: a zipped item with version 7 is inflated, hashed and compared with cir.md5, and on
     * a match it is written and 7 is returned. A mismatch returns -1 without logging.
     */
    private int applyConfig(ConfDataItem cir, String targetFile) {
        if (cir != null && cir.updated == 1) {
            byte[] data = cir.data;
            if (cir.zipped == 1) {
                data = ZipUtil.inflate(data);
            }
            if (data != null) {
                String md5 = Md5Util.md5(data);
                if (TextUtils.equals(cir.md5, md5)) {
                    FileUtil.writeFile(data, targetFile, false);
                    return cir.version;
                }
            } else {
                MapLog.e("error update config file");
            }
        }
        return -1;
    }
}
