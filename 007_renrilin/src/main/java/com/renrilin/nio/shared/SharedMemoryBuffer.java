package com.renrilin.nio.shared;

import com.renrilin.nio.DataBuffer;

import java.nio.ByteBuffer;

/**
 * A piece of a SharedMemory. Its ByteBuffer shares the memory's array (array offset 0), so
 * positions are offsets into that array.
 */
public class SharedMemoryBuffer extends DataBuffer {
	private final SharedMemory memory;
	private final int start;
	private int originalLimit;
	private boolean freed;

	SharedMemoryBuffer(SharedMemory memory, ByteBuffer buffer, int start) {
		super(buffer);
		this.memory = memory;
		this.start = start;
		this.originalLimit = buffer.limit();
	}

	/**
	 * Takes the buffer's current limit as the end of its data, e.g. after writing compressed data.
	 */
	public void updateOriginalLimit() {
		originalLimit = buffer.limit();
	}

	/**
	 * Sets the buffer back to all of its data: from the start of the piece to the original limit.
	 */
	public void reset() {
		buffer.limit(originalLimit);
		buffer.position(start);
	}

	/**
	 * Gives the piece back to the shared memory; later calls do nothing.
	 */
	public synchronized void free() {
		if (!freed) {
			freed = true;
			memory.free(start);
		}
	}
}
