package com.renrilin.backup.manifest;

import java.io.IOException;

/**
 * The block manifest of a backup's sending side: source blocks only, and the block numbers new blocks get.
 */
public interface ISourceBlockManifest extends IBlockManifest {

    public void setBlockLookupCache(BlockLookupCache blockLookupCache);

    /** New block numbers continue after the last block in the manifest again. */
    public void resetNewBlockNumber() throws IOException;

    /** Reserves the next block number. */
    public long getNewBlockNum() throws IOException;

    public SourceBlock getSourceBlock(long blockNumber) throws IOException;

    public SourceBlock getSourceBlockForRecordNum(long recordNum) throws IOException;
}
