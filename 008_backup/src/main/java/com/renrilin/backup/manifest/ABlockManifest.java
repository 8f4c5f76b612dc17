/*
 * Keeps block records in a file after a 32 byte header, and finds a block by binary search on the
 * long block number at the start of each record. The search works only because addBlockRecord
 * accepts strictly rising block numbers. Record n sits at HEADER_SIZE + n * recordLength, so
 * record counts, positions and truncation are arithmetic on the file length. The last block number
 * is cached in lastBlockNum, where Long.MIN_VALUE means unknown, and every method that truncates
 * or writes at an arbitrary record resets it so getLastBlockNum rereads the final record. Callers
 * open the manifest first; opening writes or checks the header and drops any trailing partial
 * record.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5;
import com.renrilin.io.ControlException;
import com.renrilin.io.DataFile;
import com.renrilin.io.FileLockException;
import com.renrilin.io.IDataFile;
import com.renrilin.io.ProgressControl;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

/**
 * A block manifest file: a header followed by fixed length block records in ascending block number order. Removing
 * a block only marks its record removed; the record keeps its place.
 * <p>
 * Header ({@link #HEADER_SIZE} bytes): int magic, int record length, long first block number, then zeros.
 *
 * @param <R> the record type
 */
public abstract class ABlockManifest<R extends BlockRecord> extends DataFile implements IBlockManifest {
    private static final Logger log = Logger.getLogger(ABlockManifest.class.getName());

    /**
     * The header has a fixed size, but only its first 16 bytes carry values; the rest are zeros.
     */
    public static final int HEADER_SIZE = 32;
    private static final int MAGIC = 0x43504246;
    /**
     * Progress is checked once every BATCH records, and checksums read the records in chunks of
     * BATCH.
     */
    private static final int BATCH = 1024;

    private final int recordLength;
    private final long startBlockNumber;
    /**
     * Long.MIN_VALUE means the last block number is not yet known; getLastBlockNum then computes
     * and caches it.
     */
    private long lastBlockNum = Long.MIN_VALUE;
    /**
     * This may be null, in which case corruption and clearing are reported to no one.
     */
    private IBlockManifestHandler handler;

    protected ABlockManifest(String path, long startBlockNumber, int recordLength) {
        super(path);
        // A negative start is raised to 0, so an empty manifest's last block number is never below
        // -1.
        this.startBlockNumber = Math.max(0, startBlockNumber);
        this.recordLength = recordLength;
    }

    /** Reads one record at the buffer's position. */
    protected abstract R newRecord(ByteBuffer buf);

    public void setModifiedHandler(IBlockManifestHandler handler) {
        this.handler = handler;
    }

    public long getStartBlockNumber() {
        return startBlockNumber;
    }

    @Override
    public synchronized IDataFile open() throws FileNotFoundException, FileLockException, IOException {
        if (!isOpen()) {
            super.open();
            long size = getDataSize();
            // A file shorter than a header, such as a new or empty file, gets a fresh header and
            // no records.
            if (size < HEADER_SIZE) {
                writeHeader();
            } else {
                ByteBuffer h = ByteBuffer.allocate(16);
                get(h, 0);
                h.flip();
                // Only the magic and the record length are checked; the stored start block number
                // is not compared with this instance's. A mismatch discards every record: the
                // handler is told of corruption first and then of the clear.
                if (h.getInt() != MAGIC || h.getInt() != recordLength) {
                    log.warning("BMF header is not valid, clearing " + this);
                    corrupted();
                    clear();
                } else {
                    // For example, with a record length of 40 and a size of 132, extra is (132 -
                    // 32) % 40 = 20, so the file is cut to 112 bytes, which is two whole records.
                    long extra = (size - HEADER_SIZE) % recordLength;
                    if (extra != 0) {
                        log.warning("BMF ends in a partial record, truncating " + extra + " bytes. " + this);
                        super.truncate(size - extra);
                    }
                }
            }
            // The file may differ from what the cache held before it was opened, so the cached
            // number is dropped.
            lastBlockNum = Long.MIN_VALUE;
        }
        return this;
    }

