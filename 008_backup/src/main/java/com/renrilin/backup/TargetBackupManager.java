package com.renrilin.backup;

import com.renrilin.auth.ILicense;
import com.renrilin.backup.event.IBackupEvent;
import com.renrilin.backup.event.IBackupListener;
import com.renrilin.backup.exception.BackupException;
import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceManager;
import com.renrilin.backup.queue.ABackupWork;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.event.QueuePublisher;
import com.renrilin.logging.SystemOut;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.os.VolumeWatcher;
import com.renrilin.queue.ABackgroundWork;
import com.renrilin.queue.BackgroundWorkQueue;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Throttler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Container object for backup sources.
 * There is one BackupSource object per source, which must be unique.
 */
public abstract class TargetBackupManager implements IBackupManager {
    private static final Logger log = Logger.getLogger(TargetBackupManager.class.getName());

    private static final String DELETED = ".DELETED";

    private final IMessageProvider provider;
    private final IBackupIdentity self;
    private final BackupConfig backupConfig;

    private byte[] privateKey;
    private byte[] encryptedPrivateKey;

    private final Map<String, BackupEntity> entities = new HashMap<String, BackupEntity>();
    /**
     * Guards every read and write of entities. Callers get copies, so they can iterate without
     * holding it.
     */
    protected final Object[] entitiesMonitor = new Object[0];
    private QueuePublisher publisher;

    private boolean started;

    private BackupNotReadyCode backupDisabledCode;

    private ILicense license;
    /**
     * The manager starts in idle mode until setActive is called.
     */
    private boolean idle = true;

    private boolean setUp;
    private BackgroundWorkQueue workQueue;
    private BackgroundWorkQueue replaceQueue;

    private boolean currentBackupEntitySiteLocal;

    private final ArchiveMaintenanceManager maintenanceManager;
    private final VolumeWatcher volumeWatcher;

    private final Throttler throttler;

    private final IListener listener = new Listener(this);

    /**
     * Constructs a manager
     *
     * @param context
     *            provides the message provider, this computer's identity, the backup config, the volume watcher and
     *            the maintenance manager
     */
    protected TargetBackupManager(BackupManagerContext context) {
        this.provider = context.getProvider();
        this.self = context.getSelf();
        this.backupConfig = context.getBackupConfig();
        this.volumeWatcher = context.getVolumeWatcher();
        this.throttler = new Throttler(1000);
        maintenanceManager = context.getMaintenanceManager();
        maintenanceManager.init(this);
    }

    public BackupConfig getConfig() {
        return backupConfig;
    }

    public Class<? extends ManifestManager> getManifestManagerClass() {
        return ManifestManager.class;
    }

    public ArchiveMaintenanceManager getMaintenanceManager() {
        return maintenanceManager;
    }

    public VolumeWatcher getVolumeWatcher() {
        return volumeWatcher;
    }

    public void performBackupEntityCheck() {
        // does nothing by default
    }

    public Throttler getThrottler() {
        return throttler;
    }

    public void setPrivateKeys(byte[] key, byte[] encryptedKey) {
        this.privateKey = key;
        this.encryptedPrivateKey = encryptedKey;
    }

    public byte[] getPrivateKey() {
        return privateKey;
    }

    public byte[] getPrivateKey(BackupEntity backupEntity) {
        // Only an entity with the same owner gets the plain private key. Every other entity gets
        // null and must work from the encrypted key.
        if (backupEntity.isSameOwner()) {
            return this.privateKey;
        }
        return null;
    }

    public byte[] getEncryptedPrivateKey() {
        return encryptedPrivateKey;
    }

    /**
     * Returns the identity for the backup target for this computer.
     *
     * @return the BackupTarget
     */
    public IBackupIdentity getSelf() {
        return self;
    }

    public abstract BackupSourceIdentityProperties getBackupSourceIdentityProperties(long guid);

    /**
     * Enqueues the given backup work unit on the backup work queue for background execution.
     *
     * @param work the unit to enqueue
     */
    public void enqueueBackupWork(ABackupWork work) {
        // With no queue yet, meaning before setUp, the work is silently dropped.
        if (workQueue != null) {
            workQueue.enqueue(work);
        }
    }

