/*
 * Encodes one boolean as a single byte, 1 or 0, with no serialization overhead.
 */
package com.renrilin.messaging.message;

/**
 * A message holding one boolean, sent as one byte.
 */
public abstract class BooleanMessage extends Message {
	private static final long serialVersionUID = 8893720184367740013L;

	private boolean value;

	public BooleanMessage() {
	}

	public BooleanMessage(boolean value) {
		this.value = value;
	}

	public boolean getValue() {
		return value;
	}

	public void setValue(boolean value) {
		this.value = value;
	}

	@Override
	public byte[] toBytes() {
		return new byte[] { (byte) (value ? 1 : 0) };
	}

	@Override
	public void fromBytes(byte[] bytes) {
		// Any non-zero first byte reads as true, and an empty array reads as false instead of
		// failing.
		value = bytes.length > 0 && bytes[0] != 0;
	}

	@Override
	public int length() {
		return 1;
	}

	@Override
	public String toString() {
		return super.toString() + "[" + value + "]";
	}
}
