/*
 * Wraps one BlockArchiveVersion1 for a manifest folder, synchronizes every public call on this
 * object, and passes most of them straight to the inner archive. It adds two things of its own.
 * One is a size cap on the block data file, checked before each block that carries bytes is added.
 * The other is compaction, which copies the kept blocks into ".compacttmp" files, renames those
 * over the live files and then opens a fresh inner archive on them. Because compaction swaps the
 * inner archive object, callers go through these methods or currentArchive() each time, and the
 * modified handler is kept here so it can be attached to the new archive.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.manifest.version1.BlockArchiveVersion1;
import com.renrilin.backup.manifest.version1.CompactBlocksRule;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.MD5;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.ControlException;
import com.renrilin.io.DataFileClosedException;
import com.renrilin.io.DataFileTooLargeException;
import com.renrilin.io.FileLockException;
import com.renrilin.io.IDataFile;
import com.renrilin.io.ProgressControl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Logger;

/**
 * The block archive of a backup archive folder: the block manifest ({@link #BLOCK_MANIFEST_FILE}) and the block data
 * file ({@link #BLOCK_DATA_FILE}), kept by a {@link BlockArchiveVersion1}. The data file may not grow past the
 * maximum data file size. Compacting rewrites both files without the bytes of removed blocks.
 */
public class BlockArchive implements IBlockArchive {
    private static final Logger log = Logger.getLogger(BlockArchive.class.getName());

    public static final String BLOCK_MANIFEST_FILE = "cpbmf";
    public static final String BLOCK_DATA_FILE = "cpbdf";
    /**
     * Suffix added to both file names for the temporary archive a rebuild writes into; replace()
     * drops it again by renaming.
     */
    private static final String COMPACT_EXT = ".compacttmp";

    /**
     * Folder that holds both archive files; it is created on open().
     */
    protected final String manifestPath;
    /**
     * Cap on the block data file length; a value of zero or below is stored as Long.MAX_VALUE,
     * meaning no cap.
     */
    private long maxDataFileSize;
    /**
     * Not final, because a rebuild closes this archive and puts a new one on the replaced files.
     */
    private BlockArchiveVersion1 archive;
    /**
     * Kept here as well as on the inner archive, so a rebuild can give the same handler to the
     * archive it creates.
     */
    private IBlockManifestHandler handler;

    public BlockArchive(String manifestPath, long maxDataFileSize) {
        this.manifestPath = manifestPath;
        this.maxDataFileSize = maxDataFileSize > 0 ? maxDataFileSize : Long.MAX_VALUE;
        // Only built here, not opened; open() must be called before the files are read or written.
        this.archive = newArchive("");
    }

    /**
     * With ext "" this gives the live files cpbmf and cpbdf in the folder; with COMPACT_EXT it
     * gives cpbmf.compacttmp and cpbdf.compacttmp beside them.
     */
    private BlockArchiveVersion1 newArchive(String ext) {
        return new BlockArchiveVersion1(manifestPath + "/" + BLOCK_MANIFEST_FILE + ext, manifestPath + "/"
                + BLOCK_DATA_FILE + ext);
    }

    /** The archive the current blocks are in. */
    protected final synchronized BlockArchiveVersion1 currentArchive() {
        // After a compact this returns a different object than before, so a caller should not keep
        // the result across a compact.
        return archive;
    }

    public synchronized long getMaxBlockDataFileSize() {
        return maxDataFileSize;
    }

    public synchronized void setMaxBlockDataFileSize(long maxDataFileSize) {
        // Same rule as the constructor, e.g. 0 or -5 both lift the cap.
        this.maxDataFileSize = maxDataFileSize > 0 ? maxDataFileSize : Long.MAX_VALUE;
    }

    public synchronized void setModifiedHandler(IBlockManifestHandler handler) {
        this.handler = handler;
        // Set on the current inner archive now and remembered for any archive a rebuild creates
        // later.
        archive.setModifiedHandler(handler);
    }

    public synchronized IDataFile open() throws FileNotFoundException, FileLockException, IOException {
        // The folder must exist before the inner archive opens its files.
        new File(manifestPath).mkdirs();
        archive.open();
        // Returns this wrapper rather than the inner archive, so later calls stay synchronized and
        // survive a compact.
        return this;
    }

    public synchronized void close() {
        archive.close();
    }

