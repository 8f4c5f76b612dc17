package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.BackupArchiveProperties.ReduceState;
import com.renrilin.backup.manifest.BackupClientProperties;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.BackupServerProperties;
import com.renrilin.backup.manifest.BlockArchive;
import com.renrilin.backup.manifest.BlockRecord;
import com.renrilin.backup.manifest.CompactStats;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.FileManifest.FileManifestEntry;
import com.renrilin.backup.manifest.IBlockArchive;
import com.renrilin.backup.manifest.IBlockManifest;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.manifest.transaction.CorruptionDetected;
import com.renrilin.backup.manifest.transaction.IVersionReductionTransaction;
import com.renrilin.backup.manifest.transaction.MissingParent;
import com.renrilin.backup.manifest.transaction.VersionReductionCompleted;
import com.renrilin.backup.manifest.transaction.VersionReductionPoint;
import com.renrilin.backup.manifest.transaction.VersionReductionStarted;
import com.renrilin.backup.manifest.version1.LegacyMultiBlockArchive;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.crypto.Blowfish128;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.io.IOIterator;
import com.renrilin.io.ProgressControl;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.SecurePathSet;
import com.renrilin.utils.SizedMap;
import com.renrilin.utils.Stopwatch;

import gnu.trove.TLongHashSet;
import gnu.trove.TLongIntHashMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ArchiveMaintenanceJob {
	private static final Logger log = Logger.getLogger(ArchiveMaintenanceJob.class.getName());

	// TX
	private static final long REDUCE_TX_INTERVAL = 15 * 60 * 1000; // 15 mins

	/**
	 * The remote interval is checked only inside a local update.
	 */
	private static final long STATS_SET_INTERVAL = 1000; // 1 second
	private static final long REMOTE_STATS_SET_INTERVAL = 4990; // bit under 5 secs

	private final IArchiveMaintenceResource resource;

	private final ArchiveMaintenanceStats stats;
	private final ArchiveMaintenanceJob.VerifyBlocksProgressControl verifyBlocksControl = new ArchiveMaintenanceJob.VerifyBlocksProgressControl();
	private final Step2ProgressControl step2Control = new Step2ProgressControl();
	private final Step3ProgressControl step3Control = new Step3ProgressControl();

	private final Step4ProgressControl step4Control = new Step4ProgressControl();

	private long statsNextTime; // next time to update the stats
	private long statsNextRemoteTime; // next time to send remotely

	private final ManifestManager manifestManager;
	private final boolean isBackupTarget;

	private final Control control;

	private final Set<FileId> missingParentIds = new HashSet<FileId>();

	private boolean completedFiles;

	private boolean reduceEnabled;

	private boolean verifyBlocks = true; // default

	private boolean checksumBlocks = true; // default
	private double scrapPercentAllowed = 0.1;

	private boolean verifySourceLength;
	private VerifyBlocksProcedure verifyBlocksProcedure;

	private long lastReduceTxTimestamp; // interval of reduce TX

	private RetentionPolicy retentionPolicy; // for reduce

	private SizedMap<FileId, String> securePathCache; // cache of secure paths

	private List<FileId> debuggingFileIds = new ArrayList<FileId>();
	private SecurePathSet pathSet; // path set for reduce

	/**
	 * The current cycle's keep marker, read from the properties in init or set from the
	 * transaction. Step 2 keeps only blocks marked with this value.
	 */
	private byte keepBlockState; // state to keep..when marking blocks

	private int startEntryNum; // starting entry num of file manifest to start the run
	private int numToProcess; // num of entries to process
	private FileId lastFileId; // last file ID process in the reduce point TX
	private FileId confirmLastFileId; // last file ID process in the reduce point TX
	private int numInPoint = 0; // num processed in the reduce point TX
	private int numNotSelected; // num of files that are no longer selected
	private int numDeleted; // num of files that have been deleted longer than policy
	private int numWithVersionsRemoved; // num of files with versions removed by retention policy
	private int numBadFiles = 0; // num of files with missing blocks

	private IVersionReductionTransaction remoteTransaction; // remote TX on the target

	private final boolean commitBadFiles;

	public ArchiveMaintenanceJob(IArchiveMaintenceResource resource, Control control) {
		this.resource = resource;
		manifestManager = resource.getManifestManager();
		ArchiveMaintenanceStats stats = resource.getArchiveMaintenanceStats();
		if (stats == null) {
			stats = new ArchiveMaintenanceStats(manifestManager.getSourceId(),
					manifestManager.getTargetId());
		}
		this.stats = stats;
		isBackupTarget = resource.isBackupTarget();
		this.control = control;

		// Only the side that is not the backup target commits truncations and version removals of
		// bad files.
		commitBadFiles = !isBackupTarget;
		if (commitBadFiles) {
			log.info(msg("commitBadFiles is TRUE"));
		}
	}

	public ArchiveMaintenanceStats getStats() {
		return stats;
	}

	public boolean isChecksumBlocks() {
		return checksumBlocks;
	}

	public void setChecksumBlocks(boolean checksumBlocks) {
		this.checksumBlocks = checksumBlocks;
	}

	public double getScrapPercentAllowed() {
		return scrapPercentAllowed;
	}

	public void setScrapPercentAllowed(double scrapPercentAllowed) {
		this.scrapPercentAllowed = scrapPercentAllowed;
	}

	public boolean isVerifyBlocks() {
		return verifyBlocks;
	}

	public void setVerifyBlocks(boolean confirmBlocks) {
		this.verifyBlocks = confirmBlocks;
	}

	public void setSecurePathCache(SizedMap<FileId, String> securePathCache) {
		this.securePathCache = securePathCache;
	}

	/**
	 * A null policy turns reduce off. A null or empty path set keeps reduce on, but then every
	 * file counts as selected.
	 */
	public final void enableReduce(RetentionPolicy retentionPolicy, SecurePathSet pathSet) {
		reduceEnabled = true;

		this.retentionPolicy = retentionPolicy;
		if (retentionPolicy == null) {
			log.warning(msgR("NULL retention policy...disabling reduction! retentionPolicy=" + retentionPolicy));
			reduceEnabled = false;
		}

		if (pathSet == null) {
			log.warning(msgR("NULL secure path set...skipping file reduction! pathSet=" + pathSet));
			this.pathSet = null;
		} else if (pathSet.getAllPaths().isEmpty()) {
			log.warning(msgR("EMPTY secure path set...skipping file reduction! pathSet=" + pathSet));
			this.pathSet = null;
		} else {
			this.pathSet = pathSet;
		}
	}

	/**
	 * This may turn reduceEnabled off for the run when the stored state is OFF. A reduce with no
	 * retention policy fails here.
	 */
	private void init(Manifest manifest, BackupArchiveProperties props) throws IOException {

		setStats(true);

		if (reduceEnabled) {

			ReduceState reduceState = props.getReduceState();
			reduceEnabled = (reduceState != ReduceState.OFF);

			if (reduceEnabled) {
				log.info(msgR("Reduce is enabled - reduceState=" + reduceState));

				// Only the side that is not the backup target starts a queued reduction. It picks
				// a keep marker that differs from the previous cycle's: 0 becomes 1, 1 becomes 2,
				// and 2 becomes 1. The chosen value is committed by reductionStarted and then read
				// back into the field below.
				if ((reduceState == ReduceState.QUEUED) && (!isBackupTarget)) {
					byte keepBlockState = props.getKeepBlockState();
					if ((keepBlockState != 0)
							&& (keepBlockState != 2)) {
						keepBlockState = 2;
					} else {
						keepBlockState = 1;
					}
					log.info(msgR("Toggled keepBlockState=" + keepBlockState));

					reductionStarted(manifest, props, keepBlockState);
				}

				keepBlockState = props.getKeepBlockState();
				log.info(msgR("init(): keepBlockState=" + keepBlockState));
				if (!BlockRecord.isKeepState(keepBlockState)) {
					throw new DebugRuntimeException(msgR("INVALID keepBlockState=" + keepBlockState));
				}

				log.info(msgR("init(): pathSet=" + pathSet));

				if (retentionPolicy == null) {
					throw new DebugRuntimeException(msgR("RetentionPolicy is MISSING!"));
				}
				log.info(msgR("init(): retentionPolicy=" + retentionPolicy));

				if (securePathCache == null) {
					securePathCache = new SizedMap<FileId, String>(1000);
				}

				// The first resume point is committed at least one interval after init.
				lastReduceTxTimestamp = System.currentTimeMillis();

			} else {
				log.warning(msgR("Told to reduce but reduce state is OFF! reduceState=" + reduceState));
			}
		}

		if (!isBackupTarget) {
			verifySourceLength = props.isVerifySourceLength();
			if (verifySourceLength) {
				log.info(msg("verifySourceLength is true."));
			}
		}

		if (verifyBlocks) {
			verifyBlocksProcedure = new VerifyBlocksProcedure(isBackupTarget, manifest,
					verifySourceLength, control);
		}

		long runDuration = props.getRunDuration();

		stats.setDuration(runDuration);
	}

	/**
	 * This does nothing unless reduce is enabled and the state is QUEUED. The source side commits
	 * the STARTED transaction. The target must already hold the STARTED transaction from
	 * applyReductionStartedTx. Both sides then reset the resume point, the corruption flag and the
	 * run duration, and move to STEP_1.
	 */
	private void reductionStarted(Manifest manifest, BackupArchiveProperties props, byte keepBlockState)
			throws IOException {
		if (reduceEnabled && (props.getReduceState() == ReduceState.QUEUED)) {

			setStats(true);

			if (!isBackupTarget) {
				long ts = System.currentTimeMillis();
				IVersionReductionTransaction tx = new VersionReductionStarted(ts, keepBlockState);

				log.info(msgR("Committing VR STARTED " + tx));

				manifest.getTxLog().commitTransaction(tx);
			} else if (!(remoteTransaction instanceof VersionReductionStarted)) {
				throw new DebugRuntimeException(msgR("INVALID REMOTE TRANSACTION! Expecting VersionReductionStarted "
						+ "- remoteTransaction="
						+ remoteTransaction));
			}

			log.info(msgR("Setting to STEP_1, keepBlockState=" + keepBlockState + " & clearing resume point."));

			props.setReduceState(ReduceState.STEP_1_PRUNE_FILES);
			props.setKeepBlockState(keepBlockState);
			props.setStartEntryNum(0);
			props.setCorruptionEmailSent(false);
			props.setRunDuration(0);

			stats.setDuration(0);

			props.store();

			startEntryNum = 0; // set local as well
		}
	}

	/**
	 * Target side. It forces the state to QUEUED so that reductionStarted accepts it, whatever the
	 * earlier state was.
	 */
	public void applyReductionStartedTx(Manifest manifest, VersionReductionStarted started) throws IOException {
		log.info(msgR("Applying VR STARTED - " + started));

		remoteTransaction = started;

		BackupArchiveProperties props = manifestManager.getProperties();

		ReduceState reduceState = props.getReduceState();
		if (reduceState != ReduceState.OFF) {
			log.warning(msgR("VR STARTED: UNEXPECTED!!! - reduceState=" + reduceState));
		}

		byte keepBlockState = started.getKeepBlockState();
		log.info(msgR("VR STARTED: Setting reduce state to QUEUED. keepBlockState=" + keepBlockState));

		props.setReduceState(ReduceState.QUEUED).store();

		reductionStarted(manifest, props, keepBlockState);
	}

	/**
	 * Target side. Step 1 is limited to the source's batch: it starts at the point's starting
	 * entry number, processes that many entries, and ends on the point's file ID. This runs the
	 * whole job in the calling thread.
	 */
	public void applyReductionPointTx(VersionReductionPoint point) throws IOException, ClearTxLogException {
		log.info(msgR("Applying VR POINT - " + point));

		remoteTransaction = point; // save on this for commit and validation

		startEntryNum = point.getStartingEntryNumber();
		numToProcess = point.getNumberOfEntries();
		confirmLastFileId = point.getFileId();

		BackupArchiveProperties props = manifestManager.getProperties();

		// Counters are restored only mid-cycle. At zero, processFiles resets the stored counters
		// itself.
		if (startEntryNum > 0) {

			numNotSelected = props.getNumNotSelected();
			numDeleted = props.getNumDeleted();
			numWithVersionsRemoved = props.getNumWithVersionsRemoved();

			log.info(msg("CONTINUING - startEntryNum=" + startEntryNum + ", numNotSelected=" + numNotSelected
					+ ", numDeleted="
					+ numDeleted
					+ ", numWithVersionsRemoved="
					+ numWithVersionsRemoved));
		}

		ReduceState reduceState = props.getReduceState();
		if (reduceState != ReduceState.STEP_1_PRUNE_FILES) {
			log.warning(msgR("VR POINT: UNEXPECTED!!! ReduceState is not STEP_1, setting to STEP_1 - reduceState="
					+ reduceState));

			props.setReduceState(ReduceState.STEP_1_PRUNE_FILES).store();
		}

		byte keepBlockState = props.getKeepBlockState();
		// The point's keep marker overrides the local one so that both sides mark blocks the same
		// way.
		if (keepBlockState != point.getKeepBlockState()) {
			log.warning(msgR("VR POINT: UNEXPECTED!!! keepBlockState DOES NOT MATCH! keepBlockState=" + keepBlockState
					+ ", poing="
					+ point));
			props.setKeepBlockState(point.getKeepBlockState()).store();
		}

		execute(); // BLOCKS! WARNING!!!!
	}

	public void applyReductionCompletedTx(VersionReductionCompleted completed) throws IOException,
			ClearTxLogException {
		log.info(msgR("Applying VR COMPLETED - " + completed));

		remoteTransaction = completed; // save on this for commit and validation

		BackupArchiveProperties props = manifestManager.getProperties();
		props.setReduceState(ReduceState.STEP_2_PRUNE_BLOCKS);
		props.setKeepBlockState(completed.getKeepBlockState());
		props.store();

		execute(); // BLOCKS! WARNING!!!!
	}

	/**
	 * Only the side that is not the backup target, and only when maintenance is required, tells
	 * backups to wait. execute calls ready() afterwards only if this returned true.
	 */
	private boolean notReady(BackupArchiveProperties props) {
		if (!isBackupTarget) {
			BackupServerProperties sp = (BackupServerProperties) props;
			if (sp.isMaintenanceRequired()) {
				resource.backupNotReady();

				return true;
			}
		}
		return false;
	}

	private void ready() {
		if (!isBackupTarget) {
			try {
				BackupServerProperties props = manifestManager.getServerProperties();
				if (!props.isMaintenanceRequired()) {
					resource.backupReady(); // this is a notification....that verification is not needed
				}
			} catch (IOException e) {
				log.warning(msg("Exception sending backup ready while maintaining manifest! - " + e));
			}
		}
	}

	/**
	 * Runs BMF verify and then steps 1 to 5 in a fixed order. Each step checks the persisted
	 * ReduceState and advances it, so one call can pass through several steps, and a later call
	 * resumes at whichever step the state names. Step 5 comes after step 4 because step 4 may set
	 * STEP_5.
	 */
	private boolean execute() throws ClearTxLogException {
		final Stopwatch st = new Stopwatch();
		boolean completed = false;
		boolean bmfCacheCleared = false;

		ManifestManager mgr = manifestManager;
		final Manifest manifest = mgr.openManifest();
		if (manifest != null) {
			try {
				boolean notReadySent = false;
				try {
					log.info(msg("START EXECUTING"));

					// marks manifest as not ready, sends out event to backup sets that the backup is not ready to
					// backup...(maintenance needs to be run)
					notReadySent = notReady(mgr.getProperties());

					init(manifest, mgr.getProperties());

					bmfCacheCleared = verifyBlockManifest(manifest, mgr.getProperties()); // returns 'true' if BMF
					// cache was cleared

					// step 1
					processFiles(manifest, mgr.getProperties(), true);

					// step 2
					removeReductionBlocks(manifest, mgr.getProperties());

					// step 3
					compactFiles(manifest, mgr.getProperties());

					// step 4
					compactBlockArchive(manifest, mgr.getProperties());

					// step 5
					processFiles(manifest, mgr.getProperties(), false);
				} catch (ControlException e) {
					log.info(msg("INTERRUPTED"));
				} catch (ClearTxLogException e) {
					// ClearTxLogException leaves the try at once, so finishedRun and ready() are
					// skipped for this run. The manifest is still closed in the finally block.
					throw e;
				} catch (Throwable ex) { // catch everything
					log.log(Level.WARNING, msg("Exception maintaining manifest! - " + ex), ex);
				}

				long duration = st.stop();

				completed = finishedRun(manifest, duration);

				if (notReadySent) {
					ready(); // upon completion, if the backup is ready we send out a notification
				}
			} finally {
				manifestManager.closeManifest(manifest);
				manifestManager.closeFilesIfUnused();
			}

			String entityMsg = isBackupTarget ? ", bmfCacheCleared=" + bmfCacheCleared : "";
			log.info(msg("DONE EXECUTING - completed=" + completed + ", time(ms)=" + st.getElapsed()
					+ entityMsg));

			// Validation is requested only after the manifest is closed.
			if (isBackupTarget && bmfCacheCleared) {
				resource.validationNeeded();
			}
		} else {
			log.info(msg("Failed to open the Manifest...skipping"));
		}

		return completed;
	}

	/**
	 * Resumes from the stored start entry and never throws. Any failure is logged and reported as
	 * not completed.
	 */
	public boolean runJob() {
		log.info(msg("ENTER RUN JOB"));

		boolean completed = false;

		ManifestManager mgr = manifestManager;
		try {
			BackupArchiveProperties props = mgr.getProperties();
			startEntryNum = props.getStartEntryNum();

			if (startEntryNum > 0) {
				numNotSelected = props.getNumNotSelected();
				numDeleted = props.getNumDeleted();
				numWithVersionsRemoved = props.getNumWithVersionsRemoved();
				numBadFiles = props.getNumBadFiles();

				log.info(msg("RESUMING - startEntryNum=" + startEntryNum + ", numNotSelected=" + numNotSelected
						+ ", numDeleted="
						+ numDeleted
						+ ", numWithVersionsRemoved="
						+ numWithVersionsRemoved
						+ ", numBadFiles="
						+ numBadFiles));
			}

			completed = execute();
		} catch (Throwable ex) { // catch everything
			DebugException d = new DebugException("Exception running Maint Job " + ex, ex);
			log.log(Level.WARNING, d.getMessage(), d);
		}

		log.info(msg("EXIT RUN JOB - completed=" + completed));

		return completed;
	}

	private void setStats(boolean running) throws IOException {
		BackupArchiveProperties props = manifestManager.getProperties();

		ReduceState reduceState = props.getReduceState();

		setStats(running, reduceState);
	}

	/**
	 * reduceStateChanged is true for exactly one send, and only when the state differs from the
	 * last one sent.
	 */
	private void setStats(boolean running, ReduceState reduceState) {
		stats.setRunning(running);
		boolean stateChanged = stats.getReduceState() != reduceState;
		stats.setReduceStateChanged(stateChanged);
		stats.setReduceState(reduceState);

		setStats(); // send stats remotely
		stats.setReduceStateChanged(false); // only set remotely once
	}

	/**
	 * Sets the stats in the resource, only if enough time has elapsed
	 */
	public void setStatsPeriodically() {
		// Local updates happen at most about once a second. The remote flag is reconsidered only
		// when a local update happens.
		final long now = System.currentTimeMillis();
		if( now > statsNextTime ) {

			boolean sendRemote = false;
			if( now > statsNextRemoteTime ) {
				// change time for remote
				statsNextRemoteTime = now + REMOTE_STATS_SET_INTERVAL;
				sendRemote = true;
			}

			// setup to send remote or just local
			// we set locally only all the time
			stats.setSendRemote(sendRemote);

			statsNextTime = now + STATS_SET_INTERVAL; // change the time

			// set in resource
			resource.setArchiveMaintenanceStats(stats);
		}
	}

	public void setStats() {
		stats.setSendRemote(true);

		resource.setArchiveMaintenanceStats(stats);
	}

	/**
	 * Runs only from a fresh position, meaning startEntryNum is 0, and, when reducing, only in
	 * STEP_1. Returns true when the target cleared its BMF cache, so execute can ask for
	 * validation.
	 */
	private boolean verifyBlockManifest(Manifest manifest, BackupArchiveProperties props) throws IOException {
		boolean cleared = false;
		if (verifyBlocks) {
			boolean ok = true;
			if (reduceEnabled) {

				ok = (props.getReduceState() == ReduceState.STEP_1_PRUNE_FILES);
				setStats(true); // keep this updated!
			}

			// DANGER: do not assume we cleared structures if we just resumed, let's keep on going
			if (ok && (startEntryNum == 0)) {
				long numRecords = manifest.getBlockManifest().getNumRecords();
				// A deep verify happens only on the side that is not the backup target, and only
				// when that side's maintenance-required flag is set.
				boolean deep = (!isBackupTarget) ? ((BackupServerProperties) props).isMaintenanceRequired() : false; // maintenance
				log.info(msg("Running BMF verify. numRecords=" + numRecords + ", deep=" + deep));

				ArchiveMaintenanceStats.StepStats repair = stats.verify();

				stats.setVerifyingBlocks(true);
				repair.start();
				repair.setTotal(numRecords);
				setStats();

				long numBlocksRemoved = manifest.getBlockManifest().verify(deep, verifyBlocksControl);

				// On the target, any removed block invalidates the BMF cache. Clearing it also
				// resets the record number to 0.
				if ((numBlocksRemoved > 0) && isBackupTarget) {
					log.warning(msg("Blocks were removed during BMF verify, clearing BMF cache!"));
					manifest.getBlockManifest().clear();
					((BackupClientProperties) props).setBmfRecordNumber(0).store();
					cleared = true;
				}
			}
		}
		return cleared;
	}

	/**
	 * reduce set to true runs step 1 and false runs step 5. With reduce enabled each call runs only
	 * in its own state; with reduce disabled only the step 5 call runs, so the files are verified once.
	 */
	private void processFiles(Manifest manifest, BackupArchiveProperties props, boolean reduce)
			throws Exception {
		// if enabled...we go ahead do step 5, but if enabled and reduce is true, we go do reduce..
		if (reduceEnabled) {

			if (reduce) {
				// if enabled..do reduce
				if (props.getReduceState() != ReduceState.STEP_1_PRUNE_FILES) return;
			} else {
				// if enabled..do step 5 (only when we are in step 5 state)
				if (props.getReduceState() != ReduceState.STEP_5_VERIFY_FILES) return;
			}
		} else if (reduce) {
			return; // not enabled..only the step 5 call verifies the files
		}

		Stopwatch st = new Stopwatch();
		completedFiles = false;
		int numProcessed = 0;
		try {
			FileManifest fmf = manifest.getFileManifest();

			// we check to see if we need to repair the FMF
			boolean fmfRepairNeeded = props.isFmfRepairNeeded();
			// The resume point is reset before repairing so that a run never resumes into a
			// repaired manifest. The repair flag is cleared only after fmf.repair returns, so an
			// interrupted repair runs again next time.
			if (fmfRepairNeeded) {
				log.info(msg("FMF repair is needed. Clearing Tx and resetting resume point."));

				manifest.getTxLog().clear();

				if (!isBackupTarget) { // backup server we set flag to replace on client
					((BackupServerProperties) props).setReplaceManifest(true);
				}

				props.setStartEntryNum(0);
				props.store();

				startEntryNum = 0; // reset this to start at the beginning

				// we do this now explicitly, and not from the properties, this because we need to ensure this has
				// completely been run to fix the current state of the FMF
				fmf.repair(control);

				// now commit the file repair
				props.setFmfRepairNeeded(false).store();
			}

			// when we start at 0 and if there are multiple step 1's (therefore compacting needs to be run in between),
			// commit these stats to 0, why? this because if we ever compact between the 1st and 2nd point,
			// the committed number will no longer be valid. The compacts between up the remove props and we don't
			// compact
			// until step 3, therefore all previous removes should have already been committed
			if (startEntryNum == 0) {
				log.info(msg("Resetting the process files stats."));

				// in backup server, it is important that we commit these IMMEDIATELY, before reducing
				// otherwise a failure may mess up the stats so they are worthless
				props.setNumNotSelected(0);
				props.setNumDeleted(0);
				props.setNumWithVersionsRemoved(0);
				props.store();
			}

			// Entries are reset to 0 before counting begins.
			int numEntries = fmf.getNumEntries();
			ArchiveMaintenanceStats.StepStats stepStats = reduce ? stats.step1() : stats.step5();

			stepStats.start();
			stepStats.setTotal(numEntries);
			stepStats.setStart(startEntryNum);

			setStats(true); // send out stats immediately
			// Used only for logging; on the target it is the point size.
			int outOf = (numToProcess > 0) ? numToProcess : numEntries;
			log.info(msg("Start processing files. reduce="
					+ reduce
					+ ", outOf="
					+ outOf
					+ ", numEntries="
					+ numEntries
					+ ", startEntryNum="
					+ startEntryNum));

			int entryIndex = -1;

			// entryIndex counts every raw entry, including removed ones. On a resume, the entries
			// before startEntryNum are still read and skipped.
			IOIterator<FileManifestEntry> iter = fmf.fileManifestEntryIterator(true); // only raw, doesn't resurrect
			while (iter.hasNext()) {
				final FileManifestEntry entry = iter.next();
				entryIndex++;

				control.check();

				if( entryIndex < startEntryNum ) continue; // we loop through until we reach the start entry num

				if( entryIndex == startEntryNum ) {
					if( startEntryNum > 0 ) {
						log.info(msgShort("Found resume point at entryIndex=" + entryIndex));
					}
				}

				// 'ok' is false if the file was broken, exceptions are thrown out of here and abort the run
				boolean ok = true;
				if (!entry.isRemoved()) {
					ok = processFile(manifest, entry, reduce);
				} else {
					if( log.isLoggable(Level.FINER) ) log.finer(msgShort("FMF Entry is removed. " + entry));
				}

				// The target throws so its caller can clear the transaction log. The other side
				// just counts the bad file and continues.
				if (!ok) { // this happens if the file was broken in some way
					if (isBackupTarget) { // backup set will cause a tx trigger, backup server will mark it broken, so
						// we don't ever have to do verify again
						// we only clear the txLog if this is a backup set...
						// the stats will get clobbered due to the cache replacement and will be inaccurate
						final String msg = msgShort(
								"File verification FAILED!, clearing TX log to trigger cache replacement!");
						log.warning(msg);
						throw new ClearTxLogException(msg);
					} else {
						numBadFiles++; // we're on the server
					}
				}
				// Removed entries are counted too, so point sizes and startEntryNum stay positions
				// in raw manifest order. The target relies on this to process the same range.
				numInPoint++; // we're counting how many in this batch (reduce point)
				lastFileId = entry.getFileId();

				numProcessed++;
				// log progress periodically
				if (numProcessed % 10000 == 0) {
					log.info(msg("IN-PROGRESS" + "  " + numProcessed + "/" + outOf + ", entryIndex=" + entryIndex
							+ (!isBackupTarget ? ", numBadFiles=" + numBadFiles : "")));
				}

				if (reduceEnabled && reduce) { // reduce only stuff here...

					// adjust stats here and then check to see if we should set the stats...
					stepStats.adjustNumCompleted(1); // stats are always the actual..backup set declares as a local

					setStatsPeriodically(); // only set after the stats properly set
					if (!isBackupTarget) {
						// we're the server, we do a TX every so often so we can be insured to recover in case of
						// restart
						final long now = System.currentTimeMillis();
						// The side that is not the backup target commits a resume point at most
						// every 15 minutes, which is 900,000 ms. After a restart, at most that
						// much work is redone.
						boolean commit = ((now - lastReduceTxTimestamp) > REDUCE_TX_INTERVAL);

						if (commit) {
							commitReductionPoint(manifest, props);
							lastReduceTxTimestamp = now; // always update the last timestamp
						}
					} else {
						// The target stops after exactly as many raw entries as the source's point
						// covered. It then checks that it ended on the same file, unless there is
						// no file to compare with or the last one was removed.
						if (numToProcess == numInPoint) {
							log.info(msgR("Reached number to process, breaking...numToProcess=" + numToProcess));

							if ((confirmLastFileId != null) && !BackupFile.isRemoved(lastFileId)) {

								boolean match = confirmLastFileId.equals(lastFileId);
								if (!match) {
									final String msg = msgR("Last FileId match FAILED!, clearing TX log to trigger "
											+ "cache "
											+ "replacement!");
									log.warning(msg);
									throw new ClearTxLogException(msg);
								}
							}
							break;
						}
					}
				}
			}

			fmf.checkOpen();

			// If nothing was processed, for example because the resume point lies past the end,
			// the real count is recalculated so completion can still be detected.
			if (numProcessed == 0) { // if nothing processed..we just get the real number
				numEntries = fmf.calcNumEntries();
			}

			// Complete only when the iterator is exhausted and the last raw index reached the
			// entry count. For example, with 100 entries, entryIndex 99 gives 100 >= 100. A target
			// that breaks early at numToProcess normally still has entries left, so it is not
			// complete.
			completedFiles = (!iter.hasNext()) && ((entryIndex + 1) >= numEntries);
		} catch (FileManifest.CorruptFileManifestException e) {
			// now indicate that the FMF needs repair
			log.warning(msg("CorruptFileManifestException! Indicating FMF repair needed... " + e));
			// The finally block still stores progress. The next run sees the flag and repairs
			// before processing files.
			props.setFmfRepairNeeded(true).store();
			// now go to exit!
		} finally {
			// now update the entries if we finished files AND if we're a backup set (which is the authority)
			finishedFiles(manifest, props, reduce);

			log.info(msg("DONE processing files. completedFiles=" + completedFiles + ", time(ms)=" + st.stop()
					+ ", numProcessed="
					+ numProcessed));
		}
	}

	/**
	 * On the source side this commits a point covering numInPoint entries from startEntryNum. On
	 * the target it only checks that a point is being applied. Both sides then advance the resume
	 * position. For example, start 2000 with 500 in the point covers entries 2000 to 2499, and the
	 * next start is 2500.
	 */
	private void commitReductionPoint(Manifest manifest, BackupArchiveProperties props) throws IOException {
		if (numInPoint > 0) {
			if (!isBackupTarget) {

				long ts = System.currentTimeMillis();
				IVersionReductionTransaction tx = new VersionReductionPoint(ts, lastFileId, startEntryNum,
						numInPoint, keepBlockState);

				log.info(msgR("Committing VR POINT " + tx));

				manifest.getTxLog().commitTransaction(tx);
			} else if (!(remoteTransaction instanceof VersionReductionPoint)) {
				throw new DebugRuntimeException(msgR("INVALID REMOTE TRANSACTION! "
						+ "Expecting VersionReductionPoint - "
						+ "remoteTransaction="
						+ remoteTransaction));
			}

			startEntryNum += numInPoint; // keep the local updated as we go!
			numInPoint = 0; // reset this so it doesn't go twice

			// commit the actual properties here
			props.setStartEntryNum(startEntryNum).store();

		} else {
			log.fine(msgR("No entries to commit"));
		}
	}

	/**
	 * The final partial point is committed first. On the target, the reduce state is not advanced
	 * here; it reaches STEP_2 through applyReductionCompletedTx.
	 */
	private void finishedFiles(Manifest manifest, BackupArchiveProperties props, boolean reduce)
			throws IOException {
		if (reduceEnabled && reduce) { // enabled and reduce
			commitReductionPoint(manifest, props);
		}

		if (completedFiles) {
			props.setVerifySourceLength(false); // if ever set...we clear it and don't allow it to go further
			props.setStartEntryNum(0);
			startEntryNum = 0;

			// Only the side that is not the backup target moves the state on when files complete.
			// Step 1 goes to STEP_2 and step 5 goes to OFF.
			if (reduceEnabled && !isBackupTarget) { // if backup server we ALWAYS commit here
				if (reduce) {
					props.setReduceState(ReduceState.STEP_2_PRUNE_BLOCKS);
				} else {
					props.setReduceState(ReduceState.OFF);
				}
			}

			// clear this out...again, so its not carried over to later runs
			if (verifyBlocksProcedure != null) {
				verifyBlocksProcedure.reset();
			}
		} else {// so save progress...which will be different from above
			props.setStartEntryNum(startEntryNum + numInPoint);
		}

		props.setNumNotSelected(numNotSelected);
		props.setNumDeleted(numDeleted);
		props.setNumWithVersionsRemoved(numWithVersionsRemoved);
		props.setNumBadFiles(numBadFiles);

		props.store(); // always gotta store
	}

	/**
	 * Step 2 removes blocks that step 1 did not mark with keepBlockState. The source commits
	 * COMPLETED, and the target only accepts this while applying a COMPLETED transaction.
	 */
	private void removeReductionBlocks(Manifest manifest, BackupArchiveProperties props) throws IOException {
		if (reduceEnabled && (props.getReduceState() == ReduceState.STEP_2_PRUNE_BLOCKS)) {
			setStats(true); // keep this updated!

			IBlockManifest blockManifest = manifest.getBlockManifest();
			long numRecords = blockManifest.getNumRecords();

			ArchiveMaintenanceStats.StepStats step2 = stats.step2();

			step2.start();
			step2.setTotal(numRecords);
			setStats();

			long numRemoved = blockManifest.removeReductionBlocks(keepBlockState, step2Control);

			final long ts = System.currentTimeMillis();

			log.info(msgR("Marked blocks removed - numRemoved=" + numRemoved));

			if (!isBackupTarget) {
				IVersionReductionTransaction tx = new VersionReductionCompleted(ts, keepBlockState);

				log.info(msgR("Committing VR COMPLETED " + tx));

				manifest.getTxLog().commitTransaction(tx);
			} else if (!(remoteTransaction instanceof VersionReductionCompleted)) {
				throw new DebugRuntimeException(msgR("INVALID REMOTE TRANSACTION! Expecting "
						+ "VersionReductionCompleted "
						+ "- remoteTransaction="
						+ remoteTransaction));
			}

			props.setReduceState(ReduceState.STEP_3_COMPACT_FILES).store();
		}
	}

	private void compactFiles(Manifest manifest, BackupArchiveProperties props) throws IOException {
		if (reduceEnabled && (props.getReduceState() == ReduceState.STEP_3_COMPACT_FILES)) {
			setStats(true); // keep this updated!
			FileManifest.CompactFileManifestNowRule rule = new FileManifest.CompactFileManifestNowRule();
			log.info(msg("Compacting FMF... " + rule));

			FileManifest fmf = manifest.getFileManifest();
			int numEntries = fmf.getNumEntries();

			ArchiveMaintenanceStats.StepStats step3 = stats.step3();

			step3.start();
			step3.setTotal(numEntries);
			setStats();

			fmf.compact(rule, step3Control);

			props.setReduceState(ReduceState.STEP_4_COMPACT_BLOCKS).store();
			// Backups may resume after the file compact, before the block archive compaction
			// finishes.
			ready(); // signal that backup can go after the file compact is done
		}
	}

	/**
	 * Only the side that is not the backup target compacts the block archive. Both sides reset the
	 * BMF afterwards because block offsets change.
	 */
	private void compactBlockArchive(Manifest manifest, BackupArchiveProperties props) throws Exception {
		if (reduceEnabled && (props.getReduceState() == ReduceState.STEP_4_COMPACT_BLOCKS)) {
			setStats(true); // keep this updated!

			long numBlocksFailedChecksum = 0;
			if (!isBackupTarget) // only do this on server!
			{
				Stopwatch st = new Stopwatch();
				IBlockArchive blockArchive = manifest.getBlockArchive();
				final BackupServerProperties sp = (BackupServerProperties) props;
				CompactStats compactStats = sp.getRunningCompactStats(); // get from props
				boolean resume;
				// if zero, then we set initial and then get replacement...but if non-zero it must be a resume
				if ((compactStats.getNumBlocks() == 0) && (compactStats.getTotalBytes() == 0))
				{
					// Zero blocks and zero bytes in the stored running stats mean a fresh
					// compaction. Any other values mean a resume from stats saved when an earlier
					// run was interrupted.
					resume = false;

					compactStats.setNumBlocks(blockArchive.getNumRecords());
					compactStats.setTotalBytes(blockArchive.getBlockDataFileSize());
				} else {
					resume = true;

					// DANGER: if we are resuming, we reset the number of blocks compacted
					// we must do this otherwise % calculation will be off
					compactStats.resetNumBlocksToCompact();
				}

				log.info(msgR("compactBlockArchive(). starting. "
						+ " resume="
						+ resume
						+ ", compactStats="
						+ compactStats));
				try {
					ArchiveMaintenanceStats.StepStats step4 = stats.step4();

					if (blockArchive instanceof LegacyMultiBlockArchive) { // check if we need to migrate the old BA
						log.info(msgR("LegacyMultiBlockArchive. migrate.."));

						final LegacyMultiBlockArchive legacy = (LegacyMultiBlockArchive) blockArchive;
						final long numLegacyRecords = legacy.getNumLegacyRecords();

						if (numLegacyRecords > 0) { // only if there are actually...go run this...WARNING: this will
							// update the compactStats

							boolean hasRoom = hasRoom(legacy);
							if (!hasRoom) {
								throw new ArchiveMaintenanceQueue.ArchiveMaintStoppedException();
							}

							step4.start();
							step4.setTotal(compactStats.getNumBlocks());
							step4.setStart(compactStats.getNumBlocksCompleted());
							setStats();

							legacy.migrateVersion1(compactStats, step4Control);

							// The migration updates compactStats. Its counts are reset so the
							// following compact measures progress from zero.
							compactStats.resetNumBlocksToCompact(); // change the number to compact
							compactStats.resetNumBlocksCompleted();

						}
					}

					BlockArchive.CompactBlocksPercentScrapRule rule = new BlockArchive.CompactBlocksPercentScrapRule(scrapPercentAllowed);

					log.info(msgR("Compacting BA... " + rule));

					rule.setChecksumBlocks(checksumBlocks);

					long numRecords = blockArchive.getNumRecords();
					step4.start();
					step4.setTotal(numRecords);
					setStats();
					blockArchive.compact(rule, compactStats, step4Control);

					// save stats if we had any progress
					sp.setRunningCompactStats(compactStats).store(); // save compactStats incase we interrupt

					compactStats.setLastCompactTimestamp();
					stats.setCompactStats(compactStats);
					numBlocksFailedChecksum = compactStats.getNumBlocksFailedChecksum();

					log.info(msgR("DONE Compacting BA - time(ms)=" + st.stop() + ", " + compactStats));
				} catch (ControlException ce) {
					log.info(msgR("Compacting BA interrupted, storing running compactStats=" + compactStats));
					// The stats are saved before rethrowing so the next run takes the resume
					// branch.
					sp.setRunningCompactStats(compactStats).store();
					throw ce;
				}
			}

			// if we're on the client we will reload the BA when the inventory is received
			// therefore we should clear the BMF now since the offsets must necessarily all change BMF DATA
			log.info(msgR("Resetting BMF"));
			manifest.getBlockManifest().reset();

			// The run goes to STEP_5, which re-verifies files, if any block failed its checksum or
			// the FMF still needs repair. Otherwise the reduction ends.
			boolean fmfRepairNeeded = props.isFmfRepairNeeded();
			// IF NO BAD BLOCKS SEEN AND NO FMF REPAIR NEEDED...we're all done!
			if ((numBlocksFailedChecksum <= 0) && !fmfRepairNeeded) {
				props.setReduceState(ReduceState.OFF).store();
			} else // we need to go verify the update on the BA
			{
				log.info(msgR("Blocks failed checksum during compact OR FMF repair needed, go to STEP_5"
						+ " (verify files)! numBlocksFailedChecksum="
						+ numBlocksFailedChecksum
						+ ", fmfRepairNeeded="
						+ fmfRepairNeeded));
				props.setReduceState(ReduceState.STEP_5_VERIFY_FILES).store();
			}
		}
	}

	/**
	 * Returns false only when the free space is known, below the maximum data file size, no larger
	 * than the legacy file, and no larger than the fixed smaller cap. Free space of -1 means
	 * unknown, and no check is made.
	 */
	private boolean hasRoom(LegacyMultiBlockArchive legacy) {
		boolean hasRoom = true; // set default

		// ALWAYS! check for free space on the home volume
		long freeSpace = resource.getEstimatedFreeSpace();

		final long maxDataFileSize = legacy.getMaxBlockDataFileSize();

		// if free space is -1 (unknown), OR the free space is at least the maxDataFileSize, we won't do any checking
		if ((freeSpace > -1) && (freeSpace < maxDataFileSize)) {
			long legacySize = legacy.getLegacyBlockDataFileSizeOnly();
			if (freeSpace > legacySize) {
				// we have enough room to do the whole migration because the free space is more than the size of the
				// legacy BDF
				log.info(msgR("Free space is greater than legacy block data file size - legacySize="
						+ legacySize
						+ ", freeSpace="
						+ freeSpace));
			} else {
				// otherwise we check to see if the smaller max block data file size has room
				if (freeSpace > 1021313024L) {
					// For example, with free space 3,000,000,000, a maximum of 4,000,000,000 and a
					// legacy file of 5,000,000,000, the migration goes ahead with the maximum
					// lowered to the fixed cap.
					log.info(msgR("Using the smaller max block data file size - freeSpace=" + freeSpace));
					legacy.setMaxBlockDataFileSize(1021313024L);
				} else {
					log.warning(msgR("Insufficient space to compact legacy BDF!!! freeSpace=" + freeSpace));

					hasRoom = false;

					OutOfSpaceStats oos = new OutOfSpaceStats(OutOfSpaceStats.OutOfSpaceReason.INSUFFICIENT_COMPACT_SPACE);
					resource.setOutOfSpace(oos);
				}
			}
		}
		return hasRoom;
	}

	/**
	 * With reduce enabled, the run counts as complete only once ReduceState is OFF; otherwise it
	 * follows completedFiles. If reading the properties throws, stats are sent with state OFF.
	 */
	private boolean finishedRun(Manifest manifest, long duration) {
		boolean completed = false;
		ReduceState reduceState = ReduceState.OFF;
		try {
			BackupArchiveProperties props = manifestManager.getProperties();

			if (reduceEnabled) { // when reducing, we're only completed once the reduce state is OFF
				reduceState = props.getReduceState();
				completed = (reduceState == ReduceState.OFF);
			} else {
				completed = completedFiles;
			}

			if (completed) {
				if (!isBackupTarget) {
					BackupServerProperties sp = (BackupServerProperties) props;

					CompactStats compactStats = sp.getRunningCompactStats();
					int numBadFiles = props.getNumBadFiles();
					long numBadBlocks = (compactStats != null) ? compactStats.getNumBlocksFailedChecksum() : 0;

					if ((numBadFiles > 0) || (numBadBlocks > 0)) {
						boolean corruptionEmailSent = props.isCorruptionEmailSent();
						if (!corruptionEmailSent) {
							// The flag is stored before the transaction and the notification so
							// that a later failure does not repeat them. reductionStarted clears
							// the flag for each new cycle.
							props.setCorruptionEmailSent(true).store();

							long tz = System.currentTimeMillis();

							manifest.getTxLog().commitTransaction(new CorruptionDetected(tz,
									numBadFiles, numBadBlocks));

							resource.corruptionDetected(tz, numBadFiles, numBadBlocks);
						} else {
							log.info(msgR("Corruption detected email already sent. "));
						}
						DebugException e = new DebugException(
								msg("CORRUPTION DETECTED! numBadFiles=" + numBadFiles + ", numBadBlocks="
										+ numBadBlocks));
						log.log(Level.WARNING, e.getMessage(), e);
					}

					// if everything went OK! and to the server, let us go ahead and clear the running compaction
					// saved values
					// this data is going to be different now in a new compact cycle anyway
					sp.setMaintenanceRequired(false); // done with maintenance
					// Clearing the running stats makes the next compaction start fresh rather than
					// resume.
					sp.clearRunningCompactStats().store(); // set compact to null
				}

				final long now = System.currentTimeMillis();
				log.info(msg("Completed - setting last maintenance ts to now=" + new Date(now)));
				props.setLastMaintenanceTimestamp(now); // for ALL!

				if (reduceEnabled) {
					stats.setReductionCompleted(true);
				}

				props.setUserRequested(false); // always set to false, on both client and server

				props.setNumBadFiles(0);
			}

			// Run duration is accumulated across resumed runs, but it is stored only while
			// reducing.
			final long totalDuration = props.getRunDuration() + duration;
			if (reduceEnabled) {

				props.setRunDuration(totalDuration);
			}

			stats.setDuration(totalDuration);

			props.store(); // store it no matter what

			// some of the stats are now invalid, re-init them
			resource.getManifestManager().initStats();

		}
		catch (Throwable e) {
			DebugException d = new DebugException(msg("Exception finishing run! " + e), e);
			log.log(Level.WARNING, d.getMessage(), d);
		}

		setStats(false, reduceState); // done running for now

		return completed;
	}

	/**
	 * Returns false when the file was found broken. Files that were truncated, removed or
	 * deselected still return true from the reduce path.
	 */
	private boolean processFile(Manifest manifest, FileManifestEntry entry, boolean reduce) throws Exception {
		SecureFileVersion svf = entry.getSecureFileVersion();
		FileHistory fileHistory = verifyFileHistory(manifest, entry); // this takes care of parents, or just checks
		// parents
		if (fileHistory == null) {
			return false;
		}

		if (!reduceEnabled || !reduce) {
			if (!svf.isDirectory()) {
				// this may change the file history if the latest version was removed
				TLongHashSet blocks = verifyBlocks(manifest, svf, fileHistory); // verify ALL blocks..don't just look at
				// latest version
				if (blocks == null) {
					return false;
				}
			}
		} else {
			// reduce stuff here...
			boolean ok = reduceAndVerifyBlocks(manifest, entry, fileHistory);
			if (!ok) {
				return false;
			}
		}

		return true; // OK
	}

	/**
	 * A null return means the entry should be skipped as broken. The parent is checked here only
	 * when not reducing; reduceAndVerifyBlocks checks it otherwise.
	 */
	private FileHistory verifyFileHistory(Manifest manifest, FileManifestEntry entry) throws Exception {
		FileManifest fm = manifest.getFileManifest();
		SecureFileVersion svf = entry.getSecureFileVersion();

		FileHistory fileHistory;
		try {
			fileHistory = fm.getFileHistory(entry.getFileHistoryPointer());
			fileHistory.setControl(control);
		} catch (FileManifest.FileManifestEntryRemovedException e) // we trap this and ignore this, this can happen because we loop
		// through rows and a removal may have occurred
		{
			log.warning(msgShort("Bad FMF entry was removed while verifying, already truncated - entry="
					+ entry));
			return null;
		}
		fileHistory.setControl(control);

		// DANGER: truncate when file history size zero
		if (fileHistory.getAllVersionDatas().size() == 0) {
			log.warning(msgShort("Truncating a backup file that has an empty file history! "
					+ svf.getBackupFile()));
			manifest.truncateBackupFile(svf.getBackupFile().getFileId(), true); // always meddling...no validation
			return null;
		}

		if (!reduceEnabled) { // only if not reducing, when reducing the parent is confirmed while reducing
			boolean parentOk = confirmParent(manifest, entry);
			if (!parentOk) {
				return null;
			}
		}
		return fileHistory;
	}

	/**
	 * This will confirm the parent. If it is missing, it will add a missing parent TX.
	 */
	private boolean confirmParent(Manifest manifest, FileManifestEntry entry) throws Exception {
		// The root or a present parent passes. A resource file without a parent is truncated and
		// rejected. Any other file keeps going, and a MissingParent transaction is committed only
		// once per parent ID for the life of this job.
		FileManifest fm = manifest.getFileManifest();

		SecureFileVersion svf = entry.getSecureFileVersion();

		FileId parentFileId = entry.getSecureFileVersion().getBackupFile().getParentFileId();

		if (!parentFileId.equals(FileId.ROOT_ID) && !fm.contains(parentFileId)) {
			if (entry.getSecureFileVersion().getBackupFile().isResourceFile()) {
				log.warning(msgShort("Truncating resource file that is missing a parent! "
						+ svf.getBackupFile()));

				// if we are missing a parent, this must be a resource, otherwise we can't do anything but drop this
				// file only truncate (always meddling), no validation
				manifest.truncateBackupFile(svf.getBackupFile().getFileId(), true);
				return false;
			}

			// this is the PROBLEM! we shouldn't have missing parents
			if (!missingParentIds.contains(parentFileId)) {
				// The parent is rebuilt locally only when a private key is available. The
				// transaction records whether the key was missing.
				byte[] privateKey = resource.getPrivateKey();
				// if we don't have it, we set keyNeeded to true
				boolean keyNeeded = (privateKey == null);

				if (!keyNeeded) {
					log.warning(msgShort("Adding missing parent locally! parentFileId=" + parentFileId + ", "
							+ entry));
					Blowfish128 blowfish128 = new Blowfish128(privateKey);
					BackupFile backupFile = svf.getBackupFile().toBackupFile(blowfish128);
					manifest.addMissingParent(backupFile, blowfish128);
				}
				log.warning(msgShort("MISSING PARENT! Adding TX!"
						+ " parentFileId="
						+ parentFileId
						+ ", keyNeeded="
						+ keyNeeded
						+ ", "
						+ entry));

				manifest.getTxLog().commitTransaction(
						new MissingParent(System.currentTimeMillis(), entry.getFileId(), keyNeeded));

				missingParentIds.add(parentFileId);
			} else {
				log.finer("Missing parent already addressed - parentFileId=" + parentFileId);
			}
		}

		return true;
	}

	/**
	 * Blocks are only checked on the side that is not the backup target. The target gets the block
	 * set back unchecked. A null return means the file was truncated and should be treated as
	 * broken.
	 */
	private TLongHashSet verifyBlocks(Manifest manifest, SecureFileVersion svf, FileHistory fileHistory)
			throws Exception {
		final TLongHashSet blockNumbers = getDistinctBlockNumbers(manifest, fileHistory, svf.getFileId(),
				false); // always get non-metadata blocks
		if (blockNumbers == null) {
			return null;
		}

		if (!isBackupTarget && (verifyBlocksProcedure != null)) {
			verifyBlocksProcedure.resetMyBlocks(true); // only for actual version blocks

			blockNumbers.forEach(verifyBlocksProcedure); // execute the procedure

			Exception e = verifyBlocksProcedure.getException();
			if (e != null) {
				throw e;
			}

			// check to see if we had bad blocks...
			TLongHashSet myBadBlocks = verifyBlocksProcedure.getMyBadBlocks();

			if (myBadBlocks.size() > 0) {
				boolean truncated = removeBadVersions(manifest, svf.getBackupFile(), fileHistory, myBadBlocks);
				if (truncated) {
					return null; // null means truncated
				}
				// A bad file is counted only when some versions were removed and the file
				// survived. Truncation returns before this line.
				numBadFiles++;

				TLongHashSet newBlockNumbers = getDistinctBlockNumbers(manifest, fileHistory,
						svf.getFileId(),
						false);
				return newBlockNumbers; // return the new block numbers after the bad versions are removed
			} else { // if no bad blocks, we'll check the source length...
				// The source lengths of the latest version's blocks must add up to the version's
				// source length. For example, blocks of 100, 200 and 50 give 350; if the version
				// says 400, the latest version is removed.
				if (verifySourceLength && svf.isFile()) // only if verifySourceLength and fileVersion is a file
				{
					long[] latestBlockList = fileHistory.getLatestBlockList();
					if (latestBlockList != null) {
						TLongIntHashMap goodBlocks = verifyBlocksProcedure.getMyGoodBlocks();

						long blocksSrcLength = 0;
						for (int i = 0; i < latestBlockList.length; i++) {
							long blockNum = latestBlockList[i];

							// check to see if block found locally
							int srcLength = goodBlocks.get(blockNum);

							// A block that is absent from the good-blocks map reads as 0. In that
							// case the length check is skipped and the full set is returned.
							if (srcLength <= 0) {
								log.warning(msgShort("Block with 0 source length, skipping verify source length "
										+ "- blockNum="
										+ blockNum
										+ ", srcLength="
										+ srcLength
										+ ", fileId="
										+ svf.getFileId()));

								return blockNumbers;
							}

							blocksSrcLength += srcLength;
						}
						if (blocksSrcLength != svf.getVersion().getSourceLength()) {
							log.info(msgShort("Removing latest version because block src lengths don't match!"
									+ " fileId="
									+ svf.getFileId()
									+ ", blocksSrcLength="
									+ blocksSrcLength));
							manifest.removeVersion(svf.getBackupFile(), svf.getTimestamp(), fileHistory, true); // always
							// meddling...no
							// validation
						}
					}
				}
			}
		}

		return blockNumbers;
	}

	/**
	 * A null result truncates the file and commits the change. Callers must treat null as
	 * truncated.
	 */
	private TLongHashSet getDistinctBlockNumbers(Manifest manifest, FileHistory fileHistory, FileId fileId,
			boolean includeMetadata) throws IOException {
		final TLongHashSet blockNumbers = fileHistory.getDistinctBlockNumbers(includeMetadata);
		if (blockNumbers == null) {
			// null indicates the FMF data is in error, which should be truncated
			// since this is a BMF verify error, it should trigger cache replacement
			log.warning(msgShort("Truncating a backup file that has bad blocks in the file history! fileId="
					+ fileId));
			manifest.truncateBackupFile(fileId, true);
		}
		return blockNumbers;
	}

	/**
	 * @return if truncated
	 */
	private boolean removeBadVersions(Manifest manifest, SecureBackupFile backupFile, FileHistory fileHistory,
			TLongHashSet badBlocks) throws IOException {
		boolean truncated = false;

		if (!badBlocks.isEmpty()) {
			Stopwatch st = new Stopwatch();

			List<VersionData> toRemove = fileHistory.getVersionDatasWithBadBlocks(badBlocks);

			// A null list means the file cannot be kept and is truncated. An empty list means no
			// version uses a bad block, so nothing is removed. Changes are committed only when
			// commitBadFiles is true, which is when this side is not the backup target.
			if ((toRemove == null) || (toRemove.size() > 0)) {
				boolean truncate = (toRemove == null);

				final String msg = "Missing blocks! - truncate=" + truncate + ", lookup.time(ms)="
						+ st.getElapsed() + ", #badBlocks=" + badBlocks.size()
						+ ((toRemove != null) ? ", #toRemove=" + toRemove.size() : "") + ", fileId="
						+ backupFile.getFileId() + ", " + backupFile + ", " + fileHistory
						+ ", overall.numBadFiles=" + numBadFiles
						+ (commitBadFiles ? ", commitBadFiles=" + commitBadFiles : "");

				if (log.isLoggable(Level.FINER)) {
					log.finer(msg("removeBadVersions()... " + msg));
				}

				if (truncate) {
					truncated = true;
					manifest.truncateBackupFile(backupFile.getFileId(), commitBadFiles);

					log.warning(msgShort("File truncated! overall.time(ms)=" + st.stop() + ", " + msg));
				} else {
					manifest.removeVersions(backupFile, fileHistory, toRemove, commitBadFiles);

					log.warning(msgShort("Version(s) removed! overall.time(ms)=" + st.stop() + ", " + msg
							+ ", FH after="
							+ fileHistory));
				}

				if (isBackupTarget) { // add file for retry if on backup set
					resource.addForRetry(backupFile);
				}
			}

		}

		return truncated;
	}

	// verifyFileHistory() should already be done
	private boolean reduceAndVerifyBlocks(Manifest manifest, FileManifestEntry entry, FileHistory fileHistory)
			throws Exception {
		// The order is selection, parent, deleted-file policy, version policy, block verification,
		// and then keep marks. A file removed early returns true, and its blocks are left unmarked
		// for step 2 to remove.
		SecureFileVersion sfv = entry.getSecureFileVersion();
		FileId fileId = sfv.getFileId();

		// check if the file needs to be removed
		boolean selected = isSelected(manifest, sfv.getBackupFile());
		if (!selected) {
			if (log.isLoggable(Level.FINER)) {
				log.finer(msgRShort("Removing file that is no longer selected. fileId=" + fileId));
			}

			long timestamp = System.currentTimeMillis();
			manifest.removeBackupFile(sfv.getFileId(), timestamp, false); // remove the file, no validation required
			numNotSelected++;
			return true; // true means removed!
		}

		try { // neat trick, we trap this exception here because it occurs, this happens when we are looping
			// through the FMF, there could be an actual removal occurring
			// before each operation we call if there are any problems we return here
			boolean parentOk = confirmParent(manifest, entry); // truncates bad parents
			// this makes sure if parent is removed...for example if we remove a directory
			// this will catch all those bases
			if (!parentOk) {
				return false;
			}

			if (sfv.getVersion().isDeleted()) {
				boolean remove = retentionPolicy.shouldRemovedDeletedFile(sfv);
				if (remove) {
					if (log.isLoggable(Level.FINER)) {
						log.finer(msgRShort("Removing file that has been deleted longer than policy. fileId="
								+ fileId));
					}

					long timestamp = System.currentTimeMillis();
					manifest.removeBackupFile(sfv.getFileId(), timestamp, false); // remove the file, no validation
					// required
					numDeleted++;
					return true; // true means removed!
				}
			}

			// here we check to see if any versions can be removed
			// we only do the reduce for files
			TLongHashSet blockNumbers = new TLongHashSet();
			if (!sfv.isDirectory()) {
				SecureBackupFile backupFile = sfv.getBackupFile();
				Collection<VersionData> versionsToRemove = retentionPolicy.getVersionsToRemove(fileHistory);
				if (versionsToRemove.size() > 0) {
					if (log.isLoggable(Level.FINER)) {
						log.finer(msgRShort("Removing versions that are beyond policy. fileId="
								+ fileId
								+ ", #versionsToRemove="
								+ versionsToRemove.size()));
					}
					manifest.removeVersions(backupFile, fileHistory, versionsToRemove, false); // no validation required
					numWithVersionsRemoved++;
				}

				// may change the file history if the latest version was removed
				blockNumbers = verifyBlocks(manifest, sfv, fileHistory); // verify the versions that may have resulted
				// from above...
				if (blockNumbers == null) {
					return false;
				}
			}

			// now local meta-block numbers
			TLongHashSet metadataBlockNumbers = fileHistory.getMetadataBlockNumbers();

			// we need to verify meta blocks
			if (verifyBlocksProcedure != null) {

				// With a verify procedure in place, only metadata blocks it found good are marked.
				// Bad metadata blocks fall out in step 2.
				verifyBlocksProcedure.resetMyBlocks(false); // only for metadata versions, not actual version blocks
				metadataBlockNumbers.forEach(verifyBlocksProcedure);

				Exception e = verifyBlocksProcedure.getException();
				if (e != null) {
					throw e;
				}

				TLongIntHashMap myGoodBlocks = verifyBlocksProcedure.getMyGoodBlocks();
				blockNumbers.addAll(myGoodBlocks.keys());
			} else {
				blockNumbers.addAll(metadataBlockNumbers.toArray());
			}

			if (blockNumbers.size() > 0) {
				// Blocks not marked with keepBlockState in this loop are removed in step 2. So
				// every block that a surviving version or good metadata uses must be marked here.
				// Sorting only affects the order of marking, for example 9, 3, 7 is marked as 3,
				// 7, 9.
				long[] numbers = blockNumbers.toArray();
				Arrays.sort(numbers);

				// now we mark the blocks to keep
				// we also do this in order, that makes us more efficient
				IBlockManifest bmf = manifest.getBlockManifest();
				for (int i = 0; i < numbers.length; i++) {
					long blockNumber = numbers[i];
					bmf.markAsKeep(blockNumber, keepBlockState);
				}
			}
		} catch (FileManifest.FileManifestEntryRemovedException e) {
			log.warning(msgRShort("Bad FMF entry was removed while reducing, already truncated - fileId="
					+ fileId));
		}

		return true;
	}

	/**
	 * This will be the authority as to whether a file/directory is selected When the client does a request to the
	 * server, for files or meta-data — it should check this local state first.If not selected, don't request it from
	 * the server.
	 */
	private boolean isSelected(Manifest manifest, SecureBackupFile backupFile) throws IOException {
		// if null path, only for local usage...assume all files selected
		if (pathSet == null) return true;

		// A null path set treats every file as selected. A lookup failure also counts as selected,
		// so an error never removes a file.
		FileManifest fileManifest = manifest.getFileManifest();
		try {
			String secureComparePath = fileManifest.getSecureComparePath(backupFile, securePathCache,
					debuggingFileIds);

			boolean selected = pathSet.isSelectedOrParent(secureComparePath, backupFile.isDirectory());
			return selected;
		} catch (FileManifest.InvalidFileIdException e) {
			log.warning(msgRShort("InvalidFileIdException while checking " + backupFile + ", debuggingFileIds="
					+ debuggingFileIds
					+ ", "
					+ e));
			return true; // this should take care of bad parents
		} catch (StackOverflowError e) {
			// some secret problem with files being really deep.
			DebugException d = new DebugException(msgRShort("StackOverflowError while checking " + backupFile
					+ ", debuggingFileIds="
					+ debuggingFileIds
					+ ", "
					+ e), e);
			log.log(Level.WARNING, d.getMessage(), d);

			return true;
		}
	}

	private String msgRShort(String s) {
		return msgShort("REDUCE: " + s);
	}

	private String msgR(String s) {
		return msg("REDUCE: " + s);
	}

	private String msg(String s) {
		return msgShort(s) + "; " + this;
	}

	private String msgShort(String s) {
		String es = (isBackupTarget ? ("BT[" + manifestManager.getTargetId()) : ("BS[" + manifestManager
				.getSourceId()))
				+ "]";
		return "MAINTJOB: " + es + ": " + s;
	}

	/**
	 * Thrown on the target when file verification or the last file ID check fails. It passes up
	 * through execute to the caller of an apply method, while runJob catches it.
	 */
	public static final class ClearTxLogException extends Exception {
		private static final long serialVersionUID = 3544999506304425893L;

		public ClearTxLogException(String message) {
			super(message);
		}
	}

	public String toString() {
		final StringBuilder buffer = new StringBuilder();
		buffer.append("ArchiveMaintenanceJob[");
		//noinspection ConstantConditions
		if (manifestManager != null) buffer.append(manifestManager.getBackupId());
		buffer.append(", startEntryNum = ").append(startEntryNum);
		buffer.append(", numInPoint = ").append(numInPoint);
		buffer.append(", verifyBlocks = ").append(verifyBlocks);
		buffer.append(", reduceEnabled = ").append(reduceEnabled);
		if (reduceEnabled) {
			buffer.append(", keepBlockState = ").append(keepBlockState);
			buffer.append(", numToProcess = ").append(numToProcess);
			buffer.append(", lastFileId = ").append(lastFileId);
			buffer.append(", confirmLastFileId = ").append(confirmLastFileId);
			buffer.append(", lastReduceTxTimestamp = ").append(lastReduceTxTimestamp);
			buffer.append(", checksumBlocks = ").append(checksumBlocks);
			buffer.append(", retentionPolicy = ").append(retentionPolicy);
			if (remoteTransaction != null) {
				buffer.append(", remoteTransaction = ").append(remoteTransaction);
			}
		}

		buffer.append(", verifySourceLength = ").append(verifySourceLength);
		buffer.append(", numBadFiles = ").append(numBadFiles);
		buffer.append(", numNotSelected = ").append(numNotSelected);
		buffer.append(", numDeleted = ").append(numDeleted);
		buffer.append(", numWithVersionsRemoved = ").append(numWithVersionsRemoved);
		buffer.append(", numMissingParentIds = ").append(missingParentIds.size());

		buffer.append(", ").append(stats);

		buffer.append("]");
		return buffer.toString();
	}

	/**
	 * increment adds one unit of progress and throttles stats. check passes interruption through
	 * as a ControlException.
	 */
	public class VerifyBlocksProgressControl implements ProgressControl {
		public void increment() throws ControlException {
			stats.verify().adjustNumCompleted(1);

			setStatsPeriodically(); // only set after the stats properly set
		}

		public void check() throws ControlException {
			control.check();
		}
	}

	public class Step2ProgressControl implements ProgressControl {
		public void increment() throws ControlException {
			stats.step2().adjustNumCompleted(1);

			setStatsPeriodically(); // only set after the stats properly set
		}

		public void check() throws ControlException {
			control.check();
		}
	}

	public class Step3ProgressControl implements ProgressControl {
		public void increment() throws ControlException {
			stats.step3().adjustNumCompleted(1);

			setStatsPeriodically(); // only set after the stats properly set
		}

		public void check() throws ControlException {
			control.check();
		}
	}

	public class Step4ProgressControl implements ProgressControl {
		public void increment() throws ControlException {
			stats.step4().adjustNumCompleted(1);

			setStatsPeriodically(); // only set after the stats properly set
		}

		public void check() throws ControlException {
			control.check();
		}

		/**
		 * Adds a batch of progress at once instead of single increments.
		 */
		public void adjustNumCompleted(long num) {
			stats.step4().adjustNumCompleted(num);

			setStatsPeriodically(); // only set after the stats properly set
		}
	}

	/**
	 * Callbacks from the job to whoever owns the archive: stats, readiness, corruption, space and
	 * retry notices.
	 */
	public interface IArchiveMaintenceResource {
		public boolean isBackupTarget();

		public ManifestManager getManifestManager();

		public byte[] getPrivateKey();

		public ArchiveMaintenanceStats getArchiveMaintenanceStats();

		public void setArchiveMaintenanceStats(ArchiveMaintenanceStats stats);

		public void validationNeeded();

		public void corruptionDetected(long tz, int numBadFiles, long numBadBlocks);

		public long getEstimatedFreeSpace();

		public boolean setOutOfSpace(OutOfSpaceStats outOfSpace);

		public void addForRetry(SecureBackupFile backupFile);

		public void backupReady();

		public void backupNotReady();
	}
}
