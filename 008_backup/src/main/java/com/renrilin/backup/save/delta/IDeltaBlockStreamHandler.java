package com.renrilin.backup.save.delta;

import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.crypto.CryptoException;

import java.io.IOException;

/**
 * Takes the blocks a DeltaBlockOutputStream cuts a file into.
 */
public interface IDeltaBlockStreamHandler {

	/**
	 * A block the archive does not have yet: its source bytes are buffer[offset, offset + source
	 * length) and only valid during the call.
	 *
	 * @return the block number given to the new block
	 */
	long handleNewBlock(IDeltaBlocksContext context, byte[] buffer, int offset, SourceBlock sourceBlock)
			throws IOException, CryptoException;

	/**
	 * The archive already has these bytes as the given block.
	 */
	void handleExistingBlock(IDeltaBlocksContext context, long blockNumber, long numSourceBytes);
}
