package com.renrilin.backup;

import com.renrilin.backup.event.IBackupEvent;
import com.renrilin.backup.event.backup.BackupStartedEvent;
import com.renrilin.backup.event.backup.BackupStatsChangedEvent;
import com.renrilin.backup.event.backup.UsingForBackupEvent;
import com.renrilin.backup.event.manifest.ArchiveMaintenanceEvent;
import com.renrilin.backup.event.manifest.OutOfSpaceEvent;
import com.renrilin.backup.event.restore.RestoreStartedEvent;
import com.renrilin.backup.event.restore.RestoreStoppedEvent;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.ManifestConfiguration;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SyncHandler;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreResult;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.backup.save.BackupData;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.exception.DebugException;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.Session;
import com.renrilin.utils.Throttler;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One end of a backup relationship between a source computer and a target computer, as this
 * computer sees it: a BackupTarget (this computer backs up to the target) or a BackupSource (this
 * computer keeps the archive of the source). It owns the manifest manager of its archive or cache,
 * the session to the other end, and the readiness, validation, backup and restore state.
 */
public abstract class BackupEntity {
	private static final Logger log = Logger.getLogger(BackupEntity.class.getName());

	private static final String DELETED = ".DELETED";
	/** Rates are gathered at most this often. */
	private static final long RATE_INTERVAL = 5000L;

	private final TargetBackupManager backupManager;
	private final IBackupIdentity source;
	private final IBackupIdentity target;
	private final ManifestManager manifestMgr;
	private final SyncHandler syncHandler;
	private final RestoreStats remoteRestoreStats;
	private final Throttler.ThrottlerInstance throttlerInstance;

	private Session session;
	private long sessionId = -1L;
	private boolean authorized;
	private boolean closing;
	private boolean closed;
	private long connectTime;
	private long readyCheckTime;
	private long validateTime;
	private long lastShouldRunMaintenanceTimestamp;
	private long lastRateTimestamp;

	private boolean usingForBackup;
	private boolean backupReady;
	private boolean validating;
	private boolean backingUp;
	private byte keepBlockState;
	private ArchiveMaintenanceStats archiveMaintenanceStats;

	protected BackupEntity(BackupEntityContext context, boolean usingForBackup) {
		this.backupManager = context.getBackupManager();
		this.source = context.getSource();
		this.target = context.getTarget();
		this.usingForBackup = usingForBackup;
		BackupConfig config = backupManager.getConfig();
		boolean softDelete = config.softDeleteOfFiles.getValue();
		long dataFileSize = config.blockArchiveDataFileSize.getValue();
		String manifestPath = context.getManifestPath();
		ManifestConfiguration mc = new ManifestConfiguration(backupManager.getManifestManagerClass(), manifestPath,
				source.getGuid(), target.getGuid(), isBackupTarget(), softDelete, manifestPath + DELETED, dataFileSize);
		mc.setUsingForBackup(usingForBackup);
		this.manifestMgr = ManifestManager.getInstance(mc);
		this.remoteRestoreStats = new RestoreStats(source.getGuid(), target.getGuid(), isBackupTarget());
		this.throttlerInstance = backupManager.getThrottler().getInstance();
		this.syncHandler = new SyncHandler(this);
		getStats().setUsingForBackup(usingForBackup);
	}

	// -----------------------------------------------------------------------------------------
	// identity

	public TargetBackupManager getBackupManager() {
		return backupManager;
	}

	public long getSourceId() {
		return source.getGuid();
	}

	public long getTargetId() {
		return target.getGuid();
	}

	/**
	 * The computer at the other end: the target of a BackupTarget, the source of a BackupSource
	 * (the child of a flipped child source).
	 */
	private IBackupIdentity getRemoteIdentity() {
		if (isBackupTarget()) {
			return target;
		}
		boolean flippedChild = target.isChild() && source.getGuid() == backupManager.getSelf().getGuid();
		return flippedChild ? target : source;
	}

	public long getRemoteId() {
		return getRemoteIdentity().getGuid();
	}

