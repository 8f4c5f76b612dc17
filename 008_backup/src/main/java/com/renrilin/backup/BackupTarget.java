/*
 * Client-side state for one backup target connection. It decides when backup and restore may run,
 * drives manifest validation and sync with the remote side, and answers file-version queries
 * either from the local manifest or by messaging the remote source. Incoming messages reach it
 * through the receivers registered in connect. Outgoing work goes out through sendMessage, and
 * changes for listeners go out as events through sendEvent. Backup is first marked selected, then
 * validateManifest asks the remote side to compare manifests; on a full match doneValidating
 * starts the BackupQueue, otherwise the SyncHandler is opened to sync or replace. Restore uses
 * restoreJob, restoreEnv and restoreHandler together: startRestore sends the job,
 * fileRestoreStarted builds a handler per file, restoreBackupData feeds it, and restoreStopped
 * tears everything down.
 */
package com.renrilin.backup;

import com.renrilin.auth.ILicense;
import com.renrilin.backup.event.BackupNotReadyEvent;
import com.renrilin.backup.event.BackupReadyEvent;
import com.renrilin.backup.event.backup.BackupCompletedEvent;
import com.renrilin.backup.event.backup.BackupStoppedEvent;
import com.renrilin.backup.event.backup.BackupUsageStatsEvent;
import com.renrilin.backup.event.manifest.CacheMaintenanceEvent;
import com.renrilin.backup.event.manifest.ManifestValidationDoneEvent;
import com.renrilin.backup.event.manifest.ManifestValidationFailedEvent;
import com.renrilin.backup.event.manifest.ManifestValidationStartedEvent;
import com.renrilin.backup.event.manifest.RescanEvent;
import com.renrilin.backup.event.query.AllVersionsEvent;
import com.renrilin.backup.event.query.ChildrenFileVersionsEvent;
import com.renrilin.backup.event.query.FileContentsEvent;
import com.renrilin.backup.event.query.SearchFileVersionsEvent;
import com.renrilin.backup.event.restore.FileRestoreDoneEvent;
import com.renrilin.backup.event.restore.FileRestoreFailedEvent;
import com.renrilin.backup.handler.BackupHandlerEnv;
import com.renrilin.backup.handler.BackupHandlerFactory;
import com.renrilin.backup.handler.IBackupHandler;
import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.BackupClientProperties;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.FileVersionSet;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.backup.manifest.SecureBackupFilePaths;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.manifest.SyncHandler;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.message.BackupReadyCheckMessage;
import com.renrilin.backup.message.BackupTargetMessageReceiver;
import com.renrilin.backup.message.IBackupTargetMessage;
import com.renrilin.backup.message.backup.BackupUsageStatsMessage;
import com.renrilin.backup.message.manifest.ClearManifestMessage;
import com.renrilin.backup.message.manifest.GetRelatedPathsMessage;
import com.renrilin.backup.message.manifest.MaintainArchiveMessage;
import com.renrilin.backup.message.manifest.MigrateManifestMessage;
import com.renrilin.backup.message.manifest.ValidateManifestMessage;
import com.renrilin.backup.message.manifest.sync.IBackupTargetSyncMessage;
import com.renrilin.backup.message.query.GetAllVersionsMessage;
import com.renrilin.backup.message.query.GetChildrenFileVersionsMessage;
import com.renrilin.backup.message.query.GetFileContentsMessage;
import com.renrilin.backup.message.query.SearchFileVersionsMessage;
import com.renrilin.backup.message.restore.StartRestoreMessage;
import com.renrilin.backup.message.restore.StopRestoreMessage;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreMetadata;
import com.renrilin.backup.restore.RestoreResult;
import com.renrilin.backup.restore.SecureRestoreJob;
import com.renrilin.backup.save.BackupData;
import com.renrilin.backup.save.BackupQueue;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.backup.save.BackupUsageStats;
import com.renrilin.backup.save.FileTodoSet;
import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.Blowfish448;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.path.FileId;
import com.renrilin.lang.Bool;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds information about a BackupTarget and its traffic...BackupSources connect to this.
 */
public class BackupTarget extends BackupEntity {

    private static final Logger log = Logger.getLogger(BackupTarget.class.getName());

    /**
     * Queue that does the actual backup work for this target. It is built in the constructor with
     * a reference back to this object. stopBackup stops it, doneValidating starts it and
     * closeEntity closes it.
     */
    private final BackupQueue backupQueue;

    /**
     * Number of consecutive validation results that did not match. It is reset to 0 on connect, on
     * a matching result and after a successful manifest clear. Once it exceeds 3,
     * validateManifestResult replaces the local manifest instead of syncing it.
     */
    private int syncCount;
    /**
     * Current restore job, or null when none is pending. setRestoreJob sets it before
     * startRestore, and clearRestoreJob clears it together with selectedForRestore.
     */
    private RestoreJob restoreJob;
    /**
     * Handler for the file currently being restored. fileRestoreStarted creates it, and each later
     * restoreBackupData call for that file uses it until the handler returns a result.
     */
    private IBackupHandler restoreHandler;
    /**
     * Restore environment, created on demand in restoreStarted and closed and nulled by
     * closeRestoreEnv. While it is null, fileRestoreStarted skips files and restoreBackupData
     * drops data.
     */
    private BackupHandlerEnv restoreEnv;
    /**
     * True while a backup is running on this target. setSelectedForBackup mirrors it into the
     * stats, and doneValidating only starts the queue when it is set.
     */
    private boolean selectedForBackup;
    private boolean selectedForRestore;
    /**
     * Set when the manifest must be validated before backup can go on. setValidationNeeded only
     * lets it become true while the target is used for backup.
     */
    private boolean validationNeeded;
    /**
     * Counts validation rounds. A fresh validateManifest resets it to 0 and then adds one, so a
     * first validation reads 1 and each revalidateManifest adds one more.
     */
    private int validationCount;
    /**
     * True while the local manifest is being replaced by the remote one. Clearing it through
     * setReplacing fires a RescanEvent.
     */
    private boolean replacing;
    /**
     * Read from the target descriptor at construction. It chooses which license permission
     * startBackup and startRestore check, and it turns off the authority flag in
     * sendBackupUsageStats.
     */
    private final boolean hosted;

    /**
     * One RelatedSourceFiles per remote source id, used for searches aimed at sources other than
     * this computer. Access is guarded by locking the map itself, not this object, so it does not
     * contend with the synchronized methods.
     */
    private final Map<Long, RelatedSourceFiles> relatedSourceFiles = new HashMap<Long, RelatedSourceFiles>();

    /** Restore control. */
    private final RestoreControl restoreControl = new RestoreControl();

    /**
     * Latest cache maintenance stats, or null. A running non-null value makes
     * isCacheBeingMaintained true, and isAvailable then reports the target as unavailable.
     */
    private ArchiveMaintenanceStats cacheMaintenanceState;

    /**
     * Takes the target flag, hosted flag and resume time from the context's target descriptor. The
     * queue is created last because it receives this object.
     */
    BackupTarget(BackupEntityContext context) {
        super(context, context.getTarget().isTarget());
        this.hosted = context.getTarget().isHosted();
        getStats().setResumeTime(context.getTarget().getResumeTime());
        backupQueue = new BackupQueue(this);
    }

    /**
     * Both cipher getters cast the manager to BackupManager, so they require getBackupManager to
     * return that type. The 128-bit cipher is the one used throughout to turn secure file records
     * into readable ones.
     */
    public Blowfish448 getCipher448() {
        return ((BackupManager) super.getBackupManager()).getCipher448();
    }

    public Blowfish128 getCipher128() {
        return ((BackupManager) super.getBackupManager()).getCipher128();
    }

