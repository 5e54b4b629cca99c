/*
 * Keeps named usage counters in memory and stores them in a small binary file between sessions.
 * startLoad reads the saved counts on a background thread, deletes the file and reports one of the
 * counts with the device ID through HttpFetcher. It then empties the map and sets ready. increment
 * counts only while ready is true, and save turns ready off and writes the current counts back in
 * the same format startLoad reads.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.telephony.TelephonyManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class StatCollector {
    private String deviceId;

    private Map<String, Object> counters;

    /**
     * This flag gates increment. It is false while loading and after save, and it becomes true
     * when the load thread finishes, whether or not the load succeeded.
     */
    private volatile boolean ready;

    private static StatCollector instance = null;

    private StatCollector() {
        deviceId = null;
        counters = Collections.synchronizedMap(new HashMap<String, Object>());
        ready = false;
    }

    /**
     * The singleton is created on first use; reset sets it back to null, so the next call builds a
     * fresh one.
     */
    public static StatCollector getInstance() {
        if (instance == null) {
            instance = new StatCollector();
        }
        return instance;
    }

    public void increment(String s) {
        if (ready) {
            synchronized (counters) {
                int i;
                Integer integer;
                // Removing and then putting inside the map's own lock makes the read and the
                // update one step relative to other increments. A missing key starts at 0, so the
                // first call stores 1.
                if ((integer = (Integer) counters.remove(s)) == null) {
                    i = 0;
                } else {
                    i = integer.intValue();
                }
                counters.put(s, new Integer(i + 1));
            }
        }
    }

    public void startLoad() {
        // "phone" is the telephony service name; the device ID is read on the caller's thread
        // before the worker starts.
        final TelephonyManager tm = (TelephonyManager) StreetViewContainer.getViewContext().getSystemService("phone");
        deviceId = tm.getDeviceId();

        (new Thread() {

            public void run() {
                int i;
                // Counting pauses and earlier counts are dropped while the file is read.
                ready = false;
                counters.clear();
                DataInputStream dataInputStream = null;
                try {
                    File f;
                    f = IoUtils.getDataFile("streetsdkuo.dat");
                    dataInputStream = new DataInputStream(new FileInputStream(f));
                    // File layout: an int entry count, then for each entry a length byte, that
                    // many key bytes, one separator byte and an int value.
                    i = dataInputStream.readInt();
                    for (int j = 0; j < i; j++) {
                        int k;
                        k = dataInputStream.read();

                        String s = "";
                        if (k > 0) {
                            byte[] buffer = new byte[k];
                            dataInputStream.read(buffer, 0, k);
                            s = new String(buffer);
                        }
                        dataInputStream.read();
                        int l = dataInputStream.readInt();
                        counters.put(s, new Integer(l));
                    }

                    dataInputStream.close();
                    // The file is deleted after a full read, so the next startLoad does not load
                    // the same counts again.
                    f.delete();

                    // Only this one key's count is sent, as a stats request carrying a fixed id,
                    // the device ID and the count.
                    if (counters.containsKey("A_SV_E_S_F")) {
                        i = ((Integer) counters.get("A_SV_E_S_F")).intValue();
                        String s2 = "http://stats.example/stat?add=" + "500008" + "|" + deviceId + "|" + i;
                        HttpFetcher.fetch(StreetViewContainer.getViewContext(), true, s2, "StreetView Client", null);
                    }

                    // All loaded counts are discarded after the report, so counting in this
                    // session starts from zero.
                    counters.clear();
                } catch (Exception exception) {
                    // Any failure, a missing file included, also leaves the map empty, and ready
                    // is still set to true below.
                    counters.clear();
                    if (dataInputStream != null) {
                        try {
                            dataInputStream.close();
                        } catch (Exception closeException) {
                        }
                    }
                }
                ready = true;
            }

        }).start();
    }

    public void save() {
        int i;
        Set<String> set;
        // Increments are ignored from here on until startLoad runs again.
        ready = false;
        Iterator<String> iterator;
        File f = null;
        java.io.DataOutputStream dataOutputStream = null;
        try {
            f = IoUtils.getDataFile("streetsdkuo.dat");
            // The old file is removed first, so the file holds only this snapshot.
            if (f.exists()) {
                f.delete();
            }

            dataOutputStream = new DataOutputStream(new FileOutputStream(f));
            Map<String, Object> snapshot;
            synchronized (counters) {
                // The copy is made under the map's lock, so writing it out cannot collide with
                // increment changing the map.
                snapshot = new HashMap<String, Object>(counters);
            }
            set = snapshot.keySet();

            dataOutputStream.writeInt(set.size());
            iterator = set.iterator();
            while (iterator.hasNext()) {
                String s;
                s = iterator.next();
                i = ((Integer) snapshot.get(s)).intValue();
                if (s == null || s.length() == 0) {
                    dataOutputStream.write(0);
                } else {
                    byte[] buffer = s.getBytes();
                    // write(int) keeps only the low 8 bits, so a key must be under 256 bytes to
                    // read back correctly. An empty key is written as length 0, which startLoad
                    // reads back as the empty key.
                    dataOutputStream.write(buffer.length);
                    dataOutputStream.write(buffer);
                }
                // This separator byte is the one startLoad reads and skips before each value.
                dataOutputStream.write(0);
                dataOutputStream.writeInt(i);
                continue;
            }

            dataOutputStream.flush();
            dataOutputStream.close();
        } catch (Exception exception) {
            if (dataOutputStream != null) {
                try {
                    dataOutputStream.close();
                } catch (Exception closeException) {
                }
            }
            // On failure the partial file is deleted, so the next startLoad finds no file and ends
            // with an empty map.
            if (f != null) {
                f.delete();
            }
            return;
        }

    }

    public void reset() {
        // The next getInstance builds a new collector whose ready flag starts false.
        counters.clear();
        instance = null;
    }

}
