package com.renrilin.nio.shared;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.TreeMap;

/**
 * A fixed block of memory handed out in pieces. allocate waits until a large enough piece is free;
 * each SharedMemoryBuffer gives its piece back with free. After close, allocate throws.
 */
public class SharedMemory {
	private final byte[] memory;
	/** Offsets of the pieces in use, with their lengths. */
	private final TreeMap<Integer, Integer> used = new TreeMap<Integer, Integer>();
	private boolean closed;

	public static class SharedMemoryClosedException extends java.io.IOException {
		private static final long serialVersionUID = 1L;

		public SharedMemoryClosedException(String message) {
			super(message);
		}
	}

	public SharedMemory(int size) {
		this.memory = new byte[size];
	}

	/**
	 * @return a buffer over len bytes of the memory, positioned at its start, with the mark set there
	 */
	public synchronized SharedMemoryBuffer allocate(int len) throws SharedMemoryClosedException {
		if (len > memory.length) {
			throw new IllegalArgumentException("Requested " + len + " bytes, shared memory holds " + memory.length);
		}
		while (true) {
			if (closed) {
				throw new SharedMemoryClosedException("Shared memory closed");
			}
			int offset = findFree(len);
			if (offset >= 0) {
				used.put(offset, len);
				ByteBuffer b = ByteBuffer.wrap(memory, offset, len);
				b.mark();
				return new SharedMemoryBuffer(this, b, offset);
			}
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new SharedMemoryClosedException("Interrupted waiting for shared memory");
			}
		}
	}

	/** First fit: the lowest offset with len free bytes, or -1. */
	private int findFree(int len) {
		int start = 0;
		for (Map.Entry<Integer, Integer> e : used.entrySet()) {
			if (e.getKey() - start >= len) {
				return start;
			}
			start = e.getKey() + e.getValue();
		}
		return memory.length - start >= len ? start : -1;
	}

	synchronized void free(int offset) {
		if (used.remove(offset) != null) {
			notifyAll();
		}
	}

	public synchronized void close() {
		closed = true;
		notifyAll();
	}

	@Override
	public synchronized String toString() {
		int inUse = 0;
		for (int len : used.values()) {
			inUse += len;
		}
		return "SharedMemory[size=" + memory.length + ", used=" + inUse + ", #pieces=" + used.size() + ", closed=" + closed + "]";
	}
}
