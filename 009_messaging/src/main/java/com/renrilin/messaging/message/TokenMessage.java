package com.renrilin.messaging.message;

import java.util.StringTokenizer;

/**
 * A string message made of values joined by a tab. Subclasses read the values back in order from
 * getTokenizer() after fromBytes.
 */
public abstract class TokenMessage extends StringMessage {
	private static final long serialVersionUID = -8057637063012117154L;

	public static final String DELIMITER = "\t";

	public TokenMessage() {
	}

	public TokenMessage(String value) {
		super(value);
	}

	public TokenMessage(Object[] values) {
		super(join(values));
	}

	private static String join(Object[] values) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				b.append(DELIMITER);
			}
			b.append(values[i]);
		}
		return b.toString();
	}

	/**
	 * A new tokenizer over the value, or null when there is no value.
	 */
	public StringTokenizer getTokenizer() {
		String value = getValue();
		return value == null ? null : new StringTokenizer(value, DELIMITER);
	}

	protected static int getInt(StringTokenizer tokens) {
		return Integer.parseInt(tokens.nextToken());
	}

	protected static long getLong(StringTokenizer tokens) {
		return Long.parseLong(tokens.nextToken());
	}

	protected static boolean getBoolean(StringTokenizer tokens) {
		return Boolean.parseBoolean(tokens.nextToken());
	}
}