    public synchronized void clear() throws IOException {
        archive.clear();
    }

    public synchronized void checkOpen() throws DataFileClosedException {
        archive.checkOpen();
    }

    public synchronized boolean delete() {
        return archive.delete();
    }

    public synchronized boolean exists() {
        return archive.exists();
    }

    public synchronized File getPath() {
        return archive.getPath();
    }

    public synchronized long length() {
        return archive.length();
    }

    public synchronized boolean canWrite() {
        return archive.canWrite();
    }

    public synchronized boolean isLocked() {
        return archive.isLocked();
    }

    public synchronized void reset() throws IOException {
        archive.reset();
    }

    public synchronized void resetBlockNumber() {
        archive.resetBlockNumber();
    }

    public synchronized void truncateRecords(long numberToRemove) throws IOException {
        archive.truncateRecords(numberToRemove);
    }

    public synchronized void truncateAfterBlockNumber(long blockNumber) throws IOException {
        archive.truncateAfterBlockNumber(blockNumber);
    }

    /**
     * Adds a block with its bytes (a {@link BackupData}).
     * 
     * @throws DataFileTooLargeException if the bytes would take the data file past its maximum size
     */
    public synchronized void addBlockRecord(BlockRecord blockRecord) throws IOException {
        // The cast requires a record that carries bytes; any other record fails with
        // ClassCastException before anything is written.
        checkRoom((BackupData) blockRecord);
        archive.addBlockRecord(blockRecord);
    }

    /**
     * Adds a block with its bytes (a {@link BackupData}), or else only its record, which keeps its data file position
     * (as {@link MigrationFrom4To5} copies the block manifest beside the data file).
     */
    public synchronized void addExistingBlockRecord(BlockRecord blockRecord) throws IOException {
        // A record without bytes adds nothing to the data file, so it skips the size check and is
        // written at the next record number, keeping whatever data file position it already holds.
        if (!(blockRecord instanceof BackupData)) {
            archive.writeBlockRecordForRecordNumber(blockRecord, archive.getNumRecords());
            return;
        }
        checkRoom((BackupData) blockRecord);
        archive.addExistingBlockRecord(blockRecord);
    }

    /**
     * Compares the current data file length plus the new bytes with the cap; e.g. length 900, cap
     * 1000: a 100-byte block gives exactly 1000 and is allowed, a 150-byte block gives 1050 and
     * throws.
     */
    private void checkRoom(BackupData backupData) throws DataFileTooLargeException {
        long size = archive.getBlockDataFileLength();
        if (size + backupData.getBackupLength() > maxDataFileSize) {
            throw new DataFileTooLargeException("Block data file would pass its maximum size " + maxDataFileSize
                    + " - size=" + size + ", " + backupData + ", " + this);
        }
    }

    public synchronized boolean containsBlock(long blockNumber) throws IOException {
        return archive.containsBlock(blockNumber);
    }

    public synchronized byte[] generateChecksum() throws IOException {
        return archive.generateChecksum();
    }

    public synchronized void populateChecksum(MD5 md5) throws IOException {
        archive.populateChecksum(md5);
    }

    public synchronized void dumpBMF(long timestamp) throws IOException {
        archive.dumpBMF(timestamp);
    }

    public synchronized void dumpBMF(String ext) throws IOException {
        archive.dumpBMF(ext);
    }

    public synchronized void dumpHeader(Logger log, OutputStream out) throws IOException {
        archive.dumpHeader(log, out);
    }

    public synchronized BlockRecord getBlockRecordIndex(long blockNum) throws IOException {
        return archive.getBlockRecordIndex(blockNum);
    }

    public synchronized BlockRecord getBlockRecord(long blockNum) throws IOException {
        return archive.getBlockRecord(blockNum);
    }

    public synchronized BlockRecord getBlockRecordForRecordNum(long recordNum) throws IOException {
        return archive.getBlockRecordForRecordNum(recordNum);
    }

    public synchronized BackupBlock getBackupBlock(long blockNum) throws IOException {
        return archive.getBackupBlock(blockNum);
    }

    public synchronized BackupBlock getBackupBlockForRecordNum(long recordNum) throws IOException {
        return archive.getBackupBlockForRecordNum(recordNum);
    }

    public synchronized long getLastBlockNum() throws IOException {
        return archive.getLastBlockNum();
    }