    private void writeHeader() throws IOException {
        ByteBuffer h = ByteBuffer.allocate(HEADER_SIZE);
        h.putInt(MAGIC).putInt(recordLength).putLong(startBlockNumber);
        // Rewind rather than flip keeps the limit at 32, so the zero padding after the 16 written
        // bytes is written too.
        h.rewind();
        // Truncating to zero removes every record before the new header goes in.
        super.truncate(0);
        write(h, 0);
    }

    private void corrupted() {
        if (handler != null) {
            handler.blockManifestCorrupted();
        }
    }

    @Override
    public synchronized void clear() throws IOException {
        checkOpen();
        writeHeader();
        lastBlockNum = Long.MIN_VALUE;
        if (handler != null) {
            handler.blockManifestCleared();
        }
    }

    /**
     * Only the cached last block number is dropped; no record changes.
     */
    public synchronized void reset() throws IOException {
        resetBlockNumber();
    }

    public synchronized void resetBlockNumber() {
        lastBlockNum = Long.MIN_VALUE;
    }

    // ------------------------------------------------------------------ records

    public synchronized long getNumRecords() {
        long len = length();
        // For example, with a length of 112 and records of 40 bytes there are (112 - 32) / 40 = 2
        // records. A length at or below the header gives 0.
        return len > HEADER_SIZE ? (len - HEADER_SIZE) / recordLength : 0;
    }

    private long position(long recordNum) {
        // For example, record 2 with 40 byte records starts at byte 32 + 80 = 112.
        return HEADER_SIZE + recordNum * recordLength;
    }

    protected final synchronized R readRecord(long recordNum) throws IOException {
        if (recordNum < 0 || recordNum >= getNumRecords()) {
            throw new IOException("Record number out of range: " + recordNum + ", #records=" + getNumRecords() + ", "
                    + this);
        }
        return newRecord(ByteBuffer.wrap(getBytes(recordLength, position(recordNum))));
    }

    private void writeRecord(BlockRecord record, long recordNum) throws IOException {
        // A record of another length would shift every later record off the fixed stride, so it is
        // refused with a runtime exception.
        if (record.getRecordLength() != recordLength) {
            throw new BlockManifestRuntimeException("Record of length " + record.getRecordLength()
                    + " does not fit manifest of length " + recordLength + ": " + record + ", " + this);
        }
        ByteBuffer buf = ByteBuffer.allocate(recordLength);
        record.toRecordBytes(buf);
        buf.flip();
        write(buf, position(recordNum));
    }

    /**
     * @return the record number holding the block, or -1
     */
    protected final synchronized long findRecordNum(long blockNum) throws IOException {
        // This is a binary search over the first 8 bytes of each record. The result is correct
        // only while the block numbers rise from record to record.
        long lo = 0;
        long hi = getNumRecords() - 1;
        ByteBuffer buf = ByteBuffer.allocate(8);
        while (lo <= hi) {
            // The unsigned shift halves the sum correctly even if lo + hi overflows a signed long.
            long mid = (lo + hi) >>> 1;
            buf.clear();
            get(buf, position(mid));
            buf.flip();
            long b = buf.getLong();
            if (b < blockNum) {
                lo = mid + 1;
            } else if (b > blockNum) {
                hi = mid - 1;
            } else {
                // A removed record is still found: containsBlock checks its removed flag, but
                // getBlockRecord returns it as it is.
                return mid;
            }
        }
        return -1;
    }