	/**
	 * "sourceGuid|targetGuid"
	 */
	public String getIdPair() {
		return BackupId.getIdPair(getSourceId(), getTargetId());
	}

	public boolean isBackupTarget() {
		return this instanceof BackupTarget;
	}

	public boolean isChild() {
		return getRemoteIdentity().isChild();
	}

	/** Source and target are this computer (a backup to a local destination). */
	public boolean isSameIdentity() {
		return getSourceId() == getTargetId();
	}

	/** Both computers belong to the same user. */
	public boolean isSameOwner() {
		return isSameIdentity() || source.getUserId() == target.getUserId();
	}

	// -----------------------------------------------------------------------------------------
	// manifest

	public ManifestManager getManifestMgr() {
		return manifestMgr;
	}

	public BackupStats getStats() {
		return manifestMgr.getStats();
	}

	public SyncHandler getSyncHandler() {
		return syncHandler;
	}

	protected void closeSyncHandler() {
		syncHandler.close();
	}

	/**
	 * Makes sure the manifest is initialized.
	 *
	 * @return whether it is
	 */
	public boolean checkManifestInitialization() {
		return manifestMgr.initialize();
	}

	public abstract void clearManifest();

	public void dumpManifest(long timestamp, boolean includeFileHistories) {
		Manifest manifest = manifestMgr.openManifest();
		if (manifest == null) {
			log.info(msg("dumpManifest(): manifest not available"));
			return;
		}
		try {
			if (includeFileHistories) {
				manifest.dumpDetails(timestamp);
			} else {
				manifest.dump(timestamp);
			}
		} catch (IOException e) {
			log.log(Level.WARNING, msg("Exception dumping manifest " + e), e);
		} finally {
			manifestMgr.closeManifest(manifest);
		}
	}

	public void diagnoseBlockManifest(boolean verifyChecksums, boolean dumpToCSV) {
		Manifest manifest = manifestMgr.openManifest();
		if (manifest == null) {
			log.info(msg("diagnoseBlockManifest(): manifest not available"));
			return;
		}
		try {
			manifest.diagnoseBlockManifest(verifyChecksums, dumpToCSV, throttlerInstance);
		} catch (IOException e) {
			log.log(Level.WARNING, msg("Exception diagnosing block manifest " + e), e);
		} finally {
			manifestMgr.closeManifest(manifest);
		}
	}

	/**
	 * Checks the block manifest's records (deep: against the data they point at) and logs what it
	 * finds.
	 */
	public void verifyBlockManifest(boolean deep) {
		Manifest manifest = manifestMgr.openManifest();
		if (manifest == null) {
			log.info(msg("verifyBlockManifest(): manifest not available"));
			return;
		}
		try {
			manifest.diagnoseBlockManifest(deep, false, throttlerInstance);
		} catch (IOException e) {
			log.log(Level.WARNING, msg("Exception verifying block manifest " + e), e);
		} finally {
			manifestMgr.closeManifest(manifest);
		}
	}

	public void repairFileManifest() {
		Manifest manifest = manifestMgr.openManifest();
		if (manifest == null) {
			log.info(msg("repairFileManifest(): manifest not available"));
			return;
		}
		try {
			final Throttler.ThrottlerInstance ti = throttlerInstance;
			boolean repaired = manifest.getFileManifest().repair(new Control() {
				public void check() throws ControlException {
					ti.check();
				}
			});
			log.info(msg("repairFileManifest(): repaired=" + repaired));
		} catch (IOException e) {
			log.log(Level.WARNING, msg("Exception repairing file manifest " + e), e);
		} finally {
			manifestMgr.closeManifest(manifest);
		}
	}

	// -----------------------------------------------------------------------------------------
	// session

	/**
	 * Takes the session to the other end; a different session it had is dropped first.
	 */
	synchronized void connect(Session session) {
		if (this.session != null && this.session != session) {
			reset();
		}
		this.session = session;
		this.sessionId = session.getSessionId();
		long now = System.currentTimeMillis();
		this.connectTime = now;
		this.readyCheckTime = now;
		getStats().setConnected(true);
		log.fine(msg("Connected"));
	}

