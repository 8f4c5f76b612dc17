package com.renrilin.nio;

import java.nio.ByteBuffer;

/**
 * A buffer of data to be written to a channel.
 */
public class DataBuffer {
	protected ByteBuffer buffer;

	public DataBuffer(ByteBuffer buffer) {
		this.buffer = buffer;
	}

	public ByteBuffer getBuffer() {
		return buffer;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + buffer + "]";
	}
}
