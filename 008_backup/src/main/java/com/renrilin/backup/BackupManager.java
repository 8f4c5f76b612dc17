/*
 * Coordinates this machine's backups to its targets and reacts to their events. The constructor
 * registers the manifest volume handler, the paths manager and the root paths with the volume
 * watcher. setUp then builds a BackupTarget for each target identity, hands those used for backup
 * to the paths manager, and starts the selector and the paths manager. Most event handlers log and
 * then either wake the selector or send the paths manager back to rescan, stop or retry a file.
 * tearDown undoes setUp: it stops the selector and paths manager before removing the config
 * listeners and calling the superclass.
 */
package com.renrilin.backup;

import com.renrilin.auth.ILicense;
import com.renrilin.backup.event.BackupNotReadyEvent;
import com.renrilin.backup.event.BackupReadyEvent;
import com.renrilin.backup.event.IBackupListener;
import com.renrilin.backup.event.backup.BackupCompletedEvent;
import com.renrilin.backup.event.backup.BackupStartedEvent;
import com.renrilin.backup.event.backup.BackupStoppedEvent;
import com.renrilin.backup.event.backup.FileBackupDoneEvent;
import com.renrilin.backup.event.backup.FileBackupRetryEvent;
import com.renrilin.backup.event.backup.UsingForBackupEvent;
import com.renrilin.backup.event.manifest.ArchiveMaintenanceEvent;
import com.renrilin.backup.event.manifest.CacheMaintenanceEvent;
import com.renrilin.backup.event.manifest.ManifestValidationDoneEvent;
import com.renrilin.backup.event.manifest.ManifestValidationFailedEvent;
import com.renrilin.backup.event.manifest.OutOfSpaceEvent;
import com.renrilin.backup.event.manifest.RescanEvent;
import com.renrilin.backup.event.manifest.StopScanEvent;
import com.renrilin.backup.event.restore.FileRestoreDoneEvent;
import com.renrilin.backup.event.restore.FileRestoreFailedEvent;
import com.renrilin.backup.event.restore.RestoreStartedEvent;
import com.renrilin.backup.event.restore.RestoreStoppedEvent;
import com.renrilin.backup.exception.BackupException;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.ManifestVolumeHandler;
import com.renrilin.backup.path.BackupPathsManager;
import com.renrilin.backup.retention.BasicNumVersionsRetentionPolicy;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.Blowfish448;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.filewatcher.ScheduledFileQueue;
import com.renrilin.messaging.Session;
import com.renrilin.os.RootPaths;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Subclasses must supply getNextBackupTimestamp. The handleEvent overloads are the listener side
 * of this class: each logs the event and then does at most a wakeup, a paths-manager call or a
 * stats update.
 */
public abstract class BackupManager extends TargetBackupManager implements IBackupListener {

    private static final Logger log = Logger.getLogger(BackupManager.class.getName());

    /**
     * Shared by the volume watcher, setUp, tearDown and the target events; targets reach it
     * through addExistingTarget, addNewTarget and removeTarget.
     */
    private final BackupPathsManager backupPathsManager;
    private final BackupSelector backupSelector;
    private final RootPaths roots;

    /**
     * Both ciphers stay null until setPrivateKeys receives a non-null key; callers of the getters
     * must allow for that.
     */
    private Blowfish448 cipher448;
    private Blowfish128 cipher128;

    /**
     * The same instance is added to the path set and retention policy config in setUp and removed
     * in tearDown, so removal matches the registration.
     */
    protected final IListener listener = new Listener(this);

    protected BackupManager(BackupManagerContext ctx) {
        super(ctx);
        this.roots = new RootPaths();
        this.backupPathsManager = new BackupPathsManager(this);
        this.backupSelector = new BackupSelector(this);
        // Handlers are added in the constructor, before setUp, so volume events can reach the
        // manifest handler, paths manager and roots from the start.
        super.getVolumeWatcher().addHandler(new ManifestVolumeHandler(this));
        super.getVolumeWatcher().addHandler(this.backupPathsManager);
        super.getVolumeWatcher().addHandler(this.roots);
    }