	/**
	 * Drops the session if it is this entity's.
	 *
	 * @return whether it was
	 */
	public boolean disconnect(Session session) {
		synchronized (this) {
			if (this.session == null || !this.session.equals(session)) {
				return false;
			}
		}
		log.fine(msg("Disconnecting"));
		reset();
		return true;
	}

	/**
	 * Closes the session to the other end and resets.
	 */
	public void closeSession() {
		Session s;
		synchronized (this) {
			s = session;
			if (s == null || closing) {
				return;
			}
			closing = true;
		}
		try {
			s.close();
			disconnect(s);
		} finally {
			synchronized (this) {
				closing = false;
			}
		}
	}

	public synchronized boolean isClosing() {
		return closing;
	}

	/**
	 * Forgets the session-bound state: session, authorization, validation and sync.
	 */
	protected synchronized void reset() {
		session = null;
		sessionId = -1L;
		authorized = false;
		validating = false;
		closeSyncHandler();
		BackupStats stats = getStats();
		stats.setConnected(false);
		stats.setAuthorized(false);
		stats.setValidating(false);
	}

	/**
	 * Closes the entity for good: session, sync and (once) the manifest manager.
	 */
	public void closeEntity() {
		closeSession();
		reset();
		synchronized (this) {
			if (closed) {
				return;
			}
			closed = true;
		}
		manifestMgr.release();
	}

	public synchronized Session getSession() {
		return session;
	}

	public synchronized long getSessionId() {
		return sessionId;
	}

	public synchronized boolean isConnected() {
		return session != null && !session.isClosed();
	}

	public synchronized long getConnectTime() {
		return connectTime;
	}

	/** The other end runs in this process. */
	public synchronized boolean isDirect() {
		return session != null && session.isDirect();
	}

	/** The other end is on this computer's network. */
	public synchronized boolean isSiteLocal() {
		return session != null && session.isSiteLocal();
	}

	/**
	 * The other end is close: this computer, this process or its network. Compression and rolling
	 * matches cost more than they save there.
	 */
	public boolean isNear() {
		return isSameIdentity() || isDirect() || isSiteLocal();
	}

	/**
	 * 0 for this computer, 1 in process or on the network, 2 farther.
	 */
	private int getDistance() {
		if (isSameIdentity()) {
			return 0;
		}
		return (isDirect() || isSiteLocal()) ? 1 : 2;
	}

	/**
	 * Negative when this end is closer than the other, 0 when as close, positive when farther.
	 */
	public int compareDistance(BackupEntity other) {
		return Integer.compare(getDistance(), other.getDistance());
	}

	void authorize() {
		synchronized (this) {
			authorized = true;
		}
		getStats().setAuthorized(true);
	}

	public synchronized boolean isAuthorized() {
		return authorized;
	}

	public void sendMessage(IMessage message) throws MessageException {
		Session s = getSession();
		if (s == null) {
			throw new MessagingClosed("No session sending " + message + "; " + this);
		}
		s.sendMessage(message);
	}

	public void sendEvent(IBackupEvent event) {
		backupManager.sendEvent(event);
	}

	public void sendStatsChangedEvent() {
		sendEvent(new BackupStatsChangedEvent(this));
	}

	/**
	 * Logs the problem and closes the session; the other end reconnects and both sides start over.
	 */
	public void logAndClose(String message, Throwable e) {
		String m = msg(message + " Closing session. " + e);
		log.log(Level.WARNING, m, new DebugException(m, e));
		closeSession();
	}

	/**
	 * As logAndClose; a manifest that is no longer initialized also makes the entity not ready.
	 */
	public void logAndCloseWithManifestCheck(String message, Throwable e) {
		if (!manifestMgr.isInitializedWithoutConfirming()) {
			log.warning(msg("Manifest no longer initialized! " + message));
			backupNotReady(BackupNotReadyCode.MANIFEST_NOT_INITIALIZED);
		}
		logAndClose(message, e);
	}

	// -----------------------------------------------------------------------------------------
	// readiness and validation

