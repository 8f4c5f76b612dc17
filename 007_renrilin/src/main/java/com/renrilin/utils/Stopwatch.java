package com.renrilin.utils;

/**
 * Measures elapsed milliseconds from construction (or reset) until now, or until stop.
 */
public class Stopwatch {
	private long start;
	private long stopped = -1;

	public Stopwatch() {
		reset();
	}

	/**
	 * Starts over from now, running.
	 */
	public synchronized void reset() {
		start = System.currentTimeMillis();
		stopped = -1;
	}

	/**
	 * Freezes the elapsed time; stopping again keeps the first stop.
	 * 
	 * @return the elapsed ms
	 */
	public synchronized long stop() {
		if (stopped < 0) {
			stopped = System.currentTimeMillis();
		}
		return stopped - start;
	}

	public synchronized long getElapsed() {
		return (stopped < 0 ? System.currentTimeMillis() : stopped) - start;
	}

	@Override
	public String toString() {
		return getElapsed() + "ms";
	}
}
