/*
 * Sets up one backup manager whose single identity is both target and source with the same guid,
 * and joins the two sides through a direct in-process session. It feeds the target's queue by hand
 * as a scan would, and keeps restarting the backup until nothing remains. It then asks the target
 * for archive maintenance and waits until the source's timestamp shows a run after the request.
 * Both restores go into fresh folders, and each result is checked with assertRestored. Every wait
 * uses waitFor, so a stalled step fails with its own name.
 */
package com.renrilin.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renrilin.auth.ILicense;
import com.renrilin.backup.handler.BackupHandlerFactory;
import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceManager;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.SecureRestoreJob;
import com.renrilin.backup.save.BackupQueue;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.direct.DirectMessageProvider;
import com.renrilin.os.VolumeWatcher;
import com.renrilin.os.file.FileStat;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Random;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Backs a few files up to this computer's own archive (a BackupTarget and its BackupSource joined by
 * a direct session, as for a local destination), runs the archive's maintenance as the destination's
 * Compact asks for it, then restores them twice, with a local restore from the archive and with a
 * restore the target asks the archive side to send, and compares the bytes and the counts.
 */
public class BackupRestoreTest {
	/**
	 * The single guid used for the identity, the source and the target, and as owner in the source
	 * properties.
	 */
	private static final long GUID = 4242L;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private TestManager mgr;

	/** This computer, backing up to itself. */
	private static class Self implements IBackupIdentity {
		private String manifestPath;
		private long resumeTime;
		/**
		 * These fields start as a null manifest path, a resume time of 0 and 5 versions. The
		 * manager changes them only through the setters.
		 */
		private int numVersions = 5;

		public long getGuid() {
			return GUID;
		}

		public String getFullAddress() {
			return "localhost:0";
		}

		public boolean isHosted() {
			return false;
		}

		public boolean isTarget() {
			return true;
		}

		public boolean isSource() {
			return true;
		}

		public int getNumVersions() {
			return numVersions;
		}

		public void setNumVersions(int n) {
			numVersions = n;
		}

		public long getResumeTime() {
			return resumeTime;
		}

		public void setResumeTime(long t) {
			resumeTime = t;
		}

		public String getManifestPath() {
			return manifestPath;
		}

		public void setManifestPath(String manifestPath) {
			this.manifestPath = manifestPath;
		}

		/** No limit. */
		public long getAllotted() {
			return -1L;
		}

		public boolean isAllottedForAllRelated() {
			return false;
		}

		public void setAllotted(long allotted, boolean allottedForAllRelated) {
		}

		public Long getParentGuid() {
			return null;
		}

		public boolean isChild() {
			return false;
		}

		public int getUserId() {
			// Returns 7, which matches the user id that both RestoreJobs are created with.
			return 7;
		}
	}

	private static class TestManager extends BackupManager {
		TestManager(BackupManagerContext ctx) {
			super(ctx);
		}

		@Override
		public long getNextBackupTimestamp() {
			// Always one hour past the moment of the call, so the scheduled time never arrives
			// while the test runs the backup itself through startBackup.
			return System.currentTimeMillis() + 3600000L;
		}

		/**
		 * Builds properties for whatever guid is asked for, with the same fixed owner guid each
		 * time.
		 */
		@Override
		public BackupSourceIdentityProperties getBackupSourceIdentityProperties(long guid) {
			// the archive keeps the (text) data key of the identity in its properties
			return new BackupSourceIdentityProperties("me@localhost", "org", 1, 0, null, GUID, guid,
					"data-key-4242".getBytes(), false);
		}
	}

	/**
	 * Grants every permission asked for.
	 */
	private static final ILicense LICENSE = new ILicense() {
		public boolean isAuthorized(String permission) {
			return true;
		}

		public String getName() {
			return "test";
		}

		public String getKey() {
			return "test";
		}

		public String getReferenceId() {
			return "test";
		}
	};

	@After
	public void tearDown() {
		// mgr is null when a test fails before the manager is created. Otherwise it is stopped
		// before it is torn down.
		if (mgr != null) {
			mgr.stop();
			mgr.tearDown();
		}
	}

