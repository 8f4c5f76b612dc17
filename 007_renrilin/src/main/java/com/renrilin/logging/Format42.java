package com.renrilin.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * One line per record: time, level, thread, category (the source class, or the logger name) and
 * message, then the stack of any exception. Options (as properties): PropColumize pads level and
 * category to fixed widths; PropCompressCategory shortens the package of the category to its
 * initials, e.g. "c.r.i.FileUtility".
 */
public class Format42 extends Formatter {
	public static final String PROP_COLUMIZE = "PropColumize";
	public static final String PROP_COMPRESS_CATEGORY = "PropCompressCategory";

	private static final int LEVEL_WIDTH = 7;
	private static final int CATEGORY_WIDTH = 30;

	private static volatile boolean columize = true;
	private static volatile boolean compressCategory = true;

	private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM.dd.yy HH:mm:ss.SSS");

	@Override
	public synchronized String format(LogRecord record) {
		StringBuilder b = new StringBuilder(128);
		b.append(dateFormat.format(new Date(record.getMillis()))).append(' ');
		pad(b, record.getLevel().getName(), columize ? LEVEL_WIDTH : 0);
		b.append(" [").append(Thread.currentThread().getName()).append("] ");
		String category = record.getSourceClassName() != null ? record.getSourceClassName() : record.getLoggerName();
		if (category == null) {
			category = "";
		}
		if (compressCategory) {
			category = compress(category);
		}
		pad(b, category, columize ? CATEGORY_WIDTH : 0);
		b.append(" : ").append(formatMessage(record)).append('\n');
		if (record.getThrown() != null) {
			StringWriter sw = new StringWriter();
			record.getThrown().printStackTrace(new PrintWriter(sw));
			b.append(sw);
		}
		return b.toString();
	}

	private static void pad(StringBuilder b, String s, int width) {
		b.append(s);
		for (int i = s.length(); i < width; i++) {
			b.append(' ');
		}
	}

	/**
	 * "com.renrilin.io.FileUtility" gives "c.r.i.FileUtility".
	 */
	static String compress(String category) {
		String[] parts = category.split("\\.");
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < parts.length - 1; i++) {
			if (parts[i].length() > 0) {
				b.append(parts[i].charAt(0)).append('.');
			}
		}
		return b.append(parts[parts.length - 1]).toString();
	}

	/**
	 * Logs to the console with this format at the given level (root logger and its handlers).
	 */
	public static void start(Level level) {
		Logger root = Logger.getLogger("");
		Handler console = null;
		for (Handler h : root.getHandlers()) {
			if (h instanceof ConsoleHandler) {
				console = h;
			}
		}
		if (console == null) {
			console = new ConsoleHandler();
			root.addHandler(console);
		}
		console.setFormatter(new Format42());
		console.setLevel(level);
		root.setLevel(level);
	}

	/**
	 * Sets the format options from the properties (missing ones keep their value) and logs to the
	 * console with this format.
	 */
	public static void use(Properties props) {
		columize = Boolean.parseBoolean(props.getProperty(PROP_COLUMIZE, String.valueOf(columize)));
		compressCategory = Boolean.parseBoolean(props.getProperty(PROP_COMPRESS_CATEGORY, String.valueOf(compressCategory)));
		Logger root = Logger.getLogger("");
		start(root.getLevel() != null ? root.getLevel() : Level.INFO);
	}
}