    public void enqueueReplaceWork(ABackupWork work) {
        if (replaceQueue != null) {
            replaceQueue.enqueue(work);
        }
    }

    public void resetWorkQueues() {
        log.info("Resetting work queue");
        // Keyed by id pair, so an entity with several pending items in one or both queues has its
        // session closed only once.
        HashMap<String, BackupEntity> cleared = new HashMap<String, BackupEntity>();
        if (workQueue != null) {
            clearWorkQueue(workQueue, cleared);
        }
        if (replaceQueue != null) {
            clearWorkQueue(replaceQueue, cleared);
        }
        log.info("Resetting work queue- num to disconnect=" + cleared.size());
        // Sessions are closed only after both queues are emptied, so no cleared item stays queued
        // for a closing session.
        for (BackupEntity be : cleared.values()) {
            log.info("Resetting work queue: disconnecting " + be.getIdPair());
            be.closeSession();
        }
    }

    private void clearWorkQueue(BackgroundWorkQueue queue, HashMap<String, BackupEntity> cleared) {
        ABackgroundWork[] items = queue.clear();
        for (int i = 0; i < items.length; i++) {
            ABackgroundWork item = items[i];
            // Items that are not backup work are dropped without closing any session.
            if (item instanceof ABackupWork) {
                ABackupWork bw = (ABackupWork)item;
                BackupEntity be = bw.getBackupEntity();
                cleared.put(be.getIdPair(), be);
            }
        }
    }

    public RetentionPolicy getRetentionPolicy(BackupEntity backupEntity) {
        return null;
    }

    /**
     * Sets up the backup mgr and backup work queues. This must be called before backing up sources.
     *
     * @param license
     *            the license used by the client installation
     * @param sourceIdentities
     *            the sources related to this computer
     * @param backupListener
     *            an event listener for the client installation
     * @param privateKey the private key for the data key that has the same owner
     * @param encryptedPrivateKey the encrypted private key for all other data keys
     */
    public void setUp(ILicense license, Collection<IBackupIdentity> sourceIdentities, IBackupListener backupListener, byte[] privateKey,
        byte[] encryptedPrivateKey) {
        assert license != null;
        assert backupListener != null;
        assert sourceIdentities != null;
        this.license = license;
        this.setPrivateKeys(privateKey, encryptedPrivateKey);
        // The publisher must exist before addBackupListener below runs; otherwise the listener
        // would be dropped silently.
        publisher = new QueuePublisher("BackupMgr");
        // Both queues are created here, so work enqueued before setUp is discarded.
        workQueue = new BackgroundWorkQueue("Backup", backupConfig.numBackupWorkers.getValue());
        replaceQueue = new BackgroundWorkQueue("Replace", backupConfig.numReplaceWorkers.getValue());

        addBackupListener(backupListener);

        for (IBackupIdentity source : sourceIdentities) {
            try {
                createBackupSource(source, false);
            } catch (BackupException e) {
                log.log(Level.WARNING, "Exception creating backup source! source=" + source + ", - e=" + e, e);
            }
        }

        // These registrations are undone in tearDown. Changing either rate reapplies the throttle
        // through idleCheck.
        backupConfig.idleThrottleRate.addListener(listener, BackupConfig.Events.IdleThrottleRateModifiedEvent.class);
        backupConfig.activeThrottleRate.addListener(listener, BackupConfig.Events.ActiveThrottleRateModifiedEvent.class);

        this.volumeWatcher.start();

        this.setUp = true;
    }

    /**
     * Tears down the mgr and work queue.
     */
    public void tearDown() {
        // The throttle listeners and the volume watcher stop first. Then entities are closed, and
        // only then are the work queues.
        backupConfig.idleThrottleRate.removeListener(listener);
        backupConfig.activeThrottleRate.removeListener(listener);

        volumeWatcher.stop();

        if (publisher != null) {
            publisher.close();
        }

        closeBackupEntities();
        if (workQueue != null) {
            workQueue.close();
        }
        if (replaceQueue != null) {
            replaceQueue.close();
        }
        this.setUp = false;

        SystemOut.info(this.getClass(), "tearDown", "Backup torn down.");
    }

