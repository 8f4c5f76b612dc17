/*
 * Presents several block manifests as one IBlockManifest: each call is either routed to the single
 * sub-manifest that holds a block number or an overall record number, or repeated over every
 * sub-manifest with the results summed or written in order. open() reads the pointer list from the
 * pointers file, gives each pointer's manifest the shared handler and opens it, and most reads and
 * writes that go through a pointer lookup first require that open state. New records are added
 * only to the latest pointer, which getPointerForAdd replaces with a fresh pointer in a sub folder
 * once it is full, rewriting the pointers file. The pointer list, the handler and the open flag
 * are shared state guarded by this object's lock, and subclasses only supply newPointer.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5;
import com.renrilin.io.FileLockException;
import com.renrilin.io.IDataFile;
import com.renrilin.io.DataFileClosedException;
import com.renrilin.io.ProgressControl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * One block manifest kept as several block manifests ("pointers"), each holding the blocks from its first block
 * number up to the next pointer's. The pointers are listed in the file {@link #POINTERS_FILE} of the manifest folder,
 * one "firstBlockNumber|path" a line; without it there is one pointer at the manifest folder starting at block 0.
 * When a maximum number of records per pointer is given (&gt; 0), a full latest pointer is followed by a new one in
 * a sub folder named by its first block number.
 *
 * @param <T> the block manifest type of the pointers
 */
public abstract class MultiBlockManifest<T extends IBlockManifest> implements IBlockManifest {
    private static final Logger log = Logger.getLogger(MultiBlockManifest.class.getName());

    /**
     * Lives in the manifest folder; each line is "firstBlockNumber|path", written by storePointers
     * and read by loadPointers.
     */
    public static final String POINTERS_FILE = "cpbmf.pointers";

    private final String manifestPath;
    /**
     * Zero or less means the latest pointer is never split, so all records stay in one manifest.
     */
    private final long maxRecordsPerPointer;
    /**
     * Ordered by ascending first block number: getOpenPointer scans it from the end and
     * findRecordNumber counts records front to back, and getPointerForAdd only appends a pointer
     * starting at the latest one's next block number.
     */
    private final List<Pointer> pointers = new ArrayList<Pointer>();
    /**
     * Kept so that pointers made later by getPointerForAdd get the same handler as those opened
     * earlier.
     */
    private IBlockManifestHandler handler;
    private boolean open;

    protected MultiBlockManifest(String manifestPath, long maxRecordsPerPointer) {
        this.manifestPath = manifestPath;
        this.maxRecordsPerPointer = maxRecordsPerPointer;
    }

    /** A pointer whose manifest lives under the path and starts at the block number. */
    protected abstract Pointer newPointer(long blockNumber, String path);

    // ------------------------------------------------------------------ pointers

    private File pointersFile() {
        return new File(manifestPath, POINTERS_FILE);
    }

