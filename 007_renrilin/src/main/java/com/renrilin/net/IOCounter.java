/*
 * Keeps separate counters so read and write traffic never mix. Callers add byte counts and then
 * query the exposed counters.
 */
package com.renrilin.net;

import com.renrilin.utils.Counter;

/**
 * Bytes read and written, with their rates (5 second periods over 30 seconds).
 */
public class IOCounter {
	private final Counter readCounter = new Counter(5000, 6);
	private final Counter writeCounter = new Counter(5000, 6);

	public void addRead(long bytes) {
		readCounter.add(bytes);
	}

	public void addWrite(long bytes) {
		writeCounter.add(bytes);
	}

	public Counter getReadCounter() {
		return readCounter;
	}

	public Counter getWriteCounter() {
		return writeCounter;
	}

	@Override
	public String toString() {
		// Shows totals only.
		return "IOCounter[read=" + readCounter.getTotal() + ", written=" + writeCounter.getTotal() + "]";
	}
}
