package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupId;
import com.renrilin.backup.manifest.transaction.FileRemoved;
import com.renrilin.backup.manifest.transaction.FileTruncated;
import com.renrilin.backup.manifest.transaction.ManifestValidated;
import com.renrilin.backup.manifest.transaction.VersionAdded;
import com.renrilin.backup.manifest.transaction.VersionRemoved;
import com.renrilin.backup.save.BackupData;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.MD5;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.IOIterator;
import com.renrilin.io.IOUtil;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.os.file.FileStat;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.Throttler;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is the class that backup database code should to interact with.
 * 
 * Wraps the actual objects that comprise a manifest (transaction log, file manifest and block manifest),
 * so that external code doesn't have to be aware of them.  Also provides for thread-safe usage of the main manifest
 * data structures aka file manifest + hashed manifest.
 *
 */
public class Manifest
{
    private static final Logger log = Logger.getLogger(Manifest.class.getName());

    private final ManifestManager mgr;

    private final ManifestManager.DataFiles dataFiles;

    private final BackupStats stats;

    Manifest(ManifestManager mgr)
    {
        this.mgr = mgr;
        dataFiles = mgr.getDataFiles();
        stats = mgr.getStats();
    }

    void clearManifest() throws IOException
    {
        getTxLog().clear();
        getFileManifest().clear();
        getBlockManifest().clear();
    }

    public TransactionLog getTxLog()
    {
        return dataFiles.getTransactionLog();
    }

    public FileManifest getFileManifest()
    {
        return dataFiles.getFileManifest();
    }

    public IBlockManifest getBlockManifest()
    {
        return dataFiles.getBlockManifest();
    }

    public ISourceBlockManifest getSourceBlockManifest()
    {
        // The single block manifest object must implement ISourceBlockManifest here, or the cast
        // throws ClassCastException.
        return (ISourceBlockManifest) dataFiles.getBlockManifest();
    }

    public IBlockArchive getBlockArchive()
    {
        // Same object as getBlockManifest, which must implement IBlockArchive here, or the cast
        // throws ClassCastException.
        return (IBlockArchive) dataFiles.getBlockManifest();
    }

    public BlockLookupCache getBlockLookupCache()
    {
        return dataFiles.getBlockLookupCache();
    }

    /**
     * Save a source block record to the block manifest.
     *
     * @param sourceBlock
     * @throws IOException
     */
    public void saveSourceBlock(SourceBlock sourceBlock) throws IOException
    {
        getSourceBlockManifest().addBlockRecord(sourceBlock);
    }

    public synchronized int saveBackupData(BackupData backupData) throws IOException
    {
        // The record is added before the stats change, so a failed add leaves the stats untouched.
        getBlockArchive().addBlockRecord(backupData);

        int backupLength = backupData.getBackupLength();
        // All three stats move by the same length. For a 4096-byte record, bytes sent rise by
        // 4096, estimated free space falls by 4096 and manifest size rises by 4096.
        stats.incrementSessionActualBytesSent(backupLength);
        stats.adjustEstimatedFreeSpace(-backupLength);
        stats.adjustManifestSize(backupLength);

        return backupLength;
    }

    public synchronized BackupData getBackupData(long blockNumber) throws IOException
    {
        return getBlockArchive().getBackupData(blockNumber);
    }

    /**
     * Save a backup file version to the manifest and, for a keep state, mark its blocks accordingly.
     *
     * @param fileVersion
     * @param versionData
     * @param keepBlockState
     * @throws IOException
     */
    public synchronized void saveBackupFile(SecureFileVersion fileVersion, VersionData versionData, byte keepBlockState) throws IOException
    {
        // The version is saved before its block list is read back from the file history by
        // versionData's timestamp below.
        commitFileVersion(fileVersion, versionData);

        // Only keep states touch block records. Any other state saves the version and leaves the
        // blocks' state as it was.
        if (BlockRecord.isKeepState(keepBlockState))
        {
            FileHistory fh = getFileManifest().getFileHistory(fileVersion.getFileId());
            long[] numbers = fh.getBlockList(versionData.getTimestamp());
            if (numbers != null)
            {
                if (finer())
                {
                    log.finer(msg("Marking blocks as in-use. keepBlockState=" + keepBlockState + ", #blocks" +
                            numbers.length + ", " + fileVersion));
                }

                // Blocks are marked in ascending block-number order. The array returned by
                // getBlockList is sorted in place.
                Arrays.sort(numbers);

                IBlockManifest bmf = getBlockManifest();
                for (int i = 0; i < numbers.length; i++)
                {
                    long blockNumber = numbers[i];
                    bmf.markAsKeep(blockNumber, keepBlockState);
                }
            }
        }

        if (finer())
        {
            log.finer(msg("Done *saving* a backup file. " + fileVersion));
        }
    }