    public boolean isSetUp() {
        return setUp;
    }

    /**
     * Starts the backup manager
     */
    public void start() {
        boolean changed = false;
        // Only a real change from stopped to started notifies sources; repeated calls do nothing.
        // Sources are notified outside this monitor.
        synchronized (this) {
            if (!isStarted()) {
                started = true;
                changed = true;
                maintenanceManager.start();
            }
        }

        if (changed)
            backupReady(true, BackupNotReadyCode.NOT_AVAILABLE);
    }

    /**
     * Stops the backup manager
     */
    public void stop() {
        boolean changed = false;
        // Mirrors start(): sources are notified only on a real change, and outside this monitor.
        synchronized (this) {
            if (isStarted()) {
                started = false;
                changed = true;
                maintenanceManager.stop();
            }
        }

        if (changed)
            backupReady(false, BackupNotReadyCode.NOT_AVAILABLE);
    }

    /**
     * Check whether backup is enabled.
     *
     * @return whether backup is enabled
     */
    public boolean isBackupEnabled() {
        return backupDisabledCode == null;
    }

    /**
     * @return The reason backup is disabled.
     */
    public BackupNotReadyCode getBackupDisabledCode() {
        return backupDisabledCode;
    }

    /**
     * Enables or disables backup and tells all backup sources.
     *
     * @param enable
     *            whether backup is enabled
     * @param notReadyCode
     *            the reason backup is disabled
     */
    public synchronized void enableBackup(boolean enable, BackupNotReadyCode notReadyCode) {
        logEnter("enableBackup", "previous backupDisabledCode=" + backupDisabledCode + ", enable=" + enable + ", notReadyCode=" + notReadyCode);

        if (enable) {
            backupDisabledCode = null;
            maintenanceManager.start();
        } else {
            backupDisabledCode = notReadyCode;
            maintenanceManager.stop();
        }

        // Disabled exactly when a code is held, so disabling requires a non-null notReadyCode. A
        // null code would leave isBackupEnabled reporting true.
        assert enable ? backupDisabledCode == null : backupDisabledCode != null;

        backupReady(enable, notReadyCode);
    }

    /**
     * Adds an event listener for backup events. This methods always registers event listeners on the internal QueuePublisher, which ensures the responses always occur on the same
     * thread.
     */
    public void addBackupListener(IBackupListener listener) {
        if (publisher != null) {
            publisher.addListener(new Listener(listener), IBackupEvent.class);
        }
    }

    /**
     * Returns whether this manager is started.
     *
     * @return true if started.
     */
    public boolean isStarted() {
        return started;
    }

    /**
     * Returns the license for this backup manager
     *
     * @return the license
     */
    public ILicense getLicense() {
        return license;
    }

    /**
     * Used to determine whether or not we will allow new BackupSources to be created with this installation of backupmanager.
     * Always allowed by default.
     *
     * @return true if they are able to add a new BackupSource to be backed up
     */
    public boolean isSourceBackupAllowed() {
        return true;
    }

    public void setLicense(ILicense license) {
        this.license = license;
    }

    public boolean isCurrentBackupEntitySiteLocal() {
        return currentBackupEntitySiteLocal;
    }

    public final void setCurrentBackupEntitySiteLocal(boolean currentBackupEntitySiteLocal, String msg) {
        // Ignored for hosted destinations. Otherwise it acts only on an actual change and then
        // reapplies the throttle for the current mode.
        if (!isHostedDestination() && this.currentBackupEntitySiteLocal != currentBackupEntitySiteLocal) {
            this.currentBackupEntitySiteLocal = currentBackupEntitySiteLocal;
            log.info("Setting site local to " + currentBackupEntitySiteLocal + "; " + msg);
            idleCheck();
        }
    }

    /**
     * Sends an event to the internal QueuePublisher
     *
     * @param event
     *            the event to send
     * @see QueuePublisher#send
     */
    public void sendEvent(IBackupEvent event) {
        if (publisher != null) {
            publisher.send(event);
        }
    }