    public void setUp(final ILicense license, final Collection<IBackupIdentity> sourceIdentities,
            final Collection<IBackupIdentity> targetIdentities, final IBackupListener backupListener,
            final byte[] privateKey, final byte[] encryptedPrivateKey) {
        // The superclass receives the license, source identities, listener and keys before any
        // target is created below.
        super.setUp(license, sourceIdentities, backupListener, privateKey, encryptedPrivateKey);
        BackupTarget backupTarget;

        // The paths manager is set up before targets are added to it and before it is started
        // further down.
        this.backupPathsManager.setUp();

        for (IBackupIdentity target : targetIdentities) {
            try {
                // Each target is created or reused. Only those already used for backup go to the
                // paths manager. A BackupException for one target is logged and skipped, so the
                // remaining targets still load.
                backupTarget = createBackupTarget(target);
                if (backupTarget.isUsingForBackup()) {
                    this.backupPathsManager.addExistingTarget(backupTarget);
                }
            } catch (BackupException e) {
                log.log(Level.WARNING, "Exception creating backup target! " + "target=" + target + ", - e=" + e, e);
            }
        }

        // Selector and paths manager start only after every target has been registered.
        this.backupSelector.start(true);
        this.backupPathsManager.start();

        // listen for path set and retention policy changes
        BackupConfig config = getConfig();
        // Only PathSetModifiedEvent is subscribed here. Both that event and retention policy
        // changes lead to validateTargets.
        config.backupPaths.pathSet.addListener(this.listener, BackupPathsConfig.Events.PathSetModifiedEvent.class);
        config.listenForRetentionPolicyChanges(this.listener);

        wakeup();
    }

    @Override
    public void setPrivateKeys(byte[] key, byte[] encryptedKey) {
        super.setPrivateKeys(key, encryptedKey);
        // A null key leaves the existing ciphers untouched. A non-null key must be 56 bytes (56 ×
        // 8 = 448). A 16-byte key gives 128 and throws before either cipher is replaced.
        if (key != null) {
            // verify the key is 448 bits
            if (key.length * 8 != 448) {
                throw new DebugRuntimeException("privateKey is not 448 bits! " + "privateKey=" + key + ", " + this);
            }
            // Both ciphers are built from the same 448-bit key.
            this.cipher448 = new Blowfish448(key);
            this.cipher128 = new Blowfish128(key);
        }
    }

    public Blowfish448 getCipher448() {
        return this.cipher448;
    }

    public Blowfish128 getCipher128() {
        return this.cipher128;
    }

    @Override
    protected Collection<IBackupIdentity> getRelatedSourceIdentities(long sourceId) {
        return null;
    }

    @Override
    public boolean isHostedDestination() {
        return false;
    }

    @Override
    public void tearDown() {
        if (finer()) logEnter("tearDown");

        // Order matters: the selector stops first so it picks no new work, then pending scheduled
        // files are flushed with the 2500L limit before the paths manager is torn down.
        this.backupSelector.stop();
        this.backupPathsManager.flushScheduledFiles(2500L);
        this.backupPathsManager.tearDown();

        // stop() also stops the paths manager again and wakes the selector. The config listeners
        // are removed only after that, and the superclass is torn down last.
        stop();

        // remove all the listeners
        BackupConfig config = getConfig();
        config.backupPaths.pathSet.removeListener(this.listener);
        config.stopListeningForRetentionPolicyChanges(this.listener);

        super.tearDown();
    }

    @Override
    public void setLicense(ILicense license) {
        super.setLicense(license);
        // After a license change, permissions are rechecked before the selector is woken, so it
        // sees the new result.
        this.backupPathsManager.checkPermissions();
        this.backupSelector.wakeup();
    }

    @Override
    public void start() {
        logEnter("start", "isStarted()=" + isStarted());
        // super.start runs only once, but the selector is woken on every call.
        if (!isStarted()) {
            super.start();
        }
        this.backupSelector.wakeup();
    }