    /**
     * Resets the entity as if we've never done anything with it.
     */
    @Override
    protected synchronized void reset() {
        // Backup and any remote restore are stopped with DISCONNECT before the base state is
        // reset.
        stop(BackupStopCode.DISCONNECT);

        super.reset();

        // Both flags go through their setters so the matching stats flags are cleared too, not
        // just the fields.
        setSelectedForBackup(false);
        setSelectedForRestore(false);

        setValidationNeeded(false);

        // Assigned directly instead of through setReplacing, so a reset does not fire a
        // RescanEvent.
        replacing = false;

        // The related paths files are closed but stay in the map; a later search or path batch
        // opens them again.
        closeRelatedBackupFilePaths();
        // Passing null clears both maintenance states. For the cache it also sends a
        // CacheMaintenanceEvent with null stats. For the archive, null skips the validation check
        // in setArchiveMaintenanceStats.
        setCacheMaintenanceStats(null);
        setArchiveMaintenanceStats(null);
    }

    public BackupQueue getBackupQueue() {
        return backupQueue;
    }

    /**
     * Set up the receivers and reset the sync count.
     *
     * @param session
     *            The message session.
     */
    @Override
    synchronized void connect(final Session session) {
        // Base setup runs first. Two receivers are then registered on the session: general target
        // messages go to a BackupTargetMessageReceiver, and sync messages go to the shared sync
        // handler. syncCount is reset so each new connection gets a fresh allowance of syncs
        // before a forced replace.
        super.connect(session);
        session.setMessageReceiver(new MessageReceiverProxy(new BackupTargetMessageReceiver(this)),
            IBackupTargetMessage.class);
        session.setMessageReceiver(new MessageReceiverProxy(super.getSyncHandler()), IBackupTargetSyncMessage.class);
        syncCount = 0;
    }

    /**
     * @return Collection with files requesting retry
     */
    private Collection<File> getRetries() {
        // Supplies the queue's retry files, which are attached to BackupStoppedEvent and
        // BackupCompletedEvent.
        return backupQueue.getRetryFiles();
    }

    /**
     * Closes the target.
     */
    @Override
    public void closeEntity() {
        // Shuts down in order: backup and restore are stopped with CLOSED, then the queue and
        // restore environment are closed, and the base entity is closed last.
        if (finer()) {
            logEnter("closeEntity");
        }
        stop(BackupStopCode.CLOSED);
        backupQueue.close();
        closeRestoreEnv();
        super.closeEntity();
    }

    /**
     * Flag validation as needed if this target is used for backup.
     */
    @Override
    public void authorize() {
        // Authorizing a target that is already used for backup forces a new manifest validation
        // before backup can run again.
        super.authorize();
        if (super.isUsingForBackup()) {
            setValidationNeeded(true);
        }
    }

    /**
     * @return TRUE if hosted, else FALSE
     */
    public boolean isHosted() {
        return hosted;
    }

    public synchronized boolean isValidationNeeded() {
        return validationNeeded;
    }

    /**
     * @return Count of successive validations, including revalidations.
     */
    public synchronized int getValidationCount() {
        return validationCount;
    }

    public synchronized void setValidationNeeded(boolean validationNeeded) {
        // A request to set the flag is honoured only while the target is used for backup;
        // otherwise the flag is forced false. If a backup is running, it is stopped with
        // VALIDATION_NEEDED, which also clears selectedForBackup.
        if (validationNeeded) {
            if (isUsingForBackup()) {
                this.validationNeeded = true;
                if (selectedForBackup) {
                    log.fine(msg("Validation is needed...stopping backup"));
                    stopBackup(BackupStopCode.VALIDATION_NEEDED);
                }
            } else {
                this.validationNeeded = false;
            }
        } else {
            this.validationNeeded = false;
        }
    }

    public synchronized boolean isReplacing() {
        return replacing;
    }

    public synchronized void setReplacing(boolean replacing) {
        // Only a change of value acts. True to false fires a RescanEvent, false to true just sets
        // the flag, and setting the current value does nothing.
        if (this.replacing != replacing) {
            if (replacing) {
                this.replacing = true;
            } else {
                this.replacing = false;
                sendEvent(new RescanEvent(this));
            }
        }
    }

    public boolean isCacheBeingMaintained() {
        // Null stats count as not being maintained.
        return cacheMaintenanceState != null && cacheMaintenanceState.isRunning();
    }

    public ArchiveMaintenanceStats getCacheMaintenanceStats() {
        return cacheMaintenanceState;
    }

    public void setCacheMaintenanceStats(ArchiveMaintenanceStats stats) {
        // The field, the stats object and listeners all receive the same value, including null.
        cacheMaintenanceState = stats;
        getStats().setCacheMaintenanceStats(stats);
        sendEvent(new CacheMaintenanceEvent(this, stats));
    }

    @Override
    public void setArchiveMaintenanceStats(ArchiveMaintenanceStats stats) {
        // Validation is flagged only for a finished run (not running) whose reduce state changed.
        // Null or still-running stats are just passed to the base class.
        if (stats != null && !stats.isRunning() && stats.isReduceStateChanged()) {
            log.info("Archive maintenance completed, validation needed. "+this);
            setValidationNeeded(true);
        }
        super.setArchiveMaintenanceStats(stats);
    }

    /**
     * If set from using to not using, stop backup and clear file todos; if set from not using to using, clear the
     * cache and flag validation as needed.
     *
     * @param usingForBackup
     *            whether to use for backup
     * @param okToDeleteManifest
     *            whether to delete manifest when switching target
     */
    @Override
    public synchronized boolean setUsingForBackup(boolean usingForBackup, boolean okToDeleteManifest) {
        if (isUsingForBackup() && !usingForBackup) {
            log.fine(msg("No longer using target for backup...stopping backup (if any)"));
            stopBackup(BackupStopCode.NOT_USING);
            log.fine(msg("No longer using so clear file todos."));
            clearFileTodos();
        } else if (!isUsingForBackup() && usingForBackup) {
            log.fine(msg("Start using target for backup...clearing cache and flagging for validation needed"));
            getManifestMgr().clear();
            setValidationNeeded(true);
        }
        // The resume time is reset to 0 only when the base class reports an actual change.
        boolean changed = super.setUsingForBackup(usingForBackup, okToDeleteManifest);

        // Clear our resume time.
        if (changed) {
            BackupStats stats = getStats();
            stats.setResumeTime(0);
        }

        return changed;
    }

    /**
     * Keeps the field and the stats flag in step; startBackup, stopBackup and reset all go through
     * this setter.
     */
    private synchronized void setSelectedForBackup(boolean selected) {
        selectedForBackup = selected;
        getStats().setSelectedForBackup(selected);
    }

    private synchronized void setSelectedForRestore(boolean selected) {
        selectedForRestore = selected;
        getRemoteRestoreStats().setSelectedForRestore(selected);
    }

    public synchronized boolean isSelected() {
        // True when either a backup or a restore is active on this target.
        return selectedForBackup || selectedForRestore;
    }

    public synchronized boolean isSelectedForBackup() {
        return selectedForBackup;
    }

    public synchronized boolean isSelectedForRestore() {
        return selectedForRestore;
    }

    /**
     * Stop backup and restore for this target.
     *
     * @param stopReasonCode
     *            reason code
     */
    public synchronized void stop(BackupStopCode stopReasonCode) {
        // Restore is stopped with canceled=false, so the job is not marked as canceled by the job
        // manager.
        stopBackup(stopReasonCode);
        stopRestore(false);
    }

    /**
     * Mark a backup to be running.
     */
    public synchronized void startBackup() {
        // Does nothing if a backup is already selected. Otherwise the license must grant the
        // hosted or the peer source permission, depending on isHosted(); a denied check returns
        // without changing any state.
        if (finer()) {
            logEnter("startBackup", "selectedForBackup=" + selectedForBackup);
        }

        if (!selectedForBackup) {
            ILicense lic = getBackupManager().getLicense();
            if (isHosted()) {
                if (!lic.isAuthorized("admin.backup.source.hosted")) {
                    log.finer(msg("DENIED! Unable to start backup to CPC.  No permission: admin.backup.source.hosted"));
                    return;
                }
            } else {
                if (!lic.isAuthorized("admin.backup.source.peer")) {
                    log.finer(msg("DENIED! Unable to start backup to target.  No permission: admin.backup.source.peer"));
                    return;
                }
            }

            // Backup and restore exclude each other: this stops any selected restore, and
            // startRestore stops backup in the same way.
            stopRestore(false);

            // On a ready remote side, the backup is only marked selected here and the queue does
            // not start yet. validateManifest sends the validation request, and doneValidating
            // starts the BackupQueue once the manifests match. If a validation is already running,
            // its completion does the same.
            if (isBackupReady()) {
                // STATE: backup started
                setSelectedForBackup(true);
                log.fine(msg("startBackup"));

                if (!isValidating()) {
                    validateManifest();
                } else {
                    log.fine(msg("BackupTarget already validating."));
                }
            } else {
                log.warning(msg("BackupTarget's remote side is NOT ready for backup!"));
            }
        } else {
            if (finer()) {
                log.finer(msg("BackupTarget backup already started."));
            }
        }
    }