    /**
     * Sends an event to the internal QueuePublisher synchronously
     *
     * @param event
     *            the event to send
     * @see QueuePublisher#sendSynch
     */
    public void sendEventSynchronously(IBackupEvent event) {
        if (publisher != null) {
            publisher.sendSynch(event);
        }
    }

    /**
     * Creates a local backup source but does not connect the session.
     * Use connectSource() when a remote connection is established for that source.
     *
     * @param source
     *            the identity for the source
     * @throws BackupException
     *             if a problem occurs while constructing the backup source
     */
    public BackupSource createBackupSource(IBackupIdentity source) throws BackupException {
        return createBackupSource(source, true);
    }

    private BackupSource createBackupSource(IBackupIdentity source, boolean addToRelated) throws BackupException {
        if (finer()) {
            logEnter("createBackupSource", "source" + source + ", addToRelated=" + addToRelated);
        }
        try {
            IBackupIdentity target;
            // A child identity is stored the other way round: the child becomes the target and
            // this computer the source. Its key is therefore this computer's guid, then the
            // child's guid.
            boolean child = source.isChild();
            if (child) {
                log.fine("Child source, flipping to be the target. " + source);
                target = source;
                source = self;
            } else {
                target = self;
            }

            boolean created = false;
            BackupSource backupSource;
            // Lookup and insert share one lock, so concurrent calls for the same pair create only
            // one BackupSource. Manifest setup below runs after the lock is released.
            synchronized (entitiesMonitor) {
                backupSource = getBackupSource(source.getGuid(), target.getGuid());
                if (backupSource == null) {
                    // the child's own folder (its parent's guid under it), not this computer's
                    String manifestPath = getManifestPath(child ? target : source);
                    backupSource = new BackupSource(new BackupEntityContext(this, manifestPath, source, target));
                    addBackupEntity(backupSource);
                    created = true;
                    log.fine("Backup source created - " + backupSource);
                }
            }

            if (created) {
                ManifestManager mgr = backupSource.getManifestMgr();
                // The manifest is initialized only if it is available and the source is used for
                // backup or already has properties. If migration is needed, initialization is
                // skipped.
                if (mgr.isAvailable() && (backupSource.isUsingForBackup() || mgr.propertiesExists())) {
                    try {
                        if (!mgr.getProperties().isMigrationNeeded()) {
                            mgr.initialize();
                        } else {
                            log.info("Migration needed, skipping initialize when creating backup source! " + backupSource);
                        }
                    } catch (IOException e) {
                        //property file read exception
                        log.info("Exception getting properties when creating backup source! " + backupSource + ", " + e);
                    }
                }
                // related sources are only added for non-child sources
                if (!child) {
                    Collection<IBackupIdentity> relatedSources = getRelatedSourceIdentities(source.getGuid());
                    if (relatedSources != null) {
                        // Propagate the related sources to this new backup source.
                        backupSource.addRelatedSources(relatedSources);

                        // Add this source to the existing related backup sources.
                        if (addToRelated) {
                            Iterator<IBackupIdentity> iter = relatedSources.iterator();
                            while (iter.hasNext()) {
                                IBackupIdentity relatedSource = iter.next();
                                BackupSource relatedBackupSource = getBackupSource(relatedSource.getGuid(), target.getGuid());
                                if (relatedBackupSource != null) {
                                    relatedBackupSource.addRelatedSource(source);
                                } else {
                                    log.finer("BackupSource NOT FOUND for relatedSource=" + relatedSource);
                                }
                            }
                        }
                    }
                }
            }
            return backupSource;
        } catch (Exception e) {
            throw new BackupException("Exception creating backup source! source=" + source + ", - e=" + e, e);
        }
    }

    protected String getManifestPath(IBackupIdentity source) {
        String manifestPath = source.getManifestPath();
        // A null or empty manifest path is rejected with a RuntimeException rather than a
        // BackupException.
        if (!LangUtils.hasValue(manifestPath)) {
            throw new RuntimeException("Manifest path is required! - source=" + source);
        }
        return manifestPath;
    }