    @Override
    public void stop() {
        logEnter("stop", "isStarted()=" + isStarted());
        // The paths manager is stopped even when the superclass was already stopped, so a repeated
        // stop still halts scanning.
        if (isStarted()) {
            super.stop();
        }
        getBackupPathsManager().stop();
        this.backupSelector.wakeup();
    }

    @Override
    public synchronized void enableBackup(boolean enable, BackupNotReadyCode notReadyCode) {
        // Synchronized, and returns early when the state is unchanged, so a repeated call neither
        // restarts the paths manager nor wakes the selector. Enabling restarts the paths manager;
        // disabling leaves it to other code.
        if (isBackupEnabled() == enable) return;

        super.enableBackup(enable, notReadyCode);
        if (enable) {
            getBackupPathsManager().start();
        }

        this.backupSelector.wakeup();
    }

    public void wakeup() {
        this.backupSelector.wakeup();
    }

    public final BackupPathsManager getBackupPathsManager() {
        return this.backupPathsManager;
    }

    public RootPaths getRoots() {
        return this.roots;
    }

    /**
     * Returns the backup target for the given identity, creating it if it does not exist yet.
     * 
     * @param target The target to connect with.
     */
    public BackupTarget createBackupTarget(final IBackupIdentity target) throws BackupException {
        if (finer()) log.entering("BackupManager", "createBackupTarget", "target=" + target);

        try {
            IBackupIdentity source = getSelf();
            BackupTarget backupTarget;
            boolean created = false;

            // Lookup and insertion happen under entitiesMonitor, so two concurrent calls for the
            // same source/target pair create only one target.
            synchronized (this.entitiesMonitor) {
                // get existing client destination
                backupTarget = getBackupTarget(source.getGuid(), target.getGuid());
                if (backupTarget == null) {
                    // create new
                    String manifestPath =
                        getConfig().cachePath.getValue() + "/" + target.getGuid();
                    backupTarget = new BackupTarget(new BackupEntityContext(this, manifestPath, source, target));
                    addBackupEntity(backupTarget);
                    created = true;
                    log.fine("Backup target created - " + backupTarget);
                }
            }
            // The manifest is initialized outside the lock, and only for a newly created target
            // that is used for backup. A reused target is returned as is.
            if (created && backupTarget.isUsingForBackup()) {
                // init the manifest after the backupTarget has been added to the backupManager
                backupTarget.getManifestMgr().initialize();
            }
            return backupTarget;
        } catch (Exception e) {
            throw new BackupException("Exception creating backup target! " + "target=" + target + ", - e=" + e, e);
        }
    }

    /**
     * @return true if the backup target was found; false otherwise
     */
    public boolean connectTarget(long sourceGuid, long targetGuid, Session session) {
        if (finer())
            log.entering("BackupManager", "connectTarget",
                "targetGuid=" + targetGuid + ", session=" + session);

        BackupTarget backupTarget = getBackupTarget(sourceGuid, targetGuid);
        // Returns false and only logs when no target matches the source/target pair; the session
        // is then left unused.
        if (backupTarget != null) {
            backupTarget.connect(session);
            return true;
        } else {
            log.warning("No backup target for targetGuid=" + targetGuid);
            return false;
        }
    }

    /**
     * @return the BackupTarget or NULL if not found
     */
    public BackupTarget authorizeTarget(long sourceGuid, long targetGuid) {
        if (finer()) log.entering("BackupManager", "authorizeTarget", "targetGuid=" + targetGuid);

        BackupTarget backupTarget = getBackupTarget(sourceGuid, targetGuid);
        // Returns null when no target matches, so callers must check before use.
        if (backupTarget != null) {
            backupTarget.authorize();
        } else {
            log.warning("No backup target for targetGuid=" + targetGuid);
        }
        return backupTarget;
    }

    @Override
    public boolean disconnect(long uid, Session session) {
        boolean disconnected = super.disconnect(uid, session);
        // The selector is woken whatever the superclass returns.
        this.backupSelector.wakeup();
        return disconnected;
    }