	/**
	 * Calls done every 50 ms until it returns true, and throws an AssertionError naming what was
	 * awaited once millis have passed. Exceptions thrown by done propagate unchanged.
	 */
	private static void waitFor(String what, long millis, java.util.concurrent.Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	@Test
	public void savesFilesIntoTheArchiveAndRestoresTheirBytes() throws Exception {
		backUpAndRestore("src");
	}

	@Test
	public void aFolderWithADollarInItsNameIsRestoredToAnotherPlace() throws Exception {
		// The dollar sign must survive both the backup and the restore, because the restored
		// folder is looked up under the same name.
		backUpAndRestore("src$1");
	}

	private void backUpAndRestore(String folderName) throws Exception {
		File src = tmp.newFolder(folderName);
		// A 3 MiB random file, seeded with 7 so every run has the same bytes. The restored copy is
		// compared with this same array.
		byte[] big = new byte[3 * 1024 * 1024];
		new Random(7).nextBytes(big);
		Files.write(new File(src, "big.bin").toPath(), big);
		Files.write(new File(src, "small.txt").toPath(), "hello archive".getBytes("UTF-8"));
		Files.write(new File(src, "empty").toPath(), new byte[0]);
		File sub = new File(src, "sub");
		sub.mkdir();
		Files.write(new File(sub, "deep.txt").toPath(), "deep".getBytes("UTF-8"));
		// backed up, then taken out of the selection: maintenance removes it
		File gone = new File(src, "gone.txt");
		Files.write(gone.toPath(), "gone".getBytes("UTF-8"));

		BackupConfig config = new BackupConfig();
		config.cachePath.setValue(tmp.newFolder("cache").getPath());
		config.manifestPath.setValue(tmp.newFolder("manifest").getPath());
		// Only one backup worker and one replace worker, with both throttle rates at 100.
		config.numBackupWorkers.setValue(1);
		config.numReplaceWorkers.setValue(1);
		config.activeThrottleRate.setValue(100);
		config.idleThrottleRate.setValue(100);
		config.backupPaths.pathSet.addPath(new Path(src));
		// src is selected but gone.txt inside it is excluded, although the scan below still queues
		// it.
		config.backupPaths.pathSet.removePath(new Path(gone));
		BackupHandlerFactory.initialize(null);

		// The same generated key serves as both key arguments of setUp and, later, as the key of
		// the local restore.
		byte[] dataKey = new byte[56];
		new Random(1).nextBytes(dataKey);
		Self self = new Self();
		mgr = new TestManager(new BackupManagerContext(new DirectMessageProvider(), self, config,
				new ArchiveMaintenanceManager(), new VolumeWatcher()));
		// the sources part of the set up; targets are made below
		((TargetBackupManager) mgr).setUp(LICENSE, Collections.<IBackupIdentity> singletonList(self),
				new com.renrilin.backup.event.IBackupListener() {
				}, dataKey, dataKey);
		mgr.start();
		// Source and target come from the same identity, so both are keyed by GUID on each side.
		final BackupSource source = mgr.getBackupSource(GUID, GUID);
		final BackupTarget target = mgr.createBackupTarget(self);
		assertTrue(target.isUsingForBackup());

		// join them in this process, as the service does for a local destination
		DirectMessageProvider direct = new DirectMessageProvider();
		// On the local end the source is connected and authorized once the session is ready. On
		// the remote end the target is connected when the session is created and authorized when
		// it is ready. Either side disconnects when its session ends.
		direct.openLocalSession(new ISessionListener() {
			public void sessionCreated(Session session) {
			}

			public void sessionReady(Session session) {
				mgr.connectSource(GUID, GUID, session);
				mgr.authorizeSource(GUID, GUID);
			}

			public void sessionEnded(Session session) {
				source.disconnect(session);
			}
		});
		direct.openRemoteSession(new ISessionListener() {
			public void sessionCreated(Session session) {
				mgr.connectTarget(GUID, GUID, session);
			}

			public void sessionReady(Session session) {
				mgr.authorizeTarget(GUID, GUID);
			}

			public void sessionEnded(Session session) {
				target.disconnect(session);
			}
		});
		waitFor("target ready", 10000, () -> target.isBackupReady());

		// the files found by a scan
		BackupQueue queue = target.getBackupQueue();
		// Seven entries go through scanStarted, addFile and scanDone in that order, with the
		// totals passed to scanDone. The last argument of addFile is true only for src.
		queue.scanStarted();
		int numFiles = 0;
		long numBytes = 0;
		for (File f : new File[] { src, new File(src, "big.bin"), new File(src, "small.txt"), new File(src, "empty"),
				sub, new File(sub, "deep.txt"), gone }) {
			FileStat stat = FileStat.getFileStat(f);
			queue.addFile(new BackupFile(FileId.getFileId(f), FileId.getParentFileId(f), stat), stat, f == src);
			numFiles++;
			numBytes += f.length();
		}
		queue.scanDone(numFiles, numBytes);

		// as the backup selector does: (re)start the backup until nothing is left to do
		waitFor("backup done", 30000, () -> {
			// The wait ends only when no files remain and the target has stopped backing up. Until
			// then a backup is started whenever the target is neither selected for backup nor
			// validating.
			if (target.getStats().getNumRemainingFilesToBackup() == 0) {
				return !target.isBackingUp();
			}
			if (!target.isSelectedForBackup() && !target.isValidating()) {
				target.startBackup();
			}
			return false;
		});
		// At least seven entries are expected, one for each item queued above.
		assertTrue("archive has the files: " + source.getStats(), source.getManifestMgr().initStats()
				.getNumFilesBackedUp() >= 7);

		// the destination's Compact: the archive side keeps every selected file
		long asked = System.currentTimeMillis();
		target.maintainArchive(false);
		waitFor("maintenance done", 30000, () -> source.getManifestMgr().getProperties()
				.getLastMaintenanceTimestamp() >= asked && !source.isArchiveBeingMaintained());

		// restore everything under src into another folder
		File restoreTo = tmp.newFolder("restore");
		// Both restores use the user id from Self and GUID for both guids, with src as the single
		// path group.
		RestoreJob job = new RestoreJob(7, GUID, GUID);
		PathSet paths = new PathSet();
		paths.addPath(src);
		job.addRestoreGroup(paths, 0L);
		job.setRestorePath(restoreTo.getPath());
		source.startLocalRestore(new SecureRestoreJob(job), dataKey);
		// getRestoreJob can still be null just after the start, so it is checked before
		// isCompleted is called.
		waitFor("restore done", 30000, () -> source.getRestoreJob() != null && source.getRestoreJob().isCompleted());

		// The restore recreates src under its own folder name inside the restore folder, so the
		// check looks one level down.
		assertRestored(new File(restoreTo, folderName), big);

		// and through the target: the archive side sends the blocks over the session
		File remoteTo = tmp.newFolder("remote");
		final RestoreJob remoteJob = new RestoreJob(7, GUID, GUID);
		remoteJob.addRestoreGroup(paths, 0L);
		remoteJob.setRestorePath(remoteTo.getPath());
		// The job must be set on the target before startRestore, which then pulls the blocks from
		// the source over the session.
		target.setRestoreJob(remoteJob);
		target.startRestore();
		waitFor("remote restore done", 30000, () -> remoteJob.isCompleted());
		assertRestored(new File(remoteTo, folderName), big);
		// every folder and file restored is counted, the empty file too
		assertEquals(6, remoteJob.getNumFilesRestored());
	}

	private static void assertRestored(File out, byte[] big) throws Exception {
		assertArrayEquals(big, Files.readAllBytes(new File(out, "big.bin").toPath()));
		assertEquals("hello archive", new String(Files.readAllBytes(new File(out, "small.txt").toPath()), "UTF-8"));
		assertEquals(0L, new File(out, "empty").length());
		assertEquals("deep", new String(Files.readAllBytes(new File(out, "sub/deep.txt").toPath()), "UTF-8"));
		Collection<String> names = new ArrayList<String>();
		Collections.addAll(names, out.list());
		// Four names are expected: big.bin, small.txt, empty and sub. Any fifth entry, such as
		// gone.txt, fails the check. Excluded from the selection and removed by maintenance,
		// gone.txt must not come back.
		assertEquals(4, names.size());
	}
}
