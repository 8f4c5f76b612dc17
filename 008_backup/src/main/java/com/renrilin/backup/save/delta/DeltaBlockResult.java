package com.renrilin.backup.save.delta;

import com.renrilin.crypto.MD5Value;

import gnu.trove.TLongArrayList;

/**
 * The blocks a file version is made of, in order, and the MD5 of the whole file.
 */
public class DeltaBlockResult {
	private final TLongArrayList blockNumbers;
	private final MD5Value sourceFileChecksum;

	public DeltaBlockResult(TLongArrayList blockNumbers, MD5Value sourceFileChecksum) {
		this.blockNumbers = blockNumbers;
		this.sourceFileChecksum = sourceFileChecksum;
	}

	public TLongArrayList getBlockNumbers() {
		return blockNumbers;
	}

	public MD5Value getSourceFileChecksum() {
		return sourceFileChecksum;
	}

	@Override
	public String toString() {
		return "DeltaBlockResult[#blocks=" + blockNumbers.size() + ", checksum=" + sourceFileChecksum + "]";
	}
}
