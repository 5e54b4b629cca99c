package com.tencent.tencentmap.mapsdk.maps.overlay;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Fetches the map data the engine asks for, one URL after another on its own thread, with the
 * app's executor, and hands each result to the listener: the data, or a failed fetch when there is
 * none. After stop() it fetches nothing more.
 */
public class MapDataLoader {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile MapDataListener listener;
    private volatile DataExecutor executor;

    public void setListener(MapDataListener listener) {
        this.listener = listener;
    }

    public void setExecutor(DataExecutor executor) {
        this.executor = executor;
    }

    public void request(final String url) {
        try {
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    DataExecutor fetcher = executor;
                    byte[] data = fetcher == null ? null : fetcher.download(url);
                    MapDataListener target = listener;
                    if (target == null) {
                        return;
                    }
                    if (data != null) {
                        target.writeMapData(url, data);
                    } else {
                        target.invalidateMapData(url);
                    }
                }
            });
        } catch (RejectedExecutionException stopped) {
            MapLog.log("map data loader stopped, dropped " + url);
        }
    }

    public void stop() {
        worker.shutdownNow();
    }
}