    public synchronized long getNextBlockNum() throws IOException {
        return archive.getNextBlockNum();
    }

    public synchronized long getNumSlots() {
        return archive.getNumSlots();
    }

    public synchronized long getNumRecords() {
        return archive.getNumRecords();
    }

    public synchronized byte[] getSourceBlocks(long startRecordNum, int numRecords) throws IOException {
        return archive.getSourceBlocks(startRecordNum, numRecords);
    }

    public synchronized long getTotalBackupLength() throws IOException {
        return archive.getTotalBackupLength();
    }

    public synchronized long getNumberOfNonRemovedRecords() throws IOException {
        return archive.getNumberOfNonRemovedRecords();
    }

    /**
     * Records still in the manifest minus those not removed, i.e. the removed records that a
     * compact would drop; e.g. 10 records with 7 kept gives 3.
     */
    public synchronized long getNumberOfRecordsToCompact() throws IOException {
        return archive.getNumRecords() - archive.getNumberOfNonRemovedRecords();
    }

    public synchronized boolean removeBlock(long blockNumber) throws IOException {
        return archive.removeBlock(blockNumber);
    }

    public synchronized boolean removeBlockForRecordNumber(long recordNumber) throws IOException {
        return archive.removeBlockForRecordNumber(recordNumber);
    }

    public synchronized long verify(boolean deep, ProgressControl control) throws IOException {
        return archive.verify(deep, control);
    }

    public synchronized long getNumRecordsAtEndForLength(long backupDataLength) throws IOException {
        return archive.getNumRecordsAtEndForLength(backupDataLength);
    }

    public synchronized void markAsKeep(long blockNumber, byte keepState) throws IOException {
        archive.markAsKeep(blockNumber, keepState);
    }

    public synchronized long removeReductionBlocks(byte keepState, ProgressControl control) throws IOException {
        return archive.removeReductionBlocks(keepState, control);
    }

    public synchronized void writeBlockRecordForRecordNumber(BlockRecord blockRecord, long recordNum)
            throws IOException {
        archive.writeBlockRecordForRecordNumber(blockRecord, recordNum);
    }

    public synchronized long getBlockDataFileSize() {
        return archive.getBlockDataFileSize();
    }

    public synchronized BackupData getBackupData(long blockNumber) throws IOException {
        return archive.getBackupData(blockNumber);
    }

    public synchronized BackupData getBackupDataForRecordNumber(long recordNumber) throws IOException {
        return archive.getBackupDataForRecordNumber(recordNumber);
    }

    // ------------------------------------------------------------------ compact

    /**
     * If the rule says so, copies every block that is not removed into new files (checking the stored bytes against
     * their checksum if the rule asks; a block that fails is left out and counted) and puts the new files in place
     * of the old.
     */
    public synchronized void compact(CompactBlocksRule rule, CompactStats stats, ProgressControl control)
            throws ControlException, IOException {
        // Counted before the rebuild, since afterwards the new archive holds no removed records.
        long numRemoved = getNumberOfRecordsToCompact();
        long total = archive.getBlockDataFileLength();
        // The data file length minus the total backup length is taken as the bytes held by removed
        // blocks; e.g. 1,000,000 and 850,000 give 150,000.
        long removedBytes = total - archive.getTotalBackupLength();
        if (!rule.shouldCompact(total, removedBytes, stats)) {
            log.info("Compact not needed. #removed=" + numRemoved + ", removedBytes=" + removedBytes + ", " + this);
            return;
        }
        // Tells the stats how many blocks are to be dropped before the copying reports them one by
        // one.
        stats.adjustNumBlocksToCompact(numRemoved);
        rebuild(new BlockArchiveVersion1[] { archive }, rule.isChecksumBlocks(), stats, control);
        // Bytes freed are the old length minus the new data file length, clamped at 0 so a larger
        // result never lowers the total.
        stats.adjustBytesRemoved(Math.max(0, total - archive.getBlockDataFileLength()));
    }

