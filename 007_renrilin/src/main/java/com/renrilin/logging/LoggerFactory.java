package com.renrilin.logging;

/**
 * Creates the project's Logger for a class, named after it.
 */
public final class LoggerFactory {

	private LoggerFactory() {
	}

	public static Logger getLogger(Class<?> cl) {
		return getLogger(cl, "");
	}

	public static Logger getLogger(String name) {
		return new Logger(java.util.logging.Logger.getLogger(name), "");
	}

	/**
	 * @param prefix put before every message, e.g. "TMP:: "
	 */
	public static Logger getLogger(Class<?> cl, String prefix) {
		return new Logger(java.util.logging.Logger.getLogger(cl.getName()), prefix);
	}
}
