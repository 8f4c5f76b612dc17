/*
 * Decides whether archive maintenance should run for a backup source and, if so, builds the
 * ArchiveMaintenanceJob. shouldRun passes a series of gates: an hourly throttle, usage and
 * availability checks, and a manifest-version check. Quiet skips return null, an old manifest
 * throws ArchiveMaintenanceRejectedException, and having nothing to do throws
 * ArchiveMaintenanceSkippedException. The reduce decision depends on whether the source is the
 * client or the server side and on the stored reduce state, which this code may write back to the
 * archive properties. Several skip paths record a timestamp on the source, so later calls within
 * an hour return at once.
 */
package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupSource;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.io.Control;
import com.renrilin.io.path.SecurePathSet;
import com.renrilin.utils.MathUtils;

import java.io.IOException;
import java.util.Date;
import java.util.logging.Logger;

public class ArchiveMaintenaceRunRules {

	private static final Logger log = Logger.getLogger(ArchiveMaintenaceRunRules.class.getName());

	/**
	 * 3,600,000 ms, compared against the timestamp that the skip paths store on the source.
	 */
	private static final long SHOULD_RUN_DELAY = 60 * 60 * 1000; // 60 minutes

	public static ArchiveMaintenanceJob shouldRun(BackupSource source, boolean demanded, Control control)
			throws ArchiveMaintenanceRejectedException, ArchiveMaintenanceSkippedException, IOException {
		ManifestManager mgr = source.getManifestMgr();

		// Check: Does enough time pass since shouldRun() last ran?
		if (System.currentTimeMillis() - source.getLastShouldRunMaintenanceTimestamp() < SHOULD_RUN_DELAY) {
			log.finer("shouldRun(): Recently asked...skipping - lastshouldRunTimestamp="
					+ date(source.getLastShouldRunMaintenanceTimestamp()) + ", " + source);
			return null;
		}

		// Check: Using for backup?
		if (!source.isUsingForBackup()) {
			// The not-using and in-use exits store no timestamp, so the next call evaluates the
			// source again at once.
			log.info("shouldRun(): Not using for backup...skipping - " + source);
			return null;
		}

		// Check: Number 1, in use?
		if (source.isInUse()) {
			log.info("shouldRun(): IN USE...skipping - " + source);
			return null;
		}

		// Check: Manifest available?
		if (!mgr.isAvailableAndExists()) {
			log.info("shouldRun(): Manifest is not available...skipping with delay - " + source);
			// Storing the time here engages the one-hour throttle before the manifest is checked
			// again.
			source.setLastShouldRunMaintenanceTimestamp(System.currentTimeMillis());
			return null;
		}

		// Check: Number 1, is being moved?
		if (source.getBackupManager().isBeingMoved(source)) {
			log.info("shouldRun(): Manifest is being moved...skipping with delay - " + source);
			source.setLastShouldRunMaintenanceTimestamp(System.currentTimeMillis());
			return null;
		}

		// Manifest properties
		BackupArchiveProperties props = mgr.getProperties();

		// Check: Version 4 archive/manifest?
		if (props.getManifestVersion() < 4) {
			// Versions below 4 are refused by an exception rather than null, so callers can tell a
			// rejection from a skip.
			log.warning("shouldRun(): Manifest is NOT version 4...rejecting - " + source);
			throw new ArchiveMaintenanceRejectedException();
		}

		// does demand matter? 
		if (demanded) {
			log.info("shouldRun(): YES, requested was TRUE " + source);
		}

		// Load stuff to make first decisions
		long interval = source.getBackupManager().getConfig().maintenanceInterval.getValue();
		long lastMaintenanceTimestamp = props.getLastMaintenanceTimestamp();
		boolean intervalReached = hasIntervalBeenReached("MAINT", interval, lastMaintenanceTimestamp, source);
		boolean reduceEnabled = source.getBackupManager().getConfig().reduceEnabled.getValue();
		// A backup-target source is handled as the client side below; any other source is handled
		// as the server side.
		boolean isClient = source.isBackupTarget();

		boolean shouldReduce = false;
		BackupArchiveProperties.ReduceState reduceState = props.getReduceState();

		if (isClient) {
			// CLIENT...we only can work on reduce steps 3, 4.
			if (reduceState == BackupArchiveProperties.ReduceState.STEP_3_COMPACT_FILES
					|| reduceState == BackupArchiveProperties.ReduceState.STEP_4_COMPACT_BLOCKS) {
				log.info("shouldRun(): CLIENT, continuing REDUCE. reduceState=" + reduceState + ", " + source);
				shouldReduce = true;
			}
		} else {
			// SERVER...ask if anything is todo
			if (reduceState != BackupArchiveProperties.ReduceState.OFF) {
				// reduce is already in progress. Check for current phase requirements and continue.
				if (reduceState == BackupArchiveProperties.ReduceState.STEP_4_COMPACT_BLOCKS) {
					// Check that we have enough disk space to allow legacy migration to occur locally.
					if (source.getStats().isOutOfSpace()) {
						// Only step 4 needs local space; other in-progress steps continue without
						// this check.
						log.info("shouldRun(): Insufficient space for legacy migration...skipping with delay - " + source);
						source.setLastShouldRunMaintenanceTimestamp(System.currentTimeMillis());
						return null;
					}
				}
				log.info("shouldRun(): SERVER, continuing REDUCE. reduceState=" + reduceState + ", " + source);
				shouldReduce = true;
			} else if (intervalReached || demanded) {
				// reduce not in progress. Make a decision to start if interval reached.
				if (reduceEnabled) {
					log.info("shouldRun(): SERVER, Maint interval reached. Setting reduce state to QUEUED. " + source);
					// The QUEUED state is stored before any job exists, so a later call sees a
					// non-OFF state and continues the reduce.
					props.setReduceState(BackupArchiveProperties.ReduceState.QUEUED).store();
					reduceState = props.getReduceState();
					shouldReduce = true;
				} else {
					log.info("shouldRun(): Reduction is disabled! " + source);
				}
			}
		}

		// A client whose interval is reached but whose reduce state is OFF still gets a job, just
		// without reduce. Only all three flags being false leads here.
		if (!demanded && !intervalReached && !shouldReduce) {
			log.fine("shouldRun(): Nothing todo...skipping with delay - " + source);
			source.setLastShouldRunMaintenanceTimestamp(System.currentTimeMillis());
			throw new ArchiveMaintenanceSkippedException(lastMaintenanceTimestamp);
		}

		log.info("shouldRun(): Creating AMJ, requested=" + demanded + ", intervalReached=" + intervalReached + ", shouldReduce="
				+ shouldReduce + ", reduceState=" + reduceState + ", " + source);

		ArchiveMaintenanceResource resource = new ArchiveMaintenanceResource(source);
		ArchiveMaintenanceJob job = new ArchiveMaintenanceJob(resource, control);
		if (shouldReduce) {
			// The remote retention policy takes precedence; the manager's policy for the source is
			// the fallback when none is stored.
			RetentionPolicy policy = mgr.getRemoteRetentionPolicy();
			if (policy == null) {
				policy = source.getBackupManager().getRetentionPolicy(source);
			}
			SecurePathSet pathSet = mgr.getRemoteBackupPaths();
			if (reduceEnabled) {
				job.enableReduce(policy, pathSet);
			} else {
				// Reached when a reduce was already in progress, on either side, while the setting
				// is now off. The stored state is reset to OFF and the job runs without reduce.
				props.setReduceState(BackupArchiveProperties.ReduceState.OFF).store();
				log.info("shouldRun(): Reduction is disabled! Setting to OFF. " + source);
			}

			// Check: Number 3, is verifyBlocks enabled?
			boolean verifyBlocks = source.getBackupManager().getConfig().verifyBlocksEnabled.getValue();
			if (!verifyBlocks) {
				log.info("shouldRun(): Block verification is disabled! " + source);
			}
			job.setVerifyBlocks(verifyBlocks);

			// Check: Number 4, is checksumBlocks enabled?
			boolean checksumBlocks = source.getBackupManager().getConfig().checksumBlocksEnabled.getValue();
			if (!checksumBlocks) {
				log.info("shouldRun(): Block checksum (MD5) is disabled! " + source);
			}
			job.setChecksumBlocks(checksumBlocks);

			// Check: Number 1, is scrapPercentAllowed set?
			double scrapPercentAllowed;
			// Do not use scrap if maint is request from a user
			if (demanded) {
				// User-requested runs allow no scrap; otherwise the configured whole-number
				// percent is turned into a ratio against 100.
				scrapPercentAllowed = 0.0f;
			} else {
				int scrapPercentAsInt = source.getBackupManager().getConfig().scrapPercentAllowed.getValue();
				scrapPercentAllowed = MathUtils.getRatio(scrapPercentAsInt, 100.0);
			}
			job.setScrapPercentAllowed(scrapPercentAllowed);
		}

		return job;
	}

