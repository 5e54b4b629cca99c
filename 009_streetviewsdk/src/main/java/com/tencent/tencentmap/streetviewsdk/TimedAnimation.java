/*
 * Base for frame-driven animations whose state is 0 when idle, 1 when running and 2 when finished.
 * start() arms the animation, each draw() passes the time since the first drawn frame to onDraw(),
 * and after durationMs the animation either restarts or finishes.
 */
package com.tencent.tencentmap.streetviewsdk;

import javax.microedition.khronos.opengles.GL10;

public abstract class TimedAnimation {
	protected int state = 0;
	protected long durationMs;
	private long startTime;
	private boolean looping;

	public void start() {
		this.state = 1;
		this.startTime = -1L;
	}

	public boolean isFinished() {
		return this.state == 2;
	}

	public void draw(GL10 gl) {
		if (this.state == 0) {
			return;
		}
		// The clock starts at the first drawn frame, not at start(), so a delay before drawing
		// does not shorten the animation.
		if (this.startTime == -1L) {
			this.startTime = System.currentTimeMillis();
		}
		long timeElapsed = System.currentTimeMillis() - this.startTime;
		if (timeElapsed >= this.durationMs) {
			if (this.looping) {
				reset();
			} else {
				this.state = 2;
			}
			return;
		}

		onDraw(gl, timeElapsed);
		EventDispatcher.getInstance().dispatchEvent(20);
	}

	protected void reset() {
		this.state = 1;
		this.startTime = -1L;
	}

	protected abstract void onDraw(GL10 gl, long timeElapsed);
}