    public synchronized void deleteBackupFile(SecureFileVersion fileVersion) throws IOException
    {
        // Checked only with assertions enabled. Otherwise a non-deleted version is committed with
        // null versionData.
        assert fileVersion.getVersion().isDeleted();
        commitFileVersion(fileVersion, null);

        if (finer())
        {
            log.finer(msg("Done *deleting* a backup file. " + fileVersion));
        }
    }

    private void commitFileVersion(SecureFileVersion fileVersion, VersionData versionData) throws IOException
    {
        // versionData is null when committing a deletion.
        boolean newFile = getFileManifest().saveSecureBackupFileVersionData(fileVersion, versionData);
        getTxLog().commitTransaction(new VersionAdded(fileVersion.getVersion().getTimestamp(), fileVersion.getFileId()));
        stats.incrementSessionFilesCompleted(1);
        // Every call counts one completed file, but the backed-up file count rises only when the
        // save reports a file new to the manifest. A later version of an existing file does not
        // inflate it.
        if (newFile)
            stats.adjustNumFilesBackedUp(1);
    }

    public synchronized void removeBackupFile(FileId fileId, long timestamp, boolean commitTxRecord) throws IOException
    {
        Stopwatch stopwatch = new Stopwatch();

        FileManifest fm = getFileManifest();
        fm.removeSecureBackupFile(fileId);
        if (commitTxRecord)
        {
            getTxLog().commitTransaction(new FileRemoved(timestamp, fileId));
        }

        // The backed-up file count drops by one on every call, whatever removeSecureBackupFile
        // found.
        stats.adjustNumFilesBackedUp(-1);
        if (finer())
        {
            log.finer(msg("Done *removing* a backup file - time (ms)=" + stopwatch.stop() + ", fileId=" + fileId +
                    ", commitTxRecord=" + commitTxRecord));
        }
    }

    public synchronized void truncateBackupFile(FileId fileId, boolean commitTxRecord) throws IOException
    {
        Stopwatch stopwatch = new Stopwatch();

        // totally remove the fileId from FMF
        FileManifest fm = getFileManifest();
        fm.removeSecureBackupFile(fileId);
        if (commitTxRecord)
        {
            // The truncation record carries the current wall-clock time. removeBackupFile instead
            // records the timestamp its caller passes.
            long timestamp = System.currentTimeMillis();
            getTxLog().commitTransaction(new FileTruncated(timestamp, fileId));
        }

        stats.adjustNumFilesBackedUp(-1);
        if (finer())
        {
            log.finer(msg("Done *truncating* a backup file - time (ms)=" + stopwatch.stop() + ", fileId=" + fileId +
                    ", commitTxRecord=" + commitTxRecord));
        }
    }

    public synchronized Version getVersion(FileId fileId, long timestamp) throws IOException
    {
        VersionHistory versionHistory = getFileManifest().getVersionHistory(fileId);
        if (versionHistory != null)
        {
            return versionHistory.getVersion(timestamp);
        }

        return null;
    }

    public synchronized Version getLastVersion(FileId fileId) throws IOException
    {
        SecureFileVersion sfv = getFileManifest().getSecureBackupFileVersion(fileId);
        if (sfv != null)
            return sfv.getVersion();

        return null;
    }

    public synchronized Version getClosestVersion(FileId fileId, long timestamp) throws IOException
    {
        // A timestamp of 0 can never request a version recorded at exactly 0. The current version
        // in the FMF entry is returned instead of a history lookup.
        if (timestamp == 0L) // special case to get most recent version
            return getLastVersion(fileId);

        VersionHistory versionHistory = getFileManifest().getVersionHistory(fileId);
        if (versionHistory != null)
        {
            return versionHistory.getClosestVersion(timestamp);
        }

        return null;
    }

    /**
     * @param fileId
     * @return all versions of the file with the given fileId OR new ArrayList(0) if not found 
     */
    public synchronized Collection<Version> getVersions(FileId fileId) throws IOException
    {
        VersionHistory versionHistory = getFileManifest().getVersionHistory(fileId);
        if (versionHistory != null)
        {
            return versionHistory.getAllVersions();
        }

        // Callers get an empty list rather than null for an unknown fileId.
        return new ArrayList<Version>(0);
    }

    public synchronized VersionSet getVersionSet(FileId fileId) throws IOException
    {
        Collection<Version> versions = getVersions(fileId);
        VersionSet versionSet = new VersionSet();
        if (versions != null)
        {
            versionSet.addAll(versions);
        }
        return versionSet;
    }

