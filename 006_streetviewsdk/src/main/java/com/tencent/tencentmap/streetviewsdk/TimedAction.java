/*
 * Tracks an action through three states: 0 idle, 1 started and 2 done. start sets state 1 and
 * clears the start time. The next update records the current time and marks the action done once
 * the elapsed time is non-negative; an update before start does nothing.
 */
package com.tencent.tencentmap.streetviewsdk;

import javax.microedition.khronos.opengles.GL10;

public abstract class TimedAction {
    private int state;

    private long startTime;

    public final void start() {
        state = 1;
        startTime = -1L;
    }

    public final boolean isDone() {
        return state == 2;
    }

    public final void update(GL10 gl) {
        if (state == 0)
            return;
        if (startTime == -1L)
            startTime = System.currentTimeMillis();
        long l = System.currentTimeMillis() - startTime;
        if (l >= 0L) {
            state = 2;
            return;
        }
        EventDispatcher.getInstance().dispatchEvent(20, null);
    }
}
