/*
 * Counters for one compaction pass over a block archive, kept in a serializable object. Totals are
 * set outright, running counts are changed by adding deltas through the adjust methods, and two of
 * those counts can be reset to zero for a new pass. The timestamp is set only from the clock.
 */
package com.renrilin.backup.manifest;

import java.io.Serializable;
import java.util.Date;

/**
 * Progress and result of compacting a block archive: blocks seen, blocks whose bytes were dropped, bytes removed,
 * and blocks whose stored bytes failed their checksum.
 */
public class CompactStats implements Serializable {
    private static final long serialVersionUID = -5369451766457367624L;

    /**
     * Stays 0 until setLastCompactTimestamp is called; toString prints 0 or less as "never".
     */
    private long lastCompactTimestamp;
    private long numBlocks;
    /**
     * A progress count of blocks processed so far; reset between passes, unlike
     * numBlocksCompacted.
     */
    private long numBlocksCompleted;
    private long numBlocksToCompact;
    private long numBlocksCompacted;
    private long numBlocksFailedChecksum;
    private long bytesRemoved;
    private long totalBytes;

    public CompactStats() {
    }

    /**
     * Restores every value at once, including counts that otherwise change only through the adjust
     * methods.
     */
    public CompactStats(long lastCompactTimestamp, long numBlocks, long numBlocksCompleted, long numBlocksToCompact,
            long numBlocksCompacted, long numBlocksFailedChecksum, long bytesRemoved, long totalBytes) {
        this.lastCompactTimestamp = lastCompactTimestamp;
        this.numBlocks = numBlocks;
        this.numBlocksCompleted = numBlocksCompleted;
        this.numBlocksToCompact = numBlocksToCompact;
        this.numBlocksCompacted = numBlocksCompacted;
        this.numBlocksFailedChecksum = numBlocksFailedChecksum;
        this.bytesRemoved = bytesRemoved;
        this.totalBytes = totalBytes;
    }

    public long getLastCompactTimestamp() {
        return lastCompactTimestamp;
    }

    /**
     * Takes no argument; records the current wall clock time, so a past time can only be restored
     * through the constructor.
     */
    public void setLastCompactTimestamp() {
        lastCompactTimestamp = System.currentTimeMillis();
    }

    public long getNumBlocks() {
        return numBlocks;
    }

    public void setNumBlocks(long numBlocks) {
        this.numBlocks = numBlocks;
    }

    public long getNumBlocksCompleted() {
        return numBlocksCompleted;
    }

    /**
     * Plain addition of n, so a negative n lowers the count and nothing checks against numBlocks.
     */
    public void adjustNumBlocksCompleted(long n) {
        numBlocksCompleted += n;
    }

    public void resetNumBlocksCompleted() {
        numBlocksCompleted = 0;
    }

    public long getNumBlocksToCompact() {
        return numBlocksToCompact;
    }

    public void adjustNumBlocksToCompact(long n) {
        numBlocksToCompact += n;
    }

    /**
     * Only this count and numBlocksCompleted can be reset; the compacted, failed and byte counts
     * keep adding up across passes.
     */
    public void resetNumBlocksToCompact() {
        numBlocksToCompact = 0;
    }

    public long getNumBlocksCompacted() {
        return numBlocksCompacted;
    }

    public void adjustNumBlocksCompacted(long n) {
        numBlocksCompacted += n;
    }

    public long getNumBlocksFailedChecksum() {
        return numBlocksFailedChecksum;
    }

    public void adjustNumBlocksFailedChecksum(long n) {
        numBlocksFailedChecksum += n;
    }

    public long getBytesRemoved() {
        return bytesRemoved;
    }

    public void adjustBytesRemoved(long n) {
        // Adds to the running total; for example, adding 4096 and then 1024 gives 5120.
        bytesRemoved += n;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    @Override
    public String toString() {
        // Date formatting uses the default time zone of the JVM.
        return "CompactStats[last=" + (lastCompactTimestamp > 0 ? new Date(lastCompactTimestamp) : "never")
                + ", numBlocks=" + numBlocks + ", completed=" + numBlocksCompleted + ", toCompact=" + numBlocksToCompact
                + ", compacted=" + numBlocksCompacted + ", failedChecksum=" + numBlocksFailedChecksum
                + ", bytesRemoved=" + bytesRemoved + ", totalBytes=" + totalBytes + "]";
    }
}
