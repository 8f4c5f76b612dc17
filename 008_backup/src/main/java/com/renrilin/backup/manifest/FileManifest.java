package com.renrilin.backup.manifest;

import com.renrilin.bplusj.BplusTreeIndexFile;
import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.CompressionIOException;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.io.DataFile;
import com.renrilin.io.FileLockException;
import com.renrilin.io.IDataFile;
import com.renrilin.io.IOIterator;
import com.renrilin.io.ProgressControl;
import com.renrilin.io.path.FileId;
import com.renrilin.os.file.FileStat;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.SizedMap;
import com.renrilin.utils.Stopwatch;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Reads and writes an FMF (file manifest file). Entries are added via
 * {@link #saveSecureBackupFileVersionAndFileHistory(SecureFileVersion, FileHistory)} and
 * {@link #saveSecureBackupFileVersionForTesting(SecureFileVersion)}; index changes are committed via {@link #commit()}.
 * <p>
 * Only the encrypted path is saved to the FMF file. File histories are stored in a separate history data file (HDF)
 * and the entry counts in a stats file (path + "s").
 * <p>
 * Two index files give quick access to the manifest data:
 * <ol>
 * <li>FileId index (path + "x")</li>
 * <li>Parent/child map (path + "p")</li>
 * </ol>
 * <p>
 * Removing an entry only marks it as removed; the entry itself stays in the file until the FMF gets compacted, which
 * rewrites the indexes as well.
 */
public class FileManifest extends DataFile
{
    private static final Logger log = Logger.getLogger(FileManifest.class.getName());

    /**
     * A parent/child key is the 16-byte parent id followed by the 16-byte child id.
     * openParentChildIndex treats any first key of another length as a corrupt index.
     */
    private static final int PARENT_CHILD_INDEX_KEY_LEN = 32;
    private static final int FILE_ID_SIZE = 16;
    private static final int PARENT_FILE_ID_SIZE = FILE_ID_SIZE;
    private static final int TYPE_SIZE = 1;
    private static final int VERSION_SIZE = 41;
    private static final int FH_DATA_POS_SIZE = 8;
    private static final int FH_DATA_LEN_SIZE = 4;
    private static final int PATH_LEN_SIZE = 2;
    /**
     * Fixed entry size is 16 + 16 + 1 + 41 + 8 + 4 + 2 = 88 bytes. An entry with a 100-byte
     * encrypted path takes 188 bytes, so the next entry starts at position + 188.
     */
    public static final int FIXED_PORTION_SIZE = FILE_ID_SIZE + PARENT_FILE_ID_SIZE + TYPE_SIZE + VERSION_SIZE
            + FH_DATA_POS_SIZE + FH_DATA_LEN_SIZE + PATH_LEN_SIZE;

    // For each entry: the offsets of the fields within the entry (fixed portion followed by the variable path)
    private static final int FILE_ID_POS = 0;
    /**
     * The resulting offsets are 16, 32, 33, 74, 82, 86 and 88. writeEntry writes the fields and
     * FixedPortion reads them in this same order, so all three must change together.
     */
    private static final int PARENT_FILE_ID_POS = FILE_ID_POS + FILE_ID_SIZE; // FIXED
    private static final int TYPE_POS = PARENT_FILE_ID_POS + PARENT_FILE_ID_SIZE; // FIXED
    private static final int LATEST_VERSION_POS = TYPE_POS + TYPE_SIZE; // FIXED
    public static final int FH_DATA_POS_POS = LATEST_VERSION_POS + VERSION_SIZE; // FIXED
    private static final int FH_DATA_LEN_POS = FH_DATA_POS_POS + FH_DATA_POS_SIZE; // FIXED
    public static final int PATH_LEN_POS = FH_DATA_LEN_POS + FH_DATA_LEN_SIZE; // FIXED
    public static final int PATH_POS = PATH_LEN_POS + PATH_LEN_SIZE; // VARIABLE

    private static final String CSV_EXT = ".csv";
    public static final String INDEX_EXT = "x";
    public static final String PARENT_CHILD_EXT = "p";
    public static final String STATS_EXT = "s";
    private static final String TMP_COMPACT_EXT = ".compacttmp";
    private static final String SAVE_COMPACT_EXT = ".compactsave";

    private static final int NO_FILE_HISTORY_POS = -1;

    /**
     * This is the child half of each parent's marker key in the parent/child index.
     */
    private static final FileId FIRST_FILE_ID = new FileId(new byte[] { -128, -128, -128, -128, -128, -128, -128, -128,
                                                                      -128, -128, -128, -128, -128, -128, -128, -128 });

    private final FMFStatsFile statsFile;

    /** File History Data File */
    private final DataFile historyDataFile;

    /** <FileId, position> */
    private final BplusTreeIndexFile fileIdIndex;

    /** <parentFileId + fileId, 0> */
    private final BplusTreeIndexFile parentChildIndex;

    /**
     * Set whenever the indexes are cleared or found missing. The rebuild is deferred to the next
     * index access.
     */
    private boolean reindex;

    private long lastCommitTs;

    private IFileManifestHandler handler;

    private boolean indexesDisabled;

    /**
     * Reused for every write under the manifest lock, and grown when an entry needs more room.
     */
    private ByteBuffer writeBuf = ByteBuffer.allocate(2136);
    private ByteBuffer fixedBuf = ByteBuffer.allocate(FIXED_PORTION_SIZE);

    public FileManifest(String path, String historyPath) throws FileNotFoundException, IOException
    {
        super(path);
        statsFile = new FMFStatsFile(path + STATS_EXT);
        historyDataFile = new DataFile(historyPath);
        fileIdIndex = new BplusTreeIndexFile(path + INDEX_EXT, FILE_ID_SIZE);
        parentChildIndex = new BplusTreeIndexFile(path + PARENT_CHILD_EXT, FILE_ID_SIZE + PARENT_FILE_ID_SIZE);
    }

    public void setModifiedHandler(IFileManifestHandler handler)
    {
        this.handler = handler;
    }

    /**
     * Open the file and possibly do things like build stats and indexes.
     * 
     * @throws IOException
     * @throws FileNotFoundException
     * @throws FileLockException
     */
    @Override
    public final synchronized FileManifest open() throws FileNotFoundException, FileLockException, IOException
    {
        // Calling open on an open manifest does nothing. The data file opens first, and stats come
        // last because they depend on the data size.
        if (!isOpen()) {
            super.open();
            statsFile.open();
            historyDataFile.open();
            openFileIdIndex();
            openParentChildIndex();
            initStats(false);
        }

        return this;
    }

    /**
     * With clear, the stored counts are reset before deciding. Any data present then forces a
     * recalculation.
     */
    final synchronized void initStats(boolean clear) throws IOException
    {
        if (clear) {
            statsFile.setStats(0, 0);
        }
        if (getDataSize() > 0) {
            FMFStats fmfStats = statsFile.getStats();
            // Stored stats with a zero count are recalculated by walking every entry.
            if (!(fmfStats.numSavedFiles > 0 && fmfStats.numEntries > 0)) {
                calcStats();
            }
        }
    }

    private final void openFileIdIndex() throws IOException
    {
        // Open the File ID index. If there is an exception opening it, then just remove the index.
        try {
            // A failure to open the index clears both indexes instead of failing open().
            fileIdIndex.open();
        } catch (Exception e) {
            log.warning("Exception while opening FMF.FileId index! Clearing indexes..." + this + ", " + e);
            clearIndexes();
        }

        // First checks on indexes...
        if (length() == 0 && fileIdIndex.firstKey() != null) {
            log.info("File is empty but the FMF.FileId index has a key! Clearing indexes..." + this);
            clearIndexes();
        } else if (length() > 0 && fileIdIndex.firstKey() == null) {
            log.finer("File has length but no FMF.FileId first key, re-build indexes! " + this);
            reindex = true;
        }
    }

    private final void openParentChildIndex() throws IOException
    {
        // Open the Parent-Child index. If there is an exception opening it, then just remove the index.
        try {
            parentChildIndex.open();

            ByteArray firstKey = parentChildIndex.firstKey();
            if (firstKey != null) {
                if (firstKey.length() != PARENT_CHILD_INDEX_KEY_LEN) {
                    throw new Exception("Corrupt parent/child map!");
                }
            }

        } catch (Exception e) {
            log.warning("Exception while opening FMF.Parent-Child index! Clearing indexes..." + this + ", " + e);
            clearIndexes();
        }

        // First checks on indexes...
        if (length() == 0 && parentChildIndex.firstKey() != null) {
            log.info("File is empty but the FMF.Parent-Child index has a key! Clearing indexes..." + this);
            clearIndexes();
        } else if (length() > 0 && parentChildIndex.firstKey() == null) {
            log.finer("File has length but no FMF.Parent-Child first key, re-build indexes! " + this);
            reindex = true;
        }
    }

    @Override
    protected final void cleanup()
    {
        super.cleanup();
        historyDataFile.close();
        fileIdIndex.close();
        parentChildIndex.close();
        statsFile.close();
    }

    @Override
    public synchronized void truncate(long size) throws IOException
    {
        // Indexes are cleared and the stats recalculated for whatever data remains.
        super.truncate(size);
        clearIndexes();
        initStats(true);
    }

    @Override
    public final synchronized void clear() throws IOException
    {
        super.clear();
        historyDataFile.clear();

        // Inform the handler...
        if (handler != null) {
            handler.fileManifestCleared();
        }
    }

    private void corrupted()
    {
        // Inform the handler...
        if (handler != null) {
            handler.fileManifestCorrupted();
        }
    }

    @Override
    public final boolean delete()
    {
        // All four files are deleted even if one deletion fails, and the result is true only if
        // all succeeded.
        boolean f = super.delete();
        boolean h = historyDataFile.delete();
        boolean i = deleteIndexes();
        boolean s = statsFile.delete();
        return f && h && i && s;
    }

    @Override
    public long length()
    {
        // This includes the HDF, which the empty checks when opening the indexes depend on.
        return super.length() + historyDataFile.length();
    }

    /**
     * Commit any uncommited changes to the indexes.
     */
    public final synchronized void commit()
    {
        // Commit failures are logged, not thrown, and the second index is committed even if the
        // first fails.
        try {
            fileIdIndex.commit();
        } catch (IOException e) {
            FileManifestRuntimeException d = new FileManifestRuntimeException(
                    "Exception committing FileIdIndex " + e + ", " + this, e);
            log.log(Level.WARNING, d.getMessage(), d);
        }

        try {
            parentChildIndex.commit();
        } catch (IOException e) {
            FileManifestRuntimeException d = new FileManifestRuntimeException("Exception committing ParentChildIndex "
                    + e + ", " + this, e);
            log.log(Level.WARNING, d.getMessage(), d);
        }
    }

    /**
     * Clear the file's indexes. If the indexes are cleared, they will need to be rebuilt so that they can be used in the
     * future. See {@link #buildIndexes()}.
     */
    public final synchronized void clearIndexes() throws IOException
    {
        // Indexes are emptied now and rebuilt lazily on the next index access.
        reindex = true;
        fileIdIndex.clear();
        parentChildIndex.clear();
    }

    private final boolean deleteIndexes()
    {
        return fileIdIndex.delete() & parentChildIndex.delete();
    }

    /**
     * Disable indexing. This forces indexes to clear and prevents automatic rebuilding of the indexes during this FMFs
     * lifecycle. Note this method will clear the indexes.
     */
    public final synchronized void disableIndexes() throws IOException
    {
        // While disabled, getPosition returns -1. contains is then false, getEntry is null and
        // saves always append.
        clearIndexes();
        indexesDisabled = true;
    }

    /**
     * Enable indexing. This allows the file to automatically rebuild its indexes if the underlying data has changed.
     * Note this method will clear the indexes so that they get rebuilt the next time the indexes are accessed.
     */
    public final synchronized void enableIndexes() throws IOException
    {
        // Clearing marks the indexes for rebuild on their next use.
        clearIndexes();
        indexesDisabled = false;
    }

    /**
     * Save the SecureFileVersion without a file history. Only used for testing.
     * 
     * @param svf
     * @throws IOException
     */
    public final synchronized void saveSecureBackupFileVersionForTesting(SecureFileVersion svf) throws IOException
    {
        saveSecureBackupFileVersionAndFileHistory(svf, null);
    }

    /**
     * Save the file version. An existing entry for the same file is overwritten in place; otherwise a new entry is
     * appended. If a file history is given it is written to the HDF and the entry's history pointer is updated.
     * 
     * @param svf the SecureFileVersion entry.
     * @param fileHistory the backup file history for this SecureFileVersion (or null).
     * @throws IOException
     */
    public final synchronized void saveSecureBackupFileVersionAndFileHistory(SecureFileVersion svf,
            FileHistory fileHistory) throws IOException
    {
        boolean newFile = false;
        // An existing entry is overwritten in place. With indexes disabled, getEntryFromExisting
        // finds nothing and every save appends.
        FileManifestEntry entry = getEntryFromExisting(svf);
        if (entry == null) {
            newFile = true;
            // New entries always go at the current end of the data.
            long position = getDataSize();
            entry = newFileManifestEntry(position, svf);
        }

        writeEntry(entry, newFile, fileHistory);
    }

    /**
     * This method should be called when creating new FMFs for pruning. It will save an entry which gets marked as
     * removed.
     * 
     * @throws IOException
     */
    public final synchronized void saveRemovedEntry() throws IOException
    {
        // The appended placeholder is never indexed and counts only toward numEntries.
        SecureBackupFile sbf = SecureBackupFile.newRemovedSecureBackupFile();
        long now = System.currentTimeMillis();
        Version version = new Version(now, 0, 0, null, (byte) 0);
        version.deleted(now);
        SecureFileVersion sfv = new SecureFileVersion(sbf, version);

        long position = getDataSize();
        FileManifestEntry entry = newFileManifestEntry(position, sfv);

        writeEntry(entry, false, null);
        statsFile.adjustStats(0, 1);
    }

    /**
     * Save the secure file version. Create a new entry if necessary and append the specified version data.
     * 
     * @param svf
     * @param versionData
     * @return true if a new entry was created; false otherwise.
     * @throws IOException
     */
    public final synchronized boolean saveSecureBackupFileVersionData(SecureFileVersion svf, VersionData versionData)
            throws IOException
    {
        FileHistory fileHistory = null;

        FileHistoryPointer prevPointer = getFileHistoryPointer(svf.getFileId());
        FileManifestEntry entry = getEntryFromExisting(svf);
        boolean newFile;
        if (entry != null) {
            newFile = false;
            fileHistory = getFileHistory(entry.getFileHistoryPointer());
        } else {
            newFile = true;
            long position = getDataSize();
            entry = newFileManifestEntry(position, svf);
            // An entry dropped for a path length change keeps its earlier versions.
            if (prevPointer != null && prevPointer.hasHistory() && !contains(svf.getFileId())) {
                fileHistory = getFileHistory(prevPointer);
            }
        }

        if (fileHistory == null) {
            fileHistory = new FileHistory(svf.getFileId());
        }

        // A null versionData records a deletion of the file.
        if (versionData == null) {

            Version version = svf.getVersion();
            assert version.isDeleted();

            // The last version's handler is kept. The value 4 is used only for a file with no
            // prior versions.
            short handlerId = 4;
            VersionData last = fileHistory.getLastVersionData();
            if (last != null) {
                // Keep the handler of the last version...
                handlerId = last.getHandlerId();
            }

            versionData = fileHistory.addDeletedVersionData(version, handlerId);
        } else {
            fileHistory.addVersionData(versionData);
        }

        // The record's version and the history's last version must encode the same bytes.
        assert ByteArray.equals(svf.getVersion().toVersionBytes(), versionData.toVersionBytes());

        writeEntry(entry, newFile, fileHistory);
        return newFile;
    }

    /**
     * Update the meta data for a file.
     * 
     * @param fileId
     * @param metadataBlockNumber
     * @param sourceLastModified
     * @throws IOException
     */
    public final synchronized void updateMetadata(FileId fileId, long metadataBlockNumber, long sourceLastModified)
            throws IOException
    {
        // This does nothing if the id has no entry or its history has no versions.
        FileManifestEntry entry = getEntry(fileId);
        if (entry != null) {

            // Load the file history...
            FileHistory fileHistory = getFileHistory(entry.getFileHistoryPointer());

            // Update the last version of the history and the version in the record...
            VersionData versionData = fileHistory.getLastVersionData();
            if (versionData != null) {

                // Update the meta data...
                versionData.setMetadataBlockNumber(metadataBlockNumber);
                versionData.setSourceLastModified(sourceLastModified);
                // The record's version is kept in step with the history's last version.
                entry.secureFileVersion.getVersion().setSourceLastModified(sourceLastModified);

                // Save it now...
                writeEntry(entry, false, fileHistory);
            }

        }

    }

    /**
     * Get the existing FileManifestRecord entry from this manifest data file. If there is an
     * {@link CorruptFileManifestException} then return null. This is OK since some of the calling methods require null
     * if the manifest is corrupted.
     * 
     * @param svf
     * @return The entry or null if a {@link CorruptFileManifestException} was thrown.
     * @throws IOException I/O exceptions are not handled in order to indicate that the data is actually corrupt (and we
     *         got an EOF or something).
     */
    private final FileManifestEntry getEntryFromExisting(SecureFileVersion svf) throws IOException
    {
        try {
            SecureBackupFile backupFile = svf.getBackupFile();
            FileId fileId = backupFile.getFileId();

            FileManifestEntry existingEntry = getEntry(fileId);
            if (existingEntry != null) {
                FileId foundFileId = existingEntry.getFileId();
                if (!fileId.equals(foundFileId)) {
                    clearIndexes();
                    throw new IOException(
                            "Unexpected fileId found when writing an existing backup file!  Indexes cleared! - svf="
                                    + svf + ", existingEntry=" + existingEntry + ", " + this);
                }

                // The entry can only be overwritten in place if the encrypted path length is unchanged.
                short existingPathLen = existingEntry.getPathLen();
                // An in-place overwrite needs the same path length, because the next entry starts
                // right after this one's path.
                short newPathLen = (short) backupFile.getEncPathBytes().length;
                if (existingPathLen != newPathLen) {
                    // Remove it from the manifest so that it gets written as a new entry.
                    log.warning("New path bytes length is different than existing!  Removing FMF entry and adding a new one "
                            + svf + ", " + this);
                    // The old record is only marked removed and stays in the file. Returning null
                    // makes the caller append a fresh entry at the end.
                    removeSecureBackupFile(fileId);
                    commit();
                    existingEntry = null;
                } else {
                    // The new version replaces the old one, but the existing position and history
                    // pointer are kept. The record is then rewritten in place and the history slot
                    // can be reused.
                    existingEntry.secureFileVersion = svf;
                }
            }

            // Return an entry if we have found it. This is just a little easier for the callers instead of having them
            // do a get().
            return existingEntry;

        } catch (CorruptFileManifestException e) {
            // If it was corrupted, we don't care since we are about to overwrite it...
            // The exception has already been handled...
            log.warning("Existing entry was corrupted, returning null. " + e + ", " + svf + ", " + this);
            // The caller then appends a new entry, and the corrupt record stays in the file.
            return null;
        }
    }

    /**
     * Write the entry to the FMF.
     * 
     * @param entry the information to save.
     * @param newFile add a new entry to the indexes if true. Do not update the indexes if replacing, i.e. the fileIds
     *        are exactly the same.
     * @param fileHistory the history to save to the HDF. Null if not changing.
     * @throws IOException
     */
    private final void writeEntry(FileManifestEntry entry, boolean newFile, FileHistory fileHistory) throws IOException
    {
        SecureBackupFile backupFile = entry.secureFileVersion.getBackupFile();
        Version version = entry.secureFileVersion.getVersion();
        FileId fileId = backupFile.getFileId();
        FileHistoryPointer fhPointer = entry.fileHistoryPointer;

        // If there is data to write to the HDF, then write it and get the new pointer...
        if (fileHistory != null) {
            // Sanity, make sure the version time stamp matches that of the fileHistory we are about to save...
            Version fhLastVersion = fileHistory.getLastVersionData();
            // The entry's version must have the same timestamp as the last version in the history
            // being saved. Otherwise nothing is written to either file.
            if (version == null || fhLastVersion == null || version.getTimestamp() != fhLastVersion.getTimestamp()) {
                throw new FileManifestRuntimeException(
                        "FMF-ERROR: Inconsistent last Versions! Skipping save...entry=" + entry + ", fhLastVersion="
                                + fhLastVersion);
            }
            fhPointer = saveFileHistory(fileId, fileHistory, fhPointer);
        }

        // Now for sanity...
        if (version.getTimestamp() < ValidFields.MIN_BACKUP_TIMESTAMP
                || version.getTimestamp() > ValidFields.MAX_TIMESTAMP) {
            throw new FileManifestRuntimeException("FMF-ERROR: writeEntry(): INVALID version's backup timestamp! "
                    + entry + "," + this);
        }

        byte[] encryptedBytes = backupFile.getEncPathBytes();
        // The encrypted path length is stored as a short, so a longer path cannot be represented.
        if (encryptedBytes.length > Short.MAX_VALUE) {
            throw new FileManifestRuntimeException("FMF-ERROR: writeEntry(): ENC PATHLEN TOO LONG! encryptedBytes.length="
                    + encryptedBytes.length + ", " + entry + "," + this);
        }
        short pathLen = (short) encryptedBytes.length;

        writeBuf.clear();

        // The entry is the fixed portion followed by the encrypted path...
        int lenNeeded = FIXED_PORTION_SIZE + pathLen;
        // writeBuf grows to fit the largest entry seen so far and is never shrunk.
        if (lenNeeded > writeBuf.capacity()) {
            // Increase capacity if needed...
            writeBuf = ByteBuffer.allocate(lenNeeded);
        }

        FileId parentFileId = backupFile.getParentFileId();
        // Only a removed entry may have its file id equal to its parent id. getSecureComparePath
        // rejects that case for live entries.
        assert entry.isRemoved() || !fileId.equals(parentFileId);

        writeBuf.put(fileId.array());
        writeBuf.put(parentFileId.array());
        writeBuf.put(backupFile.getFileType());
        version.toVersionBytes(writeBuf);
        writeBuf.putLong(fhPointer.getFhPosition());
        writeBuf.putInt(fhPointer.getFhLength()); // so we can quickly read the FH buffer from the HDF
        writeBuf.putShort(pathLen);
        writeBuf.put(encryptedBytes);
        writeBuf.flip(); // ready for writing
        // Writes at entry.position. For an existing entry this overwrites the record in place,
        // which is only correct because getEntryFromExisting guarantees the path length is
        // unchanged.
        super.write(writeBuf, entry.position);

        // Add up the size of the new record...
        if (newFile) {
            // Only new entries update stats and indexes. An in-place rewrite keeps the same file
            // id, position and index keys.
            statsFile.adjustStats(1, 1);

            if (!indexesDisabled) {
                // Make sure the indexes are built first...
                buildIndexes();

                // Index changes are committed at most once every 2 seconds. Changes in between
                // stay uncommitted until a later commit or commit().
                boolean commit = shouldCommit();

                // Save it in the File ID index...
                fileIdIndex.set(backupFile.getFileId(), entry.position, commit);

                // Save it in the parent/child file ID index map...
                addParentChildIndex(backupFile.getFileId(), backupFile.getParentFileId(), commit);
            }

        }
    }

    private FileManifestEntry newFileManifestEntry(long position, SecureFileVersion sfv)
    {
        return new FileManifestEntry(position, sfv, new FileHistoryPointer(sfv.getFileId()));
    }

    /**
     * lastCommitTs starts at 0, so the first call always returns true.
     */
    private final boolean shouldCommit()
    {
        long now = System.currentTimeMillis();
        long interval = now - lastCommitTs;
        if (interval > 2000) {
            lastCommitTs = now;
            return true;
        }
        return false;
    }

    /**
     * Get the position of this fileId within this manifest.
     * 
     * @param fileId
     * @return the position of the entry or -1 if the entry does not exist.
     * @throws IOException
     */
    public final synchronized long getPosition(FileId fileId) throws IOException
    {
        // Make sure the indexes are built...
        if (!indexesDisabled) {
            buildIndexes();

            // Get the position from the fileId index...
            return fileIdIndex.getPosition(fileId);
        }
        return -1;
    }

    /**
     * Remove this backup file from the manifest. Returns true if this fileId existed in the manifest and false if it did
     * not.
     * 
     * @param fileId
     * @return true if the file was removed from the manifest; false otherwise.
     * @throws IOException
     */
    public final synchronized boolean removeSecureBackupFile(FileId fileId) throws IOException
    {
        boolean removed = false;
        // getPosition returns -1 while indexes are disabled, so nothing can be removed then.
        long position = getPosition(fileId);
        if (position > -1) {

            ByteBuffer fixedBuf = getFixedByteBufferAtPosition(position);

            // Sanity!
            FileId foundFileId = new FileId(MD5Value.getMD5Bytes(fixedBuf));
            // The two reads step through the buffer in layout order: file id, then parent id.
            if (fileId.equals(foundFileId)) {
                FileId parentFileId = new FileId(MD5Value.getMD5Bytes(fixedBuf));
                buildIndexes();

                // Remove its child entry...
                parentChildIndex.removeKey(new ByteArray(parentFileId, fileId));

                // Remove its fileId entry...
                fileIdIndex.removeKey(fileId);

                // Remove the entry itself...
                remove(fixedBuf, position);

                removed = true;
                // The record still occupies the file, so only the saved-file count drops.
                statsFile.adjustStats(-1, 0);

            } else {
                FileManifestRuntimeException e = new FileManifestRuntimeException(
                        "Unexpected fileId found when removing a backup file! - fileId=" + fileId + ", position="
                                + position + ", foundFileId=" + foundFileId + ", " + this);
                log.log(Level.WARNING, "Exception removing backupFile! " + e, e);
            }
        }
        return removed;
    }

    /**
     * Marks an entry removed by rewriting only its fixed portion. The path bytes stay, so the
     * entry keeps its length and walks still step over it. The space is reclaimed only by
     * compact().
     */
    private void remove(ByteBuffer fixedBuf, long position) throws IOException
    {
        // Reset the file id...
        fixedBuf.position(FILE_ID_POS);
        // This relies on the buffer being positioned at the start of the entry's fixed portion.
        fixedBuf.put(IBackupFile.REMOVED_FILE_ID.array());

        // Reset the file history pointer so that we can repair properly if needed...
        fixedBuf.position(FH_DATA_POS_POS);
        fixedBuf.putLong(-1);
        fixedBuf.position(FH_DATA_LEN_POS);
        fixedBuf.putInt(0);

        // Rewrite the fixed bytes so the entry gets removed...
        fixedBuf.rewind();
        super.write(fixedBuf, position);
    }

    /**
     * Does this manifest contain a backup file with the given id?
     * 
     * @param fileId the unique file id in question
     * @return true if the fileId is in this manifest; false otherwise.
     * @throws IOException
     */
    public final synchronized boolean contains(FileId fileId) throws IOException
    {
        long position = getPosition(fileId);
        return position > -1;
    }

    /**
     * Get the SecureFileVersion for the specified fileId.
     * 
     * @param fileId the unique file id in question
     * @return the secure file associated to the given ID or null if no file exists for that ID in this manifest or the
     *         manifest is corrupted.
     * @throws IOException
     */
    public final synchronized SecureFileVersion getSecureBackupFileVersion(FileId fileId) throws IOException
    {
        long position = getPosition(fileId);
        if (position > -1) {
            FileManifestEntry entry = getEntryAtPosition(position);
            SecureFileVersion sfv = entry.secureFileVersion;
            // The index pointed at a different file's record. Clearing forces a rebuild and the
            // caller gets null.
            if (!sfv.getFileId().equals(fileId)) {
                clearIndexes();
                FileManifestRuntimeException d = new FileManifestRuntimeException(
                        "File Ids DO NOT MATCH, clearing indexes! requested=" + fileId + ", found= " + sfv + ", "
                                + this);
                log.log(Level.WARNING, d.getMessage(), d);
                return null;
            }
            return sfv;
        }
        return null;
    }

    /**
     * Get the children of the specified parent. If the manifest is corrupted a null list will be returned along with
     * triggering the indexes to be rebuilt.
     * 
     * @param fileId the parent file id
     * @return the child SecureFileVersion objects that are saved in this manifest for the given parent ID or null if no
     *         children or the manifest is corrupted.
     * @throws IOException
     */
    public final synchronized List<SecureFileVersion> getChildren(FileId fileId) throws IOException
    {
        Collection<FileId> childIds = getChildrenFileIds(fileId);
        // An empty child list is also returned as null.
        if (childIds != null && childIds.size() > 0) {
            ArrayList<SecureFileVersion> children = new ArrayList<SecureFileVersion>(childIds.size());
            for (FileId childId : childIds) {
                // At this point a null child SecureFileVersion indicates that there was a corruption which has been
                // logged as well as the indexes being cleared so we can ignore the null return here for the child
                // SecureFileVersion.
                SecureFileVersion child = getSecureBackupFileVersion(childId);
                if (child != null) {
                    children.add(child);
                }
            }
            return children;
        }
        return null;
    }

    /**
     * Get the children of the specified parent. This does not retrieve any of the encrypted paths, etc. If more data is
     * needed then the caller should retrieve it via
     * {@link #getSecureBackupFileVersion(FileId)}.
     * 
     * @param parentFileId
     * @return the file ids that are children of the specified parent ID or null if the parent has no entry in the
     *         parent/child index.
     * @throws IOException
     */
    public final synchronized List<FileId> getChildrenFileIds(FileId parentFileId) throws IOException
    {
        buildIndexes();
        // The walk starts from the marker key and reads following keys while they begin with the
        // parent id. This relies on the marker sorting before every real child key of the same
        // parent.
        ByteArray key = new ByteArray(parentFileId, FIRST_FILE_ID);
        if (parentChildIndex.containsKey(key)) {
            List<FileId> children = new ArrayList<FileId>();
            while ((key = parentChildIndex.nextKey(key)) != null && key.startsWith(parentFileId)) {
                // The child id is the second 16 bytes of the 32-byte key.
                FileId childFileId = new FileId(key.subArray(FILE_ID_SIZE, PARENT_FILE_ID_SIZE));
                children.add(childFileId);
            }
            return children;
        }
        // removeSecureBackupFile never deletes the marker. A parent whose children were all
        // removed therefore returns an empty list, while a parent never indexed returns null.
        return null;
    }

    /**
     * Get the SecureCompare path for the backup file. This will recursively look up all of the parent's paths until the
     * root node has been reached. The secure compare paths look like "/rootid/someid/myid".
     * 
     * @param backupFile
     * @return the secure compare path for the backup file.
     * @throws IOException
     * @throws InvalidFileIdException if a file id matches its parent file id.
     */
    public final synchronized String getSecureComparePath(SecureBackupFile backupFile) throws InvalidFileIdException,
                                                                                      IOException
    {
        return getSecureComparePath(backupFile, null, null);
    }

    /**
     * Get the SecureCompare path for the backup file. This will recursively look up all of the parent's paths until the
     * root node has been reached. The secure compare paths look like "/rootid/someid/myid".
     * 
     * @param backupFile
     * @param restoreCscCache optional cache of parent paths by file id (or null).
     * @param restoreFileIdStack optional list that receives the visited parent file ids (or null).
     * @return the secure compare path for the backup file.
     * @throws IOException
     * @throws InvalidFileIdException if a file id matches its parent file id.
     */
    public final synchronized String getSecureComparePath(SecureBackupFile backupFile,
            SizedMap<FileId, String> restoreCscCache, List<FileId> restoreFileIdStack) throws InvalidFileIdException,
                                                                                      IOException
    {
        // Make sure the indexes are built...
        buildIndexes();
        // The stack is reset so it holds only this lookup's ancestors.
        if (restoreFileIdStack != null) {
            restoreFileIdStack.clear();
        }
        FileId fileId = backupFile.getFileId();
        FileId parentFileId = backupFile.getParentFileId();
        String parentPath = getSecureComparePath(parentFileId, backupFile.getFileType(), restoreCscCache,
                restoreFileIdStack);
        String comparePath = parentPath + fileId;
        // Directories get a trailing slash.
        if (backupFile.isDirectory()) {
            comparePath += "/";
        }
        return comparePath;
    }

    /**
     * Builds the path from the root down, one "id/" per ancestor with an entry. The root
     * contributes "". For a file F whose directory D sits directly under the root, the public
     * overload yields D + "/" + F.
     */
    private String getSecureComparePath(FileId fileId, byte fileType, SizedMap<FileId, String> restoreCscCache,
            List<FileId> restoreFileIdStack) throws InvalidFileIdException, IOException
    {
        // The stack receives the nearest parent first, then each ancestor upward, ending with the
        // root or the first id without an entry.
        if (restoreFileIdStack != null) {
            restoreFileIdStack.add(fileId);
        }

        // Skip the root since it is special. Return the empty path...
        String comparePath = "";
        // Recursion stops at the root. It also stops at any id without an index entry, whose path
        // then starts with that id.
        if (!FileId.ROOT_ID.equals(fileId)) {

            // The cache maps an id to the path of its parent. A hit skips the rest of the upward
            // walk.
            String parentPath = (restoreCscCache != null) ? restoreCscCache.get(fileId) : null;
            if (parentPath == null) {
                FileId parentFileId = getParentFileId(fileId);
                if (parentFileId != null) {

                    // Make sure the file was not its own parent!
                    if (fileId.equals(parentFileId)) {
                        // Only a direct self-parent is detected here.
                        throw new InvalidFileIdException("File id matches parent file id! fileId=" + fileId
                                + ", parentFileId=" + parentFileId + ", fileType=" + fileType);
                    }

                    byte parentType = (fileType != 3 && fileType != 2 ? (byte) 1 : (byte) 0);
                    parentPath = getSecureComparePath(parentFileId, parentType, restoreCscCache, restoreFileIdStack);
                    // Cache it if enabled...
                    if (restoreCscCache != null) {
                        if (fileType == 1) {
                            restoreCscCache.put(fileId, parentPath);
                        }
                    }
                } else {
                    parentPath = "";
                }

            }
            comparePath = parentPath + fileId + "/";
        }
        return comparePath;
    }

    /**
     * Returns null if the id has no index entry or the record there belongs to another id.
     */
    private final FileId getParentFileId(FileId fileId) throws IOException
    {
        FileId parentFileId = null;

        // Read the parent fileId from the entry found via the fileId index...
        long position = getPosition(fileId);
        if (position > -1) {
            ByteBuffer fixedBuf = getFixedByteBufferAtPosition(position);
            // Sanity!
            FileId tmpFileId = new FileId(MD5Value.getMD5Bytes(fixedBuf));
            if (tmpFileId.equals(fileId)) {
                parentFileId = new FileId(MD5Value.getMD5Bytes(fixedBuf));
            } else {
                log.warning("getParentFileId(): FileId does not match! fileId=" + fileId + ", tmpFileId=" + tmpFileId);
            }
        }

        return parentFileId;
    }

    /**
     * Get the entry for the specified FileId.
     * 
     * @param fileId
     * @return the record or null if it was not found.
     * @throws IOException
     */
    public final synchronized FileManifestEntry getEntry(FileId fileId) throws IOException
    {
        FileManifestEntry entry = null;

        long position = getPosition(fileId);
        if (position > -1) {
            entry = getEntryAtPosition(position);
        }
        return entry;
    }

    private final FileManifestEntry getEntryAtPosition(long position) throws IOException
    {
        FixedPortion fixedPortion = getFixedPortionOfBackupFileAtPosition(position);
        short pathLen = fixedPortion.encPathLen;
        byte[] encPathBytes = new byte[pathLen];
        // A zero path length skips the read and yields an empty array.
        if (pathLen > 0) {
            super.get(encPathBytes, position + FIXED_PORTION_SIZE);
        }
        SecureBackupFile bf = new SecureBackupFile(fixedPortion.fileId, fixedPortion.parentFileId,
                fixedPortion.fileType, encPathBytes);
        SecureFileVersion fv = new SecureFileVersion(bf, fixedPortion.version);
        FileHistoryPointer pointer = new FileHistoryPointer(fixedPortion.fileId, fixedPortion.fhPosition,
                fixedPortion.fhLength);
        return new FileManifestEntry(position, fv, pointer);
    }

    /**
     * A validation failure notifies the handler before the exception propagates.
     */
    private final FixedPortion getFixedPortionOfBackupFileAtPosition(long position) throws CorruptFileManifestException,
                                                                                   IOException
    {
        ByteBuffer buffer = getFixedByteBufferAtPosition(position);
        FixedPortion fixedPortion = new FixedPortion(position, buffer);
        try {
            validateFixedPortion(fixedPortion, false);
        } catch (CorruptFileManifestException e) {
            corrupted();
            throw e;
        }
        return fixedPortion;
    }

    /**
     * Returns the shared fixedBuf, which the next call overwrites. Callers must finish reading it,
     * or copy it into a FixedPortion, before reading another entry.
     */
    private final ByteBuffer getFixedByteBufferAtPosition(long position) throws IOException
    {
        // Not synchronized since all calling methods handle the synchronization.

        fixedBuf.clear();
        super.get(fixedBuf, position);
        fixedBuf.flip();

        // A fixed portion shorter than 88 bytes is treated as an incomplete trailing record.
        // Everything from this position on is cut off, the indexes are cleared and the read fails.
        if (fixedBuf.remaining() != FIXED_PORTION_SIZE) {
            clearIndexes();
            // This is captured before truncating so the message shows the state both before and
            // after.
            String thisBefore = "" + this;
            truncate(position);
            throw new IOException(
                    "INCOMPLETE BACKUP FILE RECORD...Indexes cleared. Truncated to position=" + position
                            + ", fixedBuf="
                            + fixedBuf
                            + ", thisBefore=" + thisBefore + ", this after truncate: " + this);
        }
        return fixedBuf;
    }

    /**
     * Bounds come from ValidFields, and the type byte must agree with the version's type. Removed
     * entries skip the source length and history pointer checks, since remove() overwrites the
     * pointer.
     */
    private void validateFixedPortion(FixedPortion fixedPortion, boolean repairMode) throws CorruptFileManifestException
    {
        boolean validType = FileStat.isValidType(fixedPortion.fileType);
        boolean validBackupTs = isValid(fixedPortion.version.getTimestamp(), ValidFields.MIN_BACKUP_TIMESTAMP,
                ValidFields.MAX_TIMESTAMP);
        byte versionFileType = fixedPortion.version.getFileType();
        boolean validVersionType = FileStat.isValidType(versionFileType);
        boolean typesMatch = fixedPortion.fileType == versionFileType;
        boolean validEncPathLength = isValid(fixedPortion.encPathLen, 0, ValidFields.MAX_ENC_PATH_LEN);
        boolean valid = validType && validBackupTs && validVersionType && validEncPathLength && typesMatch;

        // Removal is decided by the file id alone. remove() and removeCorrupted both write the
        // removed id.
        boolean removed = BackupFile.isRemoved(fixedPortion.fileId);
        if (removed) {
            // Removed entries skip the source length and file history pointer checks...
            if (!valid) {
                StringBuilder m;
                String msg = null;
                // In repair mode no message is built, so the exception message is null.
                if (!repairMode) {
                    m = new StringBuilder();
                    m.append(", validType = ").append(validType);
                    m.append(", validBackupTs = ").append(validBackupTs);
                    m.append(", validVersionType = ").append(validVersionType);
                    m.append(", validEncPathLength = ").append(validEncPathLength);
                    m.append(", typesMatch = ").append(typesMatch);

                    msg = "CORRUPT FMF ENTRY (REMOVED) " + fixedPortion + m.toString() + ", " + this;
                    log.warning(msg);
                }
                throw new CorruptFileManifestException(msg, fixedPortion);
            }
        } else {
            boolean validSourceLength = isValid(fixedPortion.version.getSourceLength(), 0, ValidFields.MAX_SOURCE_LEN);
            // The lower bound -1 allows entries that have no history.
            boolean validFHPos = isValid(fixedPortion.fhPosition, NO_FILE_HISTORY_POS, ValidFields.MAX_FH_POS);
            boolean validFHLength = isValid(fixedPortion.fhLength, 0, ValidFields.MAX_FH_LEN);
            if (!valid || !validSourceLength || !validFHPos || !validFHLength) {
                StringBuilder m;
                String msg = null;
                if (!repairMode) {
                    m = new StringBuilder();
                    m.append(", validType = ").append(validType);
                    m.append(", validBackupTs = ").append(validBackupTs);
                    m.append(", validSourceLength = ").append(validSourceLength);
                    m.append(", validVersionType = ").append(validVersionType);
                    m.append(", validFHPos = ").append(validFHPos);
                    m.append(", validFHLength = ").append(validFHLength);
                    m.append(", validEncPathLength = ").append(validEncPathLength);
                    m.append(", typesMatch = ").append(typesMatch);

                    msg = "CORRUPT FMF ENTRY " + fixedPortion + m.toString() + ", " + this;
                    log.warning(msg);
                }
                throw new CorruptFileManifestException(msg, fixedPortion);
            }
        }

    }

    /**
     * Returns true if val is within the given range.
     * 
     * @param val
     * @param min Min value (inclusive).
     * @param max Max value (inclusive).
     */

    private static boolean isValid(long val, long min, long max)
    {
        return val >= min && val <= max;
    }

    /**
     * @see {@link #isValid(long, long, long)}
     */
    private static boolean isValid(int val, int min, int max)
    {
        return val >= min && val <= max;
    }

    /**
     * Save the fileHistory to the HDF, reusing the previous position if the new history fits.
     * 
     * @param fileId
     * @param fileHistory
     * @param prevFhPointer
     * 
     * @throws IOException
     */
    private final FileHistoryPointer saveFileHistory(FileId fileId, FileHistory fileHistory,
            FileHistoryPointer prevFhPointer) throws IOException
    {
        DataFile hdf = historyDataFile;
        ByteBuffer fhBytes = fileHistory.toBytes();
        int length = fhBytes.remaining();
        long position;
        // The previous history slot is reused only if the new bytes fit. For example, a 500-byte
        // slot at 1000 receiving 480 bytes is rewritten at 1000 and the pointer records 480, which
        // becomes the reusable size next time. A 520-byte history is appended at the end of the
        // HDF instead. Abandoned slots remain until compaction.
        if (prevFhPointer != null && prevFhPointer.fhPosition > -1 && prevFhPointer.fhLength >= length) {
            position = prevFhPointer.fhPosition;
        } else {
            position = hdf.getDataSize();
        }
        hdf.write(fhBytes, position);
        // The pointer records the new length so readers read only these bytes, never stale bytes
        // left over in a reused slot.
        return new FileHistoryPointer(fileId, position, length);
    }

    /**
     * Get the full file history for the given fileId.
     * 
     * @param fileId
     * @return the file history (never null).
     * @throws IOException
     */
    public final synchronized FileHistory getFileHistory(FileId fileId) throws FileManifestEntryRemovedException,
                                                                       IOException
    {
        FileHistoryPointer pointer = getFileHistoryPointer(fileId);
        // A missing entry or an entry without history yields an empty history, never null.
        return (pointer != null && pointer.hasHistory()) ? getFileHistory(pointer) : new FileHistory(fileId);
    }

    /**
     * Get the full file history for the given pointer.
     * <p>
     * If the pointer is invalid or the file history data is corrupted then the FMF entry will be removed so that
     * garbage collection will work properly. An exception is thrown so that the callers know that the requested file
     * history is no longer available (removed)...
     * 
     * @param pointer
     * @return the file history.
     * @throws IOException
     */
    public final synchronized FileHistory getFileHistory(FileHistoryPointer pointer)
            throws FileManifestEntryRemovedException, IOException
    {
        try {

            long fhPosition = pointer.getFhPosition();
            int fhLen = pointer.getFhLength();

            // A pointer with no position or zero length cannot be read. It is handled like corrupt
            // history, which removes the entry.
            if (fhPosition < 0 || fhLen < 1) {
                throw new Exception("INVALID File history pointer=" + pointer);
            }

            byte[] fhBytes = historyDataFile.getBytes(fhLen, fhPosition);
            try {
                return new FileHistory(fhBytes);
            } catch (CompressionIOException e) {
                // Wrapped so that a decompression failure takes the entry-removal path instead of
                // being rethrown as a plain I/O error.
                throw new Exception(e);
            }

        } catch (IOException e) {
            // Plain I/O failures propagate unchanged and do not remove the entry.
            throw e;
        } catch (Throwable e) {

            // Remove the entry so gc can work properly if/when this FMF gets compacted...
            String msg = "Exception getting file history! Remove entry. pointer=" + pointer //
                    + ", e=" + e + ", " + this;
            log.warning(msg);
            FileId fileId = pointer.getFileId();
            // The handler is told in the finally block, so it hears about the removal even if
            // removeSecureBackupFile throws.
            try {
                removeSecureBackupFile(fileId);
            } finally {
                // Inform the handler...
                if (handler != null) {
                    handler.fileManifestEntryRemoved(fileId);
                }
            }
            msg = "Exception getting file history...FMF entry removed - fileId=" + fileId + ", " + e + ", " + this;
            // Callers get this instead of a history and must treat the file as no longer in the
            // manifest.
            throw new FileManifestEntryRemovedException(msg, e);

        }
    }

    /**
     * Get the full version history for the given fileId.
     * 
     * @param fileId
     * @return the version history or null if there is no history.
     * @throws IOException
     */
    public final synchronized VersionHistory getVersionHistory(FileId fileId)
            throws FileManifestEntryRemovedException, IOException
    {
        try {
            FileHistoryPointer pointer = getFileHistoryPointer(fileId);
            // A missing entry or a pointer with position -1 means there is no history to read.
            if (pointer == null || !pointer.hasHistory()) {
                return null;
            } else {
                byte[] fhBytes = historyDataFile.getBytes(pointer.getFhLength(), pointer.getFhPosition());
                try {
                    return new VersionHistory(fhBytes);
                } catch (CompressionIOException e) {
                    // As in getFileHistory, a decompression failure removes the entry instead of
                    // propagating as an I/O error.
                    throw new Exception(e);
                }
            }
        } catch (IOException e) {
            throw e;
        } catch (Throwable e) {
            try {
                removeSecureBackupFile(fileId);
            } finally {
                // Inform the handler...
                if (handler != null) {
                    handler.fileManifestEntryRemoved(fileId);
                }
            }
            String msg = "Exception getting version history...FMF entry removed - fileId=" + fileId + ", " + e + ", "
                    + this;
            throw new FileManifestEntryRemovedException(msg, e);
        }
    }

    /**
     * Create an IOIterator over the file ids in this file manifest.
     * 
     * @return the iterator.
     * @throws IOException
     */
    public final synchronized IOIterator<FileId> fileIdIterator() throws IOException
    {
        // First build the indexes...
        buildIndexes();

        // This walks the file id index in key order. Each 16-byte key is one file id.
        return new FileIdIterator(fileIdIndex.keyIterator());
    }

    public final IOIterator<FileManifestEntry> fileManifestEntryIterator() throws IOException
    {
        return fileManifestEntryIterator(false);
    }

    /**
     * This walks the data file directly, so it works without indexes and can include removed
     * entries.
     */
    public final IOIterator<FileManifestEntry> fileManifestEntryIterator(boolean includeRemoved) throws IOException
    {
        return new FileManifestEntryIterator(includeRemoved);
    }

    /**
     * Get the file versions whose decrypted source path (or file name) matches the given regular expression. Resource
     * files are skipped.
     * 
     * @param regex the regular expression to match.
     * @param fileNameOnly Match on filename only if true and source path if false.
     * @param cipher the cipher used to decrypt the paths.
     * @return the list of matching file versions.
     * @throws IOException
     */
    public final synchronized Collection<FileVersion> getFileVersionsBySourcePath(String regex, boolean fileNameOnly,
            Blowfish128 cipher) throws IOException
    {
        // Every entry's path is decrypted, so the cost grows with the size of the manifest.
        buildIndexes();
        List<FileVersion> matches = new ArrayList<FileVersion>();
        // matches() requires the whole name or path to match the pattern, not just part of it.
        Pattern pattern = Pattern.compile(regex);
        IOIterator<FileManifestEntry> iterator = fileManifestEntryIterator();
        while (iterator.hasNext()) {
            FileManifestEntry entry = iterator.next();
            FileVersion fileVersion = entry.secureFileVersion.toFileVersion(cipher);
            BackupFile backupFile = fileVersion.getBackupFile();
            if (backupFile.isResourceFile()) {
                continue;
            }
            String input = fileNameOnly ? backupFile.getName() : backupFile.getSourcePath();
            if (pattern.matcher(input).matches()) {
                matches.add(fileVersion);
            }
        }

        return matches;
    }

    /**
     * Get the number of entries in this manifest from the stored stats.
     * 
     * @return the number of entries for this manifest.
     */
    public final synchronized int getNumEntries()
    {
        // These are stored counts and include removed entries, which stay in the file until
        // compaction.
        return statsFile.getStats().numEntries;
    }

    /**
     * Get the number of backed up files for this manifest from the stored stats.
     * 
     * @return the number of saved backup files.
     */
    public final synchronized int getNumSavedFiles()
    {
        return statsFile.getStats().numSavedFiles;
    }

    /**
     * Calculate the number of files for this manifest's backup. This recalculates the number of files. This can be
     * expensive on large manifests.
     * 
     * @return the recalculated number of files for this manifest.
     */
    public final synchronized int calcNumSavedFiles() throws IOException
    {
        FMFStats stats = calcStats();
        return stats.numSavedFiles;
    }

    /**
     * Calculate the total number of entries for this manifest. This recalculates the number of entries. This can be
     * expensive on large manifests.
     * 
     * @return the recalculated number of entries for this manifest.
     */
    public final synchronized int calcNumEntries() throws IOException
    {
        FMFStats stats = calcStats();
        return stats.numEntries;
    }

    private final synchronized FMFStats calcStats() throws IOException
    {
        // Store the stats (also on corruption) so future opens don't have to do this...
        FMFStats stats = new FMFStats();
        try {
            log.fine("Calculating FMF stats..." + this);
            Stopwatch st = new Stopwatch();

            // The walk goes from entry to entry using each stored path length. One corrupt length
            // stops it with a CorruptFileManifestException.
            long dataSize = getDataSize();
            long entryPos = 0;
            while (entryPos < dataSize) {
                FixedPortion fixed = getFixedPortionOfBackupFileAtPosition(entryPos);
                FileId fileId = fixed.fileId;
                short pathLen = fixed.encPathLen;

                stats.numEntries++;

                // Removed entries count as entries but not as saved files.
                if (!BackupFile.isRemoved(fileId)) {
                    stats.numSavedFiles++;
                }

                // Skip right to the next entry: fixed portion plus the path length stored in it
                entryPos += FIXED_PORTION_SIZE + pathLen;
            }
            log.fine("Done calculating FMF stats...storing. stats=" + stats + ", time(ms)=" + st.stop());
            statsFile.setStats(stats.numSavedFiles, stats.numEntries);
        } catch (CorruptFileManifestException e) {
            // Done...already logged and corruption triggered...
            log.warning("CorruptFileManifestException while calculating stats.  Setting to " + stats);
            // Keep the stats above zero so they don't get recalculated on every open...
            if (stats.numSavedFiles == 0)
                stats.numSavedFiles = 1;
            if (stats.numEntries == 0)
                stats.numEntries = 1;
            statsFile.setStats(stats.numSavedFiles, stats.numEntries);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            clearIndexes();
            corrupted();
            throw new FileManifestRuntimeException(
                    "FMF-ERROR: Unexpected Exception getting num backup files. FMF INDEXES CLEARED! " + this + ", " + e,
                    e);
        }

        return stats;
    }

    private final FileHistoryPointer getFileHistoryPointer(FileId fileId) throws IOException
    {
        long position = getPosition(fileId);
        if (position > -1) {

            // Only the 12 pointer bytes are read. The rest of the record is not validated here.
            ByteBuffer buf = ByteBuffer.allocate(FH_DATA_POS_SIZE + FH_DATA_LEN_SIZE);
            // Just get the intended FH pointer data, not verifying the record as a whole...
            get(buf, position + FH_DATA_POS_POS);
            buf.flip();

            return new FileHistoryPointer(fileId, buf.getLong(), buf.getInt());
        }
        return null;
    }

    private String msgP(String s)
    {
        return "COMPACT:FMF: " + s + "; " + this;
    }

    /**
     * Compact this manifest if the specified rule says so.
     * 
     * @param rule the rule to determine if a compact should occur.
     * @param control the progress control.
     * @throws IOException
     */
    public final synchronized void compact(CompactFileManifestRule rule, ProgressControl control) throws ControlException,
                                                                                                 IOException
    {
        // Check if we should compact, if not then get out...
        boolean shouldCompact = rule.shouldCompact(this);
        // Returning early leaves the manifest and its indexes as they were.
        if (!shouldCompact) {
            log.finer("COMPACT:: Should compact is false, skipping. " + rule + ", " + this);
            return;
        }
        log.info(msgP("START rule=" + rule));

        boolean success = false;
        Stopwatch st = new Stopwatch();

        // Get the paths...
        File saveFMFFile = new File(getPath() + SAVE_COMPACT_EXT);
        File saveHDFFile = new File(historyDataFile.getPath() + SAVE_COMPACT_EXT);

        // Delete the save if current save files exist...
        saveFMFFile.delete();
        saveHDFFile.delete();

        // Now handle the temp paths...
        String tempFMFPath = getPath() + TMP_COMPACT_EXT;
        String tempHDFPath = historyDataFile.getPath() + TMP_COMPACT_EXT;

        // Get the files...
        File tmpFMFFile = new File(tempFMFPath);
        File tmpHDFFile = new File(tempHDFPath);

        // Out with the old...
        tmpFMFFile.delete();
        tmpHDFFile.delete();

        FileManifest tmp = new FileManifest(tempFMFPath, tempHDFPath);
        try {
            tmp.open();
            // With indexes disabled, every save into the temporary manifest appends a new entry.
            // Its indexes are built only after it replaces this file.
            tmp.disableIndexes();

            // The total includes removed entries, which is why count below is incremented for
            // every entry, removed or not.
            int total = getNumEntries();
            int count = 0;
            IOIterator<FileManifestEntry> iter = fileManifestEntryIterator(true);
            while (iter.hasNext()) {
                FileManifestEntry entry = iter.next();
                // The control may throw to abort. Before the renames start, the original files are
                // untouched.
                control.check();
                control.increment();
                // Only live entries are copied. Their histories are rewritten contiguously into
                // the new HDF, dropping abandoned slots.
                if (!entry.isRemoved()) {
                    try {
                        FileHistory fileHistory = getFileHistory(entry.getFileHistoryPointer());
                        tmp.saveSecureBackupFileVersionAndFileHistory(entry.getSecureFileVersion(), fileHistory);
                    } catch (FileManifestRuntimeException e) {
                        // An entry whose version and history do not match is left out of the
                        // compacted manifest.
                        log.warning(msgP("FileManifestRuntimeException, skipping - entry=" + entry + ", " + e));
                    } catch (FileManifestEntryRemovedException e) {
                        // getFileHistory has already removed this entry from the current manifest
                        // and notified the handler.
                        log.warning(msgP("Bad FMF entry was removed while pruning, ignoring - entry=" + entry));
                    }
                }
                count++;
                if (count % 10000 == 0 && count > 0) {
                    log.info(msgP("... " + count + "/" + total));
                }
            }

            // We need to close the file manifest to do the renames and ensure no writes remain...
            tmp.close();

            boolean renamedFMF;
            boolean renamedHDF;

            try {

                // Clear the indexes so they get rebuilt after the renames...
                clearIndexes();

                // Close the FMF which will close the HDF and indexes...
                close();

                // Get the orignal files and do the renames...
                File origFMFFile = getPath();
                File origHDFFile = historyDataFile.getPath();
                // Originals are moved aside to the save paths first, so they can be moved back if
                // installing the new files fails.
                boolean savedFMF = origFMFFile.renameTo(saveFMFFile);
                if (savedFMF && origHDFFile.renameTo(saveHDFFile)) {

                    boolean revertFMF = false;
                    renamedFMF = tmpFMFFile.renameTo(origFMFFile);
                    if (renamedFMF) {
                        renamedHDF = tmpHDFFile.renameTo(origHDFFile);
                        if (renamedHDF) {
                            // Delete the old saves...
                            saveFMFFile.delete();
                            saveHDFFile.delete();
                            success = true;
                        } else {
                            log.warning(msgP("FAILED to rename HDF while pruning, reverting"));
                            revertFMF = true;
                            origHDFFile.delete();
                            // If the HDF cannot be installed, the saved HDF is restored and
                            // revertFMF also restores the saved FMF, keeping the pair consistent.
                            if (!saveHDFFile.renameTo(origHDFFile)) {
                                log.warning(msgP("**** FAILED **** to rename HDF saved back to original!!!"));
                            }
                        }
                    } else {
                        log.warning(msgP("FAILED to rename FMF while pruning, reverting"));
                        revertFMF = true;
                    }
                    if (revertFMF) {
                        origFMFFile.delete();
                        if (!saveFMFFile.renameTo(origFMFFile)) {
                            log.warning(msgP("**** FAILED **** to rename FMF saved back to original!!!"));
                        }
                    }

                } else {
                    log.warning(msgP("**** FAILED **** to rename orig FMF files to saved!!!"));
                    if (savedFMF && !saveFMFFile.renameTo(origFMFFile)) {
                        log.warning(msgP("**** FAILED **** to rename FMF saved back to original!!!"));
                    }
                }
            } finally {
                // The manifest is always reopened and reindexed, whether or not the renames
                // succeeded.
                DataFile.open(this);
                log.info(msgP("Rebuilding new indexes..."));
                buildIndexes(control);
            }
        } catch (ControlException e) {
            log.info(msgP("FMF compact INTERRUPTED"));
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Throwable e) {
            throw new FileManifestRuntimeException(msgP("FMF-ERROR: Exception while compacting FMF! " + e), e);
        } finally {
            // This deletes whatever is left at the temporary paths, including the temporary stats
            // and index files. After a successful rename, the data files there no longer exist.
            tmp.delete();
        }

        log.info(msgP("DONE - success=" + success + ", time(ms)=" + st.stop()));
    }

    /**
     * Read and construct every entry in this manifest. Used for testing.
     * 
     * @throws IOException
     */
    public final synchronized void buildAllTest() throws IOException
    {
        long dataSize = getDataSize();
        long entryPos = 0;
        while (entryPos < dataSize) {
            FixedPortion f = getFixedPortionOfBackupFileAtPosition(entryPos);
            byte[] encPathBytes = new byte[f.encPathLen];

            super.get(encPathBytes, entryPos + FIXED_PORTION_SIZE);

            SecureBackupFile bfEntry = new SecureBackupFile(f.fileId, f.parentFileId, f.fileType, encPathBytes);
            new SecureFileVersion(bfEntry, f.version);

            // Skip to the next entry...
            entryPos += FIXED_PORTION_SIZE + f.encPathLen;
        }
    }

    /**
     * See {@link #dumpFMF(Logger, OutputStream)}. A FOS will be opened for the new file. This will output the FMF
     * entries in a csv file named after the given timestamp.
     * 
     * @param timestamp
     * @throws IOException
     */
    public final synchronized void dumpFMF(long timestamp) throws IOException
    {
        dumpFMF("." + timestamp + CSV_EXT);
    }

    /**
     * See {@link #dumpFMF(long)}.
     * 
     * @param ext extension to append to the file name.
     */
    public final synchronized void dumpFMF(String ext) throws IOException
    {
        FileOutputStream out = new FileOutputStream(getPath() + ext);
        try {
            dumpFMF((Logger) null, out);
            out.flush();
        } finally {
            out.close();
        }
    }

    /**
     * Dump the fmf entries, including removed ones, as csv lines.
     * 
     * @param log output to a logger (or no - null).
     * @param out output to an output stream (or no - null).
     * @throws IOException
     */
    public final synchronized void dumpFMF(Logger log, OutputStream out) throws IOException
    {
        // Make sure the indexes are built...
        buildIndexes();
        // The header lists the columns in the same order as toFMFRecordString.
        dumpHeader(log, out);
        // Removed entries are included.
        IOIterator<FileManifestEntry> iter = fileManifestEntryIterator(true);
        while (iter.hasNext()) {
            FileManifestEntry entry = iter.next();
            dump(log, out, entry != null ? entry.toFMFRecordString() : "null");
        }
    }

    private final void dumpHeader(Logger log, OutputStream out) throws IOException
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append("fileId");
        buffer.append(",parentFileId");
        buffer.append(",type");
        buffer.append(",pathLen");
        buffer.append(",versionTimestamp");
        buffer.append(",sourceLastModified");
        buffer.append(",sourceLength");
        buffer.append(",sourceChecksum");
        buffer.append(",fileType");
        buffer.append(",fhPosition");
        buffer.append(",fhLen");
        dump(log, out, buffer.toString());
    }

    private final void dump(Logger log, OutputStream out, String line) throws IOException
    {
        if (log != null) {
            log.info(line);
        }
        if (out != null) {
            out.write((line + "\n").getBytes());
        }

    }

    /**
     * Repair this FMF. Corrupted entries are marked as removed; if no valid entry can be found after a corrupted one,
     * the file is truncated at the corrupted entry. The indexes are rebuilt afterwards.
     * 
     * @param control progress control
     * @return true if any corruption was found; false otherwise.
     * @throws IOException if we can't open or commit indexes or something else is broken.
     */
    public final synchronized boolean repair(Control control) throws IOException
    {
        // The repair walks the data file directly. Indexes are cleared first and rebuilt at the
        // end.
        super.checkOpen();
        Stopwatch st = new Stopwatch();

        long dataSize = getDataSize();

        DecimalFormat per = new DecimalFormat("0.0%");
        log.info(msgR("Start repairing FMF...dataSize=" + dataSize));

        // Clear the indexes; they are rebuilt once the repair is done.
        clearIndexes();

        int count = 0;
        int corruptedCount = 0;
        try {
            long entryPos = 0;
            while (entryPos < dataSize) {
                if (control != null) {
                    control.check();
                }
                count++;

                FixedPortion fixed = new FixedPortion(entryPos, getFixedByteBufferAtPosition(entryPos));
                try {
                    validateFixedPortion(fixed, false);
                    short pathLen = fixed.encPathLen;

                    if (count % 100000 == 0 && count > 0) {
                        log.info(msgR("... repairing FMF count=" + count + ", corruptedCount=" + corruptedCount
                                + ", pos: " + entryPos + "/" + dataSize + " ("
                                + per.format(MathUtils.getRatio(entryPos, dataSize)) + ")"));
                    }

                    // Skip to the next entry...
                    entryPos += FIXED_PORTION_SIZE + pathLen;

                } catch (CorruptFileManifestException e) {
                    log.warning(msgR("... repairing; corrupted entry - corruptedCount=" + corruptedCount + ", fixed="
                            + fixed + ", " + e));
                    // The handler is told about corruption once per repair, however many entries
                    // are bad.
                    if (++corruptedCount == 1) {
                        corrupted(); // Inform the handler...
                    }

                    // Scan forward byte by byte until a valid entry is found again...
                    boolean offTrack = true;
                    // The search starts just past the corrupt fixed portion. The removed entry
                    // written over the gap needs that space for its own fixed portion, and this
                    // keeps variableLen from going negative.
                    entryPos += FIXED_PORTION_SIZE;
                    long offTrackCount = 0;
                    // Searches byte by byte for the next offset holding a fixed portion that
                    // validates. Each probe must stay inside the data, because a short read in
                    // getFixedByteBufferAtPosition would truncate the file at the probe position.
                    while (offTrack && entryPos + FIXED_PORTION_SIZE < dataSize) {
                        try {
                            FixedPortion tmpFixed = new FixedPortion(entryPos, getFixedByteBufferAtPosition(entryPos));
                            // In repair mode a failed validation builds no message and logs
                            // nothing, so probing every offset does not flood the log.
                            validateFixedPortion(tmpFixed, true);
                            // These gap bytes become the path of the removed entry written at the
                            // corrupt position. For example, a corrupt entry at 1000 with the next
                            // valid entry at 1300 gives 1300 - 1088 = 212, so one removed entry
                            // with pathLen 212 spans 1000 to 1300.
                            long variableLen = entryPos - (fixed.entryPosition + FIXED_PORTION_SIZE);
                            int numEntriesInGap = 0;
                            if (variableLen <= Short.MAX_VALUE) {
                                removeCorrupted(fixed.entryPosition, (short) variableLen);
                                numEntriesInGap = 1;
                            } else {
                                // The gap is too big for one entry, fill it with several removed entries...
                                long tmpPosition = fixed.entryPosition;
                                long gap = variableLen;
                                // The path length is a short, so a larger gap is split into a
                                // chain of removed entries that ends exactly at the next valid
                                // entry. With variableLen 40000, the first entry has pathLen
                                // 32767. The second subtracts its 88-byte fixed portion and gets
                                // pathLen 7145, and 88 + 32767 + 88 + 7145 = 88 + 40000.
                                while (gap > 0) {
                                    // The first entry's fixed portion is already outside
                                    // variableLen. Every later entry must pay for its own 88 bytes
                                    // out of the gap.
                                    if (gap != variableLen) {
                                        gap -= FIXED_PORTION_SIZE;
                                    }
                                    short pathLen;
                                    if (gap <= Short.MAX_VALUE) {
                                        pathLen = (short) gap;
                                    } else {
                                        // Use the max path length, but leave room for the fixed portion of the next
                                        // entry...
                                        pathLen = Short.MAX_VALUE;
                                        long rem = gap - pathLen;
                                        // If fewer than 88 bytes would remain, the next entry's
                                        // fixed portion would not fit, so this entry gives some
                                        // bytes back. With variableLen 32800, the remainder is 33,
                                        // pathLen becomes 32712, and the last entry has pathLen 0.
                                        if (rem < FIXED_PORTION_SIZE) {
                                            pathLen -= FIXED_PORTION_SIZE - rem;
                                        }
                                    }
                                    gap -= pathLen;
                                    removeCorrupted(tmpPosition, pathLen);
                                    numEntriesInGap++;
                                    tmpPosition += FIXED_PORTION_SIZE + pathLen;
                                }
                            }
                            log.warning(msgR("... repairing; on track - variableLen=" + variableLen
                                    + ", numEntriesInGap=" + numEntriesInGap + ", tmpFixed=" + tmpFixed));
                            offTrack = false;
                        } catch (CorruptFileManifestException c) {
                            // Keep scooting forward...
                            entryPos++;
                            offTrackCount++;
                            if (offTrackCount % 0x100000 == 0 && offTrackCount > 0) {
                                log.warning(msgR("... repairing; off track - offTrackCount=" + offTrackCount
                                        + ", entryPos=" + entryPos));
                            }
                        }
                    }
                    // If no valid entry was found, the corrupt entry and everything after it is
                    // dropped.
                    if (offTrack) {
                        log.warning(msgR("Still off track, truncating at bad entry - " + fixed));
                        truncate(fixed.entryPosition);
                        break;
                    }

                }
            }

            // Rebuild the file and parent indexes...
            buildIndexes(control);
            log.info(msgR("Done repairing FMF! time(ms)=" + st.stop() + ", count=" + count + ", corruptedCount="
                    + corruptedCount));

            // Returns true if any entry was corrupt, including one cut off by truncation.
            return corruptedCount > 0;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new FileManifestRuntimeException(
                    "FMF-ERROR: Unexpected Exception reparing FMF Indexes! " + this + ", " + e, e);
        }
    }

    /**
     * Writes a removed placeholder entry over corrupt bytes. Its type, timestamp and matching
     * version type are chosen so it passes validateFixedPortion. Its pathLen makes it span the
     * corrupt range, so later walks step over the range as one entry.
     */
    private void removeCorrupted(long position, short pathLen) throws IOException
    {
        ByteBuffer fixedBuf = ByteBuffer.allocate(FIXED_PORTION_SIZE);
        byte fileType = 1;

        // Set the entry's type...
        fixedBuf.position(TYPE_POS);
        fixedBuf.put(fileType);

        // Stamp the version with the current time so it passes validation...
        fixedBuf.position(LATEST_VERSION_POS);
        // This relies on the version bytes starting with the timestamp. The other fixed bytes stay
        // zero, apart from what remove() writes.
        fixedBuf.putLong(System.currentTimeMillis());

        // Set the version's file type (last byte of the version) so the types match...
        fixedBuf.position(FH_DATA_POS_POS - 1);
        fixedBuf.put(fileType);

        // Put the corrupted pathLen so the removed entry covers the corrupted bytes...
        fixedBuf.position(PATH_LEN_POS);
        // The path bytes are not written. Whatever corrupt bytes follow the fixed portion simply
        // become this entry's path.
        fixedBuf.putShort(pathLen);

        // Remove it!!!!
        remove(fixedBuf, position);
    }

    private String msgR(String s)
    {
        return "REPAIR:FMF: " + s + "; " + this;
    }

    private void buildIndexes() throws IOException
    {
        buildIndexes(null);
    }

    /**
     * Rebuild the indexes if needed, i.e. reindex is true.
     * 
     * @throws IOException
     */
    private final synchronized void buildIndexes(Control control) throws IOException
    {

        // This does nothing unless the indexes were cleared or found missing, and never while
        // indexes are disabled.
        if (reindex && !indexesDisabled) {

            // Throws if the manifest is not open. The walk reads the data file directly, not the
            // indexes.
            super.checkOpen();
            Stopwatch st = new Stopwatch();

            long dataSize = getDataSize();

            FMFStats stats = new FMFStats();

            DecimalFormat per = new DecimalFormat("0.0%");
            log.info("Start building FMF Indexes...dataSize=" + dataSize + ", " + this);

            clearIndexes();
            try {

                long entryPos = 0;
                while (entryPos < dataSize) {
                    if (control != null) {
                        control.check();
                    }
                    stats.numEntries++;

                    FixedPortion fixed = getFixedPortionOfBackupFileAtPosition(entryPos);
                    FileId fileId = fixed.fileId;
                    FileId parentFileId = fixed.parentFileId;
                    short pathLen = fixed.encPathLen;

                    if (!BackupFile.isRemoved(fileId)) {

                        // Sanity, if we have a duplicate of an ID we will remove it and keep going.
                        long existingPosition = fileIdIndex.getPosition(fileId);
                        // Duplicate ids: the earlier record is marked removed and the index is
                        // pointed at this later one, so the last occurrence in the file wins.
                        // numSavedFiles counts each id once.
                        if (existingPosition > -1) {
                            // This read overwrites the shared fixedBuf. That is fine because the
                            // current entry's fields were already copied into `fixed`.
                            ByteBuffer existingBuf = getFixedByteBufferAtPosition(existingPosition);
                            FileId existingFileId = new FileId(MD5Value.getMD5Bytes(existingBuf));
                            if (fileId.equals(existingFileId)) {
                                log.warning("building FMF indexes: DUPLICATE found for fileId=" + fileId
                                        + ". Removing existing entry at existingPosition=" + existingPosition);
                                // We'll just mark it removed so that future pruning will do the rest cleanly...
                                remove(existingBuf, existingPosition);
                            } else {
                                FileManifestRuntimeException d = new FileManifestRuntimeException(
                                        "FMF-ERROR: DUPLICATE DETECTED but file ids DO NOT MATCH!! - fileId=" + fileId
                                                + ", existingFileId=" + existingFileId + ", existingPosition="
                                                + existingPosition + ", " + this);
                                log.log(Level.WARNING, d.getMessage(), d);
                            }
                        } else {
                            stats.numSavedFiles++;
                        }

                        // Do a commit every so often so if we crash or get interrupted we get done something real...
                        boolean commit = shouldCommit();

                        // Save it in the File ID index...
                        fileIdIndex.set(fileId, entryPos, commit);

                        // Save it in the parent/child file ID index map...
                        addParentChildIndex(fileId, parentFileId, commit);
                    }

                    // Log progress every 100000 entries...
                    if (stats.numEntries % 100000 == 0 && stats.numEntries > 0) {
                        log.info(new StringBuilder().append("... building FMF indexes ").append(stats).append(", pos: ")
                                .append(entryPos).append("/").append(dataSize).append(" (")
                                .append(per.format(MathUtils.getRatio(entryPos, dataSize))).append(")").append("; ")
                                .append(getPath()).toString());
                    }

                    // Skip right to the next SecureBackupFile entry...
                    entryPos += FIXED_PORTION_SIZE + pathLen;
                }

                // Now make sure any uncommited changes are committed...
                commit();

                // This is reached only after a full walk and commit. Any failure leaves reindex
                // set, so the next access rebuilds again.
                reindex = false;
                // Save the stats...
                statsFile.setStats(stats.numSavedFiles, stats.numEntries);
                log.info("Done building FMF Indexes! time(ms)=" + st.stop() + ", " + stats + ", " + this);

            } catch (IOException e) {
                // clearIndexes sets reindex, so a partial index is never used after an I/O
                // failure.
                clearIndexes();
                throw e;
            } catch (Exception e) {
                // Non-I/O failures, including corrupt entries, are reported to the handler before
                // being rethrown as a runtime exception.
                corrupted();
                throw new FileManifestRuntimeException("FMF-ERROR: Unexpected Exception building FMF Indexes!  FMF CORRUPTED! "
                        + this + ", " + e, e);
            }
        }
    }

    /**
     * Each parent has a marker key (parent + FIRST_FILE_ID) alongside one key per child.
     * getChildrenFileIds uses the marker to test for the parent and as the start point of its
     * walk.
     */
    private final void addParentChildIndex(FileId fileId, FileId parentFileId, boolean commit) throws IOException
    {
        // Add the marker entry parentFileId + FIRST_FILE_ID->0
        ByteArray parentFirst = new ByteArray(parentFileId, FIRST_FILE_ID);
        if (!parentChildIndex.containsKey(parentFirst)) {
            parentChildIndex.set(parentFirst, 0, commit);
        }
        // Add the actual parentFileId, fileId->0 entry...this will allow us to get all of the
        // parent's children...
        parentChildIndex.set(new ByteArray(parentFileId, fileId), 0, commit);
    }

    @Override
    public final String toString()
    {
        StringBuilder b = new StringBuilder();
        b.append("FileManifest[");
        b.append(super.toString());
        b.append(", historyDataFile=").append(historyDataFile);
        b.append(", stats=").append(statsFile.getStats());
        b.append("]");
        return b.toString();
    }

    public static final class FileHistoryPointer
    {
        private final FileId fileId;
        /**
         * -1 means no history, which is what a new entry's pointer starts with.
         */
        private long fhPosition = -1;
        private final int fhLength;

        /**
         * @param fileId
         */
        public FileHistoryPointer(FileId fileId)
        {
            this.fileId = fileId;
            fhLength = 0;
        }

        /**
         * @param fileId
         * @param fhPosition
         * @param fhLength
         */
        public FileHistoryPointer(FileId fileId, long fhPosition, int fhLength)
        {
            this.fileId = fileId;
            this.fhPosition = fhPosition;
            this.fhLength = fhLength;
        }

        public final FileId getFileId()
        {
            return fileId;
        }

        public final boolean hasHistory()
        {
            // Only the position decides this, regardless of the length.
            return this.fhPosition > -1;
        }

        public final long getFhPosition()
        {
            return fhPosition;
        }

        /**
         * @return the fileHistoryLength
         */
        public final int getFhLength()
        {
            return fhLength;
        }

        @Override
        public final String toString()
        {

            StringBuilder b = new StringBuilder();
            b.append("FHP[");
            b.append("fileId = ").append(fileId);
            b.append(", fhPosition = ").append(fhPosition);
            b.append(", fhLength = ").append(fhLength);
            b.append("]");

            return b.toString();
        }
    }

    public final class FileIdIterator implements IOIterator<FileId>
    {
        private final IOIterator<ByteArray> keyIter;

        /**
         * @param keyIter
         */
        public FileIdIterator(IOIterator<ByteArray> keyIter)
        {
            this.keyIter = keyIter;
        }

        public final boolean hasNext() throws IOException
        {
            boolean hasNext;
            synchronized (FileManifest.this) {
                hasNext = keyIter.hasNext();
            }
            return hasNext;
        }

        public final FileId next() throws IOException
        {
            FileId id;
            synchronized (FileManifest.this) {
                ByteArray key = keyIter.next();
                id = new FileId(key.array());
            }
            return id;
        }

        public final void remove() throws IOException
        {
            throw new UnsupportedOperationException("FileIdIterator.remove() is NOT supported! " + FileManifest.this);
        }
    }

    /**
     * hasNext reads ahead and caches the entry. next only returns the cache, so next without a
     * prior hasNext returns null or repeats the last entry. Each call locks the manifest, but a
     * whole walk does not.
     */
    public final class FileManifestEntryIterator implements IOIterator<FileManifestEntry>
    {

        private boolean includeRemoved;
        private long position;
        private FileManifestEntry entry;

        public FileManifestEntryIterator(boolean includeRemoved)
        {
            this.includeRemoved = includeRemoved;
        }

        public final boolean hasNext() throws IOException
        {
            boolean z;
            synchronized (FileManifest.this) {

                entry = null;
                try {

                    while (entry == null && position < getDataSize()) {
                        entry = getEntryAtPosition(position);
                        // This advances by the entry's stored path length, so removed entries are
                        // stepped over as whole records.
                        position = entry.getNextEntryPosition();
                        if (!includeRemoved && entry.isRemoved()) {
                            // Keep on trucking to the next one...
                            entry = null;
                        }
                    }
                } catch (IOException e) {
                    // After a read failure the cached entry is dropped and the iterator does not
                    // advance.
                    entry = null;
                    throw e;
                }

                z = entry != null;
            }
            return z;
        }

        public final FileManifestEntry next()
        {
            FileManifestEntry entry;
            synchronized (FileManifest.this) {
                entry = this.entry;
            }
            return entry;
        }

        public final void remove()
        {
            throw new UnsupportedOperationException("FileManifestEntryIterator.remove() is NOT supported! "
                    + FileManifest.this);
        }
    }

    /**
     * This holds a validated-or-not copy of one fixed portion, decoded in layout order.
     */
    private static final class FixedPortion implements Serializable
    {
        private static final long serialVersionUID = 7894020576779233653L;

        private final long entryPosition;
        private final FileId fileId;
        private final FileId parentFileId;
        private final byte fileType;
        private final Version version;
        private final long fhPosition;
        private final int fhLength;
        private final short encPathLen;

        /**
         * @param entryPosition
         * @param fixedBuf
         */
        public FixedPortion(long entryPosition, ByteBuffer fixedBuf)
        {
            this.entryPosition = entryPosition;
            // Each 16-byte read advances the buffer, so the file id is read before the parent id.
            fileId = new FileId(MD5Value.getMD5Bytes(fixedBuf));
            parentFileId = new FileId(MD5Value.getMD5Bytes(fixedBuf));
            fileType = fixedBuf.get();
            version = new Version(fixedBuf);
            fhPosition = fixedBuf.getLong();
            fhLength = fixedBuf.getInt();
            encPathLen = fixedBuf.getShort();
        }

        /**
         * {@inheritDoc}
         */

        @Override
        public String toString()
        {
            StringBuilder buffer = new StringBuilder();
            buffer.append("FixedPortion[");
            buffer.append("entryPosition = ").append(entryPosition);
            buffer.append(", fileId = ").append(fileId);
            buffer.append(", parentFileId = ").append(parentFileId);
            buffer.append(", fileType = ").append(fileType);
            buffer.append(", version = ").append(version);
            buffer.append(", fhPosition = ").append(fhPosition);
            buffer.append(", fhLength = ").append(fhLength);
            buffer.append(", encPathLen = ").append(encPathLen);
            buffer.append("]");

            return buffer.toString();
        }
    }

    public static final class FileManifestEntry
    {
        private final long position;
        /**
         * Not final, so getEntryFromExisting can swap in the new version before an in-place
         * rewrite.
         */
        private SecureFileVersion secureFileVersion;
        private final FileHistoryPointer fileHistoryPointer;

        public FileManifestEntry(long position, SecureFileVersion secureFileVersion,
                FileHistoryPointer fileHistoryPointer)
        {
            this.position = position;
            this.secureFileVersion = secureFileVersion;
            this.fileHistoryPointer = fileHistoryPointer;
        }

        public final FileId getFileId()
        {
            return secureFileVersion.getFileId();
        }

        public final boolean isRemoved()
        {
            return secureFileVersion.getBackupFile().isRemoved();
        }

        /**
         * @return the position
         */
        public final long getPosition()
        {
            return position;
        }

        /**
         * @return the nextEntryPosition
         */
        public final long getNextEntryPosition()
        {
            // This is the next record's start. For example, position 500 with a 40-byte path gives
            // 628.
            return position + FIXED_PORTION_SIZE + getPathLen();
        }

        /**
         * @return the secureFileVersion
         */
        public final SecureFileVersion getSecureFileVersion()
        {
            return secureFileVersion;
        }

        public final short getPathLen()
        {
            return (short) secureFileVersion.getBackupFile().getEncPathBytes().length;
        }

        /**
         * @return the fileHistoryPointer
         */
        public final FileHistoryPointer getFileHistoryPointer()
        {
            return fileHistoryPointer;
        }

        @Override
        public final String toString()
        {
            StringBuilder b = new StringBuilder();
            b.append("FileManifestRecord[");
            b.append("position = ").append(position);
            b.append(", secureFileVersion = ").append(secureFileVersion);
            b.append(", fileHistoryPointer = ").append(fileHistoryPointer);
            b.append("]");
            return b.toString();
        }

        /*
         * fileId,parentFileId,type,pathLen,versionTimestamp,sourceLastModified,sourceLength,sourceChecksum,fileType,
         * fhPosition,fhLen
         */
        public final String toFMFRecordString()
        {
            StringBuffer buffer = new StringBuffer();
            buffer.append(secureFileVersion.toFMFRecordString());
            buffer.append(",").append(fileHistoryPointer.fhPosition);
            buffer.append(",").append(fileHistoryPointer.fhLength);
            return buffer.toString();
        }
    }

    /**
     * This is an IOException, so catch blocks for IOException also catch it unless it is caught
     * first.
     */
    public static final class CorruptFileManifestException extends IOException
    {
        private static final long serialVersionUID = -3036429895662922452L;
        private final FixedPortion fixedPortion;

        public CorruptFileManifestException(String message, FixedPortion fixedPortion)
        {
            super(message);
            this.fixedPortion = fixedPortion;
        }

        public FixedPortion getFixedPortion()
        {
            return fixedPortion;
        }
    }

    public static final class FileManifestEntryRemovedException extends IOException
    {
        private static final long serialVersionUID = 8443155858820269618L;

        public FileManifestEntryRemovedException(String s, Throwable cause)
        {
            super(s);
            // The cause is attached separately, because this constructor passes only the message
            // to IOException.
            super.initCause(cause);
        }
    }

    public static final class InvalidFileIdException extends Exception
    {
        private static final long serialVersionUID = -250183444946397985L;

        public InvalidFileIdException(String message)
        {
            super(message);
        }
    }

    public static class FileManifestRuntimeException extends DebugRuntimeException
    {
        private static final long serialVersionUID = 2406006492954603264L;

        public FileManifestRuntimeException(String message, Throwable cause)
        {
            super(message, cause);
        }

        public FileManifestRuntimeException(String message)
        {
            super(message);
        }
    }

    public final class FMFStats
    {
        public int numSavedFiles;
        public int numEntries;

        /**
         * Set back to 0.
         */
        public void clear()
        {
            numSavedFiles = 0;
            numEntries = 0;
        }

        /**
         * {@inheritDoc}
         */

        @Override
        public String toString()
        {
            StringBuffer buffer = new StringBuffer();
            buffer.append("FMFStats[");
            buffer.append("numSavedFiles = ").append(numSavedFiles);
            buffer.append(", numEntries = ").append(numEntries);
            buffer.append("]");
            return buffer.toString();
        }
    }

    /**
     * Manage stats for the FMF.
     */
    private final class FMFStatsFile extends DataFile
    {
        private final FMFStats stats = new FMFStats();
        /**
         * The stats file is 8 bytes at offset 0: numSavedFiles, then numEntries, each as an int.
         */
        private final ByteBuffer statsBuffer = ByteBuffer.allocate(8);

        public FMFStatsFile(String path)
        {
            super(path);
        }

        @Override
        public synchronized IDataFile open() throws FileNotFoundException, FileLockException, IOException
        {
            IDataFile dataFile = super.open();
            loadStats();
            return dataFile;
        }

        @Override
        public synchronized void clear() throws IOException
        {
            super.clear();
            stats.clear();
        }

        @Override
        public boolean delete()
        {
            stats.clear();
            return super.delete();
        }

        public FMFStats getStats()
        {
            return stats;
        }

        private final void setStats(int numSaved, int numEntries) throws IOException
        {
            stats.numSavedFiles = numSaved;
            stats.numEntries = numEntries;
            saveStats();
        }

        private final void adjustStats(int numSavedAdj, int numEntriesAdj) throws IOException
        {
            // Every adjustment is written to disk immediately.
            stats.numSavedFiles += numSavedAdj;
            stats.numEntries += numEntriesAdj;
            saveStats();
        }

        private final void loadStats() throws IOException
        {
            statsBuffer.clear();
            super.get(statsBuffer, 0);
            statsBuffer.flip();
            // A missing or short stats file leaves the counts at their current values, which is
            // zero for a new manifest.
            if (statsBuffer.remaining() >= 4) {
                stats.numSavedFiles = statsBuffer.getInt();
            }
            if (statsBuffer.remaining() >= 4) {
                stats.numEntries = statsBuffer.getInt();
            }
        }

        private final void saveStats() throws IOException
        {
            statsBuffer.clear();

            statsBuffer.putInt(stats.numSavedFiles);
            statsBuffer.putInt(stats.numEntries);

            statsBuffer.flip(); // ready for writing
            super.write(statsBuffer, 0);
        }
    }

    /**
     * This rule always compacts, whatever the manifest's state.
     */
    public static class CompactFileManifestNowRule implements CompactFileManifestRule
    {
        public boolean shouldCompact(FileManifest fileManifest) throws IOException
        {
            return true;
        }

        @Override
        public String toString()
        {
            return LangUtils.getClassShortName(getClass());
        }
    }

    public static class CompactFileManifestScrapPercentRule implements CompactFileManifestRule
    {
        private double percentScrapAllowed;

        public CompactFileManifestScrapPercentRule(double percentScrapAllowed)
        {
            this.percentScrapAllowed = percentScrapAllowed;
        }

        public boolean shouldCompact(FileManifest fileManifest) throws IOException
        {
            return true;
        }

        @Override
        public String toString()
        {
            StringBuilder buffer = new StringBuilder();
            buffer.append(LangUtils.getClassShortName(getClass())).append("[ ");
            buffer.append(", percentScrapAllowed = ").append(percentScrapAllowed);
            buffer.append("]");

            return buffer.toString();
        }
    }

    /**
     * A rule that decides whether to compact the fmf...
     */
    public interface CompactFileManifestRule
    {
        /**
         * Return true if the fmf should be compacted.
         * 
         * @param fmf to check.
         * @return true to compact; false otherwise.
         * @throws IOException
         */
        boolean shouldCompact(FileManifest fmf) throws IOException;
    }

    /**
     * Callbacks run on the calling thread while the manifest's lock is held.
     */
    public interface IFileManifestHandler
    {
        void fileManifestCleared();

        void fileManifestEntryRemoved(FileId fileId);

        void fileManifestCorrupted();
    }

    //
    // Valid fields...
    //
    public interface ValidFields
    {
        /**
         * These are inclusive bounds. A record outside any of them fails validateFixedPortion and
         * is treated as corrupt.
         */
        long MIN_BACKUP_TIMESTAMP = 315554400000L;
        long MAX_TIMESTAMP = 7258140000000L;
        long MAX_SOURCE_LEN = 1125899906842624L; // 1PB
        long MAX_FH_POS = 10995116277760L; // a terribly big number
        int MAX_FH_LEN = 10485760; // 10mb, a large number for compressed & sqz'd file history
        /**
         * This equals the largest value the stored short length can hold.
         */
        short MAX_ENC_PATH_LEN = 32767; // Short.MAX_VALUE
    }
}