    protected String getSoftDeletePath(IBackupIdentity source) {
        String manifestPath = getManifestPath(source);
        // The soft-delete location is the manifest path plus ".DELETED", e.g. "/data/123" becomes
        // "/data/123.DELETED".
        return manifestPath + DELETED;
    }

    public abstract boolean isHostedDestination();

    /**
     * Returns the identities of other backup sources that are related to the given source.
     *
     * @param sourceGuid
     * @return the identities for the backup sources that are related to that source
     */
    protected abstract Collection<IBackupIdentity> getRelatedSourceIdentities(long sourceGuid);

    /**
     * Attempts to connect the given session to a the identified backup source.
     *
     * @param sourceGuid
     *            the guid associated with the source identity
     * @param targetGuid
     *            the guid associated with the target identity
     * @param session
     *            the session to connect
     * @return true if a backup source corresponds to the ids and was connected; false if the session is null or no backup source corresponds to the ids
     */
    public boolean connectSource(long sourceGuid, long targetGuid, Session session) {
        if (finer()) {
            logEnter("connectSource", "sourceGuid=" + sourceGuid + ", session=" + session);
        }
        // A null session is rejected before lookup, so an existing source is never connected with
        // null.
        if (session == null) {
            log.warning("Session is null while connecting sourceGuid=" + sourceGuid);
            return false;
        }

        BackupSource backupSource = getBackupSource(sourceGuid, targetGuid);
        if (backupSource != null) {
            backupSource.connect(session);
            return true;
        } else {
            log.warning("No backup source for sourceGuid=" + sourceGuid);
        }
        return false;
    }

    /**
     * Authorizes the source target if the relationship as been defined already
     *
     * @param sourceGuid
     *            for source (device machine)
     * @param targetGuid
     *            for target (destination machine)
     * @return The BackupSource if one exists otherwise null
     */
    public BackupSource authorizeSource(long sourceGuid, long targetGuid) {
        if (finer()) {
            logEnter("authorizeSource", "sourceGuid=" + sourceGuid);
        }

        BackupSource backupSource = getBackupSource(sourceGuid, targetGuid);
        if (backupSource != null) {
            backupSource.authorize();
            // After authorizing, the source is told it is ready, using NOT_AVAILABLE as the code.
            backupSource.backupReady(BackupNotReadyCode.NOT_AVAILABLE);
        } else {
            log.warning("No BackupSource for sourceGuid=" + sourceGuid);
        }

        return backupSource;
    }

    /**
     * Disconnects the given session from all backup entities with the given remote id.
     *
     * @param uid
     *            the remote id of the entities to disconnect
     * @param session
     *            the session to disconnect
     * @return the result of disconnecting the last matching entity
     */
    public boolean disconnect(long uid, Session session) {
        boolean disconnected = false;
        // Every entity with this remote id is disconnected. With no match the result is false.
        assert uid > 0;
        Collection<BackupEntity> copy = getBackupEntities(uid);
        for (BackupEntity entity : copy) {
            disconnected = entity.disconnect(session);
        }
        return disconnected;
    }

    public boolean disconnect(boolean backupTarget, long sourceId, long targetId) {
        boolean disconnected = false;
        BackupEntity be = getBackupEntity(backupTarget, sourceId, targetId);
        // Only a connected entity is disconnected, and it is given its own current session.
        if (be != null && be.isConnected()) {
            Session session = be.getSession();
            disconnected = be.disconnect(session);
        }
        return disconnected;
    }

    /**
     * Gets the average send rate from the provider.
     *
     * @return the average send rate, or 0.0 if unknown
     */
    protected double getAverageSendRate() {
        // Rate figures exist only for the nio MessageProvider. Any other provider reports 0.0 and
        // ignores limits.
        if (provider instanceof MessageProvider) {
            MessageProvider mp = (MessageProvider)provider;
            return mp.getAverageSendRate();
        }
        return 0.0;
    }

    /**
     * Sets the send rate in bytes/second on the provider.
     *
     * @param bytesPerSecond
     *            the transmission rate to set in bytes/second
     */
    protected void setSendRateLimit(long bytesPerSecond) {
        if (provider instanceof MessageProvider) {
            MessageProvider mp = (MessageProvider)provider;
            mp.setSendRateLimit(bytesPerSecond);
        }
    }

