package com.renrilin.backup.manifest.version1;

import com.renrilin.backup.manifest.BlockArchive;
import com.renrilin.backup.manifest.BlockRecord;
import com.renrilin.backup.manifest.CompactStats;
import com.renrilin.backup.save.BackupData;
import com.renrilin.io.ControlException;
import com.renrilin.io.FileLockException;
import com.renrilin.io.IDataFile;
import com.renrilin.io.ProgressControl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.logging.Logger;

/**
 * A block archive that still has a version 1 archive beside it ({@link #LEGACY_MANIFEST_FILE} and
 * {@link #LEGACY_DATA_FILE}) holding its older blocks. Blocks are read from the legacy archive when the current one
 * does not have them, until {@link #migrateVersion1(CompactStats, ProgressControl)} moves the legacy blocks in.
 */
public class LegacyMultiBlockArchive extends BlockArchive {
    private static final Logger log = Logger.getLogger(LegacyMultiBlockArchive.class.getName());

    public static final String LEGACY_MANIFEST_FILE = "cpbmf1";
    public static final String LEGACY_DATA_FILE = "cpbdf1";

    private final BlockArchiveVersion1 legacy;

    public LegacyMultiBlockArchive(String manifestPath, long maxDataFileSize) {
        super(manifestPath, maxDataFileSize);
        legacy = new BlockArchiveVersion1(manifestPath + "/" + LEGACY_MANIFEST_FILE, manifestPath + "/"
                + LEGACY_DATA_FILE);
    }

    /** True if the folder has a legacy archive. */
    public static boolean exists(String manifestPath) {
        return new File(manifestPath, LEGACY_MANIFEST_FILE).exists();
    }

    @Override
    public synchronized IDataFile open() throws FileNotFoundException, FileLockException, IOException {
        super.open();
        boolean opened = false;
        try {
            legacy.open();
            opened = true;
        } finally {
            if (!opened) {
                close(); // also the legacy pair, whose manifest may be open without its data file
            }
        }
        return this;
    }

    @Override
    public synchronized void close() {
        legacy.close();
        super.close();
    }

    @Override
    public synchronized boolean delete() {
        boolean l = legacy.delete();
        return super.delete() && l;
    }

    public synchronized long getNumLegacyRecords() {
        return legacy.getNumRecords();
    }

    public synchronized long getLegacyBlockDataFileSizeOnly() {
        return legacy.getBlockDataFileLength();
    }

    @Override
    public synchronized boolean containsBlock(long blockNumber) throws IOException {
        return super.containsBlock(blockNumber) || legacy.containsBlock(blockNumber);
    }

    @Override
    public synchronized BlockRecord getBlockRecord(long blockNum) throws IOException {
        BlockRecord r = super.getBlockRecord(blockNum);
        return r != null ? r : legacy.getBlockRecord(blockNum);
    }

    @Override
    public synchronized BackupData getBackupData(long blockNumber) throws IOException {
        BackupData d = super.getBackupData(blockNumber);
        return d != null ? d : legacy.getBackupData(blockNumber);
    }

    @Override
    public synchronized boolean removeBlock(long blockNumber) throws IOException {
        return super.removeBlock(blockNumber) || legacy.removeBlock(blockNumber);
    }

    @Override
    public synchronized void markAsKeep(long blockNumber, byte keepState) throws IOException {
        super.markAsKeep(blockNumber, keepState);
        legacy.markAsKeep(blockNumber, keepState);
    }

    @Override
    public synchronized long removeReductionBlocks(byte keepState, ProgressControl control) throws IOException {
        return legacy.removeReductionBlocks(keepState, control) + super.removeReductionBlocks(keepState, control);
    }

    /**
     * Rewrites the archive as the kept legacy blocks followed by the current blocks, then deletes the legacy files.
     */
    public synchronized void migrateVersion1(CompactStats stats, ProgressControl control) throws ControlException,
            IOException {
        log.info("Migrating legacy block archive. #legacy=" + legacy.getNumRecords() + ", " + this);
        stats.adjustNumBlocksToCompact(legacy.getNumRecords());
        rebuild(new BlockArchiveVersion1[] { legacy, currentArchive() }, false, stats, control);
        legacy.delete();
    }
}
