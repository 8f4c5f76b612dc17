/*
 * Tests DeltaBlockOutputStream by saving random data through it twice: first with no existing
 * blocks, then against the first save's blocks given as ExistingBlocks. Each save counts how many
 * source bytes the handler receives as new blocks and how many as reused ones. Store acts as both
 * the block handler and the context: it numbers new blocks from 1, keeps their bytes and
 * SourceBlocks, and can rebuild a file from a list of block numbers. save checks every result
 * against the data's MD5 and the rebuilt bytes, so every test also proves that the block list
 * reproduces the file.
 */
package com.renrilin.backup.save.delta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renrilin.backup.manifest.BlockLookupCache;
import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.backup.save.Duration;
import com.renrilin.crypto.MD5;

import gnu.trove.TLongArrayList;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.junit.Test;

/**
 * The delta stream cuts a file into blocks, reuses blocks the cache knows and, with rolling on,
 * finds them again after bytes were inserted before them.
 */
public class DeltaBlockOutputStreamTest {

	/** Keeps the new blocks' bytes, as the archive would. */
	private static class Store implements IDeltaBlockStreamHandler, IDeltaBlocksContext {
		/**
		 * Bytes of each new block, keyed by the number handleNewBlock gave it; rebuild reads from
		 * this map.
		 */
		final Map<Long, byte[]> blocks = new HashMap<Long, byte[]>();
		/**
		 * SourceBlock of each new block, which supplies the length and both checksums that
		 * existing passes on.
		 */
		final Map<Long, SourceBlock> sourceBlocks = new HashMap<Long, SourceBlock>();
		/**
		 * Next block number. It starts at 1 and only grows, so numbers never repeat across saves
		 * that share one Store.
		 */
		long next = 1;
		long newBytes;
		long existingBytes;

		/**
		 * Gives the block the next number, copies exactly its source length starting at offset,
		 * since the buffer may hold more, and adds that length to newBytes.
		 */
		public long handleNewBlock(IDeltaBlocksContext context, byte[] buffer, int offset, SourceBlock sb) {
			long n = next++;
			sb.setBlockNumber(n);
			blocks.put(n, Arrays.copyOfRange(buffer, offset, offset + sb.getSourceLength()));
			sourceBlocks.put(n, sb);
			newBytes += sb.getSourceLength();
			return n;
		}

		/**
		 * Reused blocks are only counted; their bytes are already kept in blocks.
		 */
		public void handleExistingBlock(IDeltaBlocksContext context, long blockNumber, long numSourceBytes) {
			existingBytes += numSourceBytes;
		}

		public Object getData() {
			return null;
		}

		public Duration getDeltaDuration() {
			return new Duration();
		}

		public void check() {
		}

