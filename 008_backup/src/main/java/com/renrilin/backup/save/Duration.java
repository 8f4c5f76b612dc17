package com.renrilin.backup.save;

import java.io.Serializable;

/**
 * Time spent in one stage of a backup (reading, delta, compressing, encrypting, receiving) and the
 * bytes it handled, for a rate. Shared by the threads of a run, so it is synchronized.
 */
public class Duration implements Serializable {
	private static final long serialVersionUID = -6305713581062963364L;

	private long timeInMillis;
	private long numBytes;
	private long count;

	public synchronized void addTime(long millis) {
		timeInMillis += millis;
		count++;
	}

	public synchronized void addTimeAndBytes(long millis, long bytes) {
		timeInMillis += millis;
		numBytes += bytes;
		count++;
	}

	public synchronized long getTimeInMillis() {
		return timeInMillis;
	}

	public synchronized long getNumBytes() {
		return numBytes;
	}

	public synchronized long getCount() {
		return count;
	}

	/**
	 * Bytes per second over the time spent, 0 while no time was spent.
	 */
	public synchronized double getRateInBytesPerSec() {
		return timeInMillis > 0 ? (numBytes * 1000.0) / timeInMillis : 0.0;
	}

	public synchronized void reset() {
		timeInMillis = 0;
		numBytes = 0;
		count = 0;
	}

	@Override
	public synchronized String toString() {
		return "time(ms)=" + timeInMillis + ", bytes=" + numBytes + ", count=" + count + ", rate(B/s)="
				+ Math.round(getRateInBytesPerSec());
	}
}
