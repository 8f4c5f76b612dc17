package com.renrilin.backup.manifest;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The source blocks of one manifest file, numbered from a first block number. Block numbers are handed out
 * ({@link #getNewBlockNum()}) before their records are added, so a number handed out but never added is skipped.
 */
public class SourceBlockManifest extends ABlockManifest<SourceBlock> implements ISourceBlockManifest {

    private long newBlockNum = -1L;
    private BlockLookupCache blockLookupCache;

    public SourceBlockManifest(String path, long startBlockNumber) {
        super(path, startBlockNumber, SourceBlock.RECORD_LENGTH);
    }

    public SourceBlockManifest(String path) {
        this(path, 0L);
    }

    @Override
    protected SourceBlock newRecord(ByteBuffer buf) {
        return new SourceBlock(buf);
    }

    public void setBlockLookupCache(BlockLookupCache blockLookupCache) {
        this.blockLookupCache = blockLookupCache;
    }

    @Override
    public synchronized void addBlockRecord(BlockRecord blockRecord) throws IOException {
        super.addBlockRecord(blockRecord);
        if (blockLookupCache != null && blockRecord instanceof SourceBlock) {
            blockLookupCache.add((SourceBlock) blockRecord);
        }
    }

    public synchronized void resetNewBlockNumber() throws IOException {
        newBlockNum = getNextBlockNum();
    }

    @Override
    public synchronized void reset() throws IOException {
        super.reset();
        newBlockNum = -1L;
    }

    /** New block numbers start again after the last block left. */
    @Override
    public synchronized void clear() throws IOException {
        super.clear();
        newBlockNum = -1L;
    }

    @Override
    public synchronized void truncateAfterBlockNumber(long blockNumber) throws IOException {
        super.truncateAfterBlockNumber(blockNumber);
        newBlockNum = -1L;
    }

    @Override
    public synchronized void truncateRecords(long numberToRemove) throws IOException {
        super.truncateRecords(numberToRemove);
        newBlockNum = -1L;
    }

    public synchronized long getNewBlockNum() throws IOException {
        if (newBlockNum < getNextBlockNum()) {
            newBlockNum = getNextBlockNum();
        }
        return newBlockNum++;
    }

    public synchronized SourceBlock getSourceBlock(long blockNumber) throws IOException {
        return getBlockRecord(blockNumber);
    }

    public synchronized SourceBlock getSourceBlockForRecordNum(long recordNum) throws IOException {
        return getBlockRecordForRecordNum(recordNum);
    }

    /**
     * The number of block numbers between the first and the last block that have no record.
     */
    public synchronized long getNumSkipped() throws IOException {
        return getNumSlots() - getNumRecords();
    }
}
