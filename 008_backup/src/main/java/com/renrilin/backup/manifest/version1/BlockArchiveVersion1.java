/*
 * Combines a block manifest with a separate block data file. Each block's bytes live in the data
 * file, while its record, including the byte offset, lives in the manifest. Adding a record
 * appends its data at the end of the data file, stores that offset on the record, and only then
 * hands the record to the manifest. Reading looks the block up in the manifest and reads the
 * stored length at the stored offset. Open, close and clear act on both files, while truncation,
 * checksums, counts and lookups go to the manifest alone, and compaction is refused.
 */
package com.renrilin.backup.manifest.version1;

import com.renrilin.backup.manifest.BackupBlock;
import com.renrilin.backup.manifest.BlockManifestRuntimeException;
import com.renrilin.backup.manifest.BlockManifestVerify;
import com.renrilin.backup.manifest.BlockRecord;
import com.renrilin.backup.manifest.CompactStats;
import com.renrilin.backup.manifest.IBlockArchive;
import com.renrilin.backup.manifest.IBlockManifest;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.MD5;
import com.renrilin.io.ControlException;
import com.renrilin.io.DataFile;
import com.renrilin.io.DataFileClosedException;
import com.renrilin.io.FileLockException;
import com.renrilin.io.IDataFile;
import com.renrilin.io.ProgressControl;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