    /**
     * The given timestamp MUST match a source (backup source version)
     *
     * @param fileId
     * @param timestamp
     * @return
     * @throws IOException
     */
    public synchronized SecureFileVersion getFileVersion(FileId fileId, long timestamp) throws IOException
    {
        // Exact timestamp match only. Use getClosestFileVersion for the nearest earlier version.
        Version version = getVersion(fileId, timestamp);
        if (version != null)
        {
            return getFileVersion(fileId, version);
        }
        if (finer())
        {
            log.finer("Version NOT found for fileId=" + fileId + ", timestamp=" + timestamp);
        }

        return null;
    }

    /**
     * the closest version will be the most recent version that's not greater than the given timestamp
     *
     * @param fileId
     * @param timestamp
     * @return
     * @throws IOException
     */
    public synchronized SecureFileVersion getClosestFileVersion(FileId fileId, long timestamp) throws IOException
    {
        // Returns the stored entry as is. The other path builds a new SecureFileVersion from the
        // entry's backup file and the looked-up version.
        if (timestamp == 0L) // special case to get most recent version
            return getFileManifest().getSecureBackupFileVersion(fileId);

        Version version = getClosestVersion(fileId, timestamp);
        if (version != null)
        {
            return getFileVersion(fileId, version);
        }

        if (finer())
        {
            log.finer("*Closest* Version NOT found for fileId=" + fileId + ", timestamp=" + timestamp);
        }
        return null;
    }

    /**
     * returns children of the given fileId closest in time to given timestamp -  
     *       not recursive so will only return children 1 level down and 
     *       doesn't walk down the tree of children looking for closest timestamp children
     *
     * set includeDeleted=true to include deletions in the result set.
     * 
     * @param parentFileId
     * @param timestamp
     * @param includeDeleted - if false then don't include deletions else include deletions.
     * @return
     * @throws IOException
     */
    public synchronized SecureFileVersionSet getChildrenFileVersions(FileId parentFileId, long timestamp, boolean includeDeleted) throws IOException
    {
        // The list returned here is edited in place by adjustMacVolumes before the versions are
        // resolved.
        List<FileId> childFileIds = getFileManifest().getChildrenFileIds(parentFileId);

        if (childFileIds != null && childFileIds.size() > 0)
        {
            adjustMacVolumes(parentFileId, childFileIds);
        }

        // A null child list yields an empty set.
        return getClosestFileVersion(childFileIds, timestamp, includeDeleted);
    }