	private static boolean hasIntervalBeenReached(String type, long interval, long lastTime, BackupEntity backupEntity) {
		// never less than 24 hours
		if (interval < 86400000L) {
			interval = 86400000L;
		}
		long now = System.currentTimeMillis();
		// The comparison is strict, so exactly one interval elapsed still returns false.
		if (now - lastTime > interval) {
			log.info("shouldRun(): YES, " + type + " beyond interval - now=" + date(now) + ", lastTime=" + date(lastTime)
					+ ", interval=" + interval + ", " + backupEntity);
			return true;
		}
		return false;
	}

	private static String date(long ts) {
		// Formats with Date.toString, which uses the JVM's default time zone; the result is used
		// only in log messages.
		return new Date(ts).toString();
	}

	public static class ArchiveMaintenanceRejectedException extends Exception {
		private static final long serialVersionUID = 5086101332561955744L;
	}

	public static class ArchiveMaintenanceSkippedException extends Exception {
		private static final long serialVersionUID = 5145256691433424688L;

		private final long lastMaintenanceTimestamp;

		public ArchiveMaintenanceSkippedException(long lastMaintenanceTimestamp) {
			// Carries the archive's last maintenance time, so the caller receives it along with
			// the skip.
			this.lastMaintenanceTimestamp = lastMaintenanceTimestamp;
		}

		/**
		 * @return Returns lastMaintenanceTimestamp.
		 */
		public long getLastMaintenanceTimestamp() {
			return lastMaintenanceTimestamp;
		}

	}

}