    /**
     * Stop the current backup.
     *
     * @param stopReasonCode
     *            reason code
     */
    public synchronized void stopBackup(BackupStopCode stopReasonCode) {
        if (finer()) {
            logEnter("stopBackup", "selectedForBackup=" + selectedForBackup + ", stopReasonCode=" + stopReasonCode);
        }

        // Only acts on a running backup. The queue is stopped with the reason before the flag is
        // cleared, and then listeners get a stats change.
        if (selectedForBackup) {
            log.fine(msg("stopBackup: stopReasonCode=" + stopReasonCode));
            // STATE: backup stopped
            backupQueue.stopBackup(stopReasonCode);
            setSelectedForBackup(false);

            sendStatsChangedEvent();
        } else {
            if (finer()) {
                log.finer(msg("BackupTarget already stopped."));
            }
        }
    }

    @Override
    public void backupStarted() {
        super.backupStarted();

        BackupManager bm = (BackupManager) getBackupManager();
        bm.getBackupPathsManager().setScanStatsInTarget(this);
        sendBackupUsageStats(false, true);
    }

    @Override
    public void backupStopped(BackupStopCode stopReasonCode) {
        // Final usage stats are sent with the authority flag set, followed by a stop event
        // carrying the reason and the current retry files.
        super.backupStopped(stopReasonCode);

        sendBackupUsageStats(true, true);
        sendEvent(new BackupStoppedEvent(this, stopReasonCode, getRetries()));
    }

    @Override
    public void backupCompleted() {
        super.backupCompleted();

        // The next backup time goes into the stats and, if the manifest properties are already
        // loaded, is stored there as well. Any failure while storing is caught and logged at fine
        // level, so the usage stats and the completion event below are still sent.
        BackupStats stats = getStats();

        long next = ((BackupManager) getBackupManager()).getNextBackupTimestamp();
        log.info(msg("Backup completed. - next time for backup: " + new Date(next)));
        stats.setNextBackupTimestamp(next);
        try {
            BackupClientProperties props = (BackupClientProperties) getManifestMgr().getPropertiesWithoutInitializing();
            if (props != null) {
                props.setNextBackupTimestamp(next).store();
            }
        } catch (Throwable e) {
            log.fine(msg("Exception setting next backup timestamp. " + e));
        }

        sendBackupUsageStats(true, true);
        sendEvent(new BackupCompletedEvent(this, getRetries()));
    }

    @Override
    public void backupReady(BackupNotReadyCode notReadyCode) {
        super.backupReady(notReadyCode);

        // A CAPACITY_REDUCED code forces a revalidation. Each ready call also clears the
        // out-of-space state before announcing readiness.
        if (notReadyCode == BackupNotReadyCode.CAPACITY_REDUCED) {
            setValidationNeeded(true);
        }
        setOutOfSpace(null);
        sendEvent(new BackupReadyEvent(this));
    }

    @Override
    public void backupNotReady(BackupNotReadyCode notReadyCode) {
        // The previous code is captured before the base call changes it; it is null when the
        // target was ready. Example: the first not-ready call after being ready has existing null
        // and sends an event, while a second call with the same code finds existing equal and
        // sends none.
        BackupNotReadyCode existing = (isBackupReady()) ? null : getStats().getBackupNotReadyCode();
        super.backupNotReady(notReadyCode);
        // Both backup and restore stop on every not-ready call.
        stop(BackupStopCode.TARGET_NOT_READY);

        if (existing == null || existing != notReadyCode) {
            sendEvent(new BackupNotReadyEvent(this, notReadyCode));
        }

        // The migration request goes out on each MANIFEST_MIGRATION_NEEDED call, even when the
        // event above was suppressed. A send failure is passed to logAndClose.
        if (notReadyCode == BackupNotReadyCode.MANIFEST_MIGRATION_NEEDED) {
            try {
                log.info(msg("backupNotReady(): MANIFEST_MIGRATION_NEEDED, sending migrate message..."));
                sendMessage(new MigrateManifestMessage());
            } catch (Throwable e) {
                logAndClose("Exception sending migrate manifest message!", e);
            }
        }
    }

    /**
     * Validate the entity.
     */
    public void validateManifest() {
        validateManifest(false);
    }

    /**
     * Refuses to start while the backup queue is running or the manifest cannot be opened.
     * Otherwise it marks validating, clears the pending flag and records the time. It then sends a
     * ValidateManifestMessage with the transaction log checksum, last block number, source
     * identity properties checksum, backup paths modified time and whether backup is selected. The
     * answer arrives later through validateManifestResult.
     */
    private void validateManifest(boolean revalidate) {
        if (!isValidating()) {
            if (backupQueue.isRunning()) {
                log.warning(msg("BackupQueue during validate manifest!"));
            } else {
                Manifest manifest = getManifestMgr().openManifest();
                if (manifest == null) {
                    log.warning(msg("Manifest is not initialized during validate manifest!"));
                    return;
                }
                setValidating(true);
                setValidationNeeded(false);
                setValidateTime();

                // A revalidation keeps counting; a fresh validation starts again from 0, so the
                // increment below makes it 1.
                if (!revalidate) {
                    validationCount = 0;
                }
                validationCount++;
                try {
                    // When the target is not used for backup, validation ends at once without
                    // contacting the remote side.
                    if (!isUsingForBackup()) {
                        log.fine(msg("SYNC:: Not using so skip validation."));
                        doneValidating();
                        return;
                    }

                    sendEvent(new ManifestValidationStartedEvent(this));

                    manifest.getBlockManifest().resetBlockNumber();
                    long lastBlockNum = manifest.getBlockManifest().getLastBlockNum();
                    MD5Value txChecksum = manifest.getTxLog().getChecksum();

                    BackupSourceIdentityProperties sourceProps = getBackupManager().getBackupSourceIdentityProperties(getTargetId());
                    MD5Value propertiesChecksum = sourceProps.getChecksum();

                    long pathsLastModified = getBackupManager().getConfig().backupPaths.lastModified.getValue().longValue();

                    log.fine(msg("SYNC:: Validating manifest... txChecksum=" + txChecksum + ", lastBlockNum="
                        + lastBlockNum + ", propertiesChecksum=" + propertiesChecksum + ", pathsLastModified="
                        + pathsLastModified + ", syncCount=" + syncCount + ", validationCount=" + validationCount));
                    sendMessage(new ValidateManifestMessage(txChecksum, lastBlockNum, propertiesChecksum, pathsLastModified,
                        selectedForBackup));
                } catch (Throwable e) {
                    logAndClose("Exception validating manifest!", e);
                } finally {
                    // The manifest is closed on every path, including the early return above,
                    // because that return happens inside the try.
                    getManifestMgr().closeManifest(manifest);
                }
            }
        } else {
            // A request made while validation is running just drops the pending flag, since the
            // running validation covers it.
            log.finer(msg("Manifest already being validated."));
            setValidationNeeded(false);
        }
    }

    /**
     * This is called when things have changed in the manifest and had to revalidate.
     */
    public synchronized void revalidateManifest() {
        // Clearing the validating flag first lets validateManifest start again even though a round
        // is in progress. Passing true keeps validationCount growing: a first validation followed
        // by two revalidations reads 3.
        setValidating(false);
        validateManifest(true);
    }

