package com.renrilin.backup.save.delta;

import com.renrilin.backup.manifest.BlockLookupCache;
import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.RollingChecksum;

import gnu.trove.TLongArrayList;

import java.io.IOException;

/**
 * Cuts the bytes of a file into blocks and finds those the archive already has.
 * <p>
 * Every block cut is first looked up in the block cache by its weak (rolling) checksum, then by its
 * MD5 and length, so unchanged blocks are reused and only new ones go to the handler. With rolling
 * on, a window is also slid over the data one byte at a time: its weak checksum is updated from the
 * byte leaving and the byte entering (see {@link RollingChecksum}) for each block size the last
 * version used, so data shifted by an insert or delete is still found. Bytes passed over without a
 * match become new blocks of the handler's block size.
 */
public class DeltaBlockOutputStream {

	private static final int WRITE_ROOM = 64 * 1024;

	private final BlockLookupCache cache;
	private final int blockSize;
	private final IDeltaBlockStreamHandler handler;
	private final IDeltaBlocksContext context;
	private final boolean rollingEnabled;
	private final int[] sizes;
	private final int minSize;

	private byte[] buffer;
	private int end;
	/** First byte not yet part of a block. */
	private int unmatchedStart;
	/** Start of the rolling window. */
	private int pos;

	/** Per size: the two sums of the weak checksum of the window at validAt. */
	private final int[] sumA;
	private final int[] sumB;
	private final int[] validAt;

	private final MD5 fileMd5 = new MD5();
	private final TLongArrayList blockNumbers = new TLongArrayList();
	private boolean finished;
	private boolean closed;

	/** Times the rolling window had to wait for more data. */
	public int notEnoughDataCount;
	/** Times the buffer was compacted to make room. */
	public int compactCount;

	public DeltaBlockOutputStream(BlockLookupCache cache, int blockSize, IDeltaBlockStreamHandler handler,
			IDeltaBlocksContext context, ExistingBlocks existingBlocks, boolean rollingEnabled, byte[] deltaBuffer) {
		this.cache = cache;
		this.blockSize = blockSize;
		this.handler = handler;
		this.context = context;
		this.rollingEnabled = rollingEnabled;
		this.sizes = existingBlocks != null ? existingBlocks.getBlockSizes(blockSize) : new int[] { blockSize };
		this.minSize = sizes[sizes.length - 1];
		int needed = 2 * blockSize + WRITE_ROOM;
		this.buffer = (deltaBuffer != null && deltaBuffer.length >= needed) ? deltaBuffer : new byte[needed];
		this.sumA = new int[sizes.length];
		this.sumB = new int[sizes.length];
		this.validAt = new int[sizes.length];
		invalidateWindows();
	}

	/**
	 * A failure of the handler to encrypt a new block comes out as an IOException.
	 */
	public void write(byte[] b, int off, int len) throws IOException {
		if (finished || closed) {
			throw new IOException("Delta block stream is " + (closed ? "closed" : "finished"));
		}
		fileMd5.update(b, off, len);
		while (len > 0) {
			if (end == buffer.length) {
				compact();
			}
			int n = Math.min(len, buffer.length - end);
			System.arraycopy(b, off, buffer, end, n);
			end += n;
			off += n;
			len -= n;
			try {
				process(false);
			} catch (CryptoException e) {
				throw new IOException("Exception handling a new block, " + e, e);
			}
		}
	}

	/**
	 * Cuts the rest into blocks.
	 *
	 * @return the blocks of the file in order and the file's MD5
	 */
	public DeltaBlockResult finish() throws IOException, CryptoException {
		if (!finished) {
			process(true);
			finished = true;
		}
		return new DeltaBlockResult(blockNumbers, new MD5Value(fileMd5.getValue()));
	}

	public void close() {
		closed = true;
	}

	private void process(boolean finishing) throws IOException, CryptoException {
		long start = System.currentTimeMillis();
		int startPos = rollingEnabled ? pos : unmatchedStart;
		if (rollingEnabled) {
			roll(finishing);
		} else {
			while (end - unmatchedStart >= blockSize) {
				emitBlock(unmatchedStart, blockSize);
				unmatchedStart += blockSize;
			}
			pos = unmatchedStart;
		}
		if (finishing) {
			while (end > unmatchedStart) {
				int len = Math.min(blockSize, end - unmatchedStart);
				emitBlock(unmatchedStart, len);
				unmatchedStart += len;
			}
			pos = unmatchedStart;
		}
		if (context.getDeltaDuration() != null) {
			context.getDeltaDuration().addTimeAndBytes(System.currentTimeMillis() - start,
					Math.max(0, (rollingEnabled ? pos : unmatchedStart) - startPos));
		}
	}

