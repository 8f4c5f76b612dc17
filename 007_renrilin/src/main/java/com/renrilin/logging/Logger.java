package com.renrilin.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * A small logging facade over java.util.logging. Messages may hold "{}" placeholders that take the
 * arguments in order; a Throwable left as the last argument is logged with its stack. Levels:
 * trace FINER, debug FINE, info INFO, warn WARNING, error SEVERE. Every message starts with the
 * logger's prefix.
 */
public class Logger {
	private final java.util.logging.Logger delegate;
	private final String prefix;

	Logger(java.util.logging.Logger delegate, String prefix) {
		this.delegate = delegate;
		this.prefix = prefix == null ? "" : prefix;
	}

	public boolean isDebugEnabled() {
		return delegate.isLoggable(Level.FINE);
	}

	public void trace(String msg, Object... args) {
		log(Level.FINER, msg, args);
	}

	public void debug(String msg, Object... args) {
		log(Level.FINE, msg, args);
	}

	public void info(String msg, Object... args) {
		log(Level.INFO, msg, args);
	}

	public void warn(String msg, Object... args) {
		log(Level.WARNING, msg, args);
	}

	public void error(String msg, Object... args) {
		log(Level.SEVERE, msg, args);
	}

	/**
	 * Logs at INFO with the exception's text; its stack is added only when debug is enabled.
	 */
	public void infoWithDebugStack(String msg, Throwable t, Object... args) {
		withDebugStack(Level.INFO, msg, t, args);
	}

	public void warnWithDebugStack(String msg, Throwable t, Object... args) {
		withDebugStack(Level.WARNING, msg, t, args);
	}

	/**
	 * Logs at FINE (debug) with the exception's text; its stack is added only when trace is
	 * enabled.
	 */
	public void debugWithTraceStack(String msg, Throwable t, Object... args) {
		if (!delegate.isLoggable(Level.FINE)) {
			return;
		}
		String text = format(msg, args, args.length);
		if (delegate.isLoggable(Level.FINER)) {
			publish(Level.FINE, text, t);
		} else {
			publish(Level.FINE, text + " " + t, null);
		}
	}

	private void withDebugStack(Level level, String msg, Throwable t, Object... args) {
		if (!delegate.isLoggable(level)) {
			return;
		}
		String text = format(msg, args, args.length);
		if (isDebugEnabled()) {
			publish(level, text, t);
		} else {
			publish(level, text + " " + t, null);
		}
	}

	private void log(Level level, String msg, Object[] args) {
		if (!delegate.isLoggable(level)) {
			return;
		}
		Throwable thrown = null;
		int count = args == null ? 0 : args.length;
		if (count > 0 && args[count - 1] instanceof Throwable) {
			thrown = (Throwable) args[count - 1];
			// a Throwable that fills a placeholder of its own is still shown as its text
			if (countPlaceholders(msg) < count) {
				count--;
			}
		}
		publish(level, format(msg, args, count), thrown);
	}

	private void publish(Level level, String text, Throwable thrown) {
		LogRecord record = new LogRecord(level, prefix + text);
		record.setLoggerName(delegate.getName());
		record.setSourceClassName(delegate.getName());
		record.setThrown(thrown);
		delegate.log(record);
	}

	private static int countPlaceholders(String msg) {
		int n = 0;
		for (int at = msg == null ? -1 : msg.indexOf("{}"); at >= 0; at = msg.indexOf("{}", at + 2)) {
			n++;
		}
		return n;
	}

	static String format(String msg, Object[] args, int count) {
		if (msg == null || count == 0) {
			return String.valueOf(msg);
		}
		StringBuilder b = new StringBuilder();
		int from = 0;
		for (int i = 0; i < count; i++) {
			int at = msg.indexOf("{}", from);
			if (at < 0) {
				break;
			}
			b.append(msg, from, at).append(args[i]);
			from = at + 2;
		}
		return b.append(msg.substring(from)).toString();
	}
}