	public synchronized boolean isBackupReady() {
		return backupReady;
	}

	public void backupReady(BackupNotReadyCode notReadyCode) {
		synchronized (this) {
			backupReady = true;
		}
		getStats().setBackupReady(true, notReadyCode);
	}

	public void backupNotReady(BackupNotReadyCode notReadyCode) {
		synchronized (this) {
			backupReady = false;
		}
		getStats().setBackupReady(false, notReadyCode);
	}

	public synchronized long getReadyCheckTime() {
		return readyCheckTime;
	}

	public synchronized void setReadyCheckTime() {
		readyCheckTime = System.currentTimeMillis();
	}

	public synchronized boolean isValidating() {
		return validating;
	}

	public void setValidating(boolean validating) {
		synchronized (this) {
			this.validating = validating;
		}
		getStats().setValidating(validating);
	}

	public synchronized long getValidateTime() {
		return validateTime;
	}

	public synchronized void setValidateTime() {
		validateTime = System.currentTimeMillis();
	}

	/**
	 * The keep state new blocks are marked with while the archive is being reduced (0 otherwise).
	 */
	public synchronized byte getKeepBlockState() {
		return keepBlockState;
	}

	public synchronized void setKeepBlockState(byte keepBlockState, String reason) {
		if (this.keepBlockState != keepBlockState) {
			log.fine(msg("keepBlockState " + this.keepBlockState + " -> " + keepBlockState + ", " + reason));
		}
		this.keepBlockState = keepBlockState;
	}

	// -----------------------------------------------------------------------------------------
	// backup

	public synchronized boolean isUsingForBackup() {
		return usingForBackup;
	}

	/**
	 * Starts or stops using this entity for backup. Stopping with okToDeleteManifest deletes the
	 * manifest (archive or cache).
	 *
	 * @return whether it changed
	 */
	public synchronized boolean setUsingForBackup(boolean usingForBackup, boolean okToDeleteManifest) {
		if (this.usingForBackup == usingForBackup) {
			return false;
		}
		this.usingForBackup = usingForBackup;
		manifestMgr.getConfig().setUsingForBackup(usingForBackup);
		getStats().setUsingForBackup(usingForBackup);
		if (!usingForBackup && okToDeleteManifest) {
			log.info(msg("No longer using for backup, deleting manifest"));
			manifestMgr.delete();
		}
		sendEvent(new UsingForBackupEvent(this, usingForBackup));
		return true;
	}

	public synchronized boolean isBackingUp() {
		return backingUp;
	}

	public void backupStarted() {
		synchronized (this) {
			backingUp = true;
		}
		getStats().setBackingUp(true);
		sendEvent(new BackupStartedEvent(this));
	}

	public void backupStopped(BackupStopCode stopReasonCode) {
		synchronized (this) {
			backingUp = false;
		}
		getStats().setBackingUp(false);
		log.fine(msg("Backup stopped, " + stopReasonCode));
	}

	public void backupCompleted() {
		synchronized (this) {
			backingUp = false;
		}
		BackupStats stats = getStats();
		stats.setBackingUp(false);
		stats.setLastBackupTimestamp(System.currentTimeMillis());
	}

	/**
	 * Backing up, validating, restoring or maintaining the archive.
	 */
	public boolean isInUse() {
		return isBackingUp() || isValidating() || isRemoteRestoring() || isArchiveBeingMaintained();
	}

	public synchronized boolean isArchiveBeingMaintained() {
		return archiveMaintenanceStats != null && archiveMaintenanceStats.isRunning();
	}

	public synchronized ArchiveMaintenanceStats getArchiveMaintenanceStats() {
		return archiveMaintenanceStats;
	}

	public void setArchiveMaintenanceStats(ArchiveMaintenanceStats stats) {
		synchronized (this) {
			archiveMaintenanceStats = stats;
		}
		getStats().setArchiveMaintenanceStats(stats);
		sendEvent(new ArchiveMaintenanceEvent(this, stats));
	}

	public synchronized long getLastShouldRunMaintenanceTimestamp() {
		return lastShouldRunMaintenanceTimestamp;
	}

