/*
 * Receives a remote peer's backup stream and writes it into an archive manifest, reporting
 * readiness, capacity and statistics back over the session. A sync starts when the peer asks to
 * validate its manifest state: matching values record the validation time, and mismatches open the
 * sync handler. backupStarted opens the manifest kept in backupManifest. Each save, update or
 * delete checks isOkToBackup before writing into it, and backupStopped or backupCompleted commits
 * and closes it. Restores and queries resolve a manager per source id, creating related-source
 * managers lazily, while two queued work classes compact the file manifest or re-check
 * initialization.
 */
package com.renrilin.backup;

import com.renrilin.backup.event.BackupNotReadyEvent;
import com.renrilin.backup.event.BackupReadyEvent;
import com.renrilin.backup.event.backup.BackupCompletedEvent;
import com.renrilin.backup.event.backup.BackupStoppedEvent;
import com.renrilin.backup.event.backup.BackupUsageStatsEvent;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.BackupServerProperties;
import com.renrilin.backup.manifest.CapacityManager;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.FileVersionSet;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.ManifestConfiguration;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.backup.manifest.SecureBackupFilePaths;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.message.BackupNotReadyMessage;
import com.renrilin.backup.message.BackupReadyMessage;
import com.renrilin.backup.message.BackupSourceMessageReceiver;
import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.backup.message.IBackupTargetMessage;
import com.renrilin.backup.message.backup.BackupTargetStatsMessage;
import com.renrilin.backup.message.manifest.ArchiveMaintenanceMessage;
import com.renrilin.backup.message.manifest.ClearManifestResultMessage;
import com.renrilin.backup.message.manifest.OutOfSpaceMessage;
import com.renrilin.backup.message.manifest.RelatedPathsDataMessage;
import com.renrilin.backup.message.manifest.ValidateManifestResultMessage;
import com.renrilin.backup.message.manifest.sync.IBackupSourceSyncMessage;
import com.renrilin.backup.message.restore.RestoreNotReadyMessage;
import com.renrilin.backup.queue.ABackupWork;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.LocalRestoreQueue;
import com.renrilin.backup.restore.RemoteRestoreQueue;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.backup.restore.SecureRestoreJob;
import com.renrilin.backup.save.BackupData;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.backup.save.BackupUsageStats;
import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.MD5;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.ControlException;
import com.renrilin.io.DataFileClosedException;
import com.renrilin.io.DataFileTooLargeException;
import com.renrilin.io.FileLockException;
import com.renrilin.io.IOIterator;
import com.renrilin.io.ProgressControl;
import com.renrilin.io.Serializer;
import com.renrilin.io.path.FileId;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.Session;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.Throttler;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BackupSource extends BackupEntity {

	private static final Logger log = Logger.getLogger(BackupSource.class.getName());

	/**
	 * Milliseconds the entity may keep refusing incoming backup data before notOkToBackup closes
	 * the session. With 5000, a refusal more than five seconds after the first one in a run closes
	 * it.
	 */
	private static final long NOT_OK_DURATION = 5000L;
	
	/**
	 * Non-null only while a remote restore exists. startRemoteRestore replaces it, and
	 * stopRemoteRestore stops it and clears it back to null.
	 */
	private RemoteRestoreQueue remoteRestoreQueue;
	/**
	 * Non-null while a local restore job exists, even after its queue has stopped running.
	 * isRestoreJob reports presence, while isLocalRestoring also requires the queue to be running.
	 */
	private LocalRestoreQueue localRestoreQueue;
	/**
	 * Related sources keyed by the id pair of their guid and this entity's target id. Every access
	 * synchronizes on the map, and iterating callers work on the copy returned by
	 * getRelatedSources.
	 */
	private final Map<String, RelatedSource> relatedSources;
	
	/**
	 * Receives the hosted-destination flag at construction. Its hasSpace result gates every
	 * incoming write in isOkToBackup, and its checkCapacity results drive the out-of-space state.
	 */
	private final CapacityManager capacityManager;
	/**
	 * Time of the first refusal in the current run of refusals, or 0 when none is pending. It is
	 * reset when a backup starts and again after the session is closed for exceeding
	 * NOT_OK_DURATION.
	 */
	private long notOkToBackupTimestamp;
	/**
	 * Manifest opened for the running backup. It is non-null only between backupStarted and
	 * closeBackupManifest, and each write path uses it only after isOkToBackup has confirmed it is
	 * not null.
	 */
	private Manifest backupManifest;
	/**
	 * Limits migrateManifest to one queued MigrateManifestWork until reset clears the flag at the
	 * end of a session.
	 */
	private boolean migrationEnqueued;
	
	/**
	 * Read from the backup manager's configuration at each backupStarted. When true,
	 * saveBackupData recomputes the MD5 of each incoming data buffer and compares it with the
	 * checksum carried in the data.
	 */
	private boolean checksumIncomingBackupData;

	/**
	 * Passes whether the identity is a source up to the base class. It then seeds the capacity
	 * manager with the identity's allotment and whether that allotment covers all related sources.
	 * The capacity manager must be built first, because setAllottedCapacity delegates straight to
	 * it.
	 */
	BackupSource(BackupEntityContext context) {
		super(context, context.getSource().isSource());
		this.relatedSources = new HashMap<String, RelatedSource>();
		this.capacityManager = new CapacityManager(this, super.getBackupManager().isHostedDestination());
		IBackupIdentity source = context.getSource();
		setAllottedCapacity(source.getAllotted(), source.isAllottedForAllRelated());
	}
	
	/**
	 * Registers two receivers on the session, each wrapped in a MessageReceiverProxy and bound to
	 * a message interface. General source messages are routed back into this entity, and sync
	 * messages go to the base class's sync handler.
	 */
	void connect(Session session) {
		super.connect(session);
		session.setMessageReceiver(new MessageReceiverProxy(
				new BackupSourceMessageReceiver(this)), IBackupSourceMessage.class);
		session.setMessageReceiver(new MessageReceiverProxy(
				super.getSyncHandler()), IBackupSourceSyncMessage.class);
	}

	/**
	 * Resets session-specific settings.
	 */
	protected void reset() {
		// Ends any remote restore and stops a running backup with DISCONNECT. backupStopped acts
		// only while a backup runs, so an idle reset skips it. closeBackupManifest still runs
		// unconditionally here, and clearing migrationEnqueued lets the next session queue a
		// migration again.
		stopRemoteRestore();
		backupStopped(BackupStopCode.DISCONNECT);
		migrationEnqueued = false;
		closeBackupManifest();
		super.reset();
	}

	/**
	 * Announces NOT_AVAILABLE first, then tears down both restore queues and releases each related
	 * source's manifest manager before the base class closes the entity.
	 */
	public void closeEntity() {
		backupNotReady(BackupNotReadyCode.NOT_AVAILABLE);
		stopRemoteRestore();
		stopLocalRestore();
		closeRelatedSources();
		super.closeEntity();
	}
	
	void authorize() {
		super.authorize();
	}
	
	/**
	 * After the base class records the stats, they are forwarded when the stats request remote
	 * delivery and the session is connected. On a direct connection a serialized copy is sent, so
	 * the message does not change when the caller later mutates the same object, as
	 * PruneFileHistoriesWork does. Send failures are only logged and never close the session.
	 */
	public void setArchiveMaintenanceStats(ArchiveMaintenanceStats stats) {
		super.setArchiveMaintenanceStats(stats);
		try {
			if(stats.isSendRemote() && isConnected()) {
				boolean direct = isDirect();
				if(direct) { // send a copy when direct
					stats = (ArchiveMaintenanceStats) Serializer.copy(stats);
				}
				sendMessage(new ArchiveMaintenanceMessage(stats));
			}
		} catch (MessagingClosed e) {
			if(log.isLoggable(Level.FINER)) log.finer(msg("Session closed sending maintaining message. "+stats));
		} catch (Throwable e) {
			if(log.isLoggable(Level.FINE)) log.fine(msg("Exception sending maintaining message! "
					+stats+", "+e));
		}
	}
	
	/**
	 * Acts only when the base class reports a change. Turning off stops any running backup with
	 * NOT_USING. Turning on reports LICENSE_LIMIT_REACHED when the server is locked down or the
	 * remote id is blocked, and otherwise leaves readiness as it was. The method is synchronized
	 * on this entity, like backupStopped and migrateManifest.
	 */
	public synchronized boolean setUsingForBackup(boolean usingForBackup, boolean okToDeleteManifest) {
		boolean changed = super.setUsingForBackup(usingForBackup, okToDeleteManifest);
		if(changed) {
			if(!usingForBackup) {
				if(log.isLoggable(Level.INFO)) log.info(msg(
						"No longer using for backup, stopping any current backup..."));
				backupStopped(BackupStopCode.NOT_USING);
			} else { // using for backup
				boolean isLockedDown = getBackupManager().isLockedDown();
				if(isLockedDown) {
					if(log.isLoggable(Level.FINE)) log.fine(msg("setUsingForBackup(): Server is locked down."));
					backupNotReady(BackupNotReadyCode.LICENSE_LIMIT_REACHED);
				} else {
					boolean isBlocked = getBackupManager().isBlocked(getRemoteId());
					if(isBlocked) {
						backupNotReady(BackupNotReadyCode.LICENSE_LIMIT_REACHED);
					}
				}
			}
		}
		return changed;
	}

	public RemoteRestoreQueue getRemoteRestoreQueue() {
		return remoteRestoreQueue;
	}

	/**
	 * Null when no local restore job has been started, or after stopLocalRestore cleared the
	 * queue.
	 */
	public RestoreJob getRestoreJob() {
		if(localRestoreQueue!=null) {
			return localRestoreQueue.getRestoreJob();
		}
		return null;
	}

	/**
	 * A running local restore keeps the entity in use even when the base class reports it idle.
	 */
	public boolean isInUse() {
		return super.isInUse() || isLocalRestoring();
	}
	
	/**
	 * Removal is refused while the entity is in use or the archive is being maintained. It is also
	 * refused while the stored not-ready code is MANIFEST_MOVED; any other code, or no code,
	 * permits removal.
	 */
	public boolean isOkToRemove() {
		if(isInUse() || isArchiveBeingMaintained()) {
			return false;
		}
		
		BackupNotReadyCode code = getStats().getBackupNotReadyCode();
		if (code != null) {
			boolean migrating = code.equals(BackupNotReadyCode.MANIFEST_MOVED);
			if (migrating) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Both checks read the same field: this one also needs the queue to be running, while
	 * isRestoreJob only needs the queue to exist.
	 */
	public boolean isLocalRestoring() {
		return (localRestoreQueue != null) && (localRestoreQueue.isQueueRunning());
	}

	public boolean isRestoreJob() {
		return (localRestoreQueue != null);
	}

	public RestoreStats getLocalRestoreStats() {
		if(localRestoreQueue != null) {
			return localRestoreQueue.getLocalRestoreStats();
		}
		return null;
	}
	
	public LocalRestoreQueue getLocalRestoreQueue() {
		return localRestoreQueue;
	}
	
	/**
	 * Wraps the base initialization check with readiness reporting. On success, if not yet ready,
	 * readiness is re-announced, keeping MANIFEST_MIGRATION_NEEDED when that is the stored code
	 * and using MANIFEST_NOT_INITIALIZED otherwise. The rules can still turn this into not ready.
	 * On failure, not ready is reported and manifest files are closed.
	 */
	public boolean checkManifestInitialization() {
		boolean initialized = super.checkManifestInitialization();
		if(initialized) {
			if (!isBackupReady()) {
				BackupNotReadyCode code = getStats().getBackupNotReadyCode();
				if (code == null || !BackupNotReadyCode.MANIFEST_MIGRATION_NEEDED.equals(code)) {
					code = BackupNotReadyCode.MANIFEST_NOT_INITIALIZED;
				}
				backupReady(code);
			}
		} else { // failed to initialize
			backupNotReady(BackupNotReadyCode.MANIFEST_NOT_INITIALIZED);
			getManifestMgr().closeFiles(); // in case it was partially initialized
		}
		return initialized;
	}

	/**
	 * Checks run in a fixed order: manifest initialization, out-of-space expiry, the session
	 * timeout, and then reduce-job queuing, before the base class runs its own periodic check.
	 */
	public void performPeriodicCheck() {
		if(isUsingForBackup()) {
			BackupStats stats = getStats();
			
			// Initialization is re-checked when the manifest is not initialized, or when the
			// stored code still says MANIFEST_NOT_INITIALIZED. This is skipped while the loaded
			// properties report that a migration is needed.
			boolean initialized = getManifestMgr().isInitializedWithoutConfirming();
			BackupArchiveProperties props = getManifestMgr().getPropertiesWithoutInitializing();
			boolean migrationNeeded = (props != null) && props.isMigrationNeeded();
			if (!migrationNeeded) {
				BackupNotReadyCode code = stats.getBackupNotReadyCode();
				boolean notInitializedCode = (code != null) && 
					BackupNotReadyCode.MANIFEST_NOT_INITIALIZED.equals(code);
				if (!initialized || notInitializedCode) {
					if (log.isLoggable(Level.FINE))
						log.fine("Checking manifest initialization for source "
								+ getSourceId());
					checkManifestInitialization();
				}
			}
			// An out-of-space state is retried after 30 minutes (1,800,000 ms): the state is
			// cleared and capacity is checked again, which may set it anew. At 29 minutes nothing
			// changes.
			if(stats.isOutOfSpace()) {
				long duration = System.currentTimeMillis() - stats.getOutOfSpaceTimestamp();
				if(duration >= 1800000L) { // 30 minutes
					setOutOfSpace(null);
					checkCapacity();
				}
			}
		}
		
		// checkBackupReadiness refreshes the ready-check time. If more than 13 hours (46,800,000
		// ms) pass without a check, the session is closed and the thread pauses 100 ms.
		if(isConnected()) { // disconnect if no backup ready check within 13 hours
			long duration = System.currentTimeMillis() - getReadyCheckTime();
			boolean expired = (duration > 46800000L);
			if(expired) {
				if(log.isLoggable(Level.INFO)) log.info(msg(
						"Failed to receive backup ready check, disconnecting..."
						+"duration="+duration));
				closeSession();
				ThreadUtils.delay(100L);
			}
		}
		
		enqueueReduceJob(false);
		
		super.performPeriodicCheck();
	}
	
	/**
	 * Queues a maintenance job only when the entity is used for backup, properties are loaded
	 * without forcing initialization, and those properties show a reduce in progress. The job
	 * carries whether the user asked for it, and only server properties can mark it required.
	 * Callers pass priority true after a backup or restore ends, and false from the periodic
	 * check.
	 */
	public void enqueueReduceJob(boolean priority) {
		if(isUsingForBackup()) {
			BackupArchiveProperties props = getManifestMgr().getPropertiesWithoutInitializing();
			if(props != null) {
				boolean reducing = props.isReducing();
				if(reducing) {
					boolean userRequested = props.isUserRequested();
					boolean required = (props instanceof BackupServerProperties) &&
						((BackupServerProperties) props).isMaintenanceRequired();
					getBackupManager().getMaintenanceManager().addMaintJob(
							getSourceId(), getTargetId(), userRequested, priority, required);
				}
			}
		}
	}

	/**
	 * Compares the peer's view of readiness with the rules evaluated locally. They match when both
	 * say ready, or when both say not ready with the same code. For example, a peer null against a
	 * local MANIFEST_MAINTENANCE is a mismatch, so not-ready MANIFEST_MAINTENANCE is re-announced.
	 */
	public void checkBackupReadiness(BackupNotReadyCode notReadyCode) {
		boolean ready = (notReadyCode == null);
		BackupNotReadyCode actualNotReadyCode = BackupNotReadyRules.getBackupNotReadyCode(this);
		boolean actualReady = (actualNotReadyCode == null);
		boolean match;
		if(ready && actualReady) {
			match = true;
		} else if(!ready && !actualReady && (notReadyCode == actualNotReadyCode)) {
			match = true;
		} else {
			match = false;
		}
		// Recorded whether or not the views match, so the 13-hour timeout in performPeriodicCheck
		// restarts on every check.
		setReadyCheckTime(); // update periodic check
		
		if(log.isLoggable(Level.INFO)) { // logging only
			StringBuilder sb = new StringBuilder(getIdPair()).append(" Backup readiness check ");
			sb.append(match ? "OK" : "MISMATCH");
			sb.append(", ready=").append(ready);
			if(!ready) {
				sb.append(", notReadyCode=").append(notReadyCode);
			}
			if(!match) {
				sb.append(", actualReady=").append(actualReady);
				sb.append(", actualNotReadyCode=").append(actualNotReadyCode);
			}
			
			log.info(match ? msgShort(sb.toString()) : msg(sb.toString()));
		}
		
		// Only a mismatch triggers a new announcement. A null local code becomes NOT_AVAILABLE
		// because the ready path still passes a code into the ready message; for example, a peer
		// code of NOT_AVAILABLE against a local null re-announces ready.
		if(!match) {
			if(actualNotReadyCode == null) {
				actualNotReadyCode = BackupNotReadyCode.NOT_AVAILABLE;
			}
			backupReady(actualReady, actualNotReadyCode);
		}
	}
	
	/**
	 * Central path for announcing readiness. A ready request is downgraded to not ready when the
	 * rules now yield a code. Ready records state in the base class and fires a ready event. Not
	 * ready also stops any remote restore. The message goes out only when authorized, but local
	 * state and events change either way. A closed session is logged; any other failure closes the
	 * session.
	 */
	private void backupReady(boolean ready, BackupNotReadyCode notReadyCode) {
		try {
			if(ready) { // re-check the not ready rules before reporting ready
				BackupNotReadyCode actual = BackupNotReadyRules.getBackupNotReadyCode(this);
				if(actual != null) {
					ready = false;
					notReadyCode = actual;
				}
			}
			if(log.isLoggable(Level.INFO)) log.info(msg(
					"Informing of backup readiness - ready=" + ready + ", notReadyCode=" + notReadyCode));
			IBackupTargetMessage msg;
			if(ready) {
				super.backupReady(notReadyCode);
				sendEvent(new BackupReadyEvent(this));
				msg = new BackupReadyMessage(notReadyCode);
			} else {
				super.backupNotReady(notReadyCode);
				stopRemoteRestore();
				sendEvent(new BackupNotReadyEvent(this, notReadyCode));
				msg = new BackupNotReadyMessage(notReadyCode);
			}

			if(isAuthorized()) {
				sendMessage(msg);
			} else {
				if(log.isLoggable(Level.FINE)) log.fine(msg(
						"backupReady(): BackupSource not authorized"
						+", ready=" + ready + ", notReadyCode=" + notReadyCode));
			}
		} catch (MessagingClosed e) {
			if(log.isLoggable(Level.FINER)) log.finer(msg(
					"Session closed sending backup (not)ready message. ready=" + ready + ", notReadyCode=" + notReadyCode));
		} catch (Throwable e) {
			logAndClose("Exception sending backup (not)ready message!"
					+" ready=" + ready+", notReadyCode=" + notReadyCode, e);
		}
	}
	
	public void backupNotReady(BackupNotReadyCode notReadyCode) {
		// For these two codes, archive maintenance is interrupted before the announcement. A
		// failed interrupt is logged as a warning and the not-ready report still goes out.
		if((notReadyCode==BackupNotReadyCode.MANIFEST_NOT_INITIALIZED) ||
		   (notReadyCode==BackupNotReadyCode.MANIFEST_MOVED)) {
			try {
				interruptMaintaining();
			} catch (IOException e) {
				DebugException d = new DebugException(msg(
						"Exception interrupting maintenance when manifest"
						+" is not initialized! "+e), e);
				log.log(Level.WARNING, d.getMessage(), d);
			}
		}
		backupReady(false, notReadyCode);
	}
	
	/**
	 * Requests ready only while the backup manager is started; otherwise the same code is reported
	 * as not ready.
	 */
	public void backupReady(BackupNotReadyCode notReadyCode) {
		backupReady(getBackupManager().isStarted(), notReadyCode);
	}
	
	/**
	 * Handles the peer's sync request by comparing four values from its manifest with the local
	 * manifest: the transaction-log checksum, the last block number, the identity-properties
	 * checksum and the paths modification time. Every early return sends a cancel result, so the
	 * peer gets an answer unless an exception closes the session.
	 */
	public void validateManifest(MD5Value sourceTxLogChecksum, long sourceLastBlockNum, MD5Value sourcePropertiesChecksum, long sourcePathsLastModified, boolean selectedForBackup) {
		if(log.isLoggable(Level.INFO)) log.info(msg("SYNC:: Received validate manifest request..."
				+"sourceTxLogChecksum=" + sourceTxLogChecksum + ", sourceLastBlockNum=" + sourceLastBlockNum
				+", sourcePropertiesChecksum=" + sourcePropertiesChecksum + ", sourcePathsLastModified=" + sourcePathsLastModified
				+", selectedForBackup=" + selectedForBackup));

		try {
			ManifestManager mgr = getManifestMgr();
			// Runs before the readiness test below, because that test reads the state this check
			// may update.
			checkManifestInitialization();
			if(!isBackupReady()) {
				if(log.isLoggable(Level.INFO)) log.info(msg("SYNC:: NOT READY after initialization check:"
						+" Skipping validate manifest"));
				backupNotReady(getStats().getBackupNotReadyCode());
				cancelValidating();
				return;
			} 

			// Must check capacity after checking manifest initialization.
			OutOfSpaceStats oos = capacityManager.checkCapacity(true);
			// A non-null result means space has run out. That state is recorded and sent to the
			// peer, and the sync is cancelled.
			if(oos != null) {
				if(log.isLoggable(Level.INFO)) log.info(msg("SYNC:: OUT OF SPACE:"
						+" Skipping validate manifest"));
				setOutOfSpace(oos);
				cancelValidating();
				return;
			}

			// While maintenance runs, the block-prune and file-compact reduce steps make backup
			// impossible and report MANIFEST_MAINTENANCE. In any other step the maintenance job is
			// interrupted, and the sync is cancelled if it still reports maintaining.
			if(isArchiveBeingMaintained()) {
				// if no files are being changed during REDUCE ok to continue
				BackupArchiveProperties.ReduceState reduceState = mgr.getProperties().getReduceState();
				if((reduceState == BackupArchiveProperties.ReduceState.STEP_2_PRUNE_BLOCKS) ||
				   (reduceState == BackupArchiveProperties.ReduceState.STEP_3_COMPACT_FILES)) {
					if(log.isLoggable(Level.INFO)) log.info(msg(
							"SYNC:: REDUCE is on STEP_2 or STEP_3, backup not ready!"
							+" reduceState=" + reduceState));
					backupNotReady(BackupNotReadyCode.MANIFEST_MAINTENANCE);
					cancelValidating();
					return;
				}
			
				boolean ok = interruptMaintaining();
				if(!ok) { // still maintaining, cancel this sync
					cancelValidating();
					return;
				}
			}
			// A single timestamp is used for the validated time, the sync handler and the result
			// message, so all three agree.
			long now = System.currentTimeMillis();
			boolean txValid = true;
			boolean bmfValid = true;
			boolean propsValid = true;
			boolean pathsValid = true;
			Manifest manifest = mgr.openManifest();
			if(manifest == null) {
				if(log.isLoggable(Level.INFO)) log.info(msg(
						"SYNC:: Failed to get open manifest: Skipping validate manifest!"));
				backupNotReady(BackupNotReadyCode.MANIFEST_NOT_INITIALIZED);
				cancelValidating();
				return;
			}
			try {
				// Validating stays true after a mismatch, because only the all-valid branch clears
				// it. That keeps manifest files open in the finally block while the sync handler
				// works.
				setValidating(true);
				manifest.getBlockManifest().resetBlockNumber();
				long targetLastBlockNum = manifest.getBlockManifest().getLastBlockNum();
				MD5Value targetTxLogChecksum = manifest.getTxLog().getChecksum();
				MD5Value targetPropertiesChecksum = 
					mgr.getServerProperties().getBackupSourceIdentityProperties().getChecksum();
				long targetPathsLastModified = mgr.getProperties().getBackupPathsLastModified();
				// A matching transaction log still counts as invalid when server properties call
				// for a manifest replacement, which routes the flow into the mismatch branch.
				txValid = sourceTxLogChecksum.equals(targetTxLogChecksum);
				if(txValid) { // the server properties may force a manifest replace
					boolean replaceManifest = mgr.getServerProperties().isReplaceManifest();
					if(replaceManifest) {
						if(log.isLoggable(Level.INFO)) log.info(msg(
								"SYNC:: Replace manifest INDICATED."));
						txValid = false;
					}
				}
				bmfValid = (sourceLastBlockNum == targetLastBlockNum);
				propsValid = sourcePropertiesChecksum.equals(targetPropertiesChecksum);
				// if paths have been updated since last validation, the paths mgr must be reset
				pathsValid = (sourcePathsLastModified == targetPathsLastModified);
				// Matching timestamps are not enough: the local manifest must also hold both
				// remote backup paths and a retention policy, or pathsValid becomes false.
				if(pathsValid) { // verify remote paths and policy exist
					boolean hasRemoteBackupPaths = mgr.hasRemoteBackupPaths();
					boolean hasRemoteRetentionPolicy = mgr.hasRemoteRetentionPolicy();
					if(!hasRemoteBackupPaths || !hasRemoteRetentionPolicy) {
						if(log.isLoggable(Level.INFO)) log.info(msg(
								"SYNC:: Missing remote paths or policy..."
								+"hasRemoteBackupPaths=" + hasRemoteBackupPaths
								+", hasRemoteRetentionPolicy=" + hasRemoteRetentionPolicy));
						pathsValid = false;
					}
				}
				if(log.isLoggable(Level.INFO)) log.info(msg(
						"SYNC:: Validating file manifest result..."
						+"txValid=" + txValid + ", bmfValid=" + bmfValid
						+ ", propsValid=" + propsValid
						+", pathsValid=" + pathsValid
						+", targetLastBlockNum=" + targetLastBlockNum
						));
				boolean replace = false;
				// All four flags must hold. Validation then ends, the validated time is stored,
				// and the keep-block state is taken from the properties while a reduce is in
				// progress, or set to 0 otherwise.
				if(txValid && bmfValid && propsValid && pathsValid) {
					setValidating(false);
					manifest.manifestValidated(now);
					closeSyncHandler(); // close AFTER manifest validated timestamp set
					BackupArchiveProperties props = mgr.getProperties();
					if(props.isReducing()) {
						byte keepBlockState = props.getKeepBlockState();
						setKeepBlockState(keepBlockState, "validateManifest(): reducing");
						if(log.isLoggable(Level.INFO)) log.info(msg(
								"SYNC:: Reducing! keepBlockState="+keepBlockState));
					} else {
						setKeepBlockState((byte) 0, "validateManifest(): not reducing");
					}
				} else { // not valid
					if(log.isLoggable(Level.INFO)) log.info(msg(
							"SYNC:: Manifest invalid, init sync "
							+ ((!txValid)
									? ("; sourceTxLogChecksum=" + sourceTxLogChecksum + ", targetTxLogChecksum=" + targetTxLogChecksum)
									: "")
							+ ((!bmfValid)
									? ("; sourceLastBlockNum=" + sourceLastBlockNum + ", targetLastBlockNum=" + targetLastBlockNum)
									: "")
							+ ((!propsValid)
									? ("; sourcePropertiesChecksum=" + sourcePropertiesChecksum + ", targetPropertiesChecksum=" + targetPropertiesChecksum)
									: "")
							+ ((!pathsValid)
									? ("; sourcePathsLastModified=" + sourcePathsLastModified + ", targetPathsLastModified=" + targetPathsLastModified)
									: "")
					));

					// The sync handler opens with the four flags. A bad transaction log asks the
					// peer to replace its manifest when the local log has no records or a replace
					// is called for. For example, an empty local log whose checksum differs always
					// yields replace=true.
					getSyncHandler().open(now, txValid, bmfValid, propsValid, pathsValid);
					if(!txValid) { // replace if the local manifest is empty or a replace is indicated
						if(manifest.getTxLog().getNumRecords() == 0) {
							log.warning(msg(
									"SYNC:: Empty local manifest!"
									+" Telling remote source to replace manifest!"));
							replace = true;
						} else {
							boolean replaceManifest = mgr.getServerProperties().isReplaceManifest();
							if(replaceManifest) {
								if(log.isLoggable(Level.INFO)) log.info(msg(
										"SYNC:: Replace manifest INDICATED."
										+" Telling remote source to replace manifest!"));
								replace = true;
							}
						}
					}
				}
				// Sent for both outcomes, carrying the local last block number and the shared
				// timestamp.
				sendMessage(new ValidateManifestResultMessage(
						txValid, bmfValid, propsValid, pathsValid, targetLastBlockNum, now, replace));
				sendBackupStatsToRemote(); // ability to get sync status
			} catch (FileLockException e) {
				String msg = msg("SYNC:: FileLockException during validateManifest,"
					+ " sending backup NOT ready! " + e);
				log.log(Level.WARNING, msg, new DebugException(msg, e));
				backupNotReady(BackupNotReadyCode.EXCEPTION);
				cancelValidating();
			} finally { // if sync handler is open, don't close files 
				mgr.closeManifest(manifest);
				if(!isValidating() && !selectedForBackup) { 
					// in case of interrupt, etc. close after validate manifest
					// if not selectedForBackup
					mgr.closeFilesIfUnused();
				}
			}
		} catch (Throwable e) {
			logAndCloseWithManifestCheck("SYNC:: Exception validating manifest!", e);
		}
	}
	
	/**
	 * Sends the one-argument form of the result message; every early exit in validateManifest goes
	 * through here.
	 */
	private void cancelValidating() throws MessageException {
		sendMessage(new ValidateManifestResultMessage(true));
	}
	
	/**
	 * Returns true when nothing is being maintained or the interrupt stopped it. If the entity
	 * still reports maintaining after the interrupt call, the session is closed through
	 * logAndClose and false is returned. validateManifest then cancels, while the restore paths
	 * only log it and continue.
	 */
	private boolean interruptMaintaining() throws IOException {
		if(isArchiveBeingMaintained()) {
			if(log.isLoggable(Level.INFO)) log.info(msg(
					"SYNC:: Maintaining, interrupting..."));
			getBackupManager().getMaintenanceManager().interruptMaintJob(getSourceId(), getTargetId());
			if(log.isLoggable(Level.INFO)) log.info(msg(
					"SYNC:: Maintaining, interrupted"));
			if(isArchiveBeingMaintained()) { // still maintaining
				// can't interrupt maintenance, but don't do much else
				// safer to block validation until this completes
				DebugException d = new DebugException(msg(
						"SYNC:: Still marked as maintaining after interrupt,"
						+" setting to false!"));
				logAndClose(d.getMessage(), d);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * The clear result is sent to the peer whether it succeeded or not; only an exception skips
	 * the message and closes the session instead.
	 */
	public void clearManifest() {
		try {
			log.warning(msg("CLEARING MANIFEST!!!"));
			boolean ok = getManifestMgr().clear();
			sendMessage(new ClearManifestResultMessage(ok));
		} catch (Throwable e) {
			logAndClose("Exception clearing manifest!", e);
		}
	}
	
	/**
	 * Queues a user-requested maintenance job. The required flag is passed through and changes
	 * nothing else here except logging.
	 */
	public void maintainArchive(boolean required) {
		try {
			if(required) {
				if(log.isLoggable(Level.INFO)) log.info(msg(
						"REQUIRED MAINTENANCE REQUESTED"));
			}
			getBackupManager().getMaintenanceManager().addUserRequestedMaintJob(
					getSourceId(), getTargetId(), required);
		} catch (Throwable e) {
			logAndClose("Exception maintaining archive!", e);
		}
	}
	
	/**
	 * Opens the manifest that every write call uses and clears the refusal timer, so an earlier
	 * refusal does not count against this run. Capacity is checked before any data arrives, and
	 * stats are pushed to the peer. The checksum option is read once and holds for the whole run.
	 * Any failure closes the session with a manifest check.
	 */
	public void backupStarted() {
		try {
			super.backupStarted();
			backupManifest = getManifestMgr().openManifest();
			resetNotOkToBackupTimestamp();
			
			BackupStats stats = getStats();
			stats.resetBackupRunStats();
			
			// check HERE before saving backup data
			capacityManager.checkCapacity(false);
			
			sendBackupStatsToRemote(); // sync up backup usage stats to remote
			
			checksumIncomingBackupData = getBackupManager().getConfig().checksumIncomingBackupData.getValue();
			if(checksumIncomingBackupData) {
				if(log.isLoggable(Level.FINE)) log.fine(msg(
						"Checksum incoming backup data is TRUE"));
			}
		} catch (Throwable e) {
			logAndCloseWithManifestCheck("Exception starting backup!", e);
		}
	}
	
	/**
	 * Acts only while a backup is running, so after the first call, repeated calls from reset or
	 * setUsingForBackup do nothing. The session stopwatch stops, and the manifest is committed and
	 * closed before the base class records the stop code. An event and the updated stats then go
	 * out.
	 */
	public synchronized void backupStopped(BackupStopCode stopReasonCode) {
		if(isBackingUp()) {
			getStats().getSessionStopwatch().stop();
			closeBackupManifest();
			super.backupStopped(stopReasonCode);
			sendEvent(new BackupStoppedEvent(this, stopReasonCode));
			
			sendBackupStatsToRemote(); // sync up backup usage stats to remote
			
			// check reduce rules - do this in separate thread 
			// so backup doesn't wait for this
			enqueueReduceJob(true);
		}
	}
	
	/**
	 * Follows the same close sequence as backupStopped, but without first checking isBackingUp.
	 */
	public void backupCompleted() {
		getStats().getSessionStopwatch().stop();
		closeBackupManifest();
		super.backupCompleted();
		sendEvent(new BackupCompletedEvent(this));
		sendBackupStatsToRemote(); // sync up backup usage stats to remote
		
		// check reduce rules - do this in separate thread 
		// so backup doesn't wait for this
		enqueueReduceJob(true);
	}
	
	/**
	 * Commits pending file-manifest changes before handing the manifest back to its manager. The
	 * field is then cleared so isOkToBackup refuses any later write until the next backupStarted.
	 */
	private void closeBackupManifest() {
		if(backupManifest != null) {
			FileManifest fmf = backupManifest.getFileManifest();
			if(fmf != null) { // can be null
				fmf.commit();
			}
		}
		getManifestMgr().closeManifest(backupManifest);
		backupManifest = null;
	}
	
	/**
	 * A reduce that was waiting during the restore gets a priority maintenance job once the
	 * restore ends.
	 */
	public void restoreStopped(RestoreJob job) {
		super.restoreStopped(job);
		enqueueReduceJob(true);
	}
	
	/**
	 * Sends the new state only when the base class reports a change and the session is connected.
	 * Passing null clears the state and, when that is a change, sends a message with null stats. A
	 * send failure closes the session.
	 */
	public boolean setOutOfSpace(OutOfSpaceStats outOfSpaceStats) {
		boolean changed = super.setOutOfSpace(outOfSpaceStats);
		if(changed) {
			try {
				if(isConnected()) {
					sendMessage(new OutOfSpaceMessage(outOfSpaceStats));
				}
			} catch (Throwable e) {
				logAndClose("Exception sending out of space msg!", e);
			}
		}
		return changed;
	}
	
	/**
	 * Best effort: any failure, including a closed session, is logged at FINER and otherwise
	 * ignored.
	 */
	public void sendBackupStatsToRemote() {
		try {
			sendMessage(new BackupTargetStatsMessage(getStats()));
		} catch (Throwable e) {
			if(log.isLoggable(Level.FINER)) log.finer(msg(
					"Problem sending remote stats..."
					+"e="+e));
		}
	}
	
	/**
	 * Copies the peer's scan and progress counters into local stats. When properties are loaded,
	 * the counters also go into server properties that are stored periodically. Progress is logged
	 * only when scanning switches on or off, for example false to true, and an event with the raw
	 * usage stats always follows.
	 */
	public void setBackupUsageStats(BackupUsageStats usageStats) {
		BackupStats stats = getStats();
		// update scanning stats before checking whether changed
		boolean scanning = usageStats.isScanning();
		boolean scanningChanged = stats.isScanning() != scanning;
		stats.setScanning(scanning);
		stats.setNumFilesScanned(usageStats.getNumFilesScanned());
		stats.setNumBytesScanned(usageStats.getNumBytesScanned());
		stats.setNumRemainingFilesToBackup(usageStats.getNumRemainingFiles());
		stats.setNumRemainingSourceBytes(usageStats.getNumRemainingBytes());

		stats.setSessionSourceBytesCompleted(usageStats.getSessionSourceBytesCompleted());
		stats.setSessionCompletedRateInBytesPerSec(usageStats.getSessionCompletedRate());
		
		BackupServerProperties p = 
			(BackupServerProperties) getManifestMgr().getPropertiesWithoutInitializing();
		if(p != null) { // properties can be null after close steams
			p.setNumFilesScanned(usageStats.getNumFilesScanned());
			p.setNumBytesScanned(usageStats.getNumBytesScanned());
			p.setNumRemainingFiles(usageStats.getNumRemainingFiles());
			p.setNumRemainingBytes(usageStats.getNumRemainingBytes());
			p.storePeriodically();
		}
		
		if(scanningChanged) {
			if(log.isLoggable(Level.INFO)) log.info(stats.toProgressString());
		}

		sendEvent(new BackupUsageStatsEvent(this, usageStats));
	}
	
	/**
	 * Each write path follows the same shape: refuse through isOkToBackup, write into
	 * backupManifest, gather the rate, then update stats. Here the optional MD5 check runs before
	 * the write; a mismatch throws and reaches the generic handler, which closes the session.
	 */
	public void saveBackupData(BackupData backupData) {
		try {
			long start = System.currentTimeMillis();

			if(!isOkToBackup()) {
				if(log.isLoggable(Level.FINE)) log.fine(msg(
						"NOT OK TO BACKUP: Skipping save backup data"
						+" - backupData=" + backupData));
				return;
			}
			
			if(checksumIncomingBackupData) {
				ByteBuffer buf = backupData.getDataBuffer();
				byte[] confirm = MD5.generateChecksum(buf);
				if(!ByteArray.equals(confirm, backupData.getBackupChecksum().array())) {
					throw new DebugException("saveBackupData: backup checksum FAILED!");
				}
			}
			
			backupManifest.saveBackupData(backupData);
			
			gatherRate();

			BackupStats stats = getStats();
			// Received source bytes and receive time are counted only after a successful write, so
			// refused or failed data adds nothing.
			stats.adjustNumSourceBytesReceived(backupData.getSourceLength());
			stats.getReceiveDuration().addTimeAndBytes(
					System.currentTimeMillis() - start, backupData.getBackupLength());
		} catch (DataFileTooLargeException e) {
			long dataSize = getManifestMgr().initStats().getDataSize();
			String msg = msg("Data file TOO LARGE during saveBackupData!"
					+" Indicating OUT OF SPACE!"
					+" - dataSize=" + dataSize 
					+", backupData=" + backupData
					+", " + e);
			log.log(Level.WARNING, msg, new DebugException(msg, e));
			OutOfSpaceStats oos = new OutOfSpaceStats(
					OutOfSpaceStats.OutOfSpaceReason.DATA_FILE_TOO_LARGE);
			setOutOfSpace(oos);
		} catch (DataFileClosedException e) {
			if(log.isLoggable(Level.WARNING)) log.warning(msg(
					"Data file closed during saveBackupData!"
					+" - backupData=" + backupData
					+", " + e));
			notOkToBackup();
		} catch (Throwable e) {
			logAndCloseWithManifestCheck("Exception saving backup data!", e);
		}
	}
	
	private void resetNotOkToBackupTimestamp() {
		notOkToBackupTimestamp = 0L;
	}
	
	/**
	 * Refuses when no backup is running, when the capacity manager reports no space, or when no
	 * backup manifest is open. The first failing condition decides, and every refusal feeds
	 * notOkToBackup.
	 */
	private boolean isOkToBackup() {
		boolean ok = true; // optimistic!
		if(!isBackingUp()) {
			ok = false;
		} else if(!capacityManager.hasSpace()) {
			if(log.isLoggable(Level.FINE)) log.fine(msg(
					"OUT OF SPACE!"));
			ok = false;
		} else if(backupManifest == null) {
			if(log.isLoggable(Level.FINE)) log.fine(msg(
					"NULL BACKUP MANIFEST! "+backupManifest));
			ok = false;
		}
		if(!ok) {
			notOkToBackup();
		}
		return ok;
	}
	
	/**
	 * The first refusal records the time, and later refusals within 5000 ms do nothing. For
	 * refusals at 0, 3000 and 6000 ms, the third is 6000 ms after the first, over the limit. The
	 * session is therefore closed and the timer returns to 0, starting a fresh window.
	 */
	private void notOkToBackup() {
		long now = System.currentTimeMillis();
		if(notOkToBackupTimestamp == 0L) {
			notOkToBackupTimestamp = now;
		} else if((now - notOkToBackupTimestamp) > NOT_OK_DURATION) {
			// not ok to save backup too long. close the session.
			String msg = "Not OK to backup duration exceeded, CLOSING SESSION!";
			logAndClose(msg, new DebugException(msg));
			resetNotOkToBackupTimestamp();
		}
	}
	
	/**
	 * Writes a completed file version using the current keep-block state, which validateManifest
	 * sets from reduce progress. Each success counts one file off the remaining total.
	 */
	public void saveBackupFile(SecureFileVersion fileVersion, VersionData versionData) {
		if(finer()) logEnter("saveBackupFile", "fileVersion="+fileVersion+", versionData="+versionData);
		try {
			long start = System.currentTimeMillis();
			
			if(!isOkToBackup()) {
				if(log.isLoggable(Level.FINE)) log.fine(msg(
						"NOT OK TO BACKUP: Skipping save backup file"
						+" - fileVersion=" + fileVersion));
				return;
			}
			
			backupManifest.saveBackupFile(fileVersion, versionData, getKeepBlockState());

			if(finer()) {
				log.finer(getSourceId() + " Saved: "+fileVersion.getFileId()+"("+versionData.getSourceLength()+" bytes)");
			}

			gatherRate();
			
			BackupStats stats = getStats();
			stats.adjustNumRemainingFilesToBackup(-1); // done
			stats.getReceiveDuration().addTime(System.currentTimeMillis() - start);
		} catch (DataFileClosedException e) {
			if(log.isLoggable(Level.WARNING)) log.warning(msg(
					"Data file(s) closed during saveBackupFile!"
					+" - fileVersion=" + fileVersion
					+", " + e));
			notOkToBackup();
		} catch (Throwable e) {
			logAndCloseWithManifestCheck("Exception saving a completed backup file!"
					+" - fileVersion=" + fileVersion, e);
		}
	}
	
	/**
	 * Records a new metadata block number and source modification time for a file id in the file
	 * manifest. Like saveBackupFile, each success counts one remaining file as done.
	 */
	public void updateMetadata(FileId fileId, long metadataBlockNumber, long sourceLastModified) {
		if(finer()) logEnter("updateMetadata", 
				"fileId="+fileId
				+", metadataBlockNumber=" + metadataBlockNumber
				+", sourceLastModified=" + sourceLastModified);
		try {
			long start = System.currentTimeMillis();
			
			if(!isOkToBackup()) {
				if(log.isLoggable(Level.FINE)) log.fine(msg(
						"NOT OK TO BACKUP: Skipping update metadata"
						+" - fileId=" + fileId));
				return;
			}
			
			backupManifest.getFileManifest().updateMetadata(
					fileId, metadataBlockNumber, sourceLastModified);

			gatherRate();
			
			BackupStats stats = getStats();
			stats.adjustNumRemainingFilesToBackup(-1); // done
			stats.getReceiveDuration().addTime(System.currentTimeMillis() - start);
		} catch (DataFileClosedException e) {
			if(log.isLoggable(Level.WARNING)) log.warning(msg(
					"Data file(s) closed during updateMetadata!"
					+" - fileId=" + fileId
					+", " + e));
			notOkToBackup();
		} catch (Throwable e) {
			logAndCloseWithManifestCheck("Exception updating metadata!"
					+" - fileId=" + fileId, e);
		}
	}

	/**
	 * Deletes and removals add to the receive time but, unlike saves and metadata updates, leave
	 * the remaining-file count unchanged.
	 */
	public void deleteBackupFile(SecureFileVersion fileVersion) {
		if(finer()) logEnter("deleteBackupFile", "fileVersion="+fileVersion);
		try {
			long start = System.currentTimeMillis();
			
			if(!isOkToBackup()) {
				if(log.isLoggable(Level.FINE)) log.fine(msg(
						"NOT OK TO BACKUP: Skipping delete backup file"
						+" - fileVersion=" + fileVersion));
				return;
			}
			
			backupManifest.deleteBackupFile(fileVersion);

			gatherRate();
			
			BackupStats stats = getStats();
			stats.getReceiveDuration().addTime(System.currentTimeMillis() - start);
		} catch (DataFileClosedException e) {
			if(log.isLoggable(Level.WARNING)) log.warning(msg(
					"Data file(s) closed during deleteBackupFile!"
					+" - fileVersion=" + fileVersion
					+", " + e));
			notOkToBackup();
		} catch (Throwable e) {
			logAndCloseWithManifestCheck("Exception deleting a backup file"
					+" - fileVersion=" + fileVersion, e);
		}
	}
	
	/**
	 * Uses the same guard and error handling as deleteBackupFile, but is keyed by file id and
	 * timestamp instead of a file version.
	 */
	public void removeBackupFile(FileId fileId, long timestamp) {
		if(finer()) logEnter("removeBackupFile", "fileId="+fileId);
		try {
			long start = System.currentTimeMillis();
			
			if(!isOkToBackup()) {
				if(log.isLoggable(Level.FINE)) log.fine(msg(
						"NOT OK TO BACKUP: Skipping remove backup file"
						+" - fileId=" + fileId));
				return;
			}
			
			backupManifest.removeBackupFile(fileId, timestamp, true);

			gatherRate();
			
			BackupStats stats = getStats();
			stats.getReceiveDuration().addTime(System.currentTimeMillis() - start);
		} catch (DataFileClosedException e) {
			if(log.isLoggable(Level.WARNING)) log.warning(msg(
					"Data file(s) closed during removeBackupFile!"
					+" - fileId=" + fileId
					+", " + e));
			notOkToBackup();
		} catch (Throwable e) {
			logAndCloseWithManifestCheck("Exception during removeBackupFile - fileId=" + fileId, e);
		}
	}

	/**
	 * Replaces any local restore with a new queue for the requested source, which may be this
	 * source or a related one. A maintenance job that will not stop is only logged, and the
	 * restore starts anyway. Without an initialized manager nothing starts. Failures here are
	 * logged at SEVERE.
	 */
	public void startLocalRestore(SecureRestoreJob job, byte[] privateKey) {
		log.info(msg("Starting a local restore. "+job));
		try {
			stopLocalRestore(); // only one at a time for now
			ManifestManager manager = getManifestManager(job.getSourceId());
			if(manager != null) {
				boolean ok = interruptMaintaining();
				if(!ok) { // still maintaining
					if(log.isLoggable(Level.WARNING)) log.warning(msg(
							"Local Restore: Failed to interrupt maintaining job!"));
				}
				localRestoreQueue = new LocalRestoreQueue(this, manager, job, privateKey);
				localRestoreQueue.start();
			} else {
				if(log.isLoggable(Level.WARNING)) log.warning(
						"Local Restore: No ManifestManager found! "+job);
			}
		} catch (Throwable e) {
			log.log(Level.SEVERE, msg("Exception starting local restore! - e="+e), e);
		}
	}

	/**
	 * Stops and drops the queue; it does nothing when no local restore exists.
	 */
	public void stopLocalRestore() {
		if(localRestoreQueue != null) {
			log.info(msg("Stopping a local restore."));
			localRestoreQueue.stop();
			localRestoreQueue = null;
		}
	}

	/**
	 * Marks the job as remote and replaces any running remote restore. Before the queue starts,
	 * the backup manager is told whether this entity is site-local. When no initialized manager
	 * exists, the peer receives RestoreNotReadyMessage instead of a restore.
	 */
	public void startRemoteRestore(SecureRestoreJob job) {
		try {
			log.info(msg("Starting a remote restore. "+job));
			job.setLocalRestore(false);
			stopRemoteRestore(); // only one at a time for now
			ManifestManager manager = getManifestManager(job.getSourceId());
			if(manager != null) {
				boolean ok = interruptMaintaining();
				if(!ok) { // still maintaining
					if(log.isLoggable(Level.WARNING)) log.warning(msg(
							"Remote Restore: Failed to interrupt maintaining job!"));
				}
				getBackupManager().setCurrentBackupEntitySiteLocal(isSiteLocal(),
						"Outbound restore for "+this);
				
				remoteRestoreQueue = new RemoteRestoreQueue(this, manager, job);
				remoteRestoreQueue.start();
			} else {
				if(log.isLoggable(Level.WARNING)) log.warning(msg("Remote Restore:"
						+" No ManifestManager found! Remote restore NOT READY! "+job));
				sendMessage(new RestoreNotReadyMessage());
			}
		} catch (Throwable e) {
			log.log(Level.SEVERE, msg("Exception starting remote restore! - e="+e), e);
		}
	}

	public void stopRemoteRestore() {
		if(remoteRestoreQueue != null) {
			log.info(msg("Stopping a remote restore."));
			remoteRestoreQueue.stop();
			remoteRestoreQueue = null;
		}
	}

	
	public void setAllottedCapacity(long allotted, boolean allRelated) {
		capacityManager.setAllottedCapacity(allotted, allRelated);
	}
	
	public void checkCapacity() {
		capacityManager.checkCapacity();
	}
	
	public long getEstimatedFreeSpace() {
		return capacityManager.getEstimatedFreeSpace();
	}
	
	/**
	 * Paths are compared as File objects, so strings that File treats as equal, such as ones
	 * differing only in redundant separators, do not trigger setManifestPath.
	 */
	public void updateManifestPath(String manifestPath, String softDeletePath) throws IOException {
		String oldManifestPath = getManifestMgr().getManifestPath();
		if(!(new File(oldManifestPath)).equals(new File(manifestPath))) { // first check the path
			setManifestPath(manifestPath, softDeletePath); // it has changed
		} else { // the same path
			if(log.isLoggable(Level.FINER)) log.finer(
					"Manifest path is the same...no change necessary. - this="+this);
		}
	}
	
	/**
	 * Not ready is announced before the path changes. The manager is re-initialized only when the
	 * entity is used for backup. The out-of-space state is cleared, then readiness is
	 * re-announced; backupReady re-runs the rules, so a manifest that failed to initialize still
	 * reports not ready.
	 */
	public void setManifestPath(String manifestPath, String softDeletePath) throws IOException {
		ManifestManager mm = getManifestMgr();
		String oldManifestPath = mm.getManifestPath();
		if(log.isLoggable(Level.INFO)) log.info(
			"Changing the manifest path. manifestPath=" + manifestPath
			+ ", oldManifestPath=" + oldManifestPath
			+ ", this=" + this
		);
		backupNotReady(BackupNotReadyCode.MANIFEST_NOT_INITIALIZED); // must alert now that config changed
		mm.setNewManifestPath(manifestPath, softDeletePath);
		if(isUsingForBackup()) { // using backup manifest
			if(log.isLoggable(Level.FINE)) log.fine(msg(
					"New manifest path; re-initializing."));
			mm.initialize();
		}
		setOutOfSpace(null); // must wait to check capacity until after manifest is init'd
		backupReady(BackupNotReadyCode.MANIFEST_NOT_INITIALIZED);
	}
	
	/**
	 * Queues compaction on the backup work queue only when the entity is used for backup;
	 * otherwise it returns false without queuing anything.
	 */
	public boolean pruneFileHistories() {
		if(isUsingForBackup()) { // manifest resources must be available
			getBackupManager().enqueueBackupWork(new PruneFileHistoriesWork(this));
			return true;
		}
		return false;
	}
	
	/**
	 * Returns null, after logging the cause, when the server properties hold no data key or
	 * reading them throws.
	 */
	public byte[] getDataKey() {
		try {
			BackupServerProperties props = getManifestMgr().getServerProperties();
			byte[] dataKey = props.getDataKey();
			if(dataKey != null) {
				return dataKey;
			} else {
				log.info(msg("No dataKey!"));
			}
		} catch (Throwable e) {
			String msg = msg("Exception getting data key! "+e);
			log.log(Level.WARNING, msg, new DebugException(msg, e));
		}
		return null;
	}

	/////////////////////////////////////////////////////////////
	// related sources
	
	/**
	 * Retrieves either the backup source manifest manager or a related manager depending on the sourceId.
	 * @param sourceId Can be backup source sourceId or a related sourceId.
	 * @return ManifestManager
	 */
	private ManifestManager getManifestManager(long sourceId) {
		ManifestManager mgr = null;
		if(getSourceId() == sourceId) {
			mgr = super.getManifestMgr();
		} else {
			mgr = getRelatedManifestManager(sourceId);
		}
		// A manager that fails to initialize is treated as absent. Every restore and query caller
		// then falls back to its empty or null result.
		if((mgr != null) && !mgr.initialize()) {
			if(log.isLoggable(Level.WARNING)) log.warning(msg(
					"ManifestManager is NOT initialized for sourceId="+sourceId));
			return null;
		}
		return mgr;
	}
	
	/**
	 * Adds each identity in order; identities already present are skipped by addRelatedSource.
	 */
	public void addRelatedSources(Collection<IBackupIdentity> sources) throws IOException {
		for(IBackupIdentity source : sources) {
			addRelatedSource(source);
		}
	}
	
	/**
	 * Keyed by the identity's guid and this entity's target id. An existing key keeps its first
	 * entry, so re-adding an identity never replaces the earlier RelatedSource or its manager.
	 */
	public void addRelatedSource(IBackupIdentity source) throws IOException {
		String key = BackupId.getIdPair(source.getGuid(), getTargetId());
		synchronized(relatedSources) {
			if(!relatedSources.containsKey(key)) {
				if(finer()) {
					log.finer(msg(
						"Adding a related source="+source));
				}
				relatedSources.put(key, new RelatedSource(source));
			} else {
				if(finer()) {
					log.finer(msg(
						"Related source already added - source="+source));
				}
			}
		}
	}
	
	/**
	 * The assert states that this source's own id is resolved by getManifestManager before
	 * reaching here. getManager may create the manager on first access, and that creation happens
	 * while the map lock is held.
	 */
	private ManifestManager getRelatedManifestManager(long sourceId) {
		String key = BackupId.getIdPair(sourceId, getTargetId());
		assert(!getIdPair().equals(key));
		ManifestManager manager; 
		synchronized(relatedSources) {
			RelatedSource entry = relatedSources.get(key);
			manager = (entry != null) ? entry.getManager() : null;
		}
		return manager;
	}
	
	/**
	 * Releases managers from a snapshot so the map lock is not held during release; the entries
	 * themselves stay in the map.
	 */
	private void closeRelatedSources() {
		Collection<RelatedSource> copy = getRelatedSources();
		for(RelatedSource related : copy) {
			related.closeManager();
		}
	}

	/**
	 * Returns a snapshot list, so sources added later do not appear in it and callers may iterate
	 * without the lock.
	 */
	public Collection<RelatedSource> getRelatedSources() {
		ArrayList<RelatedSource> list;
		synchronized(relatedSources) {
			list = new ArrayList<RelatedSource>(relatedSources.values());
		}
		return list;
	}
	
	/**
	 * Sums this manifest's size with each related manager that exists or can be created. A related
	 * source without a manifest path adds nothing.
	 */
	public long getSizeOfAllRelatedManifests() throws IOException {
		long total = getManifestMgr().getManifestSize();
		Collection<RelatedSource> copy = getRelatedSources();
		for(RelatedSource related: copy) {
			ManifestManager relatedMgr = related.getManager();
			if(relatedMgr != null) {
				total += relatedMgr.getManifestSize();
			}
		}
		return total;
	}

	/////////////////////////////////////////////////////////////
	// restores/searches

	public SecureFileVersionSet getChildrenFileVersions(BackupQueryData backupQueryData) throws IOException {
		// The query methods share one pattern: resolve the manager for the requested source, open
		// a manifest, query it, and close it in finally. A missing manager or manifest yields an
		// empty result rather than null.
		if(finer()) logEnter("getChildrenFileVersions",
				"idPair="+getIdPair()+", backupQueryData="+backupQueryData);
		ManifestManager m = getManifestManager(backupQueryData.getSourceId());
		if(m!=null) {
			Manifest manifest = m.openManifest();
			if(manifest!=null) {
				try {
					return manifest.getChildrenFileVersions(
							backupQueryData.getFileId(), 
							backupQueryData.getTimestamp(), 
							backupQueryData.isIncludeDeleted());
				} finally {
					m.closeManifest(manifest);
				}
			}
		}
		return new SecureFileVersionSet();
	}

	public VersionSet getAllVersions(BackupQueryData backupQueryData) throws IOException {
		if(finer()) logEnter("getAllVersions",
				"idPair="+getIdPair()+", backupQueryData="+backupQueryData);
		ManifestManager m = getManifestManager(backupQueryData.getSourceId());
		if(m!=null) {
			Manifest manifest = m.openManifest();
			if(manifest!=null) {
				try {
					return manifest.getVersionSet(backupQueryData.getFileId());
				} finally {
					m.closeManifest(manifest);
				}
			}
		}
		return new VersionSet();
	}

	public VersionSet getAllEarlierVersions(BackupQueryData backupQueryData) throws IOException {
		if(finer()) logEnter("getAllEarlierVersions",
				"idPair="+getIdPair()+", backupQueryData="+backupQueryData);
		VersionSet vs = new VersionSet();
		
		// A timestamp of 0 means no upper bound; otherwise only versions at or before it are kept.
		// With timestamp 500, versions at 300 and 500 stay and one at 700 is dropped.
		long timestamp = (backupQueryData.getTimestamp() == 0) ? 
				Long.MAX_VALUE : backupQueryData.getTimestamp();
		VersionSet tempSet = getAllVersions(backupQueryData);
		for(Version v : tempSet.getVersions()) {
			if(v.getTimestamp() <= timestamp) {
				vs.add(v);
			}
		}
		return vs;
	}

	public FileContents getFileContents(BackupQueryData backupQueryData) throws IOException {
		if(finer()) logEnter("getFileContents",
				"idPair="+getIdPair()+", backupQueryData="+backupQueryData);
		ManifestManager m = getManifestManager(backupQueryData.getSourceId());
		if(m!=null) {
			Manifest manifest = m.openManifest();
			if(manifest!=null) {
				try {
					return manifest.getFileContents(
							backupQueryData.getFileId(), 
							backupQueryData.getTimestamp(), 
							backupQueryData.isIncludeDeleted());
				} finally {
					m.closeManifest(manifest);
				}
			}
		}
		return new FileContents(backupQueryData.getFileId());
	}

	public SecureFileVersionSet getClosestFileVersionForAll(BackupQueryData backupQueryData, Collection<FileId> fileIds) throws IOException {
		if(finer()) logEnter("getClosestFileVersionsForAll",
				"idPair="+getIdPair()+", backupQueryData="+backupQueryData
				+", #fileIds="+fileIds.size());
		ManifestManager m = getManifestManager(backupQueryData.getSourceId());
		if(m!=null) {
			Manifest manifest = m.openManifest();
			if(manifest!=null) {
				try {
					return manifest.getClosestFileVersion(
							fileIds,
							backupQueryData.getTimestamp(),
							backupQueryData.isIncludeDeleted()
					);
				} finally {
					m.closeManifest(manifest);
				}
			}
		}
		return new SecureFileVersionSet();
	}

	public SecureFileVersion getLatestFileVersion(FileId fileId, long sourceId) throws IOException {
		if(finer()) logEnter("getLatestFileVersion",
				"idPair="+getIdPair()
				+", fileId="+fileId
				+", sourceId="+sourceId);
		return getFileVersion(fileId, sourceId, 0L);
	}

	public SecureFileVersion getFileVersion(FileId fileId, long sourceId, long timestamp) throws IOException {
		if(finer()) logEnter("getLatestFileVersion",
				"idPair="+getIdPair()
				+", fileId="+fileId
				+", sourceId="+sourceId);
		// Unlike the set-returning queries, returns null when the manager or manifest is
		// unavailable.
		ManifestManager m = getManifestManager(sourceId);
		if(m!=null) {
			Manifest manifest = m.openManifest();
			if(manifest!=null) {
				try {
					return manifest.getClosestFileVersion(fileId, timestamp);
				} finally {
					m.closeManifest(manifest);
				}
			}
		}
		return null;
	}

	/**
	 * Searches this source's manifest for file versions matching the regex.
	 * @param backupQueryData Supplies the timestamp and whether deleted files are included.
	 * @param searchRegex String representing a match (rather than a Pattern)
	 * @param cipher Cipher passed to the manifest search.
	 * @return Set of file versions matching searchRegex.
	 */
	public FileVersionSet searchFileVersions(BackupQueryData backupQueryData, String searchRegex, Blowfish128 cipher) throws IOException {
		if(finer()) logEnter("searchFileVersions",
				"idPair="+getIdPair()
				+", searchRegex="+searchRegex
				+", backupQueryData="+backupQueryData);
		// Searches only this source's own manifest, whatever source id the query data carries.
		Manifest manifest = getManifestMgr().openManifest();
		if(manifest == null) {
			return new FileVersionSet();
		}
		try {
			FileVersionSet fileVersionSet = manifest.searchForFileVersions(
					searchRegex, backupQueryData.getTimestamp(), backupQueryData.isIncludeDeleted(), cipher);
			return fileVersionSet;
		} finally {
			getManifestMgr().closeManifest(manifest);
		}
	}
	
	/////////////////////////////////////////////////////////////
	// related paths 
	
	public void sendRelatedPaths(long sourceId) {
		try {
			boolean sendEmpty = true; // always attempt to send something at the end
			// Only related sources are looked up here. Manifests below version 4, and sources with
			// no manager, get just an empty final list.
			ManifestManager mgr = getRelatedManifestManager(sourceId);
			if(mgr != null) {
				if(mgr.getProperties().getManifestVersion() < 4) {
					log.info("sendRelatedPaths(): Manifest is NOT version 4...return empty list - " + this);
				} else {
					Manifest manifest = mgr.openManifest();
					if(manifest != null) {
						try {
							Stopwatch st = new Stopwatch();
							if(log.isLoggable(Level.FINE)) log
									.fine(msg("Sending related paths for sourceId="+ sourceId));
							
							FileManifest fileManifest = manifest.getFileManifest();
							
							int count = 0;
							long batchLen = 0;
							
							// Paths are streamed in batches. Each entry adds its file-id length
							// plus its encrypted-path length, and a batch goes out once the total
							// reaches 524,288 bytes. With 600-byte entries, the 874th entry brings
							// the total to 524,400 and sends 874 at once. The final message
							// carries the remainder, possibly empty, with the last flag set.
							Collection<SecureBackupFilePaths.BackupFilePathData> data = new ArrayList<SecureBackupFilePaths.BackupFilePathData>(2000);
							IOIterator<FileManifest.FileManifestEntry> iter = fileManifest.fileManifestEntryIterator();
							while(iter.hasNext()) {
								// A disconnect ends the stream without the final message; the
								// finally block still closes the manifest.
								if(!isConnected()) { // abort if disconnected
									if(log.isLoggable(Level.INFO)) log.info(msg("sendRelatedPaths: disconnected!"));
									return;
								}
								FileManifest.FileManifestEntry entry = iter.next();
								count++;
								SecureBackupFile backupFile = entry.getSecureFileVersion().getBackupFile();
								if(!backupFile.isResourceFile()) { // don't send down resources!
									FileId fileId = backupFile.getFileId();
									byte[] encPathBytes = backupFile.getEncPathBytes();
									batchLen += (fileId.length() + encPathBytes.length);
									data.add(new SecureBackupFilePaths.BackupFilePathData(fileId, encPathBytes));
									if(batchLen >= 524288L) { // 512 KB
										if(log.isLoggable(Level.FINE)) log.fine(msg(
												"Sending batch of related paths - sourceId="+sourceId
												+", count="+count
												+", batchLen="+batchLen));
										sendMessage(new RelatedPathsDataMessage(data, false, sourceId));
										data.clear();
										batchLen = 0;
									}
								}
							}
							
							sendMessage(new RelatedPathsDataMessage(data, true, sourceId));
							sendEmpty = false;
							
							if(log.isLoggable(Level.FINE)) log.fine(msg(
									"DONE sending related paths - time(ms)="+st.stop()
									+", sourceId="+sourceId
									+", #fileIds="+count));
						} finally {
							mgr.closeManifest(manifest);
						}
					}
				}
			}
			if(sendEmpty) { // nothing sent, send an empty final list
				sendMessage(new RelatedPathsDataMessage(new ArrayList<SecureBackupFilePaths.BackupFilePathData>(0), true, sourceId));
			}
		} catch (Throwable e) {
			logAndCloseWithManifestCheck("Exception sending related paths! - e="+e, e);
		}
	}
	
	/////////////////////////////////////////////////////////////
	// utils
	
	public synchronized void migrateManifest() {
		// The flag limits the enqueue to once per session. It is cleared by reset, not when the
		// work finishes.
		if(!migrationEnqueued) {
			getBackupManager().enqueueBackupWork(new MigrateManifestWork(this));
			migrationEnqueued = true;
		}
	}

	/**
	 * Capacity details are left out for hosted destinations. Related-source keys are printed only
	 * at FINER, with the map locked while its key set is read.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder(super.toString());
		if(!super.getBackupManager().isHostedDestination()) {
			sb.append(", capacityManager=").append(capacityManager);
		}
		if(remoteRestoreQueue != null) {
			sb.append(", remoteRestoreQueue=").append(remoteRestoreQueue);
		}
		if(localRestoreQueue != null) {
			sb.append(", localRestoreQueue=").append(localRestoreQueue);
		}
		if(log.isLoggable(Level.FINER)) { // happens often! don't print in production!
			synchronized(relatedSources) {
				sb.append(", ").append(relatedSources.keySet());
			}
		}
		sb.append("]");
		return sb.toString();
	}

	private void logEnter(String method, Object obj) {
		// Traces method entry under the class name, with the id pair prefixed to the argument
		// text.
		log.entering("BackupSource", method, getIdPair()+": "+obj);
	}
	
	/////////////////////////////////////////
	// related source
	
	public class RelatedSource {
		/**
		 * Identity of the related source; its guid forms both the map key and the manifest
		 * configuration's source id.
		 */
		private final IBackupIdentity source;
		/**
		 * Created lazily by getManager and reused afterwards. It stays null when the source has no
		 * manifest path, so every later call looks the path up again.
		 */
		private ManifestManager manager;
		
		protected RelatedSource(IBackupIdentity source) {
			this.source = source;
		}
		
		public IBackupIdentity getSource() {
			return source;
		}
		
		/**
		 * Builds the manager from the manifest path the backup manager holds for this identity. It
		 * uses this source's manager class, the configured soft-delete flag and data-file size,
		 * and the owning source's target id. The creation message is logged even when no path was
		 * found and no manager exists.
		 */
		public ManifestManager getManager() {
			if(manager == null) {
				String manifestPath = getBackupManager().getManifestPath(source);
				if(LangUtils.hasValue(manifestPath)) {
					Class<? extends ManifestManager> cl = getManifestMgr().getConfig().getManifestManagerClass();
					boolean softDeleteOfFiles = getBackupManager().getConfig().softDeleteOfFiles.getValue();
					long blockArchiveDataFileSize = getBackupManager().getConfig().blockArchiveDataFileSize.getValue();
					ManifestConfiguration config = new ManifestConfiguration(cl, manifestPath,
							source.getGuid(), getTargetId(), false, softDeleteOfFiles, ".", blockArchiveDataFileSize);
					manager = ManifestManager.getInstance(config);
				} else {
					if(log.isLoggable(Level.WARNING)) log.warning(msg(
							"Related source doesn't have a manifestPath! "+this));
				}
				if(log.isLoggable(Level.FINE)) log.fine(msg(
						"Created related manager manager - "+this));
			}
			return manager;
		}
		
		/**
		 * Does nothing when no manager has been created yet.
		 */
		public void closeManager() {
			if(manager != null) {
				if(log.isLoggable(Level.FINE)) log.fine(msg(
						"Closing related manifest manager - "+this));
				manager.release();
			}
		}
		
		public String toString() {
			StringBuilder sb = new StringBuilder("RS[");
			sb.append(source.getGuid());
			if(manager != null) {
				sb.append(", ").append(manager);
			}
			sb.append("]");
			return sb.toString();
		}
		
	}
	
	/////////////////////////////////////////
	// pruning file manifest files
	
	public class PruneFileHistoriesWork extends ABackupWork {
		
		public PruneFileHistoriesWork(BackupEntity backupEntity) {
			super(backupEntity);
		}
		
		/** Highest priority! */
		public int getPriority() {
			return Integer.MIN_VALUE;
		}

		/**
		 * Compacts the file manifest unless a reduce is already running. The stats object is
		 * published before compaction and again from a finally, so the end state is sent even when
		 * compaction throws. Each progress check calls the entity's throttler instance, while
		 * increment does nothing.
		 */
		public void performWork() {
			ManifestManager mgr = BackupSource.this.getManifestMgr();
			Manifest manifest = mgr.openManifest();
			if(manifest != null) {
				try {
					if(mgr.getProperties().isReducing()) {
						log.warning("ALREADY REDUCING! Skipping FMF Pruning! "+BackupSource.this);
						return;
					}
					
					ArchiveMaintenanceStats stats = new ArchiveMaintenanceStats(
							BackupSource.this.getSourceId(), BackupSource.this.getTargetId());
					stats.setRunning(true);
					// Maintenance is reported as running with STEP_3_COMPACT_FILES during
					// compaction and set to OFF once compaction ends.
					stats.setReduceState(BackupArchiveProperties.ReduceState.STEP_3_COMPACT_FILES);
					BackupSource.this.setArchiveMaintenanceStats(stats);
					
					FileManifest.CompactFileManifestNowRule rule = new FileManifest.CompactFileManifestNowRule();
					FileManifest fmf = manifest.getFileManifest();
					final Throttler.ThrottlerInstance ti = BackupSource.this.getThrottlerInstance();
					ProgressControl c = new ProgressControl() {
						public void increment() throws ControlException {}
						public void check() throws ControlException {
							ti.check();
						}
					};
					try {
						fmf.compact(rule, c);
					} finally {
						stats.setRunning(false);
						stats.setReduceState(BackupArchiveProperties.ReduceState.OFF);
						BackupSource.this.setArchiveMaintenanceStats(stats);
					}
				} catch (Throwable e) {
					DebugException d = new DebugException(
							"Exception Pruning FMF! "+e+", "+BackupSource.this, e);
					log.log(Level.WARNING, d.getMessage(), d);
				} finally {
					// The manifest is returned first, then files are closed only if nothing else
					// still uses them.
					mgr.closeManifest(manifest);
					mgr.closeFilesIfUnused(); // files probably unused, close them
				}
			} else {
				if(log.isLoggable(Level.INFO)) log.info(
						"Failed to open the Manifest for Pruning FMF...skipping. "+BackupSource.this);
			}
		}
	}
	
	/////////////////////////////////////////
	// migrate manifest property work


	public class MigrateManifestWork extends ABackupWork {
		
		public MigrateManifestWork(BackupEntity backupEntity) {
			super(backupEntity);
		}
		
		public int getPriority() {
			return 150;
		}

		/**
		 * Re-runs the manifest initialization check from the work queue; the migrationEnqueued
		 * flag is left set until the session resets.
		 */
		public void performWork() {
			BackupSource.this.checkManifestInitialization();
		}
	}
}