    /**
     * Lines without a '|' or starting with it are skipped; the path is taken untrimmed after the
     * first '|', while the number is trimmed and a bad number throws NumberFormatException. For
     * example "1000|/m/1000" becomes a pointer starting at block 1000 under /m/1000.
     */
    private void loadPointers() throws IOException {
        pointers.clear();
        File f = pointersFile();
        if (f.exists()) {
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                int i = line.indexOf('|');
                if (i > 0) {
                    pointers.add(newPointer(Long.parseLong(line.substring(0, i).trim()), line.substring(i + 1)));
                }
            }
        }
        // With no file, or no usable line, the manifest folder itself is the one pointer, starting
        // at block 0.
        if (pointers.isEmpty()) {
            pointers.add(newPointer(0L, manifestPath));
        }
    }

    /**
     * Rewrites the whole file from the in-memory list, so the list must already hold the change
     * being saved.
     */
    private void storePointers() throws IOException {
        StringBuilder b = new StringBuilder();
        for (Pointer p : pointers) {
            b.append(p.blockNumber).append('|').append(p.path).append('\n');
        }
        new File(manifestPath).mkdirs();
        Files.write(pointersFile().toPath(), b.toString().getBytes(StandardCharsets.UTF_8));
    }

    protected final synchronized Pointer getOpenLatestPointer() throws IOException {
        checkOpen();
        // After a successful open the list is not empty, since loadPointers always adds at least
        // one pointer and clear keeps the first.
        return pointers.isEmpty() ? null : pointers.get(pointers.size() - 1);
    }

    /**
     * @return the pointer whose blocks include the block number, or null if it is before the first pointer
     */
    protected final synchronized Pointer getOpenPointer(long blockNumber) throws IOException {
        checkOpen();
        // Picks the last pointer starting at or before the block; with pointers at 0, 1000 and
        // 2500, block 1700 goes to 1000 and block 2500 to 2500.
        for (int i = pointers.size() - 1; i >= 0; i--) {
            Pointer p = pointers.get(i);
            if (p.blockNumber <= blockNumber) {
                return p;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    protected final synchronized Pointer[] getOpenCopyOfPointers() throws IOException {
        checkOpen();
        // Made by reflection because Java can not create an array of the inner class of a generic
        // type with new.
        Pointer[] copy = (Pointer[]) java.lang.reflect.Array.newInstance(MultiBlockManifest.Pointer.class, pointers
                .size());
        return pointers.toArray(copy);
    }

    /**
     * Maps a record number over all pointers to its pointer and its record number there.
     */
    protected final synchronized RecordLocator findRecordNumber(long overallRecordNum) throws IOException {
        checkOpen();
        // Walks the pointers, subtracting each one's record count: with 300 and 200 records,
        // overall record 450 becomes record 150 of the second pointer, while 500 or more throws.
        long r = overallRecordNum;
        for (Pointer p : pointers) {
            long n = p.blockManifest.getNumRecords();
            if (r < n) {
                return new RecordLocator(p, r);
            }
            r -= n;
        }
        throw new BlockManifestRuntimeException("Record number out of range: " + overallRecordNum + ", " + this);
    }

    protected final void logNullPointer(String msg) {
        log.warning("BMF: no pointer holds the block. " + msg + ", " + this);
    }

    /** Starts a new pointer when the latest one is full. */
    private Pointer getPointerForAdd() throws IOException {
        Pointer latest = getOpenLatestPointer();
        // Only the latest pointer's record count is checked, so earlier pointers are never added
        // to again.
        if (maxRecordsPerPointer > 0 && latest.blockManifest.getNumRecords() >= maxRecordsPerPointer) {
            long start = latest.blockManifest.getNextBlockNum();
            // The new pointer's folder is named by its first block number, the latest pointer's
            // next block number.
            Pointer p = newPointer(start, manifestPath + "/" + start);
            new File(p.path).mkdirs();
            p.blockManifest.setModifiedHandler(handler);
            // The new manifest is opened before it joins the list, so if opening throws, the list
            // and the pointers file stay unchanged.
            p.blockManifest.open();
            pointers.add(p);
            storePointers();
            latest = p;
        }
        return latest;
    }

    // ------------------------------------------------------------------ IDataFile

    public synchronized IDataFile open() throws FileNotFoundException, FileLockException, IOException {
        if (!open) {
            // The list is reread on every open, so pointers of an earlier open are replaced rather
            // than added to.
            loadPointers();
            boolean opened = false;
            try {
                for (Pointer p : pointers) {
                    new File(p.path).mkdirs();
                    p.blockManifest.setModifiedHandler(handler);
                    p.blockManifest.open();
                }
                opened = true;
            } finally {
                // On failure every pointer is closed, including any not yet opened, and the open
                // flag stays false before the exception goes on.
                if (!opened) {
                    close();
                }
            }
            open = true;
        }
        return this;
    }

    public synchronized void close() {
        for (Pointer p : pointers) {
            p.blockManifest.close();
        }
        open = false;
    }

    public synchronized void checkOpen() throws DataFileClosedException {
        if (!open) {
            throw new DataFileClosedException("Block manifest is closed: " + manifestPath);
        }
    }

    /** Empties the manifest: the first pointer is cleared and the others deleted. */
    public synchronized void clear() throws IOException {
        checkOpen();
        // Removes from the end down to index 1, so the first pointer is the one kept.
        for (int i = pointers.size() - 1; i > 0; i--) {
            pointers.remove(i).blockManifest.delete();
        }
        // With the file gone, the next loadPointers falls back to a single pointer at the manifest
        // folder.
        pointersFile().delete();
        pointers.get(0).blockManifest.clear();
    }

    public synchronized boolean delete() {
        // Works while closed too: an empty list is filled from the pointers file first so that sub
        // folder manifests are deleted as well.
        boolean deleted = true;
        if (pointers.isEmpty()) {
            try {
                loadPointers();
            } catch (IOException e) {
                log.warning("Unable to read BMF pointers for delete, " + e + ", " + this);
            }
        }
        for (Pointer p : pointers) {
            // Every pointer is tried even after one fails; the result is false if any delete
            // returned false.
            deleted &= p.blockManifest.delete();
        }
        pointers.clear();
        open = false;
        pointersFile().delete();
        return deleted;
    }

    public synchronized boolean exists() {
        // True if the manifest file exists directly in the folder or the pointers file does.
        return new File(manifestPath, "cpbmf").exists() || pointersFile().exists();
    }

    /** The file of the first pointer's manifest (the folder before the pointers are read). */
    public synchronized File getPath() {
        return pointers.isEmpty() ? new File(manifestPath) : pointers.get(0).blockManifest.getPath();
    }

    public synchronized long length() {
        long len = 0;
        for (Pointer p : pointers) {
            len += p.blockManifest.length();
        }
        return len;
    }

    public synchronized boolean canWrite() {
        // Only the latest pointer takes new records, so its state decides; with no pointers yet it
        // answers true.
        return pointers.isEmpty() || pointers.get(pointers.size() - 1).blockManifest.canWrite();
    }

    public synchronized boolean isLocked() {
        for (Pointer p : pointers) {
            if (!p.blockManifest.isLocked()) {
                return false;
            }
        }
        // True only if every pointer is locked and there is at least one.
        return !pointers.isEmpty();
    }

    // ------------------------------------------------------------------ IBlockManifest

    public synchronized void setModifiedHandler(IBlockManifestHandler handler) {
        this.handler = handler;
        for (Pointer p : pointers) {
            p.blockManifest.setModifiedHandler(handler);
        }
    }

    public synchronized void reset() throws IOException {
        for (Pointer p : pointers) {
            p.blockManifest.reset();
        }
    }

    public synchronized void resetBlockNumber() {
        for (Pointer p : pointers) {
            p.blockManifest.resetBlockNumber();
        }
    }

    public synchronized void truncateRecords(long numberToRemove) throws IOException {
        long left = numberToRemove;
        // Takes records from the last pointer backwards: with 100 records in the second last and
        // 40 in the last, removing 70 truncates the last by 40 and the second last by 30, and
        // pointers left empty stay in the list.
        for (int i = pointers.size() - 1; i >= 0 && left > 0; i--) {
            IBlockManifest bmf = pointers.get(i).blockManifest;
            long n = Math.min(left, bmf.getNumRecords());
            bmf.truncateRecords(n);
            left -= n;
        }
    }

    public synchronized void truncateAfterBlockNumber(long blockNumber) throws IOException {
        checkOpen();
        boolean changed = false;
        // Drops whole pointers that start after the block, never the first; with pointers at 0,
        // 1000 and 2500 and block 1700, the one at 2500 is deleted and the one at 1000 is
        // truncated after 1700.
        for (int i = pointers.size() - 1; i > 0 && pointers.get(i).blockNumber > blockNumber; i--) {
            pointers.remove(i).blockManifest.delete();
            changed = true;
        }
        if (changed) {
            // The file is rewritten only when pointers were dropped.
            storePointers();
        }
        getOpenLatestPointer().blockManifest.truncateAfterBlockNumber(blockNumber);
    }

    public synchronized void addBlockRecord(BlockRecord blockRecord) throws IOException {
        getPointerForAdd().blockManifest.addBlockRecord(blockRecord);
    }

    public synchronized void addExistingBlockRecord(BlockRecord blockRecord) throws IOException {
        getPointerForAdd().blockManifest.addExistingBlockRecord(blockRecord);
    }

    public synchronized boolean containsBlock(long blockNumber) throws IOException {
        // False for a block before the first pointer instead of an exception.
        Pointer p = getOpenPointer(blockNumber);
        return p != null && p.blockManifest.containsBlock(blockNumber);
    }

    public synchronized void populateChecksum(MD5 md5) throws IOException {
        for (Pointer p : pointers) {
            p.blockManifest.populateChecksum(md5);
        }
    }

    public synchronized byte[] generateChecksum() throws IOException {
        MD5 md5 = new MD5();
        // Fills one digest with every pointer in list order, so the order of the pointers is part
        // of the checksum.
        populateChecksum(md5);
        return md5.getValue();
    }

    public synchronized void dumpBMF(long timestamp) throws IOException {
        for (Pointer p : pointers) {
            p.blockManifest.dumpBMF(timestamp);
        }
    }

    public synchronized void dumpBMF(String ext) throws IOException {
        for (Pointer p : pointers) {
            p.blockManifest.dumpBMF(ext);
        }
    }

    public synchronized void dumpHeader(Logger log, OutputStream out) throws IOException {
        for (Pointer p : pointers) {
            // A label line before each pointer's header tells which manifest the header lines
            // belong to.
            out.write(("Pointer " + p + "\n").getBytes(StandardCharsets.UTF_8));
            p.blockManifest.dumpHeader(log, out);
        }
    }

    public synchronized BlockRecord getBlockRecordIndex(long blockNum) throws IOException {
        Pointer p = getOpenPointer(blockNum);
        return p != null ? p.blockManifest.getBlockRecordIndex(blockNum) : null;
    }

    public synchronized BlockRecord getBlockRecord(long blockNum) throws IOException {
        Pointer p = getOpenPointer(blockNum);
        return p != null ? p.blockManifest.getBlockRecord(blockNum) : null;
    }

    public synchronized BlockRecord getBlockRecordForRecordNum(long recordNum) throws IOException {
        RecordLocator locator = findRecordNumber(recordNum);
        return locator.pointer.blockManifest.getBlockRecordForRecordNum(locator.recordNumberInPointer);
    }

    public synchronized long getLastBlockNum() throws IOException {
        // Only the latest pointer is asked, since it holds the highest block numbers.
        return getOpenLatestPointer().blockManifest.getLastBlockNum();
    }

    public synchronized long getNextBlockNum() throws IOException {
        return getOpenLatestPointer().blockManifest.getNextBlockNum();
    }

    public synchronized long getNumSlots() {
        long n = 0;
        for (Pointer p : pointers) {
            n += p.blockManifest.getNumSlots();
        }
        return n;
    }

    public synchronized long getNumRecords() {
        long n = 0;
        for (Pointer p : pointers) {
            n += p.blockManifest.getNumRecords();
        }
        return n;
    }

    public synchronized byte[] getSourceBlocks(long startRecordNum, int numRecords) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        long r = startRecordNum;
        // Clamps the count to the records after the start, so asking beyond the end returns fewer
        // bytes, and the int cast is safe because the result is at most numRecords.
        int left = (int) Math.max(0, Math.min(numRecords, getNumRecords() - startRecordNum));
        while (left > 0) {
            RecordLocator locator = findRecordNumber(r);
            IBlockManifest bmf = locator.pointer.blockManifest;
            // Takes what remains in this pointer: with 300 and 200 records, start 280 and count
            // 50, the first pass copies 20 records of the first pointer and the second pass 30
            // from record 0 of the second.
            int n = (int) Math.min(left, bmf.getNumRecords() - locator.recordNumberInPointer);
            out.write(bmf.getSourceBlocks(locator.recordNumberInPointer, n));
            left -= n;
            r += n;
        }
        return out.toByteArray();
    }

    public synchronized long getTotalBackupLength() throws IOException {
        long n = 0;
        for (Pointer p : pointers) {
            n += p.blockManifest.getTotalBackupLength();
        }
        return n;
    }

    public synchronized long getNumberOfNonRemovedRecords() throws IOException {
        long n = 0;
        for (Pointer p : pointers) {
            n += p.blockManifest.getNumberOfNonRemovedRecords();
        }
        return n;
    }

    public synchronized long getNumberOfRecordsToCompact() throws IOException {
        long n = 0;
        for (Pointer p : pointers) {
            n += p.blockManifest.getNumberOfRecordsToCompact();
        }
        return n;
    }

    public synchronized boolean removeBlock(long blockNumber) throws IOException {
        // False for a block before the first pointer.
        Pointer p = getOpenPointer(blockNumber);
        return p != null && p.blockManifest.removeBlock(blockNumber);
    }

    public synchronized boolean removeBlockForRecordNumber(long recordNumber) throws IOException {
        RecordLocator locator = findRecordNumber(recordNumber);
        return locator.pointer.blockManifest.removeBlockForRecordNumber(locator.recordNumberInPointer);
    }

    public synchronized long verify(boolean deep, ProgressControl control) throws IOException {
        long removed = 0;
        for (Pointer p : pointers) {
            // The total of records removed by all pointers.
            removed += p.blockManifest.verify(deep, control);
        }
        return removed;
    }

    public synchronized long getNumRecordsAtEndForLength(long backupDataLength) throws IOException {
        // Only the latest pointer is consulted, so a length that reaches into earlier pointers is
        // not counted past its start.
        return getOpenLatestPointer().blockManifest.getNumRecordsAtEndForLength(backupDataLength);
    }

    public synchronized void markAsKeep(long blockNumber, byte keepState) throws IOException {
        Pointer p = getOpenPointer(blockNumber);
        // A block before the first pointer is ignored without notice.
        if (p != null) {
            p.blockManifest.markAsKeep(blockNumber, keepState);
        }
    }

    public synchronized long removeReductionBlocks(byte keepState, ProgressControl control) throws IOException {
        long removed = 0;
        for (Pointer p : pointers) {
            removed += p.blockManifest.removeReductionBlocks(keepState, control);
        }
        return removed;
    }

    public synchronized void writeBlockRecordForRecordNumber(BlockRecord blockRecord, long recordNum)
            throws IOException {
        RecordLocator locator = findRecordNumber(recordNum);
        locator.pointer.blockManifest.writeBlockRecordForRecordNumber(blockRecord, locator.recordNumberInPointer);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + manifestPath + ", #pointers=" + pointers.size() + "]";
    }

    /**
     * One of the manifests: where it lives, its first block number and the manifest itself.
     */
    protected final class Pointer {
        /**
         * The folder given to the subclass's newPointer, written back as it stands into the
         * pointers file.
         */
        final String path;
        /**
         * First block number of this pointer; its blocks run up to the next pointer's first block
         * number.
         */
        final long blockNumber;
        final T blockManifest;

        public Pointer(String path, long blockNumber, T blockManifest) {
            this.path = path;
            this.blockNumber = blockNumber;
            this.blockManifest = blockManifest;
        }

        @Override
        public String toString() {
            return "Pointer[" + blockNumber + ", " + path + "]";
        }
    }

    /**
     * Where an overall record number is: its pointer and its record number there.
     */
    protected final class RecordLocator {
        final Pointer pointer;
        /**
         * Zero based within the pointer's manifest, less than that manifest's record count.
         */
        final long recordNumberInPointer;

        RecordLocator(Pointer pointer, long recordNumberInPointer) {
            this.pointer = pointer;
            this.recordNumberInPointer = recordNumberInPointer;
        }
    }
}
