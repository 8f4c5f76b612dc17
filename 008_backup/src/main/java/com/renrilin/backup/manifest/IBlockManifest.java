package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5;
import com.renrilin.io.IDataFile;
import com.renrilin.io.ProgressControl;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Logger;

/**
 * A manifest of block records, kept in block number order. Records are addressed by block number or by record
 * number (their place in the manifest).
 */
public interface IBlockManifest extends IDataFile {

    public void setModifiedHandler(IBlockManifestHandler handler);

    /** Drops what is cached in memory and reads the manifest's state again. */
    public void reset() throws IOException;

    /** Reads the last block number again. */
    public void resetBlockNumber();

    public void truncateRecords(long numberToRemove) throws IOException;

    public void truncateAfterBlockNumber(long blockNumber) throws IOException;

    public void addBlockRecord(BlockRecord blockRecord) throws IOException;

    /** Adds a record copied from another manifest, keeping its block number. */
    public void addExistingBlockRecord(BlockRecord blockRecord) throws IOException;

    public boolean containsBlock(long blockNumber) throws IOException;

    public byte[] generateChecksum() throws IOException;

    public void populateChecksum(MD5 md5) throws IOException;

    public void dumpBMF(long timestamp) throws IOException;

    public void dumpBMF(String ext) throws IOException;

    public void dumpHeader(Logger log, OutputStream out) throws IOException;

    public BlockRecord getBlockRecordIndex(long blockNum) throws IOException;

    public BlockRecord getBlockRecord(long blockNum) throws IOException;

    public BlockRecord getBlockRecordForRecordNum(long recordNum) throws IOException;

    public long getLastBlockNum() throws IOException;

    public long getNextBlockNum() throws IOException;

    public long getNumSlots();

    public long getNumRecords();

    public byte[] getSourceBlocks(long startRecordNum, int numRecords) throws IOException;

    public long getTotalBackupLength() throws IOException;

    public long getNumberOfNonRemovedRecords() throws IOException;

    public long getNumberOfRecordsToCompact() throws IOException;

    public boolean removeBlock(long blockNumber) throws IOException;

    public boolean removeBlockForRecordNumber(long recordNumber) throws IOException;

    /**
     * Checks the records (and with deep, the stored data) and drops what is bad.
     * 
     * @return the number of blocks removed
     */
    public long verify(boolean deep, ProgressControl control) throws IOException;

    public long getNumRecordsAtEndForLength(long backupDataLength) throws IOException;

    public void markAsKeep(long blockNumber, byte keepState) throws IOException;

    /**
     * Marks removed every block not marked with the keep state.
     * 
     * @return the number of blocks removed
     */
    public long removeReductionBlocks(byte keepState, ProgressControl control) throws IOException;

    public void writeBlockRecordForRecordNumber(BlockRecord blockRecord, long recordNum) throws IOException;

    /**
     * Told when a block manifest is cleared or found corrupt.
     */
    public interface IBlockManifestHandler {
        void blockManifestCleared();

        void blockManifestCorrupted();
    }
}
