/*
 * Keeps per-key event counters, stores them in a data file between sessions and reports one stored
 * counter on the next start. init reads the device ID and starts a thread that loads and deletes
 * the file, sends the count for "A_SV_E_S_F" through HttpFetcher, clears the cache and then
 * enables counting. countEvent does nothing until then, and save turns counting off and writes the
 * current counts back to the file.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.telephony.TelephonyManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class StatManager
{
  private static StatManager instance = null;
  private String deviceId = null;
  private Map<String, Object> cache = new HashMap();

  private volatile boolean ready = false;
  private volatile boolean saved = false;

  private StatManager()
  {
  }

  public static StatManager getInstance()
  {
    if (instance == null) {
      instance = new StatManager();
    }
    return instance;
  }

  /**
   * Missing keys start at 0, so a first increment of 1 stores 1.
   */
  public synchronized void increment(String key, int delta)
  {
    Integer val = (Integer)this.cache.remove(key);
    if (val == null) {
      val = Integer.valueOf(0);
    }
    val = Integer.valueOf(val.intValue() + delta);
    this.cache.put(key, val);
  }

  public void countEvent(String key)
  {
    if (!this.ready) {
      return;
    }
    increment(key, 1);
  }

  public void init()
  {
    TelephonyManager tm = (TelephonyManager)StreetViewContainer.getViewContext().getSystemService("phone");
    this.deviceId = tm.getDeviceId();
    this.saved = false;
    // Clears, loads and reports off the calling thread. ready becomes true even when loading or
    // reporting fails, as on a first run with no file, unless save is called first.
    Thread t = new Thread()
    {
      @Override
      public void run()
      {
        synchronized (StatManager.this) {
          StatManager.this.ready = false;
          StatManager.this.cache.clear();
        }
        try {
          StatManager.this.load();
          StatManager.this.report();
          synchronized (StatManager.this) {
            StatManager.this.cache.clear();
          }
        } catch (Exception e) {
          synchronized (StatManager.this) {
            StatManager.this.cache.clear();
          }
        }
        synchronized (StatManager.this) {
          if (!StatManager.this.saved) StatManager.this.ready = true;
        }
      }
    };
    t.start();
  }

  /**
   * Reads the format save writes: an int count, then for each entry a length-prefixed key, one
   * separator byte that is skipped, and an int value. The file is deleted only after a complete
   * read; a missing file throws before anything is read.
   */
  private synchronized void load() throws Exception
  {
    File file = IoUtils.getDataFile("streetsdkuo.dat");
    DataInputStream dis = new DataInputStream(new FileInputStream(file));
    try {
      int size = dis.readInt();
      for (int i = 0; i < size; i++) {
        String key = IoUtils.readString(dis);
        dis.read();
        int val = dis.readInt();
        this.cache.put(key, Integer.valueOf(val));
      }
    } finally {
      dis.close();
    }

    file.delete();
  }

  private void report() throws Exception
  {
    int count;
    synchronized (this) {
      // Nothing is sent when the counter was not stored, as on a first run.
      if (!this.cache.containsKey("A_SV_E_S_F")) return;
      count = ((Integer)this.cache.get("A_SV_E_S_F")).intValue();
    }
    String url = "http://ping.stats.example/stat?add=500008|" + this.deviceId + "|" + count;
    HttpFetcher.fetch(StreetViewContainer.getViewContext(), true, url, "QQ Map Mobile", null);
  }

  public synchronized void save()
  {
    // Setting saved stops a still-running init thread from turning counting back on.
    this.ready = false;
    this.saved = true;
    try
    {
      File file = IoUtils.getDataFile("streetsdkuo.dat");
      if (file.exists()) file.delete();
      DataOutputStream dos = new DataOutputStream(new FileOutputStream(file));
      try {

      Set<String> keys = this.cache.keySet();
      dos.writeInt(keys.size());
      for (String key : keys) {
        int val = ((Integer)this.cache.get(key)).intValue();
        IoUtils.writeString(dos, key);
        // Separator byte that load skips.
        dos.write(0);
        dos.writeInt(val); } 
      dos.flush();
      } finally {
        dos.close();
      }
    } catch (Exception e) {
    }
  }

  public synchronized void reset()
  {
    this.cache.clear();
    // Dropping the instance makes the next getInstance create a new one.
    instance = null;
  }
}
