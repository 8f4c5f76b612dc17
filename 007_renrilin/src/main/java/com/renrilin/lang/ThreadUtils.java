/*
 * Static helpers for pausing the current thread and for turning a snapshot of every live JVM
 * thread into text. dumpThreads builds that text from one Thread.getAllStackTraces call, and
 * logThreads and logThreadsAndStackTraces send it to the class logger at CONFIG level. getThreads
 * returns the same snapshot without formatting.
 */
package com.renrilin.lang;

import com.renrilin.logging.Format42;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ThreadUtils {
	private static final Logger log = Logger.getLogger(ThreadUtils.class.getName());

	public static void delay(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Instance form of delay, for callers that get ThreadUtils injected.
	 */
	public void sleep(long ms) {
		delay(ms);
	}

	public static void logThreads() {
		log.config(" ** THREADS ** " + dumpThreads(false));
	}

	public static void logThreadsAndStackTraces() {
		log.config(" ** THREADS AND STACK TRACES ** " + dumpThreads(true));
	}

	public static StringBuilder dumpThreads(boolean includeStack) {
		StringBuilder b = new StringBuilder();
		// One snapshot call, so each thread's stack comes from the same moment as the thread set
		// being walked.
		Map<Thread, StackTraceElement[]> stacks = Thread.getAllStackTraces();
		Set<Thread> threads = stacks.keySet();

		Iterator<Thread> iterator = threads.iterator();

		while (iterator.hasNext()) {
			Thread t = iterator.next();

			StackTraceElement[] stack = stacks.get(t);

			b.append("\n + " + t + ", t.isDaemon = " + t.isDaemon());

			if (includeStack) {
				b.append("\n     Stack:");

				for (StackTraceElement trace : stack) {
					b.append("\n       " + trace);
				}
			}
		}

		return b;
	}

	/**
	 * The returned set is the key set of a freshly built map, so it does not change as threads
	 * start or end later.
	 */
	public static Set<Thread> getThreads() {
		Map<Thread, StackTraceElement[]> stacks = Thread.getAllStackTraces();
		Set<Thread> threads = stacks.keySet();
		return threads;
	}

	/**
	 * Test driver
	 */
	public static void main(String[] args) {
		// CONFIG lies between INFO and FINE, so starting Format42 at FINE lets the CONFIG dumps
		// below through.
		Format42.start(Level.FINE);

		log.config("threads=" + getThreads());

		logThreads();
		logThreadsAndStackTraces();
	}
}