    /**
     * Found out whether we are in good shape and ready for backup or we need a manifest sync.
     *
     * @param txValid
     *            Transaction log checksum matches.
     * @param bmfValid
     *            Manifest file checksum matches.
     * @param propsValid
     *            Manifest properties checksum matches.
     * @param pathsValid
     *            Backup paths checksum matches.
     * @param serverLastBlockNum
     *            This is the highest block number on the server.
     * @param syncTimestamp
     *            timestamp used for the sync
     * @param replace
     *            Manifest is empty...just copy whatever the server has.
     * @param cancelValidating
     *            set true if validation should be cancelled and everything stopped
     */
    public synchronized void validateManifestResult(boolean txValid, boolean bmfValid, boolean propsValid,
        boolean pathsValid, long serverLastBlockNum, long syncTimestamp, boolean replace, boolean cancelValidating) {
        // A cancel does not touch the manifest. Validating is cleared, the sync handler is closed
        // and stats listeners are told, and backup is not started.
        if (cancelValidating) {
            log.info(msg("SYNC:: ...cancel validating. syncCount=" + syncCount + ", validationCount=" + validationCount));
            setValidating(false);
            closeSyncHandler();
            sendStatsChangedEvent();
            return;
        }

        Manifest manifest = getManifestMgr().openManifest();
        try {
            setValidateTime();

            // All four checks must pass and the server must not ask for a replace. Then the FMF
            // and BMF resume points are zeroed, stats are re-initialised, syncCount is reset and
            // the manifest is marked validated with the server's timestamp, before doneValidating
            // may start backup.
            if (!replace && txValid && bmfValid && propsValid && pathsValid) {
                // Rock on! Manifests completely match.
                log.info(msg("SYNC:: ...manifest is valid. syncCount=" + syncCount + ", validationCount="
                    + validationCount));

                // Clear our FMF and BMF resume points (sync complete).
                BackupClientProperties props = getManifestMgr().getClientProperties();
                props.setFmfEntryNumber(0).setBmfRecordNumber(0).store();
                getManifestMgr().initStats();

                syncCount = 0;
                manifest.manifestValidated(syncTimestamp);
                doneValidating();
            } else {
                // We need to sync with the server since something doesn't match...
                syncCount++;
                log.info(msg("SYNC:: Manifest validation failed." + " txValid=" + txValid + ", bmfValid=" + bmfValid
                    + ", propsValid=" + propsValid + ", pathsValid=" + pathsValid + ", replace=" + replace
                    + "; Synchronizing... syncCount=" + syncCount + ", validationCount=" + validationCount));
                // The handler receives the timestamp and which checks failed, and is given the
                // server's highest block number, before either sync or replace starts.
                SyncHandler syncHandler = getSyncHandler();
                syncHandler.open(syncTimestamp, txValid, bmfValid, propsValid, pathsValid);
                syncHandler.setServerLastBlockNum(serverLastBlockNum);

                if (!replace) {
                    if (syncCount > 3) {
                        // We've run into trouble recovering...replacing local with server files.
                        log.warning(msg("SYNC:: ERROR!! Replacing local manifest files with remote! Clearing FMF & BMF resume points"));

                        // Clear our FMF and BMF resume points.
                        BackupClientProperties props = getManifestMgr().getClientProperties();
                        props.setFmfEntryNumber(0).setBmfRecordNumber(0).store();

                        replace = true;
                    } else {
                        // A mismatching transaction log that holds no local records is replaced
                        // from the server instead of being synced.
                        if (!txValid && manifest.getTxLog().getNumRecords() == 0) {
                            log.warning(msg("SYNC:: Replacing empty local target manifest files with remote "
                                + "server files!!"));
                            replace = true;
                        }
                    }
                } else {
                    log.warning(msg("SYNC:: Remote server told us to replace our local manifest files!! "
                        + "Clearing FMF & BMF resume points"));
                    // Clear our FMF and BMF resume points.
                    BackupClientProperties props = getManifestMgr().getClientProperties();
                    props.setFmfEntryNumber(0).setBmfRecordNumber(0).store();
                }

                // Replacing clears the cache maintenance stats and sets replacing; the
                // setReplacing(false) in doneValidating later fires the RescanEvent.
                if (replace) {
                    setCacheMaintenanceStats(null);
                    setReplacing(true);
                    syncHandler.replaceManifest();
                } else {
                    syncHandler.syncManifest();
                }
            }
        } catch (Throwable e) {
            logAndClose("SYNC:: Exception handling validate manifest result!", e);
        } finally {
            // The opened manifest is closed and unused manifest files are released whatever the
            // outcome, including the exception path.
            getManifestMgr().closeManifest(manifest);
            getManifestMgr().closeFilesIfUnused();
        }
    }

    /**
     * Ends a validation round. It clears validating, closes the sync handler, sends the done event
     * and drops the replacing flag, which fires a RescanEvent if a replace was under way. Only a
     * selected backup then gets its keep-block state set from the archive properties and its queue
     * started.
     */
    private void doneValidating() throws Exception {
        setValidating(false);
        log.fine(msg("SYNC:: ...done validating. " + (replacing ? "*REPLACE* " : "") + "syncCount=" + syncCount
            + ", validationCount=" + validationCount));
        closeSyncHandler();

        sendEvent(new ManifestValidationDoneEvent(this));
        setReplacing(false);

        if (selectedForBackup) {
            BackupArchiveProperties props = getManifestMgr().getProperties();
            // While the archive is reducing, its stored keep-block state is passed on; otherwise
            // the state is set to 0.
            if (props.isReducing()) {
                byte keepBlockState = props.getKeepBlockState();
                setKeepBlockState(keepBlockState, "doneValidating(): reducing");
                log.info(msg("SYNC:: Reducing! keepBlockState=" + keepBlockState));
            } else {
                setKeepBlockState((byte) 0, "doneValidating(): not reducing");
            }

            backupQueue.startBackup();
        }

        sendStatsChangedEvent();
    }

    /**
     * The replace manifest flag was set on a validate result.
     */
    public void replaceManifest() {
        // Stops backup, clears the local transaction log and validates again. A failure clearing
        // the log is only logged, so validation still runs.
        log.info(msg("REPLACE MANIFEST CALLED!"));
        stopBackup(BackupStopCode.VALIDATION_NEEDED);
        setCacheMaintenanceStats(null);

        Manifest manifest = getManifestMgr().openManifest();
        try {
            manifest.getTxLog().clear();
        } catch (Exception e) {
            DebugException d = new DebugException("replaceManifest(): Exception clearing tx log! " + e, e);
            log.log(Level.WARNING, d.getMessage(), d);
        } finally {
            getManifestMgr().closeManifest(manifest);
        }

        validateManifest();
    }

    /**
     * A clear manifest has been initiated.
     */
    @Override
    public void clearManifest() {
        // Only sends the request; the local manifest is cleared when clearManifestResult reports
        // success.
        try {
            log.info(msg("Sending CLEAR MANIFEST!!!"));
            sendMessage(new ClearManifestMessage());
        } catch (Throwable e) {
            logAndClose("Exception sending clear manifest!", e);
        }
    }

    /**
     * Handle the result of a clear manifest request.
     *
     * @param ok
     *            whether the target was able to clear the manifest
     */
    public void clearManifestResult(boolean ok) {
        // On success the local manifest is cleared, syncCount and stats are reset, and a
        // RescanEvent is sent. On failure a validation-failed event is sent and the session is
        // closed.
        if (ok) {
            log.warning(msg("CLEARING MANIFEST!!! "));
            getManifestMgr().clear();
            syncCount = 0;
            getManifestMgr().initStats();
            sendEvent(new RescanEvent(this));
        }

        if (!ok) {
            sendEvent(new ManifestValidationFailedEvent(this));
            log.severe(msg("Problem clearing remote manifest! Disconnecting..."));
            super.closeSession();
        }
    }

    /**
     * Add file for retry later.
     *
     * @param sbf
     *            secure version of file to retry
     */
    public void addForRetry(SecureBackupFile sbf) {
        // Add to a retry bucket.
        TargetBackupManager backupManager = getBackupManager();
        // Retries are recorded only through a BackupManager; with any other manager type the file
        // is not recorded. The secure record is converted with the 128-bit cipher to get the
        // source file that the paths manager keeps.
        if (backupManager instanceof BackupManager) {
            BackupManager bm = (BackupManager) backupManager;

            BackupFile backupFile = sbf.toBackupFile(getCipher128());
            log.fine(getIdPair() + "...added for retry - " + backupFile);
            bm.getBackupPathsManager().addRetry(backupFile.getSourceFile());
        }
    }

