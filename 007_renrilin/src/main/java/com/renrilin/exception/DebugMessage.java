package com.renrilin.exception;

import java.util.Arrays;

/**
 * Shared message building for the debug exceptions: each "{}" in the message takes the next data
 * value, and values left over are appended as "data=[...]".
 */
final class DebugMessage {

	private DebugMessage() {
	}

	static String format(String message, Object[] data) {
		if (data == null || data.length == 0 || message == null) {
			return message;
		}
		StringBuilder b = new StringBuilder();
		int used = 0;
		int from = 0;
		int at;
		while (used < data.length && (at = message.indexOf("{}", from)) >= 0) {
			b.append(message, from, at).append(data[used++]);
			from = at + 2;
		}
		b.append(message.substring(from));
		if (used < data.length) {
			b.append(" data=").append(Arrays.deepToString(Arrays.copyOfRange(data, used, data.length)));
		}
		return b.toString();
	}
}
