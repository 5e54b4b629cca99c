/*
 * Loads map bitmaps, either by decoding files from disk or by asking a BitmapProvider. A
 * one-permit semaphore allows only one provider call at a time. A second one-permit semaphore
 * gives callers a lock they take and release around loading work.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.concurrent.Semaphore;

public class MapResourceLoader {

    private Context context;

    private MapContext mapContext;

    private MapStorage manager;

    private BitmapProvider bitmapProvider;
    public static String rttConfigFile = "rttcfg.dat";
    public static String streetConfigFile = "streetcfg.dat";
    public static String mapConfigFile = "mapconfig.dat";

    private Semaphore loadingLock = new Semaphore(1);

    private Semaphore bitmapLock = new Semaphore(1);

    public MapResourceLoader(Context context, MapContext mapContext, MapStorage resouceManager, BitmapProvider bitmapProvider) {
        this.context = context;
        this.mapContext = mapContext;
        this.manager = resouceManager;
        this.bitmapProvider = bitmapProvider;
    }

    /**
     * Decodes as RGB_565 with no density scaling. Returns null when the file does not exist.
     */
    public Bitmap loadBitmap(String file) {
        return decodeBitmap(file, Bitmap.Config.RGB_565, false);
    }

    /**
     * Returns null when there is no provider, or when the thread is interrupted while waiting for
     * the lock, because bitmap is still null then.
     */
    public Bitmap loadEngineBitmap(String file) {
        BitmapProvider bitmapProvider = this.bitmapProvider;
        if (bitmapProvider == null) {
            return null;
        }
        Bitmap bitmap = null;
        try {
            this.bitmapLock.acquire();
            try {
                bitmap = bitmapProvider.getBitmap(file);
            } finally {
                this.bitmapLock.release();
            }
            return bitmap;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return bitmap;
        }
    }

    /**
     * The permit is not re-entrant: a thread that calls this twice without unlockLoading blocks
     * forever. If interrupted while waiting, it still waits for the permit and then sets the
     * interrupt flag again, so callers always hold the lock on return.
     */
    public void lockLoading() {
        try {
            this.loadingLock.acquire();
        } catch (InterruptedException ignored) {
            this.loadingLock.acquireUninterruptibly();
            Thread.currentThread().interrupt();
        }
    }

    public void unlockLoading() {
        this.loadingLock.release();
    }

    private Bitmap decodeBitmap(String file, Bitmap.Config config, boolean inDensity) {
        if (!new File(file).exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = config;
        // For example, on a 480 dpi screen a 100-pixel-wide source decodes to 150 pixels.
        if (inDensity) {
            // treat the source as 320 dpi and scale it to the screen density
            options.inDensity = 320;
            options.inTargetDensity = this.context.getResources().getDisplayMetrics().densityDpi;
        }
        return BitmapFactory.decodeFile(file, options);
    }
}