    /**
     * Tell remote server to maintain archive.
     *
     * @param required
     *            whether maintenance is required
     */
    public void maintainArchive(boolean required) {
        try {
            log.info(msg("Sending MaintainArchive. required=" + required));
            sendMessage(new MaintainArchiveMessage(required));
        } catch (Throwable e) {
            logAndClose("Exception sending maintain archive!", e);
        }
    }

    /**
     * @return true if we are restoring.
     */
    public boolean isRestoreJob() {
        return restoreJob != null;
    }

    /**
     * Get the restore job for this target.
     */
    public RestoreJob getRestoreJob() {
        return restoreJob;
    }

    public void setRestoreJob(RestoreJob job) {
        // Expects no job to be set yet. The assert only checks this when assertions are enabled;
        // otherwise the field is overwritten.
        assert restoreJob == null;

        restoreJob = job;
    }

    /**
     * Clears the selection flag in the remote restore stats together with the job.
     */
    private void clearRestoreJob() {
        // STATE: restore stopped
        setSelectedForRestore(false);
        restoreJob = null;
    }

    /**
     * Start restoring from the specified source.
     */
    public synchronized void startRestore() {
        // Needs a job set beforehand. A hosted target without the hosted permission drops the job
        // and returns. Backup is stopped first. If the remote side is ready, the job is marked
        // selected and sent as a SecureRestoreJob. If it is not ready, the job stays unselected,
        // so a later call can try again.
        if (finer()) {
            logEnter("startRestore", "selectedForRestore=" + selectedForRestore + ", restoreJob=" + restoreJob);
        }

        if (restoreJob != null) {
            if (!selectedForRestore) {
                ILicense lic = getBackupManager().getLicense();
                if (isHosted() && !lic.isAuthorized("admin.backup.hosted")) {
                    log.finer(msg("DENIED! Unable to restore from CPC. No permission: admin.backup.hosted"));
                    clearRestoreJob();
                    return;
                }

                stopBackup(BackupStopCode.RESTORING);

                if (isBackupReady()) {
                    if (super.isRemoteRestoring()) {
                        stopRestore(false);
                    }

                    assert restoreJob.isAvailable(null);
                    // STATE: restore start
                    setSelectedForRestore(true);
                    // The restore id goes into the remote restore stats before the start message
                    // is sent.
                    getRemoteRestoreStats().setRestoreId(restoreJob.getRestoreId());
                    try {
                        log.info(msg("Sending start restore message" + " - ins=" + restoreJob));
                        sendMessage(new StartRestoreMessage(new SecureRestoreJob(restoreJob)));
                    } catch (Throwable e) {
                        logAndClose("Exception starting remote restore!", e);
                    }
                } else {
                    log.info(msg("Start restore requested and server's backup is NOT ready."));
                }
            } else {
                log.info(msg("BackupTarget restore already started."));
            }
        } else {
            log.info(msg("BackupTarget MISSING restore instructions when trying to start restore!"));
        }
    }

    /**
     * Stop the specified restore.
     *
     * @param canceled
     *            true if restore job was canceled by job manager
     */
    public void stopRestore(boolean canceled) {
        // Acts only when a restore is selected and the remote side reports restoring. The job
        // records whether the job manager canceled it. If connected, a stop message is sent and
        // the call waits up to two seconds. restoreStopped(false) then tears down local state even
        // if the remote side did not stop in time.
        logEnter("stopRestore", "selectedForRestore=" + selectedForRestore);

        if (isSelectedForRestore()) {
            if (super.isRemoteRestoring()) {
                restoreJob.setCanceled(canceled);
                if (super.isConnected()) {
                    try {
                        sendMessage(new StopRestoreMessage());
                        waitForRestoreToStop();
                    } catch (Throwable e) {
                        logAndClose("Exception stopping remote restore!", e);
                    }
                }
                restoreStopped(false);
            } else {
                log.finer(msg("Stop restore requested but NOT restoring."));
            }
        }
    }

    /**
     * Wait up to two seconds for the remote restore to stop.
     */
    private void waitForRestoreToStop() {
        // Example: the loop polls every 100 ms, so after about 20 polls the 2000 ms limit is
        // reached and it ends even if the remote restore is still running. waited holds the last
        // measured elapsed time, for the log line only.
        long waitTime = 2000;
        long start = System.currentTimeMillis();
        long waited = 0;
        while (isRemoteRestoring()) {
            if ((waited = (System.currentTimeMillis() - start)) < waitTime) {
                ThreadUtils.delay(100);
            } else {
                break;
            }
        }

        if (finer()) {
            log.finer("... stopping restore, waited=" + waited);
        }
    }

    /**
     * Set up the backup handler to handle the incoming restore file data.
     *
     * @param secureFileVersion
     *            secure version of file to be restored
     * @param handlerId
     *            the id of the handler used to process the file
     * @param numBlocks
     *            number of data blocks in the file (blocked files only)
     * @param restoreMetadata
     *            metadata used to encrypt/decrypt restored file
     */
    public void fileRestoreStarted(SecureFileVersion secureFileVersion, short handlerId, int numBlocks,
        RestoreMetadata restoreMetadata) {
        // Both restoreJob and restoreEnv must exist, or the file is skipped. The handler class is
        // chosen by the id the remote side sends. It is initialised with the shared environment
        // and the no-op RestoreControl, then kept in restoreHandler for the data blocks that
        // follow.
        super.fileRestoreStarted(secureFileVersion);
        if (finer()) {
            logEnter("startRestoreBackupFile", "fileEntryVersion=" + secureFileVersion + ", handlerId=" + handlerId
                + ", numBlocks=" + numBlocks + ", restoreMetadata=" + restoreMetadata);
        }

        if (this.restoreJob != null && this.restoreEnv != null) {
            FileVersion fileVersion = secureFileVersion.toFileVersion(getCipher128());

            // Update restore statistics.
            long numSourceBytes = fileVersion.getVersion().getSourceLength();
            // The current file and its source length go into the remote restore stats before the
            // handler is set up.
            getRemoteRestoreStats().setCurrentFile(fileVersion.getBackupFile().getSourceFile(), numSourceBytes);
            try {
                IBackupHandler handler = BackupHandlerFactory.getHandlerInstanceById(handlerId);
                handler.init(restoreEnv, restoreControl, secureFileVersion);
                handler.initRestoreFile(fileVersion, restoreJob, numBlocks, restoreMetadata);
                // The handler is kept for the following restoreBackupData calls. With zero blocks,
                // the file is finished at once by passing null data, and ends as any other does.
                restoreHandler = handler;
                if (numBlocks > 0) {
                    if (finer()) {
                        log.finer(getTargetId() + ": Start receiving restore data for " + handler.getRestoreOutputFile());
                    }
                } else {
                    if (finer()) {
                        log.finer(getTargetId() + ": No blocks.  Finish restore for " + handler.getRestoreOutputFile());
                    }
                    // Finish the file without any data.
                    restoreBackupData(null);
                }
            } catch (Throwable e) {
                log.log(Level.WARNING, msg("Exception restoring file - fileVersion=" + fileVersion + ", e=" + e), e);
                // Any setup failure, including one from the zero-block finish above, is reported
                // as a failed file whose problem is marked unknown.
                fileRestoreFailed(secureFileVersion);
            }
        } else {
            log.fine(msg("Restore job or env have been cleared...skipping - fileEntryVersion=" + secureFileVersion));
        }
    }

    /**
     * Notification that a file restored unsuccessfully.
     *
     * @param secureFileVersion
     *            secure version of file that failed to restore
     */
    public void fileRestoreFailed(SecureFileVersion secureFileVersion) {
        fileRestoreFailed(secureFileVersion, null);
    }

