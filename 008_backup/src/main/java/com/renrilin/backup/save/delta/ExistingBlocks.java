package com.renrilin.backup.save.delta;

import com.renrilin.crypto.MD5Value;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The blocks of the last version of the file being saved. Their lengths tell the delta stream which
 * block sizes to look for besides its own, so data cut with an older or smaller block size is still
 * found: at most numberOfBlockSizes sizes in all, none under the minimum block size.
 */
public class ExistingBlocks {
	private final long[] blockNumbers;
	private final int minimumBlockSize;
	private final int numberOfBlockSizes;
	/** length -> number of the last version's blocks with that length */
	private final Map<Integer, Integer> lengthCounts = new HashMap<Integer, Integer>();
	private int numLoaded;

	public ExistingBlocks(long[] blockNumbers, int minimumBlockSize, int numberOfBlockSizes) {
		this.blockNumbers = blockNumbers;
		this.minimumBlockSize = minimumBlockSize;
		this.numberOfBlockSizes = numberOfBlockSizes;
	}

	public long[] getBlockNumbers() {
		return blockNumbers;
	}

	public int getNumLoaded() {
		return numLoaded;
	}

	/**
	 * Records one block of the last version as loaded from the block manifest.
	 */
	public void addBlock(long blockNumber, int sourceLength, int weakChecksum, MD5Value strongChecksum) {
		numLoaded++;
		Integer count = lengthCounts.get(sourceLength);
		lengthCounts.put(sourceLength, count == null ? 1 : count + 1);
	}

	/**
	 * The block sizes to look for, largest first: the given block size, then the most common
	 * lengths of the existing blocks (ties: the larger length), skipping lengths under the minimum
	 * and at or above the block size, up to numberOfBlockSizes sizes.
	 */
	public int[] getBlockSizes(int blockSize) {
		List<Map.Entry<Integer, Integer>> entries = new ArrayList<Map.Entry<Integer, Integer>>(lengthCounts.entrySet());
		Collections.sort(entries, (x, y) -> {
			int c = y.getValue().compareTo(x.getValue());
			return c != 0 ? c : y.getKey().compareTo(x.getKey());
		});
		List<Integer> sizes = new ArrayList<Integer>();
		sizes.add(blockSize);
		for (Map.Entry<Integer, Integer> e : entries) {
			if (sizes.size() >= Math.max(1, numberOfBlockSizes)) {
				break;
			}
			int len = e.getKey();
			if (len >= minimumBlockSize && len < blockSize) {
				sizes.add(len);
			}
		}
		Collections.sort(sizes, Collections.reverseOrder());
		int[] result = new int[sizes.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = sizes.get(i);
		}
		return result;
	}

	@Override
	public String toString() {
		return "ExistingBlocks[#blocks=" + blockNumbers.length + ", loaded=" + numLoaded + ", lengths=" + lengthCounts + "]";
	}
}