public final class BlockArchiveVersion1
        implements IBlockArchive, IBlockManifestVersion1 {
    /**
     * Holds block records with their offsets into blockDataFile; most queries are answered here.
     */
    private final BlockManifestVersion1 blockManifest;
    /**
     * Raw block bytes, appended one after another. Their positions are known only through the
     * manifest records.
     */
    private final DataFile blockDataFile;

    public BlockArchiveVersion1(String blockManifestPath, String blockDataFilePath) {
        this.blockManifest = new BlockManifestVersion1(blockManifestPath);
        this.blockDataFile = new DataFile(blockDataFilePath);
    }

    @Override
    public final void setModifiedHandler(IBlockManifest.IBlockManifestHandler handler) {
        this.blockManifest.setModifiedHandler(handler);
    }

    @Override
    public final IDataFile open() throws FileNotFoundException, FileLockException, IOException {
        // The manifest is opened first; if that throws, the data file is never opened. The
        // manifest is then returned as the handle for the pair.
        DataFile.open(blockManifest);
        DataFile.open(blockDataFile);
        return blockManifest;
    }

    @Override
    public final void close() {
        DataFile.close(blockManifest);
        DataFile.close(blockDataFile);
    }

    @Override
    public final void clear() throws IOException {
        blockManifest.clear();
        blockDataFile.clear();
    }

    /**
     * Only the manifest's open state is checked, so the two files are expected to be opened and
     * closed together.
     */
    @Override
    public void checkOpen() throws DataFileClosedException {
        blockManifest.checkOpen();
    }

    @Override
    public final boolean delete() {
        // Because && short-circuits, the data file is deleted only when the manifest delete
        // succeeded. A false result can therefore leave one file behind.
        return blockManifest.delete() && blockDataFile.delete();
    }

    @Override
    public final boolean exists() {
        return blockManifest.exists() && blockDataFile.exists();
    }

    @Override
    public final File getPath() {
        return blockManifest.getPath();
    }

    @Override
    public final long length() {
        // Sums both files' sizes on disk. File.length gives 0 for a missing file, so a
        // half-present pair still reports a number.
        return blockManifest.getPath().length() + blockDataFile.getPath().length();
    }

    @Override
    public final boolean canWrite() {
        // Writability is judged from the manifest file alone.
        return blockManifest.getPath().canWrite();
    }

    @Override
    public void reset() throws IOException {
        blockManifest.reset();
    }

    @Override
    public void resetBlockNumber() {
        blockManifest.resetBlockNumber();
    }

    /**
     * The truncation calls change only the manifest. truncateBlockDataFile is the separate step
     * that shortens the data bytes.
     */
    @Override
    public final void truncateRecords(long numberToRemove) throws IOException {
        blockManifest.truncateRecords(numberToRemove);
    }

    @Override
    public void truncateAfterBlockNumber(long blockNumber) throws IOException {
        blockManifest.truncateAfterBlockNumber(blockNumber);
    }

    /**
     * Unlike the other truncation calls, this one is synchronized on the archive.
     */
    public synchronized void truncateFromBlockNumber(final long blockNumber) throws IOException {
        blockManifest.truncateFromBlockNumber(blockNumber);
    }

    public void truncateBlockDataFile(long size) throws IOException {
        blockDataFile.truncate(size);
    }

    public long getBlockDataFileLength() {
        return blockDataFile.length();
    }

    @Override
    public final long getBlockDataFileSize() {
        return blockDataFile.getContentsSize();
    }

    @Override
    public final boolean isLocked() {
        return blockManifest.isLocked();
    }

    @Override
    public void addBlockRecord(BlockRecord blockRecord) throws IOException {
        // Data is written before the manifest record so that the record already carries its data
        // file offset when stored. If the write throws, the manifest is left unchanged. The cast
        // throws ClassCastException for a record that is not BackupData.
        addBackupData((BackupData) blockRecord);
        blockManifest.addBlockRecord(blockRecord);
    }

    @Override
    public void addExistingBlockRecord(BlockRecord blockRecord) throws IOException {
        addBackupData((BackupData) blockRecord);
        blockManifest.addExistingBlockRecord(blockRecord);
    }

    /**
     * Appends the buffer's remaining bytes at the current end of the data file and records that
     * position on the block. For example, with 4096 bytes already stored and a 512-byte block, the
     * check passes. Bytes 4096 to 4607 are written and 4096 becomes the block's offset.
     */
    private void addBackupData(final BackupData backupData) throws IOException {
        final ByteBuffer dataBuffer = backupData.getDataBuffer();
        final int remaining = dataBuffer.remaining();
        // A mismatch would make the stored length disagree with the bytes on disk, so it fails
        // before anything is written.
        if (backupData.getBackupLength() != remaining) {
            throw new BlockManifestRuntimeException(
                    "Backup length DOES NOT MATCH actual remaining!! backupData=" + backupData);
        }
        final DataFile dataFile = blockDataFile;
        final long bdfPosition = dataFile.getDataSize();
        dataFile.write(dataBuffer, bdfPosition);
        backupData.setBdfPosition(bdfPosition);
    }

    @Override
    public final boolean containsBlock(long blockNumber) throws IOException {
        return blockManifest.containsBlock(blockNumber);
    }

    @Override
    public byte[] generateChecksum() throws IOException {
        return blockManifest.generateChecksum();
    }

    @Override
    public void populateChecksum(MD5 MD5) throws IOException {
        blockManifest.populateChecksum(MD5);
    }

    @Override
    public final void dumpBMF(long timestamp) throws IOException {
        blockManifest.dumpBMF(timestamp);
    }

    @Override
    public final void dumpBMF(String ext) throws IOException {
        blockManifest.dumpBMF(ext);
    }

    @Override
    public final void dumpHeader(Logger log, OutputStream out) throws IOException {
        blockManifest.dumpHeader(log, out);
    }

    @Override
    public BlockRecord getBlockRecordIndex(long blockNum) throws IOException {
        return blockManifest.getBlockRecordIndex(blockNum);
    }

    /**
     * Returns the full block from the manifest, whereas getBlockRecordIndex calls a different
     * manifest lookup.
     */
    @Override
    public BlockRecord getBlockRecord(long blockNum) throws IOException {
        return getBackupBlock(blockNum);
    }

    @Override
    public BlockRecord getBlockRecordForRecordNum(long recordNum) throws IOException {
        return getBackupBlockForRecordNum(recordNum);
    }

    @Override
    public final BackupBlock getBackupBlock(long blockNum) throws IOException {
        return blockManifest.getBackupBlock(blockNum);
    }

    @Override
    public final BackupBlock getBackupBlockForRecordNum(long recordNum) throws IOException {
        return blockManifest.getBackupBlockForRecordNum(recordNum);
    }

    @Override
    public final long getLastBlockNum() throws IOException {
        return blockManifest.getLastBlockNum();
    }

    @Override
    public long getNextBlockNum() throws IOException {
        return blockManifest.getNextBlockNum();
    }

    @Override
    public long getNumSlots() {
        return blockManifest.getNumSlots();
    }

    @Override
    public final long getNumRecords() {
        return blockManifest.getNumRecords();
    }

    @Override
    public final byte[] getSourceBlocks(long startRecordNum, int numRecords) throws IOException {
        return blockManifest.getSourceBlocks(startRecordNum, numRecords);
    }

    @Override
    public final long getTotalBackupLength() throws IOException {
        return blockManifest.getTotalBackupLength();
    }

    @Override
    public long getNumberOfNonRemovedRecords() throws IOException {
        return blockManifest.getNumberOfNonRemovedRecords();
    }

    /**
     * Always throws; counting records to compact is not offered for this format.
     */
    @Override
    public final synchronized long getNumberOfRecordsToCompact() throws IOException {
        throw new UnsupportedOperationException(
                "BlockArchiveVersion1.getNumberOfRecordsToPrune() is NOT SUPPORTED!");
    }

    @Override
    public final boolean removeBlock(long blockNumber) throws IOException {
        return blockManifest.removeBlock(blockNumber);
    }

    @Override
    public boolean removeBlockForRecordNumber(long recordNumber) throws IOException {
        return blockManifest.removeBlockForRecordNumber(recordNumber);
    }

    @Override
    public final long verify(boolean deep, ProgressControl control) throws IOException {
        // A deep check runs BlockManifestVerify on this whole archive, while a shallow one asks
        // the manifest alone.
        if (deep) {
            return BlockManifestVerify.verify(this, control);
        }
        return blockManifest.verify(deep, control);
    }

    @Override
    public final BackupData getBackupData(long blockNumber) throws IOException {
        // Returns null when the manifest has no block for the number.
        final BackupBlock block = blockManifest.getBackupBlock(blockNumber);
        if (block != null) {
            return getBackupData(block);
        }
        return null;
    }

    @Override
    public final BackupData getBackupDataForRecordNumber(long recordNumber) throws IOException {
        final BackupBlock block = blockManifest.getBackupBlockForRecordNum(recordNumber);
        return getBackupData(block);
    }

    /**
     * Removed blocks get a placeholder from BackupData.newRemovedBlock without reading the data
     * file. Otherwise exactly getBackupLength bytes are read from getBdfPosition and wrapped
     * together with the block's metadata.
     */
    private BackupData getBackupData(BackupBlock block) throws IOException {
        if (block.isRemoved()) {
            return BackupData.newRemovedBlock(block.getBlockNumber());
        }
        final byte[] data = blockDataFile.getBytes(block.getBackupLength(), block.getBdfPosition());
        return new BackupData(block, ByteBuffer.wrap(data));
    }

    @Override
    public long getNumRecordsAtEndForLength(long backupDataLength) throws IOException {
        return blockManifest.getNumRecordsAtEndForLength(backupDataLength);
    }

    /**
     * Always throws, and the message points callers to MultiBlockArchive.compact instead.
     */
    @Override
    public void compact(CompactBlocksRule pruneRule, CompactStats stats, ProgressControl control)
            throws ControlException, IOException {
        throw new UnsupportedOperationException(
                "BlockArchiveVersion1.compact() is NOT SUPPORTED! See MultiBlockArchive.compact()");
    }

    /**
     * Keep marks and reduction removal are passed to the manifest alone; this class does not touch
     * blockDataFile for them.
     */
    @Override
    public void markAsKeep(long blockNumber, byte keepState) throws IOException {
        blockManifest.markAsKeep(blockNumber, keepState);
    }

    @Override
    public long removeReductionBlocks(byte keepState, ProgressControl control) throws IOException {
        return blockManifest.removeReductionBlocks(keepState, control);
    }

    /**
     * Overwrites the manifest record at a given record number. No data bytes are written here, so
     * the record's offset must already refer to existing data.
     */
    @Override
    public void writeBlockRecordForRecordNumber(final BlockRecord blockRecord,
            final long recordNum) throws IOException {
        blockManifest.writeBlockRecordForRecordNumber(blockRecord, recordNum);
    }

    @Override
    public final String toString() {
        // Lists both underlying files, manifest first.
        StringBuilder buffer = new StringBuilder();
        buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode())
                .append("[ ");
        buffer.append("blockManifest = ").append(blockManifest);
        buffer.append(", blockDataFile = ").append(blockDataFile);
        buffer.append("]");
        return buffer.toString();
    }
}
