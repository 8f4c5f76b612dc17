package com.renrilin.nio;

import com.renrilin.nio.shared.SharedMemoryBuffer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.GatheringByteChannel;

/**
 * The buffers of one outbound item (e.g. a message header and its body), written in order.
 * Priority items are sent before others. When freeWhenWritten is set, its shared memory
 * buffers are freed once the whole list has been written.
 */
public class DataBufferList {
	private final DataBuffer[] buffers;
	private final ByteBuffer[] byteBuffers;
	private final boolean priority;
	private final boolean freeWhenWritten;
	private final int originalTotalBytes;
	private boolean freed;

	public DataBufferList(DataBuffer[] buffers, boolean priority) {
		this(buffers, priority, true);
	}

	public DataBufferList(DataBuffer[] buffers, boolean priority, boolean freeWhenWritten) {
		this.buffers = buffers;
		this.priority = priority;
		this.freeWhenWritten = freeWhenWritten;
		this.byteBuffers = new ByteBuffer[buffers.length];
		int total = 0;
		for (int i = 0; i < buffers.length; i++) {
			byteBuffers[i] = buffers[i].getBuffer();
			total += byteBuffers[i].remaining();
		}
		this.originalTotalBytes = total;
	}

	public boolean isPriority() {
		return priority;
	}

	/** The number of bytes the list held when it was made. */
	public int getOriginalTotalBytes() {
		return originalTotalBytes;
	}

	public boolean hasRemaining() {
		for (ByteBuffer b : byteBuffers) {
			if (b.hasRemaining()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes as much as the channel takes now.
	 * 
	 * @return the number of bytes written
	 */
	public long write(GatheringByteChannel channel) throws IOException {
		long written = channel.write(byteBuffers);
		if (!hasRemaining()) {
			free();
		}
		return written;
	}

	/**
	 * Frees the buffers (once) if this list owns them.
	 */
	private synchronized void free() {
		if (freeWhenWritten && !freed) {
			freed = true;
			for (DataBuffer b : buffers) {
				if (b instanceof SharedMemoryBuffer) {
					((SharedMemoryBuffer) b).free();
				}
			}
		}
	}

	@Override
	public String toString() {
		return "DataBufferList[#buffers=" + buffers.length + ", bytes=" + originalTotalBytes + ", priority=" + priority + "]";
	}
}
