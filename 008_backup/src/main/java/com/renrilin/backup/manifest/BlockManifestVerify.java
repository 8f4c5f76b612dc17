/*
 * Checks each record of a block archive in order. A block number that does not rise above the
 * previous one means the rest of the manifest cannot be trusted, so every record from there to the
 * end is truncated and counted as removed. Otherwise a block that is not removed but whose bytes
 * cannot be read, have the wrong length or fail their MD5 is marked removed. Progress is reported
 * per record, and a stop request is turned into an InterruptedIOException, so callers only handle
 * IOException.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.MD5;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.ControlException;
import com.renrilin.io.ProgressControl;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.logging.Logger;

/**
 * The deep verify of a block archive: every block that is not removed must have its stored bytes, of its backup
 * length and matching its backup checksum. A block that fails is marked removed.
 */
public final class BlockManifestVerify {
    private static final Logger log = Logger.getLogger(BlockManifestVerify.class.getName());

    private BlockManifestVerify() {
    }

    /**
     * @return the number of blocks removed
     */
    public static long verify(IBlockArchive archive, ProgressControl control) throws IOException {
        long removed = 0;
        long n = archive.getNumRecords();
        // Starts at -1, so a first block numbered 0 or above passes the order check.
        long prev = -1L;
        try {
            for (long r = 0; r < n; r++) {
                BackupBlock block = archive.getBackupBlockForRecordNum(r);
                if (block.getBlockNumber() <= prev) {
                    log.warning("BMF-VERIFY: block number out of order at record " + r + ", prev=" + prev
                            + ". Truncating " + (n - r) + " records. " + archive);
                    // E.g. 10 records with the fault at record 6 truncates 4 records, and those 4
                    // are added to the count returned.
                    archive.truncateRecords(n - r);
                    return removed + (n - r);
                }
                prev = block.getBlockNumber();
                if (!block.isRemoved() && !isIntact(archive, r, block)) {
                    log.warning("BMF-VERIFY: bad block, removing it. " + block + ", " + archive);
                    archive.removeBlockForRecordNumber(r);
                    removed++;
                }
                // control may be null, in which case the verify cannot be stopped and reports no
                // progress.
                if (control != null) {
                    control.increment();
                    control.check();
                }
            }
        } catch (ControlException e) {
            InterruptedIOException ie = new InterruptedIOException("Stopped: " + e);
            ie.initCause(e);
            throw ie;
        }
        return removed;
    }

    private static boolean isIntact(IBlockArchive archive, long recordNum, BackupBlock block) {
        try {
            BackupData data = archive.getBackupDataForRecordNumber(recordNum);
            // The byte count must equal the recorded backup length before the MD5 of the bytes is
            // compared with the recorded checksum.
            return data.getDataBuffer().remaining() == block.getBackupLength()
                    && block.getBackupChecksum().equals(new MD5Value(MD5.generateChecksum(data.getDataBuffer())));
        } catch (IOException e) {
            // An unreadable block counts as not intact, so it is removed and the verify goes on
            // instead of failing.
            log.warning("BMF-VERIFY: unable to read block " + block + ", " + e);
            return false;
        }
    }
}
