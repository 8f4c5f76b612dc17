/*
 * Formats log records with a shared Format42 and prints them straight to System.out, gated by the
 * root logger's level. The five level methods all funnel into log, which builds a LogRecord with
 * the caller's class and method name.
 */
package com.renrilin.logging;

import static java.util.logging.Level.FINE;
import static java.util.logging.Level.FINER;
import static java.util.logging.Level.FINEST;
import static java.util.logging.Level.INFO;
import static java.util.logging.Level.WARNING;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class SystemOut {
	/**
	 * The empty name is the root logger, whose level decides what log prints.
	 */
	private static final Logger logger = Logger.getLogger("");
	private static final Format42 format42 = new Format42();

	public static void warning(Class<?> cl, String sourceMethodName, String msg) {
		log(WARNING, cl, sourceMethodName, msg);
	}

	public static void info(Class<?> cl, String sourceMethodName, String msg) {
		log(INFO, cl, sourceMethodName, msg);
	}

	public static void fine(Class<?> cl, String sourceMethodName, String msg) {
		log(FINE, cl, sourceMethodName, msg);
	}

	public static void finer(Class<?> cl, String sourceMethodName, String msg) {
		log(FINER, cl, sourceMethodName, msg);
	}

	public static void finest(Class<?> cl, String sourceMethodName, String msg) {
		log(FINEST, cl, sourceMethodName, msg);
	}

	/**
	 * Synchronized, so records from different threads print whole and the shared formatter is used
	 * by one thread at a time. A null cl throws NullPointerException at getName once the level
	 * passes.
	 */
	public synchronized static void log(Level lvl, Class<?> cl, String sourceMethodName, String msg) {
		if (logger.isLoggable(lvl)) {
			LogRecord record = new LogRecord(lvl, msg);
			record.setSourceClassName(cl.getName());
			record.setSourceMethodName(sourceMethodName);

			// Uses print, not println, so any line ending must come from the formatted text.
			System.out.print(format42.format(record));
		}
	}

	public static void main(String[] args) {
		Format42.start(Level.FINE);

		logger.fine("logger test");
		log(FINE, SystemOut.class, "method", "sysout test");
		log(FINE, SystemOut.class, "method", "sysout test2");
	}
}
