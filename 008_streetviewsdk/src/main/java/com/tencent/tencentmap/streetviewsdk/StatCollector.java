/*
 * Counts named usage events in memory and carries the counts across sessions through a file. init
 * loads the file left by the last saveStats on a background thread, deletes it, sends one report
 * if a particular event key was counted, then clears the map and turns recording on; increment
 * does nothing until then. saveStats stops recording and writes a snapshot back to the same file,
 * and reset clears the counts and drops the singleton. The file holds an int entry count, then per
 * entry a length byte, the name bytes, one zero byte and an int count.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 统计类
 *
 */
public final class StatCollector {
    /**
     * Created on the first getInstance call and set back to null by reset, so the next call starts
     * a fresh collector.
     */
    private static StatCollector instance = null;
    private String deviceId = null;
    private Map<String, Object> eventCounts = Collections.synchronizedMap(new HashMap<String, Object>());
    /**
     * Volatile so that a change made by the init thread or by saveStats is seen by threads calling
     * increment.
     */
    private volatile boolean recording = false;

    private StatCollector() {
    }

    public static StatCollector getInstance() {
        if (null == instance) {
            instance = new StatCollector();
        }
        return instance;
    }

    /**
     * 累加某个事件的触发次数 保存在map里面
     *
     * @param event 事件名称
     */
    public final void increment(String event) {
        if (!recording)
            return;
        synchronized (eventCounts) {
            // Doing the remove and put under the map's own lock makes read-and-increment atomic
            // against other increment calls. A first occurrence starts from 0, so the stored value
            // becomes 1.
            Integer c = (Integer) eventCounts.remove(event);
            if (null == c) {
                c = Integer.valueOf(0);
            }
            c = Integer.valueOf(c.intValue() + 1);
            eventCounts.put(event, c);
        }
    }

    public final void init() {
    	Context context = SdkEnvironment.getViewContext();
    	TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(context.TELEPHONY_SERVICE);
        // TelephonyManager.getDeviceId requires the phone-state permission, and the id becomes
        // part of the report sent below.
        deviceId = telephonyManager.getDeviceId();
        new Thread() {
            @Override
            public void run() {
                // Recording stays off while the old file loads, so events fired during loading are
                // not counted.
                recording = false;
                eventCounts.clear();
                DataInputStream dis = null;
                try {
                    File f = ViewUtil.getFile("streetsdkuo.dat");
                    dis = new DataInputStream(new FileInputStream(f));
                    int size = dis.readInt();

                    for (int i = 0; i < size; i++) {
                        // 获取事件名称
                        String event;
                        // The name length is one byte from 0 to 255; a zero value, or -1 at end of
                        // stream, gives an empty name.
                        int eventLength = dis.read();
                        if (eventLength <= 0) {
                            event = "";
                        } else {
                            byte[] a = new byte[eventLength];
                            dis.read(a, 0, eventLength);
                            event = new String(a);
                        }

                        // 获取事件次数
                        dis.read();
                        int count = dis.readInt();

                        // 将历史对应该事件的计数写入当前的映射列表
                        eventCounts.put(event, Integer.valueOf(count));
                    }

                    dis.close();
                    // 删除该文件
                    f.delete();

                    // 处理指定事件的统计
                    if (eventCounts.containsKey("A_SV_E_S_F")) {
                        int count = (Integer) eventCounts.get("A_SV_E_S_F");

                        String url = "http://stats.example/stat?add=" + "500008" + "|" + deviceId + "|"
                                + count;
                        StatReporter.send(SdkEnvironment.getViewContext(), true, url, "Panorama Client", null);
                    }

                    // The loaded history is discarded after reporting, so counting in this session
                    // starts from zero.
                    eventCounts.clear();
                } catch (Exception e) {
                    eventCounts.clear();
                    if (null != dis) {
                        try {
                            dis.close();
                        } catch (Exception ce) {
                        }
                    }
                }
                // Recording starts whether loading succeeded or failed, including when no file
                // exists.
                recording = true;
            }
        }.start();
    }

    public final void saveStats() {
        // Recording is turned off first so that no increment lands after the snapshot and is lost;
        // it stays off until init runs again.
        recording = false;

        DataOutputStream dos = null;
        File f = null;
        try {
            f = ViewUtil.getFile("streetsdkuo.dat");
            if (f.exists()) {
                f.delete();
            }
            dos = new DataOutputStream(new FileOutputStream(f));
            Map<String, Object> snapshot;
            synchronized (eventCounts) {
                // Copying under the map's lock gives a consistent set of entries to iterate while
                // other threads may still use the map.
                snapshot = new HashMap<String, Object>(eventCounts);
            }
            Set<String> ec = snapshot.keySet();

            dos.writeInt(ec.size());

            for (String event : ec) {
                int count = (Integer) snapshot.get(event);

                if (null == event || 0 == event.length()) {
                    dos.write(0);
                } else {
                    byte[] b = event.getBytes();
                    // The length is written as a single byte, which init reads back with read(),
                    // so the format holds name lengths from 0 to 255.
                    dos.write(b.length);
                    dos.write(b);
                }
                dos.write(0);
                dos.writeInt(count);
            }
            dos.flush();
            dos.close();
        } catch (Exception e) {
            if (null != dos) {
                try {
                    dos.close();
                } catch (Exception ce) {
                }
            }
            // On any failure the partial file is deleted, so a half-written stream is not left for
            // init to read.
            if (null != f) {
                f.delete();
            }
        }
    }

    public final void reset() {
        // Clears the counts and drops the singleton; the recording flag goes with the old
        // instance.
        eventCounts.clear();
        instance = null;
    }
}
