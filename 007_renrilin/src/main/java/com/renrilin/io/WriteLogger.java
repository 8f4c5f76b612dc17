package com.renrilin.io;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Counts and logs (at FINE) each time something persists its state, to see how often files are
 * rewritten.
 */
public final class WriteLogger {
	private static final Logger log = Logger.getLogger(WriteLogger.class.getName());
	private static final Map<String, AtomicLong> counts = new ConcurrentHashMap<String, AtomicLong>();

	private WriteLogger() {
	}

	public static void log(String what) {
		long n = counts.computeIfAbsent(what, k -> new AtomicLong()).incrementAndGet();
		if (log.isLoggable(Level.FINE)) {
			log.fine("WRITE #" + n + " " + what);
		}
	}
}