    /**
     * Notification that a file restored unsuccessfully.
     *
     * @param secureFileVersion
     *            secure version of file that failed to restore
     * @param result
     *            restore result, null if none
     */
    @Override
    public void fileRestoreFailed(SecureFileVersion secureFileVersion, RestoreResult result) {
        // With no result supplied, a not-ok result for the file's source path is built and marked
        // unknown. The failure event is sent only when addProblemResult returns true.
        super.fileRestoreFailed(secureFileVersion, result);

        FileVersion fileVersion = secureFileVersion.toFileVersion(getCipher128());
        if (result == null) {
            result = new RestoreResult(false, fileVersion.getBackupFile().getSourcePath());
            result.setProblemUnknown();
        }
        if (getRemoteRestoreStats().addProblemResult(result)) {
            sendEvent(new FileRestoreFailedEvent(this, fileVersion));
        }
    }

    /**
     * Restore the block of data to the file in progress
     *
     * @param backupData
     *            The data to restore. If a null is passed then the file will close
     */
    @Override
    public void restoreBackupData(BackupData backupData) {
        // Data is dropped with a warning if the job, handler or environment is missing. A null
        // backupData is still passed to the handler, which is how a zero-block file gets finished.
        if (finer()) {
            logEnter("restoreBackupData", "backupData=" + backupData);
        }

        if (restoreJob == null) {
            log.warning(msg("BACKUP DATA IGNORED! RestoreJob is null!" + " backupData=" + backupData));
            return;
        } else if (restoreHandler == null) {
            log.warning(msg("BACKUP DATA IGNORED! Restore BackupHandler is null!!" + " backupData=" + backupData));
            return;
        } else if (restoreEnv == null) {
            log.warning(msg("BACKUP DATA IGNORED! RestoreEnv is null!!" + " backupData=" + backupData));
            return;
        }

        super.restoreBackupData(backupData);
        // A null result means the file still expects blocks. A non-null result ends the file: the
        // handler is closed and the file is reported done or failed according to result.isOk().
        RestoreResult result = restoreHandler.restoreBackupData(backupData);
        if (result != null) {
            restoreHandler.close();
            if (finer()) {
                log.finer(getTargetId() + ": Restore done for " + restoreHandler.getRestoreOutputFile());
            }
            if (result.isOk()) {
                fileRestoreDone(restoreHandler.getSecureFileVersion());
            } else {
                fileRestoreFailed(restoreHandler.getSecureFileVersion(), result);
            }
        }
    }

    /**
     * Set up the restore environment and stats for the restore.
     */
    public synchronized void restoreStarted() {
        if (finer()) {
            logEnter(msg("restoreStarted"));
        }
        // The environment is created once and reused for every file of the restore;
        // closeRestoreEnv discards it when the restore stops.
        if (restoreEnv == null) {
            restoreEnv = new BackupHandlerEnv(this, getManifestMgr());
        }

        // The base class receives the current job, which setRestoreJob must have set.
        super.restoreStarted(restoreJob);
    }

    /**
     * Cleanup after stopping a restore.
     *
     * @param completed
     *            true if the restore completed
     */
    public synchronized void restoreStopped(boolean completed) {
        // Does nothing without a job. Otherwise it records completion on the job and lets the base
        // class finish, then closes the environment and handler and clears the job and its
        // selection.
        if (restoreJob != null) {
            if (finer()) {
                logEnter(msg("restoreStopped"));
            }

            restoreJob.setCompleted(completed);
            super.restoreStopped(restoreJob);

            closeRestoreEnv();
            clearRestoreJob();
        }
    }

    public synchronized void restoreNotReady() {
        logEnter(msg("restoreNotReady"));
        // The job is set to resume one hour later: 60 * 60 * 1000 = 3,600,000 ms added to the
        // current time.
        restoreJob.setResumeTime(System.currentTimeMillis() + 60 * 60 * 1000);
        restoreStopped(false);
    }

    /**
     * The current file is restored.
     *
     * @param secureFileVersion
     *            secure version of file that was successfully restored
     */
    @Override
    public void fileRestoreDone(SecureFileVersion secureFileVersion) {
        // Skipped once the job or the remote stats are gone. Otherwise the job's byte and file
        // counts are copied from the remote stats right after the base class is told the file is
        // done. The handler is then closed, and the file id is stored as the job's last restored
        // file.
        if (restoreJob != null && getRemoteRestoreStats() != null) {
            super.fileRestoreDone(secureFileVersion);
            restoreJob.setNumBytesRestored(getRemoteRestoreStats().getNumBytesRestored());
            restoreJob.setNumFilesRestored(getRemoteRestoreStats().getNumFilesRestored());

            FileVersion fileVersion = secureFileVersion.toFileVersion(getCipher128());
            sendEvent(new FileRestoreDoneEvent(this, fileVersion));
            closeRestoreHandler();
            // Remember the last restored file in the restore job.
            restoreJob.setLastRestoreFileId(secureFileVersion.getFileId());
        } else {
            log.fine(msg("The restore instructions have been cleared...skipping - " + secureFileVersion));
        }
    }

    /**
     * A query is answered locally when this target is a child, when the source id is 0, or when it
     * equals this computer's own source id. Example: sourceId 0 is always local, while on a
     * non-child target any id other than getSourceId() goes to the remote side.
     */
    private boolean isLocal(long sourceId) {
        return isChild() || (sourceId == 0) || (sourceId == getSourceId());
    }

    /**
     * Asynchronously get a directory list for the target.
     *
     * @param backupQueryData
     *            Contains the fileId to list
     * @throws IOException
     */
    public void getChildrenFileVersions(BackupQueryData backupQueryData) throws IOException {
        if (finer()) {
            logEnter("getChildrenFileVersions", "idPair=" + getIdPair() + ", backupQueryData=" + backupQueryData);
        }

        // Local queries read the manifest and answer at once with an event; remote ones go out as
        // a message and are answered later. Secure versions are converted with the 128-bit cipher
        // before the event is sent.
        if (isLocal(backupQueryData.getSourceId())) {
            // Immediate response ok from this computer's manifest.
            Manifest manifest = getManifestMgr().openManifest();
            try {
                SecureFileVersionSet set = manifest.getChildrenFileVersions(backupQueryData.getFileId(),
                    backupQueryData.getTimestamp(), backupQueryData.isIncludeDeleted());
                FileVersionSet fileVersionSet = set.toFileVersionSet(getCipher128());
                sendEvent(new ChildrenFileVersionsEvent(this, backupQueryData, fileVersionSet));
            } finally {
                getManifestMgr().closeManifest(manifest);
            }
        } else {
            // Ask remote source computer.
            try {
                sendMessage(new GetChildrenFileVersionsMessage(backupQueryData));
            } catch (Throwable e) {
                logAndClose("Exception sending get children file versions!", e);
            }
        }
    }

    /**
     * Asynchronously get all file versions for a file.
     *
     * @param backupQueryData
     *            Contains the fileId and sourceId
     * @throws IOException
     */
    public void getAllVersions(BackupQueryData backupQueryData) throws IOException {
        if (finer()) {
            logEnter("getAllVersions", "idPair=" + getIdPair() + ", backupQueryData=" + backupQueryData);
        }

        // Same local-or-remote split as getChildrenFileVersions. The local result is a VersionSet
        // that is sent without any cipher conversion.
        if (isLocal(backupQueryData.getSourceId())) {
            // Immediate response ok from this computer's manifest.
            Manifest manifest = getManifestMgr().openManifest();
            try {
                VersionSet versionSet = manifest.getVersionSet(backupQueryData.getFileId());
                sendEvent(new AllVersionsEvent(this, backupQueryData, versionSet));
            } finally {
                getManifestMgr().closeManifest(manifest);
            }
        } else {
            // Ask remote source computer.
            try {
                sendMessage(new GetAllVersionsMessage(backupQueryData));
            } catch (Throwable e) {
                logAndClose("Exception sending get all versions!", e);
            }
        }
    }

