/*
 * Schedules map work across two threads: a background RenderThread wakes once per frame interval,
 * collapses any queued refresh requests into a single REFRESH handed to the ActionExecutor, and
 * reports idleness once camera changes stop. Separately, callers enqueue MainThreadTask actions;
 * processNextAction runs the head task and removes it only when it reports completion, while
 * addMoveDelta merges consecutive move deltas. actions is guarded by its own monitor,
 * pendingEvents by its own, and the idle fields by the scheduler itself.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class RenderScheduler implements CameraChangeListener, RenderRequester {

    public interface ActionExecutor {
        void execute(MainThreadTask mainThreadTask);
    }

    /**
     * Queue of tasks whose head is the one being performed; backActions is a spare list swapped in
     * by removeFinishedActions.
     */
    private ArrayList<MainThreadTask> actions;
    private ArrayList<MainThreadTask> backActions;
    private ActionExecutor actionExecutor;
    /**
     * Only its emptiness matters: any number of requests between ticks yields one REFRESH.
     */
    private LinkedList<Object> pendingEvents;
    private int frameRate = 60;
    private boolean idleCheckPending;
    private IdleListener idleListener;
    private boolean paused;
    private long lastActionTime;
    private Object renderLock;
    private RenderThread renderThread;

    /**
     * start sets running before the thread begins so the loop cannot exit on its first check;
     * shutdown only clears the flag, and the loop exits at its next check.
     */
    private class RenderThread extends Thread {
        private boolean running;

        @Override
        public synchronized void start() {
            this.running = true;
            super.start();
        }

        public void shutdown() {
            this.running = false;
        }

        @Override
        public void run() {
            while (this.running) {
                synchronized (RenderScheduler.this.pendingEvents) {
                    if (!RenderScheduler.this.pendingEvents.isEmpty()) {
                        // Runs while holding pendingEvents, so requestRender callers block until
                        // the executor returns.
                        RenderScheduler.this.actionExecutor.execute(MainThreadTask.REFRESH);
                        RenderScheduler.this.pendingEvents.clear();
                    }
                }
                // Report idle once no map parameter update arrived for 500 ms
                boolean idleNow = false;
                synchronized (RenderScheduler.this) {
                    if (RenderScheduler.this.idleCheckPending && System.currentTimeMillis() - RenderScheduler.this.lastActionTime > 500) {
                        RenderScheduler.this.idleCheckPending = false;
                        idleNow = true;
                    }
                }
                if (idleNow) {
                    if (RenderScheduler.this.idleListener != null) {
                        RenderScheduler.this.idleListener.onIdle();
                    }
                }
                try {
                    // Example: at the default 60 frames per second the loop sleeps 1000 / 60 = 16
                    // ms (integer division) per pass, so idle is reported at most one such tick
                    // after the 500 ms mark.
                    Thread.sleep(RenderScheduler.this.getFrameInterval());
                } catch (InterruptedException e) {
                }
                if (RenderScheduler.this.paused) {
                    synchronized (RenderScheduler.this.renderLock) {
                        try {
                            MapLog.log("mapRender before lockwait");
                            RenderScheduler.this.renderLock.wait();
                            MapLog.log("mapRender after lockwait");
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    public RenderScheduler(ActionExecutor actionExecutor) {
        this.frameRate = 60;
        this.actions = new ArrayList();
        this.backActions = new ArrayList();
        this.actionExecutor = actionExecutor;
        this.pendingEvents = new LinkedList();
        this.renderLock = new Object();
        FrameTimer.setFrameInterval(getFrameInterval());
    }

    public void start() {
        this.renderThread = new RenderThread();
        this.renderThread.start();
    }

    public void stop() {
        if (this.renderThread != null) {
            this.renderThread.shutdown();
            this.renderThread = null;
        }
    }

    /**
     * A rate above 1000 truncates to 0 ms and is raised to 1 so the loop never runs without
     * sleeping.
     */
    public long getFrameInterval() {
        long delay = 1000 / ((long) this.frameRate);
        if (delay == 0) {
            return 1;
        }
        return delay;
    }

    public void setIdleListener(IdleListener idleListener) {
        this.idleListener = idleListener;
    }

    public void addAction(MainThreadTask action) {
        synchronized (this.actions) {
            // More than 200 queued tasks are dropped wholesale, without cancel, before the new one
            // is added.
            if (this.actions.size() > 200) {
                this.actions.clear();
            }
            this.actions.add(action);
        }
        requestRender();
    }

    @Override
    public void requestRender() {
        synchronized (this.pendingEvents) {
            this.pendingEvents.add(MainThreadTask.REFRESH);
        }
    }

    public void addMoveDelta(double x, double y) {
        MainThreadTask action;
        synchronized (this.actions) {
            // Merge trailing move actions into a single one
            // The head task may be running in processNextAction, so it is never merged.
            while (this.actions.size() > 1) {
                action = this.actions.get(this.actions.size() - 1);
                if (action.type != 3) {
                    break;
                }
                x += action.params[0];
                y += action.params[1];
                this.actions.remove(this.actions.size() - 1);
            }
            // Example: queue [A, M(1,2), M(3,4)] plus delta (5,6) becomes [A, M(9,12)]. addAction
            // re-enters the actions lock, which Java monitors allow.
            action = new MainThreadTask(3, new double[]{x, y});
            addAction(action);
        }
    }

    public void removeFinishedActions() {
        ArrayList<MainThreadTask> pendingActions = new ArrayList();
        synchronized (this.actions) {
            boolean hasFinished;
            // Keeps only tasks flagged retained, preserving their order, and cancels every other
            // one; if none is retained the queue ends empty.
            this.backActions.clear();
            hasFinished = false;
            for (MainThreadTask action2 : this.actions) {
                if (action2.retained) {
                    this.backActions.add(action2);
                    hasFinished = true;
                } else {
                    pendingActions.add(action2);
                }
            }
            this.actions.clear();
            // Swapping avoids copying the retained tasks back; the old list becomes the next
            // spare.
            if (hasFinished) {
                ArrayList<MainThreadTask> temp = this.actions;
                this.actions = this.backActions;
                this.backActions = temp;
            }
            if (pendingActions.size() > 0) {
                Iterator it = pendingActions.iterator();
                while (it.hasNext()) {
                    ((MainThreadTask) it.next()).cancel();
                }
            }
            pendingActions.clear();
        }
    }

    public boolean processNextAction() {
        MainThreadTask action = null;
        boolean hasNext = false;
        synchronized (this.actions) {
            if (this.actions.isEmpty()) {
                return false;
            }
            // The head is performed outside the lock so other threads can enqueue meanwhile; it
            // stays queued until perform returns true, and then finish runs before removal.
            action = this.actions.get(0);
        }
        if (action != null) {
            boolean canBeRemoved = action.perform(this.actionExecutor);
            if (canBeRemoved) {
                action.finish();
                synchronized (this.actions) {
                    this.actions.remove(action);
                }
            }
        }
        synchronized (this.actions) {
            if (this.actions.isEmpty()) {
            } else {
                hasNext = true;
            }
        }
        // True when more work remains, telling the caller to keep draining.
        return hasNext;
    }

    @Override
    public synchronized void onCameraChange(MapState mapParam) {
        // Shares the scheduler's monitor with the render thread's idle check, so the flag and
        // timestamp are seen together.
        this.idleCheckPending = true;
        this.lastActionTime = System.currentTimeMillis();
    }
}