    @Override
    protected String getManifestPath(IBackupIdentity source) {
        // Get the manifest path from the source. If the source doesn't have a
        // path already set, get it from config.
        String manifestPath = source.getManifestPath();
        if (!LangUtils.hasValue(manifestPath)) {
            manifestPath = getConfig().manifestPath.getValue();
            if (!LangUtils.hasValue(manifestPath)) {
                throw new DebugRuntimeException("manifestPath is NULL! " + this);
            }
            source.setManifestPath(manifestPath);
        }

        // If the source is a child, use the parent guid in the manifest path.
        long pathGuid = source.isChild() ? source.getParentGuid() : source.getGuid();

        return manifestPath + "/" + pathGuid;
    }

    public void watcherUnavailable() {
    }

    // -------------------------------------------------------------------------
    // Backup target access
    // -------------------------------------------------------------------------

    public List<BackupTarget> getBackupTargets() {
        // Builds a new list on each call, keeping only BackupTarget entities. Its capacity is
        // sized to all entities.
        List<BackupTarget> copy = new ArrayList<BackupTarget>(getEntities().size());
        for (BackupEntity entity : getEntities()) {
            if (entity instanceof BackupTarget) {
                copy.add((BackupTarget) entity);
            }
        }
        return copy;
    }

    public boolean hasBackupTargetsBeingUsed() {
        List<BackupTarget> backupTargets = getBackupTargets();
        // Stops at the first target used for backup; an empty target list gives false.
        for (BackupTarget backupTarget : backupTargets) {
            if (backupTarget.isUsingForBackup()) {
                return true;
            }
        }
        return false;
    }

    public BackupTarget getBackupTarget(final long targetId) {
        // Uses this machine's own guid as the source side of the pair.
        return getBackupTarget(getSelf().getGuid(), targetId);
    }

    protected BackupTarget getBackupTarget(final long sourceId, final long targetId) {
        BackupEntity e = getBackupEntity(true, sourceId, targetId);
        // Gives null both when nothing is found and when the entity found is not a BackupTarget.
        return e != null && e instanceof BackupTarget ? (BackupTarget) e : null;
    }

    public void removeBackupTarget(final long sourceId, final long targetId) {
        // Unlike deleteBackupTarget, this does not remove the target from the paths manager. It
        // logs only when an entity was actually removed.
        if (removeBackupEntity(true, sourceId, targetId)) {
            log.fine("BackupTarget removed! - targetId=" + targetId);
        }
    }

    public void deleteBackupTarget(final BackupTarget target) {
        // The remote id is read before deletion for the log message. The paths manager drops the
        // target whether or not deleteBackupEntity reports success.
        long targetId = target.getRemoteId();
        if (deleteBackupEntity(target)) {
            log.fine("BackupTarget deleted! - targetId=" + targetId);
        }
        this.backupPathsManager.removeTarget(target);
    }

    // -------------------------------------------------------------------------

    public void setRequestedBackupTarget(Long guid) {
        this.backupSelector.setRequestedTarget(guid);
    }

    // -------------------------------------------------------------------------
    // Event handlers
    // -------------------------------------------------------------------------

    public void handleEvent(ManifestValidationDoneEvent event) {
        log.finer("ManifestValidationDone: backupEntity=" + event.getBackupEntity());
        // A finished validation may make a target ready, so the selector is woken. A failed
        // validation below triggers a rescan instead.
        this.backupSelector.wakeup();
    }

    public void handleEvent(ManifestValidationFailedEvent event) {
        log.finer("ManifestValidationFailed: backupEntity=" + event.getBackupEntity());
        getBackupPathsManager().rescan();
    }

    public void handleEvent(StopScanEvent event) {
        log.finer("StopScanEvent: backupEntity=" + event.getBackupEntity());
        getBackupPathsManager().stop();
    }

    public void handleEvent(RescanEvent event) {
        log.finer("RescanEvent: backupEntity=" + event.getBackupEntity());

        // on a rescan event, rescan our path set
        getBackupPathsManager().rescan();
    }

