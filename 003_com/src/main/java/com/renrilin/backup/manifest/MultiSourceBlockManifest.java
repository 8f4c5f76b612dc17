/*
 * Spreads a source block manifest over several SourceBlockManifest files. Each file is reached
 * through a Pointer that the superclass manages and that newPointer builds from a block number and
 * a path. Block and record lookups go to the pointer that covers them, and new-block-number calls
 * go to the latest open pointer. An optional BlockLookupCache follows the manifest's life cycle:
 * it is cleared on reset and truncation, closed on close and deleted on delete.
 */
package com.renrilin.backup.manifest;

import java.io.IOException;

public final class MultiSourceBlockManifest extends MultiBlockManifest<ISourceBlockManifest> implements ISourceBlockManifest {
    /**
     * Optional. Every use checks for null, so the manifest works without a cache.
     */
    private BlockLookupCache blockLookupCache;

    /**
     * Constructs a {@code MultiSourceBlockManifest} object using the manifest path.
     * 
     * @param manifestPath the manifest path.
     */
    public MultiSourceBlockManifest(final String manifestPath) {
        super(manifestPath, -1L);
    }

    @Override
    public void setBlockLookupCache(final BlockLookupCache blockLookupCache) {
        this.blockLookupCache = blockLookupCache;
    }

    @Override
    public final synchronized void reset() throws IOException {
        super.reset();
        if (blockLookupCache != null) {
            // Cleared after the superclass reset so the cache keeps no lookups from before.
            // truncateAfterBlockNumber clears it the same way.
            blockLookupCache.clear();
        }
    }

    @Override
    public final void close() {
        super.close();
        if (blockLookupCache != null) {
            blockLookupCache.close();
        }
    }

    @Override
    public final synchronized boolean delete() {
        // Only the manifest's own deletion result is returned. The cache is deleted either way,
        // and its outcome is not reported.
        boolean deleted = super.delete();
        if (blockLookupCache != null) {
            blockLookupCache.delete();
        }
        return deleted;
    }

    @Override
    protected final Pointer newPointer(final long blockNumber, final String path) {
        // Each pointer owns a SourceBlockManifest stored as the file cpbmf inside the pointer's
        // path, so the path /x/5 gives /x/5/cpbmf, created with the pointer's block number.
        final ISourceBlockManifest bmf = new SourceBlockManifest(path + "/" + "cpbmf", blockNumber);
        return new Pointer(path, blockNumber, bmf);

    }

    // =====================================================================
    // Interface ISourceBlockManifest
    // =====================================================================

    @Override
    public void resetNewBlockNumber() throws IOException {
        // New block numbers always come from the latest open pointer. When there is none, a
        // runtime exception is thrown instead of returning a value.
        final Pointer pointer = getOpenLatestPointer();
        if (pointer == null) {
            throw new BlockManifestRuntimeException("BMF-ERROR: resetNewBlockNumber(): UNEXPECTED! Latest pointer is NULL! "
                    + this);
        }
        pointer.blockManifest.resetNewBlockNumber();
    }

    @Override
    public final synchronized long getNewBlockNum() throws IOException {
        final Pointer pointer = getOpenLatestPointer();
        if (pointer == null) {
            throw new BlockManifestRuntimeException("BMF-ERROR: getNewBlockNum(): UNEXPECTED! Latest pointer is NULL! " + this);
        }
        return pointer.blockManifest.getNewBlockNum();
    }

    @Override
    public final synchronized SourceBlock getSourceBlock(final long blockNumber) throws IOException {
        final Pointer pointer = getOpenPointer(blockNumber);
        if (pointer != null) {
            return pointer.blockManifest.getSourceBlock(blockNumber);
        } else {
            // A block number that no open pointer covers is logged and answered with null rather
            // than an exception.
            logNullPointer("getSourceBlock(): blockNumber=" + blockNumber);
        }
        return null;
    }

    /**
     * Returns the source block for the specified overall record number, looked up in the pointer that holds it.
     * 
     * @param overallRecordNum the overall record number
     * @return the source block
     * @throws IOException if an I/O error occurs
     */
    @Override
    public final synchronized SourceBlock getSourceBlockForRecordNum(final long overallRecordNum) throws IOException {
        // findRecordNumber maps the overall record number to the pointer that holds it and to the
        // record's number within that pointer, which is the numbering the child manifest expects.
        final RecordLocator recordLocator = findRecordNumber(overallRecordNum);
        return recordLocator.pointer.blockManifest
                .getSourceBlockForRecordNum(recordLocator.recordNumberInPointer);
    }

    /**
     * Gets the number of skipped blocks, summed over all open source block manifests.
     * 
     * @return the number of skipped blocks
     * @throws IOException if an I/O error occurs
     */
    public final synchronized long getNumSkipped() throws IOException {
        // Works on a copy of the pointer array. Pointers whose manifest is not a
        // SourceBlockManifest add nothing to the sum.
        final Pointer[] pointers = getOpenCopyOfPointers();
        long numSkipped = 0;
        for (int i = 0; i < pointers.length; i++) {
            final Pointer pointer = pointers[i];
            if (pointer.blockManifest instanceof SourceBlockManifest) {
                numSkipped += ((SourceBlockManifest) pointer.blockManifest).getNumSkipped();
            }
        }
        return numSkipped;
    }

    @Override
    public final synchronized void truncateAfterBlockNumber(final long blockNumber) throws IOException {
        super.truncateAfterBlockNumber(blockNumber);
        if (blockLookupCache != null) {
            blockLookupCache.clear();
        }
    }

}