    /**
     * Search for file versions based on the specified search path regular expression.
     *
     * @param backupQueryData
     *            contains the sourceId to search under
     * @param searchRegex
     *            the regular expression to use for searching
     * @throws IOException
     */
    public void searchFileVersions(BackupQueryData backupQueryData, String searchRegex) throws IOException {
        if (finer()) {
            logEnter("searchFileVersions", "idPair=" + getIdPair() + ", searchRegex=" + searchRegex
                + ", backupQueryData=" + backupQueryData);
        }

        // A local search runs the regex over this manifest, and sends an empty result if the
        // manifest cannot be opened. A remote search first stores the criteria on the source's
        // RelatedSourceFiles. If its paths file is current the search runs now; otherwise the file
        // is rebuilt, and the search runs when buildRelatedPathsFile receives the last batch.
        long sourceId = backupQueryData.getSourceId();
        if (isLocal(sourceId)) {
            // Immediate response ok from this computer's manifest.
            Manifest manifest = getManifestMgr().openManifest();
            if (manifest == null) {
                sendEvent(new SearchFileVersionsEvent(this, backupQueryData, new FileVersionSet()));
                return;
            }
            try {
                FileVersionSet fileVersionSet = manifest.searchForFileVersions(searchRegex, backupQueryData.getTimestamp(),
                    backupQueryData.isIncludeDeleted(), getCipher128());
                sendEvent(new SearchFileVersionsEvent(this, backupQueryData, fileVersionSet));
            } finally {
                getManifestMgr().closeManifest(manifest);
            }
        } else {
            try {
                // Ask remote source computer.
                RelatedSourceFiles relatedFiles = getRelatedSourceFiles(sourceId);
                relatedFiles.setCritiera(backupQueryData, searchRegex);

                SecureBackupFilePaths relatedPaths = relatedFiles.getPaths();
                if (relatedPaths.isCurrent()) {
                    searchRelatedSourceFiles(relatedFiles);
                } else {
                    rebuildRelatedSourceFiles(relatedFiles);
                }
            } catch (Throwable e) {
                logAndClose("Exception in search file versions!", e);
            }
        }
    }

    /**
     * Needs both criteria set. File ids whose source path matches the regex are collected from the
     * local paths file. The remote side is asked for versions only when there is a match;
     * otherwise an empty result event is sent at once. The paths file is closed afterwards in
     * either case.
     */
    private void searchRelatedSourceFiles(RelatedSourceFiles relatedFiles) throws Exception {
        BackupQueryData backupQueryData = relatedFiles.getBackupQueryData();
        String searchRegex = relatedFiles.getSearchRegex();

        if (backupQueryData != null && searchRegex != null) {
            SecureBackupFilePaths paths = relatedFiles.getPaths();
            try {
                paths.open();
                Collection<FileId> fileIds = paths.getFileIdsBySourcePath(searchRegex, true, getCipher128());
                if (fileIds.size() > 0) {
                    sendMessage(new SearchFileVersionsMessage(backupQueryData, fileIds));
                } else {
                    sendEvent(new SearchFileVersionsEvent(this, backupQueryData, new FileVersionSet()));
                }
            } finally {
                paths.close();
            }
        }
    }

    /**
     * Empties the local paths file before asking the remote side for the related paths. The paths
     * then arrive in batches through buildRelatedPathsFile.
     */
    private void rebuildRelatedSourceFiles(RelatedSourceFiles relatedFiles) throws Exception {
        long sourceId = relatedFiles.getSourceId();

        SecureBackupFilePaths paths = relatedFiles.getPaths();

        try {
            paths.open();
            paths.clear();
            sendMessage(new GetRelatedPathsMessage(sourceId));
        } finally {
            paths.close();
        }
    }

    /**
     * Asynchronously get the entire contents of a file.
     *
     * @param backupQueryData
     *            Contains the sourceId to get the file from
     * @throws IOException
     */
    public void getFileContents(BackupQueryData backupQueryData) throws IOException {
        if (finer()) {
            logEnter("getFileContents", "idPair=" + getIdPair() + ", backupQueryData=" + backupQueryData);
        }

        // Same local-or-remote split as the other queries; the local answer is the file's contents
        // at the requested timestamp.
        if (isLocal(backupQueryData.getSourceId())) {
            // Immediate response ok from this computer's manifest.
            Manifest manifest = getManifestMgr().openManifest();
            try {
                FileContents fileContents = manifest.getFileContents(backupQueryData.getFileId(),
                    backupQueryData.getTimestamp(), backupQueryData.isIncludeDeleted());
                sendEvent(new FileContentsEvent(this, backupQueryData, fileContents));
            } finally {
                getManifestMgr().closeManifest(manifest);
            }
        } else {
            // Ask remote source computer.
            try {
                sendMessage(new GetFileContentsMessage(backupQueryData));
            } catch (Throwable e) {
                logAndClose("Exception sending get file contents!", e);
            }
        }
    }

    /**
     * Copy a file todo set for this target.
     *
     * @param anotherFileTodoSet
     *            file todo set to copy to this target
     */
    public synchronized void copyFileTodoSet(FileTodoSet anotherFileTodoSet) throws IOException {
        stopBackup(BackupStopCode.CLEAR_FILE_TODOS);
        backupQueue.copyFileTodoSet(anotherFileTodoSet);
        sendStatsChangedEvent();
    }

    /** Clear this target's file todos. */
    public synchronized void clearFileTodos() {
        stopBackup(BackupStopCode.CLEAR_FILE_TODOS);
        backupQueue.clearFileTodos();
        sendStatsChangedEvent();
    }

    /**
     * @param stats
     *            description of the space condition that is causing the target to be out of space
     */
    @Override
    public boolean setOutOfSpace(OutOfSpaceStats stats) {
        // Backup stops only when the state actually changes to out of space (non-null stats);
        // clearing it with null leaves backup alone.
        boolean changed = super.setOutOfSpace(stats);

        if (changed && stats != null) {
            stopBackup(BackupStopCode.TARGET_OUT_OF_SPACE);
        }

        return changed;
    }

    /**
     * Send usage statistics to target (if connected and available) and to user interface (using event).
     *
     * @param sendToAuthority
     *            true if event should be sent for external authority (usually user interface)
     * @param backupActivity
     *            true if stats should reflect backup activity
     */
    public void sendBackupUsageStats(boolean sendToAuthority, boolean backupActivity) {
        // Needs a session and authorization; otherwise nothing is sent. The stats go to the remote
        // side as a message, and the event's authority flag is forced false on hosted targets. Any
        // failure is logged at finer level and not rethrown.
        try {
            if (getSession() != null) {
                if (isAuthorized()) {
                    BackupUsageStats usageStats = getStats().getBackupUsageStats(backupActivity);
                    sendMessage(new BackupUsageStatsMessage(usageStats));
                    if (sendToAuthority && isHosted()) {
                        sendToAuthority = false;
                    }
                    sendEvent(new BackupUsageStatsEvent(this, usageStats, sendToAuthority));
                }
            }
        } catch (Throwable e) {
            log.finer(msg("Problem sending backup usage stats...e=" + e));
        }
    }

    /**
     * @param remoteStats
     *            remote stats object that contains stats for the remote target
     */
    public void setRemoteBackupStats(BackupStats remoteStats) {
        // Only the remote manifest size is used. It goes into the stats and, if the properties are
        // already loaded, is stored there; a store failure is only logged.
        if (fine()) {
            log.fine("REMOTE TARGET STATS:: " + remoteStats);
        }
        long remoteManifestSize = remoteStats.getManifestSize();
        getStats().setRemoteManifestSize(remoteManifestSize);
        BackupClientProperties props = (BackupClientProperties) getManifestMgr().getPropertiesWithoutInitializing();
        if (props != null) {
            try {
                props.setRemoteManifestSize(remoteManifestSize).store();
            } catch (IOException e) {
                log.warning(msg("Unable to store remote manifest size. " + e));
            }
        }
        sendStatsChangedEvent();
    }

    private void closeRestoreHandler() {
        // The reference is kept after closing; fileRestoreStarted replaces it for the next file.
        if (restoreHandler != null) {
            restoreHandler.close();
        }
    }

    /**
     * Closes and drops the environment, then closes any handler, so the next restore gets a new
     * environment from restoreStarted.
     */
    private void closeRestoreEnv() {
        if (restoreEnv != null) {
            restoreEnv.close();
            restoreEnv = null;
        }
        closeRestoreHandler();
    }

