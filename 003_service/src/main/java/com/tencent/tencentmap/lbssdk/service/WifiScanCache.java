/*
 * Caches one location reply together with the cell and Wi-Fi scan it was obtained for, and decides
 * whether a later scan is close enough to reuse it. update records the new cell and access-point
 * BSSIDs and drops the cached reply, and setCachedResult stores a reply. lookup returns it only
 * while it is fresh and its accuracy is below 5000, and only if the cell matches exactly and the
 * access points overlap enough or are absent on both sides. The shared instance and its lists are
 * used without locking.
 */
package com.tencent.tencentmap.lbssdk.service;

import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class WifiScanCache {
    static private WifiScanCache instance = null;

    static final class WifiAccessPoint {
        public String bssid;

        private WifiAccessPoint() {
            bssid = null;
        }
    }

    static final class WifiSnapshot {
        public int mcc;
        public int mnc;
        public int lac;
        public int cid;

        private WifiSnapshot() {
            mcc = -1;
            mnc = -1;
            lac = -1;
            cid = -1;
        }

    }

    /**
     * Holds at most one snapshot, replaced by each update.
     */
    private List<WifiSnapshot> snapshots;
    private List<WifiAccessPoint> accessPoints;
    private String cachedResult;
    /**
     * Time of the last update; the cached reply's age is measured from it.
     */
    private long lastScanTime = 0;

    public WifiScanCache() {
        snapshots = new ArrayList<WifiSnapshot>();
        accessPoints = new ArrayList<WifiAccessPoint>();
        cachedResult = null;
    }

    public static WifiScanCache getInstance() {
        if (null == instance) {
            instance = new WifiScanCache();
        }
        return instance;
    }

    /**
     * A null access-point list keeps the previous BSSIDs while the cell is still replaced.
     */
    public void update(int mcc, int mnc, int lac, int cid, List<ScanResult> accessPoints) {
        lastScanTime = System.currentTimeMillis();
        // 扫描到的结果发生改变，那么清掉之前缓存的位置信息
        cachedResult = null;

        // 更新基站
        snapshots.clear();
        WifiSnapshot snapshot = new WifiSnapshot();
        snapshot.mcc = mcc;
        snapshot.mnc = mnc;
        snapshot.lac = lac;
        snapshot.cid = cid;
        snapshots.add(snapshot);

        // 更新Wi-Fi扫描结果
        if (accessPoints != null) {
            this.accessPoints.clear();
            for (int i = 0; i < accessPoints.size(); i++) {
                WifiAccessPoint ap = new WifiAccessPoint();
                ap.bssid = accessPoints.get(i).BSSID;
                this.accessPoints.add(ap);
            }
        }
    }

    public void setCachedResult(String result) {
        this.cachedResult = result;
    }

    /**
     * Replies shorter than 10 characters count as absent. A reply that fails filtering is also
     * cleared from the cache, so later lookups fail until a new reply is set.
     */
    public String lookup(int mcc, int mnc, int lac, int cid, List<ScanResult> accessPoints) {
        if ((cachedResult == null) || (cachedResult.length() < 10)) {
            return null;
        }

        // 过滤缓存结果
        cachedResult = filterResult(cachedResult, accessPoints);
        String result = cachedResult;

        if (null == result) {
            return null;
        }

        // 检查基站的结果
        if ((snapshots != null) && (snapshots.size() > 0)) {
            WifiSnapshot snapshot = snapshots.get(0);
            if (snapshot.mcc != mcc) {
                return null;
            } else if (snapshot.mnc != mnc) {
                return null;
            } else if (snapshot.lac != lac) {
                return null;
            } else if (snapshot.cid != cid) {
                return null;
            } else if (((accessPoints == null) || (accessPoints.size() == 0)) && ((this.accessPoints == null) || (this.accessPoints.size() == 0))) {
                return result;
            } else {
                // then, match Wi-Fi access points
                if (matchesAccessPoints(accessPoints)) {
                    return result;
                }
            }
        }

        // Wi-Fi access point match an acceptable threshold
        if (matchesAccessPoints(accessPoints)) {
            return result;
        }
        return null;
    }

    /**
     * The age limit depends on the new scan's size: 30 s with 3 or more access points, 45 s with 2
     * or fewer. For example, a reply 40 s old passes with 2 points but not with 3. Taking the
     * absolute value also expires the reply when the clock has moved back by more than the limit.
     */
    private String filterResult(String result, List<ScanResult> aps) {
        String ret = null;

        if (result == null) {
            return ret;
        }
        int apCount = (aps == null) ? 0 : aps.size();
        long intervalTime = 0;
        intervalTime = System.currentTimeMillis() - lastScanTime;
        // 缓存命中时，扫描数3个及以上，并且大于30秒不取缓存
        if ((Math.abs(intervalTime) > 30000) && (apCount > 2)) {
            return ret;
        }
        // 缓存命中时，扫描数3个以下，并且大于45秒不取缓存
        if ((Math.abs(intervalTime) > 45000) && (apCount <= 2)) {
            return ret;
        }

        boolean isAcc = isAccurate(new StringBuffer(result));
        if (!isAcc) {
            return ret;
        }

        ret = result;
        return ret;
    }

    public void clearCachedResult() {
        cachedResult = null;
    }

    /**
     * Counts stored BSSIDs found in the scan, each counted once. For example, 8 scanned need 5
     * matches (8/2+1) and 4 scanned need 2. If both lists hold at most 2 entries, fewer matches
     * are still accepted while the last update is under 30 s old.
     */
    private boolean matchesAccessPoints(List<ScanResult> scannedAP) {
        int i, j;

        if (scannedAP == null) {
            return false;
        }

        int matched = 0;

        if (accessPoints != null) {
            for (i = 0; i < accessPoints.size(); i++) {
                String bssid = accessPoints.get(i).bssid;
                for (j = 0; bssid != null && j < scannedAP.size(); j++) {
                    if (bssid.equals(scannedAP.get(j).BSSID)) {
                        matched++;
                        break;
                    }
                }
            }
        }

        int size;

        size = scannedAP.size();

        if ((size >= 6) && (matched >= (size / 2 + 1))) // 6 and above, half+ matched
        {
            return true;
        } else if ((size < 6) && (matched >= 2)) // 5 and under, 2+
        {
            return true;
        } else if ((accessPoints.size() <= 2) && (scannedAP.size() <= 2)) // 2 and under on both sides
        {
            // 即使不匹配也返回结果
            long intervalTime = 0;
            intervalTime = System.currentTimeMillis() - lastScanTime;
            // 缓存命中时，扫描数3个以下，并且大于30秒不取缓存
            if (Math.abs(intervalTime) <= 30000) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts the reply only if it parses as JSON with a location.accuracy below 5000; a missing
     * field or parse error rejects it.
     */
    private static boolean isAccurate(StringBuffer responseBody) {
        JSONObject root = null;
        JSONObject locationNode = null;

        try {
            root = new JSONObject(responseBody.toString());
            locationNode = root.getJSONObject("location");
            double accuracy = locationNode.getDouble("accuracy");
            return ((accuracy < 5000));
        } catch (Exception e) {
            return false;
        }
    }
}