    public void handleEvent(BackupReadyEvent event) {
        BackupEntity backupEntity = event.getBackupEntity();
        log.finer("BackupReady: backupEntity=" + backupEntity);
        // Ready and not-ready both wake the selector so it can reconsider which target to use.
        this.backupSelector.wakeup();
    }

    public void handleEvent(BackupNotReadyEvent event) {
        BackupEntity backupEntity = event.getBackupEntity();
        log.finer("BackupNotReady: backupEntity=" + backupEntity);
        this.backupSelector.wakeup();
    }

    public void handleEvent(UsingForBackupEvent event) {
        BackupEntity backupEntity = event.getBackupEntity();
        log.finer("UsingForBackup: backupEntity=" + backupEntity);

        // Only targets change the paths manager's target set; other entity types are logged and
        // ignored without a wakeup.
        if (backupEntity instanceof BackupTarget) {
            BackupTarget target = (BackupTarget) backupEntity;

            if (event.isUsing()) {
                this.backupPathsManager.addNewTarget(target);
            } else {
                this.backupPathsManager.removeTarget(target);
            }
            this.backupSelector.wakeup();
        }
    }

    public void handleEvent(BackupStartedEvent event) {
        BackupEntity backupEntity = event.getBackupEntity();
        log.finer("BackupStarted: backupEntity=" + backupEntity);
        // A started backup only refreshes stats. Stopped and completed backups below also wake the
        // selector.
        updateScheduledFileStats(backupEntity);
    }

    public void handleEvent(BackupStoppedEvent event) {
        BackupEntity backupEntity = event.getBackupEntity();
        log.finer("BackupStopped: backupEntity=" + backupEntity);
        updateScheduledFileStats(backupEntity);
        this.backupSelector.wakeup();
    }

    public void handleEvent(BackupCompletedEvent event) {
        BackupEntity backupEntity = event.getBackupEntity();
        log.finer("BackupCompleted: backupEntity=" + backupEntity);
        updateScheduledFileStats(backupEntity);
        this.backupSelector.wakeup();
    }

    private void updateScheduledFileStats(BackupEntity entity) {
        // Copies the paths manager's scheduled-file queue figures into the entity's stats.
        BackupStats stats = entity.getStats();
        ScheduledFileQueue.ScheduledFileStats schedStats = this.backupPathsManager.getScheduledFileQueueStats();
        stats.updateScheduleFileStats(schedStats);
    }

    public void handleEvent(FileBackupDoneEvent event) {
        BackupEntity backupEntity = event.getBackupEntity();
        FileVersion fv = event.getFileVersion();
        log.finer("FileBackupDone: " + fv + ", backupEntity=" + backupEntity);
    }

    public void handleEvent(FileBackupRetryEvent event) {
        BackupEntity backupEntity = event.getBackupEntity();
        // The failed file's source file goes back to the paths manager to be tried again.
        BackupFile bf = event.getBackupFile();
        log.finer("FileBackupRetry: " + bf + ", backupEntity=" + backupEntity);
        // hand the file back to the paths manager for a retry
        getBackupPathsManager().addRetry(bf.getSourceFile());
    }

    public void handleEvent(RestoreStartedEvent event) {
        BackupEntity backupEntity = event.getBackupEntity();
        log.finer("RestoreStarted: backupEntity=" + backupEntity);
    }

    public void handleEvent(RestoreStoppedEvent event) {
        BackupEntity backupEntity = event.getBackupEntity();
        log.finer("RestoreStopped: completed=" + event.getRestoreJob().isCompleted() + ", canceled="
                + event.getRestoreJob().isCanceled() + ", backupEntity=" + backupEntity);
        // A stopped restore wakes the selector. A started restore and per-file restore results are
        // only logged.
        this.backupSelector.wakeup();
    }

    public void handleEvent(FileRestoreDoneEvent event) {
        BackupEntity backupEntity = event.getBackupEntity();
        FileVersion fv = event.getFileVersion();
        log.finer("FileRestoreDone: " + fv + ", backupEntity=" + backupEntity);
    }