	public synchronized void setLastShouldRunMaintenanceTimestamp(long timestamp) {
		lastShouldRunMaintenanceTimestamp = timestamp;
	}

	/**
	 * Null clears it.
	 *
	 * @return whether the out-of-space state changed
	 */
	public boolean setOutOfSpace(OutOfSpaceStats outOfSpaceStats) {
		BackupStats stats = getStats();
		synchronized (stats) {
			OutOfSpaceStats existing = stats.getOutOfSpace();
			boolean changed = (existing == null) ? outOfSpaceStats != null : !existing.equals(outOfSpaceStats);
			if (!changed) {
				return false;
			}
			stats.setOutOfSpace(outOfSpaceStats);
		}
		log.info(msg("Out of space: " + outOfSpaceStats));
		sendEvent(new OutOfSpaceEvent(this, outOfSpaceStats));
		return true;
	}

	public Throttler.ThrottlerInstance getThrottlerInstance() {
		return throttlerInstance;
	}

	/**
	 * Takes the message provider's send rate into the stats, at most every few seconds.
	 */
	public void gatherRate() {
		long now = System.currentTimeMillis();
		synchronized (this) {
			if (now - lastRateTimestamp < RATE_INTERVAL) {
				return;
			}
			lastRateTimestamp = now;
		}
		BackupStats stats = getStats();
		double rate = backupManager.getAverageSendRate();
		if (isBackupTarget()) {
			stats.setSendRateInBytesPerSec(rate);
		} else {
			stats.setReceiveRateInBytesPerSec(stats.getReceiveDuration().getRateInBytesPerSec());
		}
	}

	/**
	 * Called periodically by the backup manager: lets go of manifest files nothing uses.
	 */
	public void performPeriodicCheck() {
		if (!isInUse()) {
			manifestMgr.closeFilesIfUnused();
		}
	}

	// -----------------------------------------------------------------------------------------
	// restore (the restore this entity sends or receives for the other end)

	public RestoreStats getRemoteRestoreStats() {
		return remoteRestoreStats;
	}

	public boolean isRemoteRestoring() {
		return remoteRestoreStats.isRestoring();
	}

	public void restoreStarted(RestoreJob job) {
		remoteRestoreStats.init(job);
		log.info(msg("Restore started. " + job));
		sendEvent(new RestoreStartedEvent(this, job));
	}

	public void restoreStopped(RestoreJob job) {
		remoteRestoreStats.setRestoring(false);
		log.info(msg("Restore stopped. " + remoteRestoreStats.toProgressString()));
		sendEvent(new RestoreStoppedEvent(this, remoteRestoreStats, job));
	}

	public void fileRestoreStarted(SecureFileVersion fileVersion) {
		remoteRestoreStats.setCurrentFile(null, fileVersion.getVersion().getSourceLength());
	}

	public void restoreBackupData(BackupData backupData) {
		remoteRestoreStats.restoreBackupData(backupData);
	}

	public void fileRestoreDone(SecureFileVersion fileVersion) {
		remoteRestoreStats.fileRestoreDone(fileVersion);
	}

	public void fileRestoreFailed(SecureFileVersion fileVersion, RestoreResult result) {
		log.fine(msg("File restore failed - " + fileVersion + ", " + result));
	}

	// -----------------------------------------------------------------------------------------
	// logging

	public String msg(String message) {
		return message + "; " + this;
	}

	public String msgShort(String message) {
		return message + "; " + getIdPair();
	}

	protected static boolean fine() {
		return log.isLoggable(Level.FINE);
	}

	protected static boolean finer() {
		return log.isLoggable(Level.FINER);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append("[").append(getIdPair());
		sb.append(", using=").append(usingForBackup);
		sb.append(", connected=").append(session != null);
		sb.append(", authorized=").append(authorized);
		sb.append(", ready=").append(backupReady);
		sb.append(", validating=").append(validating);
		sb.append(", backingUp=").append(backingUp);
		sb.append(", remoteRestoring=").append(remoteRestoreStats.isRestoring());
		return sb.toString();
	}
}