    /**
     * Returns a list of all backup entities.
     *
     * @return a copy of backupEntities.
     */
    public List<BackupEntity> getEntities() {
        List<BackupEntity> list;
        synchronized (entitiesMonitor) {
            list = new ArrayList<BackupEntity>(entities.values());
        }
        return list;
    }

    /**
     * Returns a BackupEntity using the source/target combo
     *
     * @param backupTarget
     *            whether the entity is a backup target
     * @param sourceId
     *            the identifier for the source
     * @param targetId
     *            the identifier for the target
     * @return the entity or null if none is found
     */
    public final BackupEntity getBackupEntity(boolean backupTarget, long sourceId, long targetId) {
        BackupEntity entity;
        synchronized (entitiesMonitor) {
            String key = getKey(backupTarget, sourceId, targetId);
            entity = entities.get(key);
        }
        return entity;
    }

    /**
     * Adds a backup entity to the list of known entities. Does not perform initialization like create archiveMgr, session... etc.
     *
     * @param entity
     *            the entity to add
     */
    protected void addBackupEntity(BackupEntity entity) {
        synchronized (entitiesMonitor) {
            entities.put(getKey(entity), entity);
        }
    }

    /**
     * Removes a backup entity from the list of known entities and closes it.
     *
     * @param backupTarget
     *            whether the entity is a backup target
     * @param sourceId
     *            the identifier for the source
     * @param targetId
     *            the identifier for the target
     * @return true if an entity was removed
     */
    protected boolean removeBackupEntity(boolean backupTarget, long sourceId, long targetId) {
        BackupEntity entity = null;
        synchronized (entitiesMonitor) {
            String key = getKey(backupTarget, sourceId, targetId);
            // The entity is removed under the lock but closed after it is released.
            entity = entities.remove(key);
        }
        if (entity != null) {
            entity.closeEntity();
        }
        return entity != null;
    }

    /**
     * Removes a backup entity from the list of known entities and deletes the manifest including backups
     *
     * @param entity
     *            the entity to delete
     * @return true if an entity was deleted
     */
    protected boolean deleteBackupEntity(BackupEntity entity) {
        synchronized (entitiesMonitor) {
            String key = getKey(entity);
            // The argument is replaced by the instance held in the map. If that key is absent,
            // nothing is closed or deleted and false is returned.
            entity = entities.remove(key);
        }
        if (entity != null) {
            log.info("DELETING backup entity! - entity=" + entity);
            // The entity is closed before its manifest is deleted, and only then marked as no
            // longer used for backup.
            entity.closeEntity();
            entity.getManifestMgr().delete();
            entity.setUsingForBackup(false, true);
        }
        return entity != null;
    }

    /**
     * Returns possible BackupEntities that match the given session.
     *
     * @param session
     *            the session to look for
     * @return possible matching BackupEntities that match the session
     */
    protected Collection<BackupEntity> getBackupEntities(Session session) {
        List<BackupEntity> found = new ArrayList<BackupEntity>();
        BackupEntity entity;
        Iterator<BackupEntity> iter;
        synchronized (entitiesMonitor) {
            entity = null;
            iter = entities.values().iterator();
            while (iter.hasNext()) {
                entity = iter.next();
                Session s = entity.getSession();
                // Entities without a session never match. Matching uses equals, not identity.
                if (s != null && s.equals(session)) {
                    found.add(entity);
                }
            }
        }
        return found;
    }

    /**
     * Returns possible BackupEntities that match the given id.
     *
     * @param uid
     *            the id to look for
     * @return possible matching BackupEntities that match the id
     */
    protected Collection<BackupEntity> getBackupEntities(long uid) {
        List<BackupEntity> found = new ArrayList<BackupEntity>();
        BackupEntity entity;
        Iterator<BackupEntity> iter;
        synchronized (entitiesMonitor) {
            entity = null;
            iter = entities.values().iterator();
            while (iter.hasNext()) {
                entity = iter.next();
                // Matches on remote id, so one id can return several entities, for example a
                // source and a target.
                if (entity.getRemoteId() == uid) {
                    found.add(entity);
                }
            }
        }
        return found;
    }

