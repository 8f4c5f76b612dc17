package com.renrilin.io;

import java.text.DecimalFormat;

/**
 * Byte helpers: booleans stored as one byte, and byte counts formatted for people.
 */
public final class Byte {
	public static final long KB = 1024L;
	public static final long MB = KB * 1024L;
	public static final long GB = MB * 1024L;
	public static final long TB = GB * 1024L;

	private static final ThreadLocal<DecimalFormat> FORMAT = ThreadLocal.withInitial(() -> new DecimalFormat("#,##0.#"));

	private Byte() {
	}

	public static byte fromBoolean(boolean b) {
		return b ? (byte) 1 : (byte) 0;
	}

	/** Any non-zero byte is true. */
	public static boolean toBoolean(byte b) {
		return b != 0;
	}

	public static String formatInKB(double bytes) {
		return FORMAT.get().format(bytes / KB) + " KB";
	}

	public static String formatInMB(double bytes) {
		return FORMAT.get().format(bytes / MB) + " MB";
	}

	/**
	 * Uses the largest unit in which the amount is at least 1, e.g. 1536 gives "1.5 KB".
	 */
	public static String formatSmartly(long bytes) {
		long abs = Math.abs(bytes);
		if (abs >= TB) {
			return FORMAT.get().format((double) bytes / TB) + " TB";
		} else if (abs >= GB) {
			return FORMAT.get().format((double) bytes / GB) + " GB";
		} else if (abs >= MB) {
			return formatInMB(bytes);
		} else if (abs >= KB) {
			return formatInKB(bytes);
		}
		return bytes + " bytes";
	}
}
