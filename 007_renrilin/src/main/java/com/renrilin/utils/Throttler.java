package com.renrilin.utils;

import com.renrilin.io.Control;
import com.renrilin.io.ControlException;

/**
 * Limits how much of each second the backup's workers run. The run duration (ms of every 1000 ms)
 * is shared; each worker throttles through its own instance, which keeps the time its current run
 * started and sleeps out the rest of the period once it ran its share.
 */
public class Throttler {
	public static final long PERIOD = 1000L;

	private volatile long runDuration;

	public Throttler(long runDuration) {
		setRunDuration(runDuration);
	}

	public long getRunDuration() {
		return runDuration;
	}

	/**
	 * At least 1 ms is kept; PERIOD or more runs without pausing.
	 */
	public void setRunDuration(long runDuration) {
		this.runDuration = Math.max(1L, runDuration);
	}

	public ThrottlerInstance getInstance() {
		return new ThrottlerInstance();
	}

	@Override
	public String toString() {
		return "Throttler[runDuration=" + runDuration + "/" + PERIOD + "]";
	}

	/**
	 * One worker's throttle.
	 */
	public class ThrottlerInstance implements Control {
		private long runStart = System.currentTimeMillis();

		public long getRunDuration() {
			return runDuration;
		}

		/**
		 * Sleeps for the rest of the period once this worker ran its share of it.
		 */
		public void throttle() {
			long run = runDuration;
			if (run >= PERIOD) {
				return;
			}
			long now = System.currentTimeMillis();
			long ran = now - runStart;
			if (ran >= run) {
				long pause = Math.min(PERIOD - run, Math.max(0L, PERIOD - ran));
				if (pause > 0) {
					try {
						Thread.sleep(pause);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
				runStart = System.currentTimeMillis();
			}
		}

		/** Throttles; never stops the work. */
		public void check() throws ControlException {
			throttle();
		}
	}
}
