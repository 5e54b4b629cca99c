package com.tencent.tencentmap.mapsdk.maps.overlay;

/**
 * One entry of a map's action queue, run on the frame loop: a refresh request, a task that runs a
 * Runnable, a move by params {dx, dy} (type 3) or a camera animation (type 10000). Each frame the
 * head task updates and is executed; it leaves the queue once update() says it is finished.
 * Runnable tasks are retained when the animations are stopped.
 */
public class MainThreadTask {
    public static final MainThreadTask REFRESH = new MainThreadTask(0, null);

    public final int type;
    public final double[] params;
    public boolean retained;
    final Runnable runnable;
    private boolean cancelled;

    public MainThreadTask(Runnable runnable) {
        this.type = 1;
        this.params = null;
        this.runnable = runnable;
        this.retained = true;
    }

    public MainThreadTask(int type, double[] params) {
        this.type = type;
        this.params = params;
        this.runnable = null;
    }

    /**
     * Updates the task and hands it to the executor; true once it is finished. A cancelled task is
     * finished without running.
     */
    public boolean perform(RenderScheduler.ActionExecutor executor) {
        if (cancelled) {
            return true;
        }
        boolean finished = update();
        executor.execute(this);
        return finished;
    }

    /**
     * Moves the task on by one frame; true when this is its last frame. A plain task runs once.
     */
    protected boolean update() {
        return true;
    }

    public void finish() {
        onStop();
    }

    public void cancel() {
        cancelled = true;
        onStop();
    }

    public void onStop() {
    }
}
