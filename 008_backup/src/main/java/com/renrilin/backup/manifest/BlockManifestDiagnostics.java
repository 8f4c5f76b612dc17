/*
 * Walks every record of a block manifest once in record order, counting removed records, records
 * whose block number does not rise above the one before, and the backup lengths of the rest, then
 * logs a summary that starts with the guid. Stored bytes are checked against their MD5 only when
 * asked and when the manifest is also an IBlockArchive, since only an archive can return them. An
 * optional throttler is checked after each record. A ControlException raised in the loop ends the
 * walk early, but the partial totals are still logged and the CSV is still dumped if asked.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.MD5;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.ControlException;
import com.renrilin.utils.Throttler;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * Looks over a block manifest and logs what it finds: records, removed records, block numbers out of order, stored
 * bytes; optionally checks the stored bytes of an archive against their checksums and dumps the manifest as CSV.
 * Nothing is changed.
 */
public class BlockManifestDiagnostics {
    private static final Logger log = Logger.getLogger(BlockManifestDiagnostics.class.getName());

    /**
     * Used only as the prefix of each log line.
     */
    private final long guid;
    private final IBlockManifest bmf;
    private boolean dumpToCSV;
    private boolean verifyChecksums;
    private Throttler.ThrottlerInstance throttlerInstance;

    public BlockManifestDiagnostics(long guid, IBlockManifest bmf) {
        this.guid = guid;
        this.bmf = bmf;
    }

    public void setDumpToCSV(boolean dumpToCSV) {
        this.dumpToCSV = dumpToCSV;
    }

    public void setVerifyChecksums(boolean verifyChecksums) {
        this.verifyChecksums = verifyChecksums;
    }

    public void setThrottlerInstance(Throttler.ThrottlerInstance throttlerInstance) {
        this.throttlerInstance = throttlerInstance;
    }

    public void diagnose() throws IOException {
        long n = bmf.getNumRecords();
        long numRemoved = 0;
        long numOutOfOrder = 0;
        long numBadChecksum = 0;
        long bytes = 0;
        // Starts at Long.MIN_VALUE so the first record is never counted as out of order.
        long prev = Long.MIN_VALUE;
        // Decided once; asking for checksums on a manifest that is not an archive quietly does no
        // checking.
        boolean checksums = verifyChecksums && bmf instanceof IBlockArchive;
        log.info(guid + ": BMF diagnostics starting. #records=" + n + ", verifyChecksums=" + checksums + ", " + bmf);
        try {
            for (long r = 0; r < n; r++) {
                BlockRecord rec = bmf.getBlockRecordForRecordNum(r);
                // Uses <=, so a repeated number counts too; e.g. numbers 5, 7, 7, 6 give two out
                // of order.
                if (rec.getBlockNumber() <= prev) {
                    numOutOfOrder++;
                }
                prev = rec.getBlockNumber();
                if (rec.isRemoved()) {
                    numRemoved++;
                } else if (rec instanceof BackupBlock) {
                    BackupBlock block = (BackupBlock) rec;
                    // Sums the backup length recorded in the manifest, not the length of bytes
                    // actually read.
                    bytes += block.getBackupLength();
                    if (checksums) {
                        BackupData data = ((IBlockArchive) bmf).getBackupDataForRecordNumber(r);
                        if (!block.getBackupChecksum().equals(new MD5Value(MD5.generateChecksum(data.getDataBuffer())))) {
                            numBadChecksum++;
                            log.warning(guid + ": BMF diagnostics: bad checksum " + block);
                        }
                    }
                }
                if (throttlerInstance != null) {
                    throttlerInstance.check();
                }
            }
        } catch (ControlException e) {
            // Stopping is logged at info level and not rethrown, so the summary below still runs.
            log.info(guid + ": BMF diagnostics stopped at " + e);
        }
        // The record count logged is the total in the manifest, even when the walk stopped early.
        log.info(guid + ": BMF diagnostics done. #records=" + n + ", #removed=" + numRemoved + ", #outOfOrder="
                + numOutOfOrder + ", #badChecksum=" + numBadChecksum + ", storedBytes=" + bytes + ", " + bmf);
        if (dumpToCSV) {
            // The dump is written with the ".diagnostics.csv" extension through the manifest's own
            // dumpBMF.
            bmf.dumpBMF(".diagnostics.csv");
        }
    }
}
