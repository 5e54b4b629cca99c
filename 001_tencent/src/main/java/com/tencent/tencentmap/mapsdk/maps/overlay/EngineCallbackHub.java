package com.tencent.tencentmap.mapsdk.maps.overlay;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The engines' pulse, one for the whole process: while started, a background thread calls
 * onRenderFrame() on every registered engine about every 50 ms, so that an engine that got new
 * data asks for a frame. Every instance drives the same thread and list.
 */
public class EngineCallbackHub {
    static final long PULSE_MS = 50;

    public interface EngineListener {
        void onRenderFrame();
    }

    private static final List<EngineListener> listeners = new CopyOnWriteArrayList<EngineListener>();
    private static volatile boolean pulsing;
    private static Thread thread;

    public void register(EngineListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregister(EngineListener listener) {
        listeners.remove(listener);
    }

    /**
     * Makes the pulse thread, which waits until the pulse is started.
     */
    public void initialize() {
        synchronized (EngineCallbackHub.class) {
            if (thread != null) {
                return;
            }
            thread = new Thread("map-engine-pulse") {
                @Override
                public void run() {
                    while (!isInterrupted()) {
                        if (pulsing) {
                            for (EngineListener listener : listeners) {
                                listener.onRenderFrame();
                            }
                        }
                        try {
                            Thread.sleep(PULSE_MS);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            };
            thread.setDaemon(true);
            thread.start();
        }
    }

    public void start() {
        pulsing = true;
        initialize();
    }

    public void pause() {
        pulsing = false;
    }

    /**
     * Ends the pulse thread; a later start makes a new one.
     */
    public void destroy() {
        synchronized (EngineCallbackHub.class) {
            pulsing = false;
            if (thread != null) {
                thread.interrupt();
                thread = null;
            }
        }
    }
}
