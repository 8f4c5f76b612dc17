/*
 * Encodes one long as the 8 big-endian bytes ByteBuffer writes by default.
 */
package com.renrilin.messaging.message;

import java.nio.ByteBuffer;

/**
 * A message holding one long, sent as 8 bytes.
 */
public abstract class LongMessage extends Message {
	private static final long serialVersionUID = -1937005386359711203L;

	private long value;

	public LongMessage() {
	}

	public LongMessage(long value) {
		this.value = value;
	}

	public long getValue() {
		return value;
	}

	public void setValue(long value) {
		this.value = value;
	}

	@Override
	public byte[] toBytes() {
		return ByteBuffer.allocate(8).putLong(value).array();
	}

	@Override
	public void fromBytes(byte[] bytes) {
		// Reads the first 8 bytes; a shorter array makes ByteBuffer throw
		// BufferUnderflowException, and extra bytes are ignored.
		value = ByteBuffer.wrap(bytes).getLong();
	}

	@Override
	public int length() {
		return 8;
	}

	@Override
	public String toString() {
		return super.toString() + "[" + value + "]";
	}
}
