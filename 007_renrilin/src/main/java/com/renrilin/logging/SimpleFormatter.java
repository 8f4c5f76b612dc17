package com.renrilin.logging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Time and message only, one line per record; for logs people read, like the history log.
 */
public class SimpleFormatter extends Formatter {
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy hh:mma");

	@Override
	public synchronized String format(LogRecord record) {
		return dateFormat.format(new Date(record.getMillis())) + " " + formatMessage(record) + "\n";
	}
}