    /**
     * Writes the kept blocks of the given archives, in order, into new files and puts them in place of this archive's
     * files. The given archives' block numbers must rise from one archive to the next.
     */
    protected final void rebuild(BlockArchiveVersion1[] sources, boolean checksumBlocks, CompactStats stats,
            ProgressControl control) throws ControlException, IOException {
        // The temporary archive sits beside the live files, so the later rename stays inside one
        // folder.
        BlockArchiveVersion1 tmp = newArchive(COMPACT_EXT);
        // Deletes any temporary files left by an earlier run that stopped, so the copy starts from
        // an empty archive.
        tmp.delete();
        tmp.open();
        try {
            // Sources are copied in the order given; addExistingBlockRecord keeps each block's
            // number, which is why the numbers must rise from one source to the next.
            for (BlockArchiveVersion1 source : sources) {
                long n = source.getNumRecords();
                for (long r = 0; r < n; r++) {
                    // Lets the caller stop between records; the ControlException is caught below.
                    control.check();
                    BackupBlock block = source.getBackupBlockForRecordNum(r);
                    if (block.isRemoved()) {
                        // A removed block is counted as compacted and not copied, which is how its
                        // bytes leave the data file.
                        stats.adjustNumBlocksCompacted(1);
                    } else {
                        BackupData data = source.getBackupDataForRecordNumber(r);
                        // Recomputes the MD5 of the stored bytes and compares it with the checksum
                        // in the record; a block that does not match is counted and left out of
                        // the new files.
                        if (checksumBlocks && !block.getBackupChecksum().equals(
                                new MD5Value(MD5.generateChecksum(data.getDataBuffer())))) {
                            log.warning("Block failed its checksum while compacting, dropping it. " + block);
                            stats.adjustNumBlocksFailedChecksum(1);
                        } else {
                            tmp.addExistingBlockRecord(data);
                        }
                    }
                    // Every record counts as completed, whether it was copied, skipped as removed
                    // or dropped for its checksum.
                    stats.adjustNumBlocksCompleted(1);
                    control.increment();
                }
            }
        } catch (ControlException e) {
            tmp.delete();
            throw e;
        } catch (IOException e) {
            tmp.delete();
            throw e;
        }
        // Both archives are closed before their files are deleted and renamed, so neither holds
        // the files while they are replaced.
        tmp.close();
        archive.close();
        // The manifest file is put in place before the data file.
        replace(BLOCK_MANIFEST_FILE);
        replace(BLOCK_DATA_FILE);
        // A new inner archive on the renamed files gets the saved handler and is opened, so the
        // wrapper is open again as before the compact.
        archive = newArchive("");
        archive.setModifiedHandler(handler);
        archive.open();
    }

    private void replace(String name) throws IOException {
        File from = new File(manifestPath, name + COMPACT_EXT);
        File to = new File(manifestPath, name);
        // The old file is deleted first because File.renameTo may not overwrite an existing file
        // on every platform; a target that does not exist is skipped.
        if (to.exists() && !to.delete()) {
            throw new IOException("Unable to replace " + to);
        }
        if (!from.renameTo(to)) {
            throw new IOException("Unable to rename " + from + " to " + to);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + manifestPath + ", maxDataFileSize=" + maxDataFileSize + ", "
                + archive + "]";
    }

    /**
     * Compacts when the bytes of removed blocks are more than the given fraction of the data file (e.g. 0.1 for
     * 10%).
     */
    public static class CompactBlocksPercentScrapRule implements CompactBlocksRule {
        /**
         * Compared with the removed bytes as a multiplier of the data file length.
         */
        private final double scrapPercentAllowed;
        /**
         * Checksums are checked during a compact unless this is turned off.
         */
        private boolean checksumBlocks = true;

        public CompactBlocksPercentScrapRule(double scrapPercentAllowed) {
            this.scrapPercentAllowed = scrapPercentAllowed;
        }

        public void setChecksumBlocks(boolean checksumBlocks) {
            this.checksumBlocks = checksumBlocks;
        }

        public boolean isChecksumBlocks() {
            return checksumBlocks;
        }

        public boolean shouldCompact(long numBytes, long numRemovedBytes, CompactStats stats) {
            // Needs some removed bytes and strictly more than the allowed share; e.g. 1000 bytes
            // at 0.1: 100 removed bytes do not compact, 101 do, and with 0.0 any removed byte
            // compacts.
            return numRemovedBytes > 0 && numRemovedBytes > numBytes * scrapPercentAllowed;
        }

        @Override
        public String toString() {
            return "CompactBlocksPercentScrapRule[scrapPercentAllowed=" + scrapPercentAllowed + ", checksumBlocks="
                    + checksumBlocks + "]";
        }
    }
}