    /**
     * Removes all known backup entities and closes them.
     */
    protected void closeBackupEntities() {
        synchronized (entitiesMonitor) {
            Iterator<BackupEntity> iter = entities.values().iterator();
            while (iter.hasNext()) {
                BackupEntity entity = iter.next();
                // Each entity is unregistered before it is closed, so a failing close still leaves
                // the map emptied up to that point.
                iter.remove();
                entity.closeEntity();
            }
        }
    }

    /**
     * Returns a list of all backup entities.
     *
     * @return a copy of backupEntities.
     */
    public List<BackupEntity> getBackupEntities() {
        List<BackupEntity> list;
        synchronized (entitiesMonitor) {
            list = new ArrayList<BackupEntity>(entities.values());
        }
        return list;
    }

    /**
     * Returns a list of all backup sources
     *
     * @return a copy of the backupsources
     */
    public List<BackupSource> getBackupSources() {
        List<BackupSource> copy;
        synchronized (entitiesMonitor) {
            // The size of all entities is an upper bound; targets are filtered out below.
            copy = new ArrayList<BackupSource>(entities.size());

            Iterator<BackupEntity> iter = entities.values().iterator();
            while (iter.hasNext()) {
                BackupEntity entity = iter.next();
                if (entity instanceof BackupSource) {
                    copy.add((BackupSource)entity);
                }
            }
        }
        return copy;
    }