	private void roll(boolean finishing) throws IOException, CryptoException {
		while (true) {
			if (pos - unmatchedStart >= blockSize) {
				emitBlock(unmatchedStart, blockSize);
				unmatchedStart += blockSize;
			}
			// Wait for a full window of the largest size unless this is the end of the data.
			if (!finishing && pos + sizes[0] > end) {
				notEnoughDataCount++;
				return;
			}
			if (pos + minSize > end) {
				return;
			}
			boolean matched = false;
			for (int i = 0; i < sizes.length && !matched; i++) {
				int size = sizes[i];
				if (pos + size > end) {
					continue;
				}
				int weak = weakAt(i, pos);
				if (cache.containsWeak(weak)) {
					MD5Value strong = md5(pos, size);
					long blockNumber = cache.getMatchingBlock(weak, strong, size);
					if (blockNumber > -1L) {
						if (pos > unmatchedStart) {
							emitBlock(unmatchedStart, pos - unmatchedStart);
						}
						existingBlock(blockNumber, size);
						pos += size;
						unmatchedStart = pos;
						invalidateWindows();
						matched = true;
					}
				}
			}
			if (!matched) {
				pos++;
			}
		}
	}

	/**
	 * The weak checksum of the window of sizes[i] bytes at p: rolled on from p - 1 when that was
	 * the last one computed, else computed afresh.
	 */
	private int weakAt(int i, int p) {
		int size = sizes[i];
		if (validAt[i] == p - 1 && p - 1 >= 0) {
			int out = buffer[p - 1];
			int in = buffer[p - 1 + size];
			sumA[i] = sumA[i] - out + in;
			sumB[i] = sumB[i] - size * out + sumA[i];
		} else if (validAt[i] != p) {
			int a = 0;
			int b = 0;
			for (int k = 0; k < size; k++) {
				a += buffer[p + k];
				b += (size - k) * buffer[p + k];
			}
			sumA[i] = a;
			sumB[i] = b;
		}
		validAt[i] = p;
		return (sumA[i] & 0xffff) | (sumB[i] << 16);
	}

	private void invalidateWindows() {
		for (int i = 0; i < validAt.length; i++) {
			validAt[i] = Integer.MIN_VALUE;
		}
	}

	/**
	 * Makes buffer[off, off + len) a block: an existing one if the cache has the same bytes, else a
	 * new one.
	 */
	private void emitBlock(int off, int len) throws IOException, CryptoException {
		int weak = RollingChecksum.calculate(buffer, off, len);
		MD5Value strong = md5(off, len);
		if (cache.containsWeak(weak)) {
			long blockNumber = cache.getMatchingBlock(weak, strong, len);
			if (blockNumber > -1L) {
				existingBlock(blockNumber, len);
				return;
			}
		}
		SourceBlock sourceBlock = new SourceBlock(len, weak, strong);
		long blockNumber = handler.handleNewBlock(context, buffer, off, sourceBlock);
		cache.addToCache(blockNumber, len, weak, strong);
		blockNumbers.add(blockNumber);
	}

	private MD5Value md5(int off, int len) {
		MD5 md5 = new MD5();
		md5.update(buffer, off, len);
		return new MD5Value(md5.getValue());
	}

	private void existingBlock(long blockNumber, int len) {
		handler.handleExistingBlock(context, blockNumber, len);
		blockNumbers.add(blockNumber);
	}

	/**
	 * Moves the bytes not yet in a block to the front of the buffer.
	 */
	private void compact() {
		int from = unmatchedStart;
		int shift = from;
		System.arraycopy(buffer, from, buffer, 0, end - from);
		end -= shift;
		unmatchedStart -= shift;
		pos -= shift;
		for (int i = 0; i < validAt.length; i++) {
			if (validAt[i] != Integer.MIN_VALUE) {
				validAt[i] -= shift;
			}
		}
		compactCount++;
	}

	public int getBlockSize() {
		return blockSize;
	}

	@Override
	public String toString() {
		return "DeltaBlockOutputStream[blockSize=" + blockSize + ", rolling=" + rollingEnabled + ", #blocks="
				+ blockNumbers.size() + ", notEnoughData=" + notEnoughDataCount + ", compacts=" + compactCount + "]";
	}
}
