package com.renrilin.backup.manifest.version1;

import com.renrilin.backup.manifest.CompactStats;

/**
 * Decides whether a block archive (or one of its data files) is compacted.
 */
public interface CompactBlocksRule {

    /**
     * @param numBytes the bytes in the data file
     * @param numRemovedBytes the bytes of removed blocks in it
     */
    public boolean shouldCompact(long numBytes, long numRemovedBytes, CompactStats stats);

    /** Whether the stored bytes of kept blocks are checked against their checksums while compacting. */
    public boolean isChecksumBlocks();
}