    public boolean isRemoteRestoreInProgress() {
        List<BackupSource> sources = getBackupSources();
        for (BackupSource backupSource : sources) {
            if (backupSource.isRemoteRestoring()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the backup source for the given source id with this computer as target.
     *
     * @param sourceId
     *            the guid of the source
     * @return the backup source
     */
    public BackupSource getBackupSource(long sourceId) {
        // Uses this computer's guid as the target, so a child source, which is stored the other
        // way round, is not found here.
        return getBackupSource(sourceId, self.getGuid());
    }

    public BackupSource getBackupSource(BackupId backupId) {
        return getBackupSource(backupId.getSourceGuid(), backupId.getTargetGuid());
    }

    public BackupSource getBackupSource(long sourceGuid, long targetGuid) {
        BackupEntity entity = getBackupEntity(false, sourceGuid, targetGuid);
        return (entity != null && entity instanceof BackupSource) ? (BackupSource)entity : null;
    }

    /**
     * Tells all backup sources that they are ready to be backed up. If not enabled, will tell user via backupNotReady so user knows
     *
     * @param ready
     *            whether manager is ready
     * @param notReadyCode
     *            The reason we're not ready
     */

    public void backupReady(boolean ready, BackupNotReadyCode notReadyCode) {
        // Works on a copy, so sources can be added or removed while they are being notified.
        Collection<BackupSource> copy = getBackupSources();
        Iterator<BackupSource> iter = copy.iterator();
        while (iter.hasNext()) {
            BackupSource source = iter.next();
            if (ready) {
                source.backupReady(notReadyCode);
            } else {
                source.backupNotReady(notReadyCode);
            }
        }
        return;
    }

    /**
     * Removes a backup source with the given identifiers.
     *
     * @param sourceId
     *            the identifier for the source
     * @param targetId
     *            the identifier for the target
     */
    public void removeBackupSource(long sourceId, long targetId) {
        removeBackupEntity(false, sourceId, targetId);
    }

    public void deleteBackupSource(BackupSource source) {
        deleteBackupEntity(source);
    }

    /**
     * Sets the system to the active throttle rates and updates the throttler
     *
     */
    public void setActive() {
        idle = false;
        // The run duration is the configured rate times 10, so a rate of 80 gives 800. A zero or
        // negative active value leaves the throttler's current duration in place.
        int activeRunDuration = backupConfig.activeThrottleRate.getValue() * 10;
        if (activeRunDuration > 0) {
            throttler.setRunDuration(activeRunDuration);
        } else {
            log.finest("activeRunDuration is 0, not setting in throttler");
        }
    }

    /**
     * Sets the system in idle mode and updates the throttler
     *
     * @param force
     *            not used
     */
    public void setIdle(boolean force) {
        idle = true;
        // Unlike setActive, the idle duration is applied even when it is zero.
        int idleRunDuration = backupConfig.idleThrottleRate.getValue() * 10;
        throttler.setRunDuration(idleRunDuration);
    }

    /**
     * Returns if we are in idle mode
     *
     * @return true is we are in idle mode
     */
    public boolean isIdle() {
        return idle;
    }

    /**
     * Reapplies the throttle setting for whichever mode is current. It runs when either configured
     * rate changes and when the site-local flag changes.
     */
    protected final void idleCheck() {
        if (isIdle()) {
            setIdle(false);
        } else {
            setActive();
        }
    }

    /**
     * Anything that is not a BackupTarget is keyed as a source, so lookups for sources must pass
     * false for backupTarget.
     */
    protected String getKey(BackupEntity entity) {
        return getKey(entity instanceof BackupTarget, entity.getSourceId(), entity.getTargetId());
    }

    public void handleEvent(BackupConfig.Events.IdleThrottleRateModifiedEvent event) {
        idleCheck();
    }

    public void handleEvent(BackupConfig.Events.ActiveThrottleRateModifiedEvent event) {
        idleCheck();
    }

    /**
     * Keys are the entity kind, then the source guid, a bar and the target guid; source 42 on
     * target 7 gives "BS42|7". The prefix keeps a target and a source with the same guid pair
     * apart, and the bar keeps pairs such as 1/23 and 12/3 from colliding.
     */
    protected final String getKey(boolean backupTarget, long sourceId, long targetId) {
        return (backupTarget ? "BT" : "BS") + sourceId + "|" + targetId;
    }

    /**
     * Returns whether fine logging is enabled.
     *
     * @return true if fine logging.
     */
    protected static final boolean fine() {
        return log.isLoggable(Level.FINE);
    }

    /**
     * Returns whether finer logging is enabled.
     *
     * @return true if finer logging.
     */
    protected static final boolean finer() {
        return log.isLoggable(Level.FINER);
    }

    private void logEnter(String method, Object obj) {
        log.entering("TargetBackupManager", method, obj);
    }

    /**
     * Logs state info
     */
    public void log() {
        log.config("TargetBackupManager=" + this);
        log.config("TargetBackupManager.self=" + self);
        log.config("TargetBackupManager.license=" + license);
        log.config("TargetBackupManager.provider=" + provider);

        List<BackupEntity> entities = getBackupEntities();
        for (BackupEntity entity : entities) {
            log.config("+++++++++++++++");
            log.config("TargetBackupManager.backupEntity=" + entity);
            log.config("TargetBackupManager.backupEntity.stats=" + entity.getManifestMgr().getStats());
            entity.getManifestMgr().log();
        }

        maintenanceManager.log();
        volumeWatcher.log();
    }

    /**
     * Logs queueing info
     */
    public void logWorkQueues() {
        workQueue.log();
        replaceQueue.log();
    }

    public boolean hasCapacity(long guid) {
        return true;
    }

    public boolean isBlocked(long guid) {
        return false;
    }

    public boolean isLockedDown() {
        return false;
    }

    /**
     * Whether the source (backup job) is being moved from one destination to another.
     */
    public boolean isBeingMoved(BackupSource backupSource) {
        return false;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("TargetBackupManager[");
        buffer.append("setUp = ").append(setUp);
        buffer.append(", started = ").append(started);
        buffer.append(", idle = ").append(idle);
        boolean backupEnabled = isBackupEnabled();
        buffer.append(", backupEnabled = ").append(backupEnabled);
        // The code is shown only when backup is disabled, since it is null otherwise.
        if (!backupEnabled) {
            buffer.append(", backupDisabledCode = ").append(backupDisabledCode);
        }
        buffer.append(", throttler = ").append(throttler);
        buffer.append("]");
        return buffer.toString();
    }

}