    /** 
     * special handling of mac files
     * 
     */
    private final void adjustMacVolumes(FileId parentFileId, List<FileId> childFileIds) throws IOException
    {

        if (FileId.ROOT_ID.equals(parentFileId))
        {
            // check for root level "/" containing an entry for "Volumes"
            // if so then promote the Volumes children to the root level childFileIds list

            List<FileId> copy = new ArrayList<>(childFileIds);
            for (FileId rootLevelFileId : copy)
            {
                if (FileId.SLASH_ID.equals(rootLevelFileId) || FileId.SLASH_ID_LEGACY.equals(rootLevelFileId))
                {
                    List<FileId> slashesChildFileIds = getFileManifest().getChildrenFileIds(rootLevelFileId);
                    if (slashesChildFileIds != null)
                    {
                        List<FileId> additional = new ArrayList<>();

                        // count the number of volumes
                        // if the number of volumes == slash children size then remove the slash
                        int numVolumes = 0;

                        for (FileId slashChildFileId : slashesChildFileIds)
                        {
                            if (FileId.VOLUMES_ID.equals(slashChildFileId) || FileId.VOLUMES_ID_LEGACY.equals(slashChildFileId))
                            {
                                numVolumes++;
                                List<FileId> volumeChildFileIds = getFileManifest().getChildrenFileIds(slashChildFileId);
                                if (volumeChildFileIds != null)
                                {
                                    additional.addAll(volumeChildFileIds);
                                }
                            }
                        }

                        if (additional.size() > 0)
                        {
                            childFileIds.addAll(additional);

                            // The slash entry is dropped only when every one of its children is a
                            // Volumes id (current or legacy) and at least one child was promoted.
                            // For example, with children {Volumes, Users} numVolumes is 1 against
                            // a size of 2, so "/" stays. With {Volumes} alone it goes. If the
                            // Volumes folders had no children, "/" stays even when it holds
                            // nothing else.
                            if (slashesChildFileIds.size() == numVolumes)
                            {
                                // there are no files in the slash except volumes so remove the "/" child fileId 
                                childFileIds.remove(rootLevelFileId);
                            }
                        }
                    }
                }
            }
        }
        else if (FileId.SLASH_ID.equals(parentFileId) || FileId.SLASH_ID_LEGACY.equals(parentFileId))
        {
            // for each child make sure they are not "Volumes" ids
            for (Iterator<FileId> iterator = childFileIds.iterator(); iterator.hasNext(); /**/)
            {
                FileId childFileId = iterator.next();
                if (FileId.VOLUMES_ID.equals(childFileId) || FileId.VOLUMES_ID_LEGACY.equals(childFileId))
                {
                    // Removal must go through the iterator; childFileIds.remove here would break
                    // the loop with ConcurrentModificationException. Under a slash folder the
                    // Volumes entries are hidden, because their children are listed at ROOT
                    // instead.
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Get the closest indicated version of matching fileIds closest to the given timestamp.
     * If the fileId exists but has no closest version at the given timestamp then NO result is returned for it
     * 
     * @param fileIds
     * @param timestamp
     * @param includeDeleted - if false then don't include deletions else include deletions.
     * @return
     * @throws IOException
     */
    public synchronized SecureFileVersionSet getClosestFileVersion(Collection<FileId> fileIds, long timestamp, boolean includeDeleted) throws IOException
    {
        SecureFileVersionSet fileVersionSet = new SecureFileVersionSet();

        // Null or empty input gives an empty set, not null.
        if (fileIds != null && fileIds.size() > 0)
        {
            for (FileId fileId : fileIds)
            {
                SecureFileVersion fileVersion = getClosestFileVersion(fileId, timestamp);

                if (shouldInclude(fileVersion, includeDeleted))
                {
                    fileVersionSet.add(fileVersion);
                }
                else
                {
                    if (finer())
                    {
                        log.finer("Skipping deleted fileVersion=" + fileVersion);
                    }
                }
            }
        }

        return fileVersionSet;
    }

    private boolean shouldInclude(IFileVersion fileVersion, boolean includeDeleted)
    {
        // Null never counts. A deleted version counts only when includeDeleted is true.
        if (fileVersion != null)
        {
            boolean deleted = fileVersion.getVersion().isDeleted();
            return !deleted || includeDeleted;
        }
        else
        {
            return false;
        }
    }

    // -------------------------------------------------------------------------
    //  SEARCH
    // -------------------------------------------------------------------------

    /**
     * Set timestamp=0L to get matching most recent versions of files else specify a timestamp for matching closest versions.
     *
     * @param searchRegex
     * @param timestamp
     * @param includeDeleted - if false then don't include deletions else include deletions.
     * @param blowfish128
     * @return
     * @throws IOException
     */
    public synchronized FileVersionSet searchForFileVersions(String searchRegex, long timestamp, boolean includeDeleted, Blowfish128 blowfish128)
        throws IOException
    {
        FileVersionSet fileVersionSet = new FileVersionSet();

        Collection<FileVersion> fileVersions = getFileManifest().getFileVersionsBySourcePath(searchRegex, true, blowfish128);

        // With 0, the versions returned by the search are used directly. Otherwise each match is
        // re-resolved at the timestamp, and files with no version by then are dropped.
        if (timestamp == 0) // special case to get most recent version
        {
            for (FileVersion fileVersion : fileVersions)
            {
                if (shouldInclude(fileVersion, includeDeleted))
                {
                    fileVersionSet.add(fileVersion);
                }
            }
        }
        else
        {
            for (FileVersion fileVersion : fileVersions)
            {
                SecureFileVersion secureFileVersion = getClosestFileVersion(fileVersion.getFileId(), timestamp);

                if (shouldInclude(secureFileVersion, includeDeleted))
                {
                    // Keeps the backup file from the search result but pairs it with the version
                    // resolved at the timestamp.
                    fileVersionSet.add(new FileVersion(fileVersion.getBackupFile(), secureFileVersion.getVersion()));
                }
            }
        }

        return fileVersionSet;
    }


    // -------------------------------------------------------------------------
    //  FILE CONTENTS
    // -------------------------------------------------------------------------

    /**
     * returns the file and all recursive children files and folders at their versions closest to the given timestamp
     *
     * @param fileId
     * @param timestamp
     * @param includeDeleted
     * @return
     * @throws IOException
     */
    public synchronized FileContents getFileContents(FileId fileId, long timestamp, boolean includeDeleted) throws IOException
    {
        // Returns empty contents, still keyed by fileId, when the top version is missing or is a
        // deletion that is excluded.
        FileContents contents = new FileContents(fileId);
        SecureFileVersion fileVersion = getClosestFileVersion(fileId, timestamp);
        if (shouldInclude(fileVersion, includeDeleted))
        {
            addFileContents(contents, fileVersion, timestamp, includeDeleted);
        }
        else if (finer())
        {
            log.finer("getFileContents(): Skipping deleted fileVersion=" + fileVersion);
        }
        return contents;
    }

    /**
     * adds the given file version and all recursive children files / folders to the given FileContents instance
     *
     * @param contents
     * @param fileVersion
     * @throws IOException
     */
    private void addFileContents(FileContents contents, SecureFileVersion fileVersion, long timestamp, boolean includeDeleted) throws IOException
    {
        FileId fileId = fileVersion.getFileId();
        Version version = fileVersion.getVersion();

        // Deleted versions only get here when includeDeleted is true. Recursion depth equals the
        // depth of the folder tree below the starting fileId.
        if (!version.isDeleted())
        {
            contents.addToContents(fileVersion);
        }
        else
        {
            VersionHistory vh = getFileManifest().getVersionHistory(fileId);
            // The fallback is looked up at the deletion's own timestamp, not the requested one. A
            // deleted item is then shown with its last non-deleted version. If it has none, it is
            // left out, but its children are still walked.
            Version lastNonDeletedVersion = (vh != null ? vh.getClosestNonDeletedVersion(fileVersion.getTimestamp()) : null);
            if (lastNonDeletedVersion != null)
            {
                contents.addToContents(new SecureFileVersion(fileVersion.getBackupFile(), lastNonDeletedVersion));
            }
        }

        SecureFileVersionSet children = getChildrenFileVersions(fileId, timestamp, includeDeleted);
        if (children.size() > 0)
        {
            for (SecureFileVersion element : children.getFileVersions())
            {
                fileVersion = element;
                if (shouldInclude(fileVersion, includeDeleted))
                {
                    addFileContents(contents, fileVersion, timestamp, includeDeleted);
                }
                else if (finer())
                {
                    log.finer("addFileContents(): Skipping deleted fileVersion=" + fileVersion);
                }
            }
        }
    }


    // -------------------------------------------------------------------------
    //  helpers
    // -------------------------------------------------------------------------

    private SecureFileVersion getFileVersion(FileId fileId, Version version) throws IOException
    {
        // Pairs the file's current backup file from the FMF with a historical version. This gives
        // null, with a warning, when the history had the version but the FMF has no entry.
        SecureFileVersion fileVersion = null;

        SecureFileVersion entry = getFileManifest().getSecureBackupFileVersion(fileId);
        if (entry != null)
        {
            fileVersion = new SecureFileVersion(entry.getBackupFile(), version);
        }
        else
        {
            log.warning(msg("BackupFile not found for version - fileId=" + fileId + " " + version));
        }

        return fileVersion;
    }
    
    // -------------------------------------------------------------------------
    //  VERSION ROLLBACK
    // -------------------------------------------------------------------------

    /**
     * removes the version with the given timestamp from the file's history.
     *
     * @param fileId
     * @param timestamp
     * @return returns the backup file whose version was removed
     * @throws IOException
     */
    synchronized SecureBackupFile rollbackVersion(FileId fileId, long timestamp) throws IOException
    {
        FileManifest fm = getFileManifest();

        FileManifest.FileManifestEntry entry = fm.getEntry(fileId);
        if (entry != null)
        {
            SecureFileVersion svf = entry.getSecureFileVersion();
            try
            {
                FileHistory fileHistory = fm.getFileHistory(entry.getFileHistoryPointer());
                removeVersion(svf.getBackupFile(), timestamp, fileHistory, false /* don't commit tx record */);
            }
            catch (FileManifest.FileManifestEntryRemovedException e)
            {
                log.warning("Bad FMF entry was removed while rolling back a version, ignoring - fileId=" + fileId);
            }
            // The backup file is taken from the entry read before removal. It is still returned
            // when a bad entry was dropped, and null is returned only when no entry existed.
            return svf.getBackupFile();
        }

        return null;
    }

    /**
     * @see #removeVersions
     *
     * @param backupFile
     * @param timestamp
     * @param fileHistory
     * @param commitTxRecord
     * @throws IOException
     */
    public synchronized void removeVersion(SecureBackupFile backupFile, long timestamp, FileHistory fileHistory, boolean commitTxRecord) throws IOException
    {
        Version version = fileHistory.getVersionData(timestamp);
        if (version != null)
        {
            fileHistory.removeVersionData(timestamp);
            // The FMF is updated before any transaction record is written.
            saveModifiedBackupFile(backupFile, fileHistory);

            if (commitTxRecord)
                getTxLog().commitTransaction(new VersionRemoved(timestamp, backupFile.getFileId()));

            if (finer())
            {
                log.finer(msg("Done removing a version - backupFile=" + backupFile + ", timestamp=" + timestamp + ", " + fileHistory));
            }
        }
        else
        {
            // A timestamp not in the history changes nothing and writes no transaction record.
            log.warning(msg("Failed to find Version during removeVersion! timestamp=" + timestamp + ", backupFile=" + backupFile + ", commitTxRecord=" + commitTxRecord + ", fileHistory=" + fileHistory));
        }
    }

    /**
     * @param backupFile
     * @param fileHistory
     * @param versionsToRemove
     * @param commitTxRecords
     */
    public synchronized void removeVersions(SecureBackupFile backupFile, FileHistory fileHistory, Collection<VersionData> versionsToRemove, boolean commitTxRecords) throws IOException
    {
        // All versions are removed and the FMF saved once, before any transaction record is
        // written. An empty collection still saves the history and writes no records.
        fileHistory.removeVersionDatas(versionsToRemove);
        saveModifiedBackupFile(backupFile, fileHistory);

        if (commitTxRecords)
        {
            TransactionLog txLog = getTxLog();
            FileId fileId = backupFile.getFileId();
            for (VersionData versionData : versionsToRemove)
            {
                // todo not so good time sorted tx log messages
                txLog.commitTransaction(new VersionRemoved(versionData.getTimestamp(), fileId));
            }
        }

        if (finer())
        {
            log.finer(msg("Done removing versions - backupFile=" + backupFile + ", #versions removed=" + versionsToRemove.size() + ", commitTxRecords=" + commitTxRecords + ", " + fileHistory));
        }
    }

    /**
     * Saves the "modified" backup file with its last remaining version and file history to the file manifest.
     *
     * If there are no more versions of the backup file then the backup file is removed.
     *
     * @param backupFile
     * @throws IOException
     */
    private void saveModifiedBackupFile(SecureBackupFile backupFile, FileHistory fileHistory) throws IOException
    {
        // An empty history means the last version is gone: the whole file entry is removed and the
        // backed-up file count drops by one. Otherwise the newest remaining version becomes the
        // entry's current version.
        Version lastVersion = fileHistory.getLastVersionData();
        if (lastVersion != null)
        {
            SecureFileVersion svf = new SecureFileVersion(backupFile, fileHistory.getLastVersionData());
            getFileManifest().saveSecureBackupFileVersionAndFileHistory(svf, fileHistory);
            getFileManifest().commit();
        }
        else
        {
            log.fine(msg("Last version was removed so removing backup file for " + backupFile));
            getFileManifest().removeSecureBackupFile(backupFile.getFileId());
            stats.adjustNumFilesBackedUp(-1);
        }
    }    

    // -------------------------------------------------------------------------
    //  Manifest Validation
    // -------------------------------------------------------------------------

    public synchronized void manifestValidated(long timestamp) throws IOException
    {
        // Clearing first leaves the ManifestValidated record as the only record in the log. If the
        // commit fails, the log is left empty.
        getTxLog().clear();
        getTxLog().commitTransaction(new ManifestValidated(timestamp));

        if (finer())
        {
            log.finer(msg("Manifest Validated!"));
        }
    }

    // -------------------------------------------------------------------------
    //  Missing Parents
    // -------------------------------------------------------------------------

    /**
     * Will ensure that the parent of the given child exists in the file manifest, along with all of its parents.
     *
     * Note, method is recursive.
     *
     * @param child 
     * @param blowfish128
     * @throws IOException
     */
    public synchronized void addMissingParent(BackupFile child, Blowfish128 blowfish128) throws IOException
    {
        // Each call saves one ancestor and then recurses with that ancestor as the child. The
        // chain stops when buildMissingParent returns null (resource file, or parent is ROOT), at
        // the top of the path, or once an ancestor is already in the file manifest. No transaction
        // record is written for these entries.
        MissingParentResult result = buildMissingParent(mgr.getBackupId(), child, blowfish128);
        if (result == null)
            return;

        FileManifest fmf = getFileManifest();

        SecureFileVersion svf = result.getSecureFileVersion();
        log.info(msg("Saving missing parent - " + svf));

        boolean newFile = fmf.saveSecureBackupFileVersionData(svf, result.getVersionData());
        if (newFile)
            stats.adjustNumFilesBackedUp(1);


        // recursively add missing parents as long as there is a parent path and the parent isn't already in the file manifest
        if (result.getParentPath() != null && !fmf.contains(result.getParentFileId()))
        {
            // A null parentPath means the saved parent sits directly under ROOT.
            addMissingParent(result.getBackupFile(), blowfish128);
        }
    }

    /**
     * Builds a folder entry for the missing parent of the given child.
     *
     * @param child 
     * @param blowfish128
     * @return null if no missing parent detected else the result
     */
    public static MissingParentResult buildMissingParent(BackupId backupId, BackupFile child, Blowfish128 blowfish128)
    {
        if (FileStat.isResourceFile(child.getFileType()))
        {
            if (finer())
            {
                log.finer("buildMissingParent(): " + backupId + " Ignoring resource file. " + child.getFileId());
            }
            return null;
        }

        // Children directly under ROOT never get a synthesized parent.
        if (child.getParentFileId().equals(FileId.ROOT_ID))
        {
            // Don't try to create a missing parent when the parent is ROOT.
         if (finer())
         {
             log.finer("buildMissingParent(): " + backupId + " Ignoring file because missing parent is ROOT. " + child.getFileId());
         }
            return null;
        }

        // determine whether the child's parentFileId was built the current or the legacy way
        boolean legacy = false;
        // The child's parentFileId may come from the current or the legacy id scheme, so both are
        // tried. If neither matches, the child's own parentFileId is kept so the built entry still
        // links to the child.
        String path = Path.getSafePath(Path.getParentPath(child.getSourcePath()));
        FileId fileId = FileId.getFileId(path);
        if (!fileId.equals(child.getParentFileId()))
        {
            FileId tmpFileId = FileId.getFileIdLegacy(path);
            if (tmpFileId.equals(child.getParentFileId()))
            {
                log.fine("buildMissingParent(): " + backupId + " " + "legacy fileId matches child's parentFileId! Using tmpFileId=" + tmpFileId + " instead of fileId=" + fileId);
                legacy = true;
                fileId = tmpFileId;
            }
            else
            {
                log.warning("buildMissingParent(): " + backupId + " " + "fileId DOES NOT MATCH child's parentFileId! actual=" + fileId + ", child=" + child + ", USING child's parent file id!");
                fileId = child.getParentFileId();
            }
        }

        String parentPath = null;
        String tmp = Path.getParentPath(path);
        if (tmp != null)
        {
          parentPath = Path.getSafePath(tmp);
        }

        // the parent's own parent fileId uses the same (legacy or current) scheme as the parent's fileId
        FileId parentFileId;
        // A parent with no parent path of its own sits directly under ROOT.
        if (parentPath == null)
        {
            parentFileId = FileId.ROOT_ID;
        }
        else if (legacy)
        {
            parentFileId = FileId.getFileIdLegacy(parentPath);
        }
        else
        {
            parentFileId = FileId.getFileId(parentPath);
        }

        byte fileType = 1;

        BackupFile bf = new BackupFile(fileId, parentFileId, fileType, path);

        // The checksum is an MD5 of the path string, not of any content, so the same path always
        // gives the same value.
        MD5 md5 = new MD5();
        md5.update(path);
        MD5Value srcChecksum = new MD5Value(md5.getValue());

        FileHistory fh = new FileHistory(fileId);
        // The synthesized version is stamped with the time of this call, not any time from the
        // original folder.
        long now = System.currentTimeMillis();
        Version version = new Version(now, now, 0, srcChecksum, fileType);
        // The empty block list means the entry references no block records.
        VersionData versionData = fh.newVersionData(version, (short) 4, -1, new long[0]);
        fh.addVersionData(versionData);
        FileVersion fv = new FileVersion(bf, version);
        SecureFileVersion svf = new SecureFileVersion(fv, blowfish128);

        return new MissingParentResult(bf, svf, versionData, parentPath, parentFileId);
    }

    // -------------------------------------------------------------------------
    //  helpers, toString, etc...
    // -------------------------------------------------------------------------

    private String msg(String msg)
    {
        // Appends this manifest's description to every log line for context.
        return msg + "; " + this;
    }

    @SuppressWarnings({"BooleanMethodIsAlwaysInverted"})
    private static boolean fine()
    {
        return log.isLoggable(Level.FINE);
    }

    @SuppressWarnings({"BooleanMethodIsAlwaysInverted"})
    private static boolean finer()
    {
        return log.isLoggable(Level.FINER);
    }

    public String toString()
    {
        StringBuilder b = new StringBuilder();
        b.append("Manifest[")
            .append(mgr);
        b.append("]");
        return b.toString();
    }


    // -------------------------------------------------------------------------
    //  dump, dumpDetails
    // -------------------------------------------------------------------------

    /**
     * The dump method just uses each manifest component's dump method
     * to generate it's output
     * 
     * @param timestamp
     * 
     * @throws IOException
     */
    public void dump(long timestamp) throws IOException
    {
        log.info("START dump " + this);
        getTxLog().dumpTL(timestamp);
        getFileManifest().dumpFMF(timestamp);
        getBlockManifest().dumpBMF(timestamp);
        log.info("DONE dump " + this);
    }

    /**
     * Runs dump() and then writes every file history to a text file next to the file history data file.
     * 
     * @param timestamp
     * 
     * @throws IOException
     */
    public synchronized void dumpDetails(long timestamp) throws IOException // todo - move out of Manifest
    {
        log.info("START dumpDetails " + this);

        dump(timestamp);

        // For timestamp 1700000000000 the output is the file history data path plus
        // ".1700000000000.txt". FileOutputStream overwrites any existing file of that name.
        String path = mgr.getFileHistoryDataFilePath() + "." + timestamp + ".txt";
        log.info("Dump file histories to " + path + ", " + this);
        OutputStream out = new BufferedOutputStream(new FileOutputStream(path));
        try
        {
            FileManifest fileManifest = getFileManifest();
            IOIterator<FileId> iter = fileManifest.fileIdIterator();
            while (iter.hasNext())
            {
                FileId fileId = iter.next();
                SecureFileVersion entry = fileManifest.getSecureBackupFileVersion(fileId);
                // Ids with no FMF entry or no file history are logged and skipped rather than
                // ending the dump.
                if (entry != null)
                {
                    FileHistory fileHistory = fileManifest.getFileHistory(fileId);
                    if (fileHistory != null)
                    {
                        fileHistory.dump(out);
                    }
                    else
                    {
                        log.warning("Missing file history for backupFile=" + entry);        //todo make fileId
                    }
                }
                else
                {
                    log.warning("Missing backup file for fileId=" + fileId);
                }
            }
        }
        finally
        {
            // Closed in finally so a failed dump still releases the file.
            IOUtil.close(out);
        }

        log.info("DONE dumpDetails " + this);
    }

    public void diagnoseBlockManifest(boolean verifyChecksums, boolean dumpToCSV, Throttler.ThrottlerInstance ti) throws IOException
    {
        // A target is identified by its target id, anything else by its source id. Checksum
        // verification is only requested on a non-target, so verifyChecksums is ignored on a
        // target.
        long guid = mgr.isBackupTarget() ? mgr.getTargetId() : mgr.getSourceId();
        BlockManifestDiagnostics diagnostics = new BlockManifestDiagnostics(guid, getBlockManifest());

        diagnostics.setDumpToCSV(dumpToCSV);
        if (!mgr.isBackupTarget())
            diagnostics.setVerifyChecksums(verifyChecksums);
        // Without a throttler instance the diagnostics keep their own default.
        if (ti != null)
            diagnostics.setThrottlerInstance(ti);

        diagnostics.diagnose();
    }


    // helper class
    private class TimeSortedEntry implements Comparable<TimeSortedEntry>
    {
        private final FileId fileId;
        private final long timestamp;

        public TimeSortedEntry(FileId fileId, long timestamp)
        {
            this.fileId = fileId;
            this.timestamp = timestamp;
        }

        public int compareTo(TimeSortedEntry o)
        {
            long tz1 = timestamp;
            long tz2 = o.timestamp;
            // Compared explicitly rather than by subtracting, since casting a long difference to
            // int overflows. For example, 0 against 3000000000 would give a positive int.
            int compare = ((tz1 < tz2) ? -1 : ((tz1 == tz2) ? 0 : 1));
            // Ties are broken by fileId, so two files with the same timestamp never compare as
            // equal and both survive in a sorted set.
            if (compare == 0)
                compare = fileId.compareTo(o.fileId);
            return compare;
        }

        public String toString()
        {
            StringBuilder b = new StringBuilder();
            b.append("TimeSortedEntry[");
            b.append("fileId = ").append(fileId);
            b.append(", timestamp = ").append(timestamp);
            b.append("]");
            return b.toString();
        }
    }

    // helper class
    public static final class MissingParentResult
    {
        private final BackupFile backupFile;
        private final SecureFileVersion secureFileVersion;
        private final VersionData versionData;
        private final String parentPath;
        private final FileId parentFileId;

        /**
         * parentPath is null exactly when parentFileId is ROOT.
         */
        public MissingParentResult(BackupFile backupFile, SecureFileVersion secureFileVersion, VersionData versionData, String parentPath, FileId parentFileId)
        {
            this.backupFile = backupFile;
            this.secureFileVersion = secureFileVersion;
            this.versionData = versionData;
            this.parentPath = parentPath;
            this.parentFileId = parentFileId;
        }

        public BackupFile getBackupFile()
        {
            return backupFile;
        }

        public SecureFileVersion getSecureFileVersion()
        {
            return secureFileVersion;
        }

        public VersionData getVersionData()
        {
            return versionData;
        }

        public String getParentPath()
        {
            return parentPath;
        }

        public FileId getParentFileId()
        {
            return parentFileId;
        }
    }
}
