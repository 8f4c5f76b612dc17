package com.renrilin.utils;

import java.text.DecimalFormat;
import java.util.Date;

/**
 * Text for people: sizes, durations and dates.
 */
public final class Formatter {
	private static final ThreadLocal<DecimalFormat> DECIMAL = ThreadLocal.withInitial(() -> new DecimalFormat("#,##0.0"));
	private static final ThreadLocal<DecimalFormat> WHOLE = ThreadLocal.withInitial(() -> new DecimalFormat("#,##0"));

	private static final long KB = 1024L;
	private static final long MB = KB * 1024L;
	private static final long GB = MB * 1024L;
	private static final long TB = GB * 1024L;

	private Formatter() {
	}

	/**
	 * The size in the largest fitting unit, e.g. 1536 gives "1.5 KB"; negative sizes give "NA".
	 */
	public static String getFileSizeString(long size) {
		if (size < 0) {
			return "NA";
		} else if (size >= TB) {
			return DECIMAL.get().format((double) size / TB) + " TB";
		} else if (size >= GB) {
			return DECIMAL.get().format((double) size / GB) + " GB";
		} else if (size >= MB) {
			return DECIMAL.get().format((double) size / MB) + " MB";
		} else if (size >= KB) {
			return DECIMAL.get().format((double) size / KB) + " KB";
		}
		return WHOLE.get().format(size) + " bytes";
	}

	/**
	 * A duration such as "2 hrs 5 mins" (see Time.getElapsedTimeString).
	 */
	public static String getDurationString(long millis) {
		return Time.getElapsedTimeString(millis);
	}

	public static String getDateString(Date date) {
		return Time.getTimeString(date);
	}

	public static String getDateString(long timestamp, String pattern) {
		return Time.getTimeString(new Date(timestamp), pattern);
	}

	/**
	 * The last length characters of the string (all of it when shorter).
	 */
	public static String leftTrim(String s, int length) {
		return s.length() > length ? s.substring(s.length() - length) : s;
	}
}