    /** The record number of the first block after the given block number. */
    private long firstRecordAfter(long blockNum) throws IOException {
        // This searches for the first record whose block number is greater than blockNum, and
        // returns the record count if there is none. For example, with blocks 5, 7, 9 and blockNum
        // 7 the result is 2, and with blockNum 10 it is 3.
        long lo = 0;
        long hi = getNumRecords();
        ByteBuffer buf = ByteBuffer.allocate(8);
        while (lo < hi) {
            long mid = (lo + hi) >>> 1;
            buf.clear();
            get(buf, position(mid));
            buf.flip();
            if (buf.getLong() <= blockNum) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

    public synchronized void addBlockRecord(BlockRecord blockRecord) throws IOException {
        checkOpen();
        long last = getLastBlockNum();
        // A negative block number asks for the next free number; for example, with a last block of
        // 9 the record becomes block 10.
        if (blockRecord.getBlockNumber() < 0) {
            blockRecord.setBlockNumber(last + 1);
        }
        // An equal number is refused too, so duplicates never enter and the binary search stays
        // valid.
        if (blockRecord.getBlockNumber() <= last || blockRecord.getBlockNumber() < startBlockNumber) {
            throw new BlockManifestRuntimeException("BMF-ERROR: block number out of order! lastBlockNum=" + last
                    + ", record=" + blockRecord + ", " + this);
        }
        // The record is appended after all existing ones, and the cache then holds its number
        // without a reread.
        writeRecord(blockRecord, getNumRecords());
        lastBlockNum = blockRecord.getBlockNumber();
    }

    public void addExistingBlockRecord(BlockRecord blockRecord) throws IOException {
        addBlockRecord(blockRecord);
    }

    /**
     * No order check is made here, so the caller must keep the block numbers rising. The cache is
     * reset because this may overwrite the last record.
     */
    public synchronized void writeBlockRecordForRecordNumber(BlockRecord blockRecord, long recordNum)
            throws IOException {
        checkOpen();
        writeRecord(blockRecord, recordNum);
        lastBlockNum = Long.MIN_VALUE;
    }

    public synchronized boolean containsBlock(long blockNumber) throws IOException {
        long r = findRecordNum(blockNumber);
        return r >= 0 && !readRecord(r).isRemoved();
    }

    public synchronized BlockRecord getBlockRecordIndex(long blockNum) throws IOException {
        return getBlockRecord(blockNum);
    }

    /**
     * @return the record of the block, or null if the manifest has none
     */
    public synchronized R getBlockRecord(long blockNum) throws IOException {
        long r = findRecordNum(blockNum);
        return r >= 0 ? readRecord(r) : null;
    }

    public synchronized R getBlockRecordForRecordNum(long recordNum) throws IOException {
        return readRecord(recordNum);
    }

    public synchronized long getLastBlockNum() throws IOException {
        if (lastBlockNum == Long.MIN_VALUE) {
            long n = getNumRecords();
            // Removed records keep their slot, so they still count as the last block. An empty
            // manifest gives startBlockNumber - 1; for example, a start of 100 gives 99, so the
            // next block is 100.
            lastBlockNum = n > 0 ? readRecord(n - 1).getBlockNumber() : startBlockNumber - 1;
        }
        return lastBlockNum;
    }

    public synchronized long getNextBlockNum() throws IOException {
        return getLastBlockNum() + 1;
    }

    /** The number of block numbers from the first block number to the last. */
    public synchronized long getNumSlots() {
        try {
            // For example, a start of 100 and a last block of 149 give 50 slots, even if some of
            // the numbers were never used. If reading fails, the record count is used instead.
            return getNextBlockNum() - startBlockNumber;
        } catch (IOException e) {
            return getNumRecords();
        }
    }

    public synchronized byte[] getSourceBlocks(long startRecordNum, int numRecords) throws IOException {
        // The count is clamped to the records that remain. For example, with 10 records, a start
        // of 8 and a request for 5, only 2 records' bytes come back; a start past the end gives
        // none.
        int n = (int) Math.max(0, Math.min(numRecords, getNumRecords() - startRecordNum));
        return getBytes(n * recordLength, position(startRecordNum));
    }

    public synchronized long getTotalBackupLength() throws IOException {
        long total = 0;
        long n = getNumRecords();
        for (long r = 0; r < n; r++) {
            R rec = readRecord(r);
            if (!rec.isRemoved()) {
                total += backupLength(rec);
            }
        }
        return total;
    }

    /** The stored length of a block: its source length unless it is a backup block. */
    private static long backupLength(BlockRecord rec) {
        // BackupBlock is tested first because it extends SourceBlock and its stored length is a
        // different field. Any other record type counts 0.
        if (rec instanceof BackupBlock) {
            return ((BackupBlock) rec).getBackupLength();
        }
        return rec instanceof SourceBlock ? ((SourceBlock) rec).getSourceLength() : 0;
    }

    public synchronized long getNumberOfNonRemovedRecords() throws IOException {
        return getNumRecords() - getNumberOfRecordsToCompact();
    }

    /**
     * Removed records are the ones compaction would drop. Counting them reads every record.
     */
    public synchronized long getNumberOfRecordsToCompact() throws IOException {
        long removed = 0;
        long n = getNumRecords();
        for (long r = 0; r < n; r++) {
            if (readRecord(r).isRemoved()) {
                removed++;
            }
        }
        return removed;
    }

    public synchronized boolean removeBlock(long blockNumber) throws IOException {
        long r = findRecordNum(blockNumber);
        // This returns false when the block is absent or already removed.
        return r >= 0 && removeBlockForRecordNumber(r);
    }

    public synchronized boolean removeBlockForRecordNumber(long recordNumber) throws IOException {
        R rec = readRecord(recordNumber);
        if (rec.isRemoved()) {
            return false;
        }
        // The record keeps its slot and only its removed flag is written, so the record count and
        // the block order do not change.
        rec.setRemoved(true);
        writeRecord(rec, recordNumber);
        return true;
    }

    public synchronized void markAsKeep(long blockNumber, byte keepState) throws IOException {
        long r = findRecordNum(blockNumber);
        // An unknown block is ignored, and nothing is written when the state already matches.
        // Removed records are updated as well.
        if (r >= 0) {
            R rec = readRecord(r);
            if (rec.getKeepState() != keepState) {
                rec.setKeepState(keepState);
                writeRecord(rec, r);
            }
        }
    }

    public synchronized long removeReductionBlocks(byte keepState, ProgressControl control) throws IOException {
        long removed = 0;
        long n = getNumRecords();
        try {
            for (long r = 0; r < n; r++) {
                R rec = readRecord(r);
                // Every record still present whose keep state differs from the given one is marked
                // removed; the result is how many were marked.
                if (!rec.isRemoved() && rec.getKeepState() != keepState) {
                    rec.setRemoved(true);
                    writeRecord(rec, r);
                    removed++;
                }
                if (control != null) {
                    control.increment();
                    // The check runs on records 0, 1024, 2048 and so on. If it stops the run, the
                    // records marked so far stay marked.
                    if (r % BATCH == 0) {
                        control.check();
                    }
                }
            }
        } catch (ControlException e) {
            throw interrupted(e);
        }
        return removed;
    }

    /**
     * Checks that block numbers rise from record to record and cuts the manifest at the first that does not.
     */
    public synchronized long verify(boolean deep, ProgressControl control) throws IOException {
        long n = getNumRecords();
        // Starting from start - 1 forces the first record to be at least the start block number.
        long prev = startBlockNumber - 1;
        try {
            for (long r = 0; r < n; r++) {
                R rec = readRecord(r);
                // For example, with a start of 100 and blocks 100, 101, 101, record 2 fails, so
                // the file keeps two records and 1 is returned.
                if (rec.getBlockNumber() <= prev) {
                    log.warning("BMF-VERIFY: block number out of order at record " + r + ", prev=" + prev + ", " + rec
                            + ". Truncating " + (n - r) + " records. " + this);
                    super.truncate(position(r));
                    lastBlockNum = Long.MIN_VALUE;
                    corrupted();
                    return n - r;
                }
                prev = rec.getBlockNumber();
                if (control != null) {
                    control.increment();
                    if (r % BATCH == 0) {
                        control.check();
                    }
                }
            }
        } catch (ControlException e) {
            throw interrupted(e);
        }
        return 0;
    }

    protected static InterruptedIOException interrupted(ControlException e) {
        InterruptedIOException ie = new InterruptedIOException("Stopped: " + e);
        ie.initCause(e);
        return ie;
    }

    public synchronized long getNumRecordsAtEndForLength(long backupDataLength) throws IOException {
        long total = 0;
        long count = 0;
        // This walks back from the last record until the stored lengths reach the given length.
        // Removed records add nothing but are still counted; for example, lengths 30, removed, 50
        // from the end with a request for 60 give 3.
        for (long r = getNumRecords() - 1; r >= 0 && total < backupDataLength; r--) {
            R rec = readRecord(r);
            if (!rec.isRemoved()) {
                total += backupLength(rec);
            }
            count++;
        }
        return count;
    }

    public synchronized void truncateRecords(long numberToRemove) throws IOException {
        // Removing more records than exist leaves only the header.
        long keep = Math.max(0, getNumRecords() - numberToRemove);
        super.truncate(position(keep));
        lastBlockNum = Long.MIN_VALUE;
    }

    public synchronized void truncateAfterBlockNumber(long blockNumber) throws IOException {
        // Records with block numbers up to and including blockNumber stay.
        super.truncate(position(firstRecordAfter(blockNumber)));
        lastBlockNum = Long.MIN_VALUE;
    }

    public synchronized void truncateFromBlockNumber(long blockNumber) throws IOException {
        // For example, a call with 9 keeps only the blocks below 9.
        truncateAfterBlockNumber(blockNumber - 1);
    }

    // ------------------------------------------------------------------ checksum, dump

    public synchronized void populateChecksum(MD5 md5) throws IOException {
        long n = getNumRecords();
        // The checksum covers the raw record bytes in chunks of BATCH records; the header is not
        // part of it.
        for (long r = 0; r < n; r += BATCH) {
            md5.update(getSourceBlocks(r, BATCH));
        }
    }

    public synchronized byte[] generateChecksum() throws IOException {
        MD5 md5 = new MD5();
        populateChecksum(md5);
        return md5.getValue();
    }

    public void dumpBMF(long timestamp) throws IOException {
        // The dump goes to the manifest path followed by "." + timestamp + ".csv".
        dumpBMF("." + timestamp + ".csv");
    }

    /**
     * Writes the header and every record as text to the manifest's path plus the extension.
     */
    public synchronized void dumpBMF(String ext) throws IOException {
        String path = getPath() + ext;
        log.info("Dumping BMF to " + path + ", " + this);
        // Any file already at that path is overwritten. Each line is the record number, a comma
        // and the record's text.
        OutputStream out = new BufferedOutputStream(new FileOutputStream(path));
        try {
            dumpHeader(log, out);
            long n = getNumRecords();
            for (long r = 0; r < n; r++) {
                out.write((r + "," + readRecord(r) + "\n").getBytes("UTF-8"));
            }
        } finally {
            out.close();
        }
    }

    public synchronized void dumpHeader(Logger log, OutputStream out) throws IOException {
        // getLastBlockNum may read the final record here if the cache is empty.
        String header = "BMF " + getPath() + ", recordLength=" + recordLength + ", startBlockNumber=" + startBlockNumber
                + ", #records=" + getNumRecords() + ", lastBlockNum=" + getLastBlockNum();
        log.info(header);
        out.write((header + "\n").getBytes("UTF-8"));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getPath() + ", start=" + startBlockNumber + ", #records="
                + getNumRecords() + "]";
    }
}