    public void handleEvent(FileRestoreFailedEvent event) {
        BackupEntity backupEntity = event.getBackupEntity();
        FileVersion fv = event.getFileVersion();
        log.finer("FileRestoreFailed: " + fv + ", backupEntity=" + backupEntity);
    }

    public void handleEvent(ArchiveMaintenanceEvent event) {
        BackupEntity backupEntity = event.getBackupEntity();
        log.finer("ArchiveMaintenanceEvent: backupEntity=" + backupEntity);
        // Maintenance and out-of-space events all use the same selector wakeup.
        wakeup();
    }

    public void handleEvent(CacheMaintenanceEvent event) {
        BackupEntity backupEntity = event.getBackupEntity();
        log.finer("CacheMaintenanceEvent: backupEntity=" + backupEntity);
        wakeup();
    }

    public void handleEvent(OutOfSpaceEvent event) {
        BackupEntity backupEntity = event.getBackupEntity();
        log.finer("OutOfSpaceEvent: backupEntity=" + backupEntity);
        wakeup();
    }

    public void handleEvent(BackupPathsConfig.Events.PathSetModifiedEvent event) {
        // update the last modified
        getConfig().backupPaths.setLastModifiedToNow();
        validateTargets();
    }

    public void handleEvent(BackupConfig.Events.RetentionPolicyModifiedEvent event) {
        // Update the last modified
        getConfig().backupPaths.setLastModifiedToNow();
        validateTargets();
    }

    private void validateTargets() {
        List<BackupTarget> targets = getBackupTargets();
        for (BackupTarget target : targets) {
            // Each target is only flagged here; the single wakeup after the loop leaves the actual
            // validation to later processing.
            target.setValidationNeeded(true);
        }
        this.wakeup();
    }

    /**
     * Returns the delay in milliseconds before a file backup is retried.
     */
    public long getFileRetryDelay() {
        long delay;
        ILicense lic = getLicense();

        // With "admin.backup.realtime" the delay follows the watcher's no-activity interval, at
        // least 60000 ms. Otherwise it is one day.
        if (lic.isAuthorized("admin.backup.realtime")) {
            long backupChangesAfter = getConfig().watcherNoActivityInterval.getValue();
            if (backupChangesAfter < 60L * 1000L) {
                backupChangesAfter = 60L * 1000L;
            }
            delay = backupChangesAfter;
        } else {
            long backupDaily = 24L * 60L * 60L * 1000L;
            delay = backupDaily;
        }
        // Ten seconds are taken off the chosen delay. Examples: an interval of 30000 is raised to
        // 60000 and returns 50000; an interval of 300000 returns 290000; without realtime it
        // returns 86390000.
        return delay - 10L * 1000L;
    }

    public abstract long getNextBackupTimestamp();

    public RetentionPolicy getRetentionPolicy() {
        // A new policy is built from config on each call, so config changes apply from the next
        // call on.
        boolean unlimitedVersions = getConfig().unlimitedVersions.getValue();
        int numVersions = getConfig().maxVersions.getValue();
        boolean keepDeleted = getConfig().keepDeleted.getValue();
        int keepDeletedMinutes = getConfig().keepDeletedMinutes.getValue();

        return new BasicNumVersionsRetentionPolicy(unlimitedVersions, numVersions, keepDeleted, keepDeletedMinutes);
    }

    @Override
    public void log() {
        super.log();

        // Adds the selector, roots and paths manager to the superclass's config-level logging.
        log.config("BackupManager.backupSelector=" + this.backupSelector);
        log.config("BackupManager.roots=" + this.roots);
        this.backupPathsManager.log();
    }

    /**
     * The two-argument form passes a single parameter object to the logger's entering call.
     */
    private void logEnter(String method) {
        log.entering("BackupManager", method);
    }

    private void logEnter(String method, Object obj) {
        log.entering("BackupManager", method, obj);
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("BackupManager[");
        buffer.append(super.toString());
        buffer.append("]");
        return buffer.toString();
    }
}