		/**
		 * Joins the stored bytes of each listed block in list order; a number never handed out
		 * would make blocks.get return null and the write fail.
		 */
		byte[] rebuild(TLongArrayList list) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int i = 0; i < list.size(); i++) {
				byte[] b = blocks.get(list.get(i));
				out.write(b, 0, b.length);
			}
			return out.toByteArray();
		}

		/**
		 * Describes the last version's blocks for the next save: the list of numbers plus each
		 * block's length and checksums; the second and third constructor arguments are passed as
		 * given.
		 */
		ExistingBlocks existing(TLongArrayList list, int minimum) {
			ExistingBlocks eb = new ExistingBlocks(list.toNativeArray(), minimum, 3);
			for (int i = 0; i < list.size(); i++) {
				SourceBlock sb = sourceBlocks.get(list.get(i));
				eb.addBlock(list.get(i), sb.getSourceLength(), sb.getWeakChecksum(), sb.getStrongChecksum());
			}
			return eb;
		}
	}

	private static DeltaBlockResult save(Store store, BlockLookupCache cache, byte[] data, int blockSize,
			ExistingBlocks existing, boolean rolling) throws Exception {
		DeltaBlockOutputStream out = new DeltaBlockOutputStream(cache, blockSize, store, store, existing, rolling, null);
		// odd sized writes, like reads of a file
		for (int off = 0; off < data.length; off += 777) {
			// Writes in 777 byte pieces so block boundaries fall inside writes; the last piece
			// takes what is left, e.g. 20780 bytes end with a 578 byte piece after 26 full ones.
			out.write(data, off, Math.min(777, data.length - off));
		}
		// finish closes the last, possibly short, block and returns the block list and the
		// checksum of the whole file.
		DeltaBlockResult result = out.finish();
		out.close();
		assertArrayEquals(MD5.generateChecksum(data), result.getSourceFileChecksum().array());
		assertArrayEquals(data, store.rebuild(result.getBlockNumbers()));
		return result;
	}

	private static byte[] random(int len, long seed) {
		byte[] b = new byte[len];
		new Random(seed).nextBytes(b);
		return b;
	}

	/**
	 * Returns a new array with extra placed at index at and the rest of data moved behind it.
	 */
	private static byte[] insert(byte[] data, int at, byte[] extra) {
		byte[] b = new byte[data.length + extra.length];
		System.arraycopy(data, 0, b, 0, at);
		System.arraycopy(extra, 0, b, at, extra.length);
		System.arraycopy(data, at, b, at + extra.length, data.length - at);
		return b;
	}

	@Test
	public void unchangedFileReusesEveryBlockWithoutRolling() throws Exception {
		Store store = new Store();
		BlockLookupCache cache = new BlockLookupCache(null);
		byte[] data = random(20 * 1024 + 300, 1);
		DeltaBlockResult first = save(store, cache, data, 1024, null, false);
		// 20780 bytes in 1024 byte blocks make 20 full blocks and one of 300 bytes, 21 in all, and
		// every byte is new.
		assertEquals(21, first.getBlockNumbers().size());
		assertEquals(data.length, store.newBytes);

		store.newBytes = 0;
		// The same bytes saved against the first save's blocks: every block is reused, so no new
		// bytes appear and the numbers come back in the same order.
		DeltaBlockResult second = save(store, cache, data, 1024, store.existing(first.getBlockNumbers(), 512), false);
		assertEquals(0, store.newBytes);
		assertEquals(first.getBlockNumbers(), second.getBlockNumbers());
	}

	@Test
	public void rollingFindsBlocksShiftedByAnInsert() throws Exception {
		byte[] data = random(32 * 1024, 2);
		byte[] changed = insert(data, 5000, random(7, 3));

		// rolling: only the block around the insert is new
		Store store = new Store();
		BlockLookupCache cache = new BlockLookupCache(null);
		DeltaBlockResult first = save(store, cache, data, 1024, null, true);
		store.newBytes = 0;
		save(store, cache, changed, 1024, store.existing(first.getBlockNumbers(), 512), true);
		// The 7 inserted bytes fall inside the block covering bytes 4096 to 5119; with rolling, at
		// most that block plus the insert may be new.
		assertTrue("new bytes=" + store.newBytes, store.newBytes <= 1024 + 7);

		// boundaries only: everything after the insert is new
		Store plain = new Store();
		BlockLookupCache plainCache = new BlockLookupCache(null);
		DeltaBlockResult plainFirst = save(plain, plainCache, data, 1024, null, false);
		plain.newBytes = 0;
		save(plain, plainCache, changed, 1024, plain.existing(plainFirst.getBlockNumbers(), 512), false);
		// Without rolling, every block from the one holding the insert onward is shifted by 7
		// bytes and no longer matches, so more than changed.length - 5000 - 1024 bytes must be
		// new.
		assertTrue("new bytes=" + plain.newBytes, plain.newBytes > changed.length - 5000 - 1024);
	}

	@Test
	public void smallerBlocksOfTheLastVersionAreFoundAtTheNewBlockSize() throws Exception {
		byte[] data = random(16 * 1024, 4);
		byte[] changed = insert(data, 3000, random(5, 5));
		Store store = new Store();
		BlockLookupCache cache = new BlockLookupCache(null);
		// last version was cut into 512 byte blocks, this one uses 2048
		DeltaBlockResult first = save(store, cache, data, 512, null, true);
		store.newBytes = 0;
		store.existingBytes = 0;
		// The first save cut the data into 512 byte blocks and this one uses 2048; at least all
		// but two 512 byte old blocks, those around the 5 bytes inserted at 3000, must count as
		// reused.
		save(store, cache, changed, 2048, store.existing(first.getBlockNumbers(), 512), true);
		assertTrue("existing bytes=" + store.existingBytes, store.existingBytes >= data.length - 2 * 512);
	}
}
