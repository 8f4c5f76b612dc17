package com.renrilin.utils;

import java.security.SecureRandom;

/**
 * Generates ids unique within the process and, with overwhelming likelihood, across machines: the
 * upper bits hold the time in ms, the lower 22 bits are random, and the value always increases
 * within the process.
 */
public final class UniqueId {
	private static final SecureRandom random = new SecureRandom();
	private static long last;

	private UniqueId() {
	}

	/**
	 * @return a positive id
	 */
	public static synchronized long generateId() {
		long id = (System.currentTimeMillis() << 22) | random.nextInt(1 << 22);
		if (id <= last) {
			id = last + 1;
		}
		last = id;
		return id;
	}
}
