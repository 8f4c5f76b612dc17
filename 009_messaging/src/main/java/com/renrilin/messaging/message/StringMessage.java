/*
 * Carries one string as UTF-8 bytes, with no length prefix.
 */
package com.renrilin.messaging.message;

import java.nio.charset.StandardCharsets;

/**
 * A message holding one string, sent as UTF-8. An empty byte array stands for null.
 */
public abstract class StringMessage extends Message {
	private static final long serialVersionUID = 3722546425102468219L;

	private static final byte[] NO_BYTES = new byte[0];

	private String value;

	public StringMessage() {
	}

	public StringMessage(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public byte[] toBytes() {
		// null and the empty string both become zero bytes, so both read back as null.
		return value == null ? NO_BYTES : value.getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public void fromBytes(byte[] bytes) {
		value = (bytes == null || bytes.length == 0) ? null : new String(bytes, StandardCharsets.UTF_8);
	}

	@Override
	public int length() {
		// Counts two bytes per char, not the UTF-8 length.
		return value == null ? 0 : value.length() * 2;
	}

	@Override
	public String toString() {
		return super.toString() + "[" + value + "]";
	}
}
