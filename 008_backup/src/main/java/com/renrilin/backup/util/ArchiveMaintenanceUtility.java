/*
 * Runs one archive maintenance pass over a single computer's archive directory from the command
 * line. main reads the directory and a backup-target flag, then maintainArchive builds a
 * ManifestManager for the directory and, once it initializes, hands an ArchiveMaintenanceJob a
 * Resource wrapper around that manager together with a Control whose check is empty. Reduction is
 * enabled only when the manager supplies both a remote path set and a retention policy, and block
 * verification and checksumming are switched off before the job runs. Every failure is logged
 * instead of rethrown, so the caller never sees an exception.
 */
package com.renrilin.backup.util;

import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.ManifestConfiguration;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceJob;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.io.path.SecurePathSet;
import com.renrilin.logging.Format42;
import com.renrilin.utils.Stopwatch;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class ArchiveMaintenanceUtility {
	private static final Logger log = Logger.getLogger(ArchiveMaintenanceUtility.class.getName());

	public ArchiveMaintenanceUtility() {
	}

	public void maintainArchive(File computerDir, boolean isBackupTarget) {
		if (!computerDir.isDirectory()) {
			log.warning("Not a directory! " + computerDir);
			return;
		}
		Stopwatch st = new Stopwatch();
		log.info("Starting archive maintenance for " + computerDir);
		// The name must be eight or more digits because it is parsed as the guid below: "12345678"
		// passes, while "1234567" or "abc" ends the method here. A digit string too long for a
		// long still matches, and then Long.valueOf throws inside the try and the catch logs it.
		if (!Pattern.matches("\\d{8,}", computerDir.getName())) {
			log.log(Level.INFO, "This is not a computer archive dir: " + computerDir.getAbsolutePath());
			return;
		}

		try {
			long guid = Long.valueOf(computerDir.getName()).longValue();

			ManifestManager mgr = ManifestManager.getInstance(new ManifestConfiguration(ManifestManager.class, computerDir
					.getAbsolutePath(), guid, 42L, isBackupTarget, false, ".", 4242538496L));
			// The job is built and run only when initialize returns true; otherwise the manager is
			// logged and nothing else happens.
			boolean initialized = mgr.initialize();

			if (initialized) {
				Resource resource = new Resource(mgr);
				// The check method throws no ControlException, so nothing on this side can
				// interrupt the job through this control.
				Control c = new Control() {
					
					@Override
					public void check() throws ControlException {
					}
				};
				ArchiveMaintenanceJob job = new ArchiveMaintenanceJob(resource, c);
				SecurePathSet pathSet = mgr.getRemoteBackupPaths();
				RetentionPolicy retentionPolicy = mgr.getRemoteRetentionPolicy();
				// When either value is null the job still runs, only without enableReduce.
				if ((pathSet == null) || (retentionPolicy == null)) {
					log.warning("Can't reduce! Missing path set or retention policy! - retentionPolicy=" + retentionPolicy
							+ ", pathSet=" + pathSet);
				} else
					job.enableReduce(retentionPolicy, pathSet);
				job.setVerifyBlocks(false);
				job.setChecksumBlocks(false);

				BackupArchiveProperties props = mgr.getProperties();
				// Unless a reduce is already in progress, the reduce state is set to QUEUED and
				// stored before runJob is called.
				if (!props.isReducing()) {
					log.info("Setting ReduceState to QUEUED");
					props.setReduceState(BackupArchiveProperties.ReduceState.QUEUED).store();
				}

				boolean completed = true;
				completed = job.runJob();
				log.info("DONE with archive maintenance for " + computerDir + ", time(ms)=" + st.stop() + ", completed=" + completed);
				// The manifest is opened and closed straight away after the job, and nothing is
				// read from it here.
				Manifest manifest = mgr.openManifest();
				mgr.closeManifest(manifest);
			} else {
				log.warning("FAILED TO INITIALIZE! - mgr=" + mgr);
			}
		} catch (Throwable e) {
			log.log(Level.WARNING, "Exception for computerDir=" + computerDir + ", " + e, e);
		}
	}

	public static void main(String[] args) {
		if (args.length != 2) {
			System.out.println("Usage: java " + ArchiveMaintenanceUtility.class.getName()
					+ " <archiveDir> <isBackupTarget true|false>");
			System.exit(0);
		}
		Format42.start(Level.FINE);
		File dir = new File(args[0]);
		boolean isBackupTarget = Boolean.valueOf(args[1]).booleanValue();

		new ArchiveMaintenanceUtility().maintainArchive(dir, isBackupTarget);
	}

	/**
	 * Job callbacks backed only by the manager: most of them write to the log, return a fixed
	 * value or do nothing.
	 */
	private static class Resource implements ArchiveMaintenanceJob.IArchiveMaintenceResource {
		private final ManifestManager manifestManager;

		public Resource(ManifestManager manifestManager) {
			this.manifestManager = manifestManager;
		}

		public void corruptionDetected(long timestamp, int numFilesRemoved, long numBadBlocks) {
			log.warning("Corruption Detected! numFilesRemoved=" + numFilesRemoved + ", numBadBlocks=" + numBadBlocks
					+ ", " + this.manifestManager);
		}

		public ManifestManager getManifestManager() {
			return this.manifestManager;
		}

		/**
		 * The job is given no private key; this always returns null.
		 */
		public byte[] getPrivateKey() {
			return null;
		}

		public boolean isBackupTarget() {
			return this.manifestManager.isBackupTarget();
		}

		/**
		 * No stored stats are supplied; the setter below only logs what it receives.
		 */
		public ArchiveMaintenanceStats getArchiveMaintenanceStats() {
			return null;
		}

		public void setArchiveMaintenanceStats(ArchiveMaintenanceStats state) {
			log.info("ArchiveMaintenanceState: state=" + state + ", " + this.manifestManager);
		}

		public void validationNeeded() {
			log.warning("Validation Needed! " + this.manifestManager);
		}

		public long getEstimatedFreeSpace() {
			// Long.MAX_VALUE, so the reported free space is never small.
			return 9223372036854775807L;
		}

		/**
		 * Always returns true, and the stats are not recorded.
		 */
		public boolean setOutOfSpace(OutOfSpaceStats stats) {
			return true;
		}

		public void addForRetry(SecureBackupFile secureBackupFile) {
		}

		public void backupReady() {
		}

		public void backupNotReady() {
		}

		public String toString() {
			StringBuilder buffer = new StringBuilder();
			buffer.append("Resource[");
			buffer.append(this.manifestManager);
			buffer.append("]");
			return buffer.toString();
		}
	}
}