    /**
     * Called periodically.
     */
    @Override
    public void performPeriodicCheck() {
        // Retry target out-of-space after an hour.
        BackupStats stats = getStats();
        // An out-of-space state is retried after 3,600,000 ms (one hour). The state is cleared,
        // validation is flagged and the manager is woken so backup can try again.
        if (stats.isOutOfSpace()) {
            long duration = System.currentTimeMillis() - stats.getOutOfSpaceTimestamp();
            if (duration >= 3600000L) {
                setOutOfSpace(null);
                setValidationNeeded(true);
                ((BackupManager) getBackupManager()).wakeup();
            }
        }

        // Check remote sources' readiness for backup (sent to source) every six hours.
        if (isConnected()) {
            // A readiness check is sent once more than 21,600,000 ms (six hours) have passed since
            // the last one. Example: a last check 7 hours ago gives 25,200,000 > 21,600,000, so
            // the message goes out and the check time is reset. A send failure closes the session.
            boolean ready = isBackupReady();
            long duration = System.currentTimeMillis() - getReadyCheckTime();
            boolean expired = (duration > 21600000L);
            if (expired) {
                try {
                    BackupNotReadyCode notReadyCode = getStats().getBackupNotReadyCode();
                    log.info(msg("Sending backup readiness check - ready=" + ready + ", notReadyCode=" + notReadyCode
                        + ", duration=" + duration));

                    // Must send regardless so source knows we're connected and still active...
                    sendMessage(new BackupReadyCheckMessage(notReadyCode));
                    setReadyCheckTime();
                } catch (MessageException e) {
                    DebugException d = new DebugException(msg("Exception sending backup readiness check! Closing..."
                        + e), e);
                    log.log(Level.WARNING, d.getMessage(), d);
                    closeSession();
                }
            }
        }
        // The base class's periodic work runs after this target's own checks.
        super.performPeriodicCheck();
    }

    /**
     * The checks run in this order and the first failing one supplies the reason: connected,
     * authorized, backup ready, cache maintenance, validation, remote restore.
     */
    public boolean isAvailable(StringBuilder b) {
        boolean available = true;

        String reason = null;

        if (!isConnected()) {
            reason = "not connected";
            available = false;
        } else if (!isAuthorized()) {
            reason = "not authorized";
            available = false;
        } else if (!isBackupReady()) {
            BackupNotReadyCode notReadyCode = getStats().getBackupNotReadyCode();
            if (notReadyCode != null) {
                reason = notReadyCode.toString();
            } else {
                reason = "UNKNOWN";
            }
            available = false;
        } else if (isCacheBeingMaintained()) {
            reason = "cacheBeingMaintained";
            available = false;
        } else if (isValidating() || isValidationNeeded()) {
            reason = "validating";
            available = false;
        } else if (isRemoteRestoring()) {
            reason = "restoring";
            available = false;
        }

        // Example: a validating target with id 1234567 appends "    SKIP (validating) -
        // target=1234567" and a newline. The # pattern keeps the id free of grouping separators.
        // Nothing is appended when b is null or the target is available.
        if (!available && b != null) {
            b.append(MessageFormat.format("    SKIP ({0}) - target={1,number,#}\n", reason,
                Long.valueOf(getTargetId())));
        }

        return available;
    }

    /**
     * @return String with variables and values
     */
    @Override
    public String toString() {
        // The flags are written with Bool.toChar, and the closing bracket is appended after the
        // queue's own string.
        StringBuilder sb = new StringBuilder(super.toString());
        sb.append(", hosted=").append(Bool.toChar(hosted));
        sb.append(", replacing=").append(Bool.toChar(replacing));
        sb.append(", selectedForBackup=").append(Bool.toChar(selectedForBackup));
        sb.append(", selectedForRestore=").append(Bool.toChar(selectedForRestore));
        sb.append(", validationNeeded=").append(Bool.toChar(validationNeeded));
        sb.append(", cacheMaintenanceState=").append(cacheMaintenanceState);
        sb.append(", hasRestoreJob=").append(restoreJob != null);
        sb.append(", hasRestoreEnv=").append(restoreEnv != null);
        sb.append(", ").append(backupQueue);
        sb.append(" ]");
        return sb.toString();
    }

    /**
     * Issues log entry out to target log
     *
     * @param method
     *            method text
     */
    private void logEnter(String method) {
        // Logger.entering logs at FINER level, with the id pair as the parameter.
        log.entering("BackupTarget", method, getIdPair());
    }

    /**
     * Issues log entry out to target log
     *
     * @param method
     *            method text
     * @param obj
     *            the object to call toString() on
     */
    private void logEnter(String method, Object obj) {
        log.entering("BackupTarget", method, getIdPair() + ": " + obj);
    }

    /** Restore control that never interrupts the restore. */
    private class RestoreControl implements Control {

        /**
         * The empty check never throws ControlException, so handlers given this control are not
         * stopped through it.
         */
        public void check() throws ControlException {

        }
    }

    /**
     * Creates the entry on first use, under the map lock. If creation throws, the error is logged,
     * nothing is added to the map and this call returns null.
     */
    private RelatedSourceFiles getRelatedSourceFiles(long sourceId) {
        RelatedSourceFiles files;
        synchronized (relatedSourceFiles) {
            Long key = new Long(sourceId);
            RelatedSourceFiles related = relatedSourceFiles.get(key);
            if (related == null) {
                try {
                    related = new RelatedSourceFiles(sourceId);
                    relatedSourceFiles.put(key, related);
                } catch (Exception e) {
                    DebugException d = new DebugException("Exception adding related backup file paths file " + e + ", "
                        + this, e);
                    log.log(Level.WARNING, d.getMessage(), d);
                }
            }
            files = related;
        }
        return files;
    }

    /**
     * Closes each paths file under the map lock but leaves the entries in place for reuse.
     */
    private void closeRelatedBackupFilePaths() {
        synchronized (relatedSourceFiles) {
            for (RelatedSourceFiles related : relatedSourceFiles.values()) {
                related.getPaths().close();
            }
        }
    }

    /**
     * Temporarily store the related backup paths as server is creating them. If done is true, paths are ready for
     * search.
     *
     * @param sourceId
     *            computer to get the path info for
     * @param data
     *            collection of backup path data
     * @param done
     *            true if all paths have been included
     */
    public void buildRelatedPathsFile(long sourceId, Collection<SecureBackupFilePaths.BackupFilePathData> data,
        boolean done) {
        // Each batch is appended to the source's paths file. On the last batch the pending search
        // runs and the file's created time is set.
        try {
            RelatedSourceFiles relatedFiles = getRelatedSourceFiles(sourceId);
            SecureBackupFilePaths paths = relatedFiles.getPaths();
            paths.open();
            for (SecureBackupFilePaths.BackupFilePathData pathData : data) {
                paths.writePathData(pathData);
            }
            if (done) {
                searchRelatedSourceFiles(relatedFiles);
                paths.setCreatedTimestamp(System.currentTimeMillis());
            }
        } catch (Throwable e) {
            logAndClose("Exception in building related paths file / search!", e);
        }
    }

    // ~ Inner Classes
    // =====================================================================================

    private class RelatedSourceFiles {
        /**
         * Per-source state for remote searches: a paths file under the manifest directory, named
         * from a fixed prefix plus the source id, and the latest search criteria.
         */
        private final long sourceId;
        private final SecureBackupFilePaths paths;
        private BackupQueryData backupQueryData;
        private String searchRegex;

        public RelatedSourceFiles(long sourceId) throws IOException {
            this.sourceId = sourceId;

            // The directory path is ensured before the paths file object is created.
            String relatedPath = getManifestMgr().getManifestPath("cpsbfp." + sourceId);
            FileUtility.ensurePath(relatedPath);
            paths = new SecureBackupFilePaths(relatedPath);
        }

        public BackupQueryData getBackupQueryData() {
            return backupQueryData;
        }

        public String getSearchRegex() {
            return searchRegex;
        }

        /**
         * Each new search overwrites the criteria, so only the latest search runs when a rebuild
         * finishes.
         */
        public void setCritiera(BackupQueryData backupQueryData, String searchRegex) {
            this.backupQueryData = backupQueryData;
            this.searchRegex = searchRegex;
        }

        public long getSourceId() {
            return sourceId;
        }

        public SecureBackupFilePaths getPaths() {
            return paths;
        }
    }

}
