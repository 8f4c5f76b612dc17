package com.renrilin.utils;

/**
 * Counts amounts (e.g. bytes) over time. getRate is the amount per second over the last
 * numPeriods periods of periodMillis each; getAverageRate is the amount per second since
 * construction or the last reset.
 */
public class Counter {
	private final long periodMillis;
	private final long[] periods;
	/** Start time of the period in slot current. */
	private long currentStart;
	private int current;
	private long total;
	private long startTime;

	public Counter(long periodMillis, int numPeriods) {
		this.periodMillis = periodMillis;
		this.periods = new long[numPeriods];
		reset();
	}

	public synchronized void reset() {
		long now = System.currentTimeMillis();
		java.util.Arrays.fill(periods, 0);
		current = 0;
		currentStart = now;
		startTime = now;
		total = 0;
	}

	public synchronized void add(long amount) {
		advance(System.currentTimeMillis());
		periods[current] += amount;
		total += amount;
	}

	public synchronized long getTotal() {
		return total;
	}

	public synchronized double getRate() {
		long now = System.currentTimeMillis();
		advance(now);
		long sum = 0;
		for (long p : periods) {
			sum += p;
		}
		// the window is the full periods kept plus the part of the current one, but no longer than
		// the time counted so far
		long window = Math.min((periods.length - 1) * periodMillis + (now - currentStart), now - startTime);
		return window <= 0 ? 0 : sum * 1000.0 / window;
	}

	public synchronized double getAverageRate() {
		long elapsed = System.currentTimeMillis() - startTime;
		return elapsed <= 0 ? 0 : total * 1000.0 / elapsed;
	}

	/** Moves to the period holding now, clearing the periods skipped. */
	private void advance(long now) {
		long steps = (now - currentStart) / periodMillis;
		if (steps <= 0) {
			return;
		}
		for (long i = 0; i < Math.min(steps, periods.length); i++) {
			current = (current + 1) % periods.length;
			periods[current] = 0;
		}
		currentStart += steps * periodMillis;
	}
}
