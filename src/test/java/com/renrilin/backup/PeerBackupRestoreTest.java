/*
 * Runs two backup engines in one JVM, each joined to its own peer on loopback, and drives a whole
 * backup and restore between them. Each Computer builds a TestManager with its own folder, data
 * key and identities, then starts a peer on a free port and queues the JoinEvents it receives. The
 * test connects the peers, hands each manager the session from its join and authorizes both ends.
 * It then fills the source's BackupQueue as a scan would, polls with waitFor until nothing is left
 * to back up, checks the target's archive, and restores the folder through a RestoreJob to compare
 * the bytes. tearDown closes the peers and managers before stopping the shared PeerFactory, which
 * the test started.
 */
package com.renrilin.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.renrilin.auth.ILicense;
import com.renrilin.backup.event.IBackupListener;
import com.renrilin.backup.handler.BackupHandlerFactory;
import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceManager;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.save.BackupQueue;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.PathSet;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.direct.DirectMessageProvider;
import com.renrilin.os.VolumeWatcher;
import com.renrilin.os.file.FileStat;
import com.renrilin.peer.IPeerAgent;
import com.renrilin.peer.Peer;
import com.renrilin.peer.PeerEventAdapter;
import com.renrilin.peer.PeerFactory;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.event.JoinEvent;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Two computers' backup engines in one JVM, each on its own peer (loopback, free ports, the peer
 * network's encrypted sessions): the source connects its target over the peer session as the
 * service's BackupController does, sends a few files into the target's archive, then restores them
 * from the target and gets their bytes back.
 * <p>
 * In the service both ends first check the licence (BackupController.isSourceBackupAllowed and
 * connectSource), and the engine checks it again before a backup; the authority stand-in's licence
 * grants nothing, so this engine-level test passes a licence of its own to setUp, as
 * BackupRestoreTest does.
 */
public class PeerBackupRestoreTest {
	/**
	 * Guids of the two computers; each Computer's folder is named after its guid, and the target
	 * holds its archive of the source under its own folder, then manifest, then the source guid,
	 * as the test checks after the backup.
	 */
	private static final long SOURCE = 4301L;
	private static final long TARGET = 4302L;
	private static final String LOOPBACK = "127.0.0.1";

	/**
	 * Answers true for only the two permissions compared here, the peer source one and the target
	 * one, and false for any other; both managers are set up with it.
	 */
	private static final ILicense LICENSE = new ILicense() {
		public boolean isAuthorized(String permission) {
			return "admin.backup.source.peer".equals(permission) || "admin.backup.target".equals(permission);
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

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Computer source;
	private Computer target;

	/**
	 * Also runs when the test fails part way, so either Computer may still be null. Each peer is
	 * closed before its manager is stopped and torn down, and the shared PeerFactory is stopped
	 * last, once every peer it created here is closed.
	 */
	@After
	public void tearDown() {
		for (Computer c : new Computer[] { source, target }) {
			if (c != null) {
				c.peer.close();
				c.mgr.stop();
				c.mgr.tearDown();
			}
		}
		PeerFactory.getInstance().stop();
	}

	@Test
	public void sendsFilesToTheOtherComputerAndRestoresThemFromIt() throws Exception {
		// The PeerFactory singleton is started here, before either Computer calls create on it,
		// and stopped in tearDown; BackupHandlerFactory is initialized before any manager starts.
		PeerFactory.getInstance().start();
		BackupHandlerFactory.initialize(null);
		source = new Computer(SOURCE, new Identity(SOURCE));
		// The target's manager is set up knowing the source's identity as well as its own; in each
		// Computer, sources[0] becomes the context's own identity and the whole list goes to
		// setUp.
		target = new Computer(TARGET, new Identity(TARGET), new Identity(SOURCE));
		// The source creates its BackupTarget for TARGET before the peers connect; its queue,
		// state and restore job are what the rest of the test drives.
		final BackupTarget backupTarget = source.mgr.createBackupTarget(new Identity(TARGET));

		// connect: the peers join, then each side takes the session for its end of the backup
		source.peer.getPeerList().connectPeer(new PeerLocation(TARGET, LOOPBACK, target.peer.getLocation().getPort()));
		// Only the source dials, yet both sides wait for a JoinEvent, each taking the session to
		// the other peer from it.
		Session atSource = source.joined();
		Session atTarget = target.joined();
		// Both connect calls must return true, and the authorize calls come after them, target
		// side first. Only then is the target's BackupSource looked up and backupTarget polled
		// until it reports ready.
		assertTrue(source.mgr.connectTarget(SOURCE, TARGET, atSource));
		assertTrue(target.mgr.connectSource(SOURCE, TARGET, atTarget));
		target.mgr.authorizeSource(SOURCE, TARGET);
		source.mgr.authorizeTarget(SOURCE, TARGET);
		final BackupSource archive = target.mgr.getBackupSource(SOURCE, TARGET);
		assertNotNull(archive);
		waitFor("target ready", () -> backupTarget.isBackupReady());

		// send: a few files, as a scan finds them
		File src = tmp.newFolder("src");
		// 200 KiB of bytes from a Random seeded with 3, so the content is the same every run and
		// hardly compressible, next to a short UTF-8 text file.
		byte[] big = new byte[200 * 1024];
		new Random(3).nextBytes(big);
		Files.write(new File(src, "big.bin").toPath(), big);
		Files.write(new File(src, "note.txt").toPath(), "over the peer network".getBytes("UTF-8"));
		BackupQueue queue = backupTarget.getBackupQueue();
		// Mimics a scan: scanStarted, then one addFile per entry with the folder first and the
		// last argument true only for the folder, then scanDone with the entry count, 3, and the
		// summed File.length values, the folder's included.
		queue.scanStarted();
		long bytes = 0;
		File[] files = { src, new File(src, "big.bin"), new File(src, "note.txt") };
		for (File f : files) {
			FileStat stat = FileStat.getFileStat(f);
			queue.addFile(new BackupFile(FileId.getFileId(f), FileId.getParentFileId(f), stat), stat, f == src);
			bytes += f.length();
		}
		queue.scanDone(files.length, bytes);
		// Each poll either finishes, once no files remain and no backup is running, or asks for a
		// backup with startBackup while one is neither selected nor validating. TestManager always
		// puts the next backup an hour away, so the test does not wait for a scheduled one.
		waitFor("backup done", () -> {
			if (backupTarget.getStats().getNumRemainingFilesToBackup() == 0) {
				return !backupTarget.isBackingUp();
			}
			if (!backupTarget.isSelectedForBackup() && !backupTarget.isValidating()) {
				backupTarget.startBackup();
			}
			return false;
		});
		// the target's archive holds them
		assertTrue("archive: " + archive.getStats(), archive.getManifestMgr().initStats().getNumFilesBackedUp() >= 2);
		assertTrue(new File(tmp.getRoot(), TARGET + "/manifest/" + SOURCE).isDirectory());

		// restore: the target sends the blocks back over the session
		File restoreTo = tmp.newFolder("restore");
		// Restore id 9 for the source's archive on the target, with one group for the src folder
		// at timestamp 0; the files are expected under restoreTo/src, so the folder keeps its own
		// name below the restore path.
		final RestoreJob job = new RestoreJob(9, SOURCE, TARGET);
		PathSet paths = new PathSet();
		paths.addPath(src);
		job.addRestoreGroup(paths, 0L);
		job.setRestorePath(restoreTo.getPath());
		backupTarget.setRestoreJob(job);
		backupTarget.startRestore();
		// job.isCompleted is the only finish signal polled; the comparisons then check both files
		// byte for byte.
		waitFor("restore done", () -> job.isCompleted());
		File out = new File(restoreTo, "src");
		assertArrayEquals(big, Files.readAllBytes(new File(out, "big.bin").toPath()));
		assertEquals("over the peer network", new String(Files.readAllBytes(new File(out, "note.txt").toPath()), "UTF-8"));
	}

	/**
	 * Polls done every 50 ms and fails with the given name once 30 s have passed. done is called
	 * before the deadline check, so a condition already true returns at once, and each call may
	 * also act, as the backup poll does.
	 */
	private static void waitFor(String what, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!done.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/**
	 * One computer: its backup engine (archives of its sources, copies of its targets' manifests)
	 * and its peer.
	 */
	private class Computer extends PeerEventAdapter implements IPeerAgent {
		final TestManager mgr;
		final Peer peer;
		/**
		 * Filled by handleEvent and drained by joined, which blocks up to 10 s for the next event;
		 * each join is consumed once.
		 */
		final BlockingQueue<JoinEvent> joins = new LinkedBlockingQueue<JoinEvent>();

		/**
		 * Builds the engine before the peer: a folder named after the guid holds cache and
		 * manifest, with one backup and one replace worker and both throttle rates at 100. The
		 * 56-byte data key comes from a Random seeded with the guid, so the two computers' keys
		 * differ but repeat between runs; the same key is passed twice to setUp.
		 */
		Computer(long guid, IBackupIdentity... sources) throws Exception {
			File dir = tmp.newFolder("" + guid);
			BackupConfig config = new BackupConfig();
			config.cachePath.setValue(new File(dir, "cache").getPath());
			config.manifestPath.setValue(new File(dir, "manifest").getPath());
			config.numBackupWorkers.setValue(1);
			config.numReplaceWorkers.setValue(1);
			config.activeThrottleRate.setValue(100);
			config.idleThrottleRate.setValue(100);
			byte[] dataKey = new byte[56];
			new Random(guid).nextBytes(dataKey);
			mgr = new TestManager(new BackupManagerContext(new DirectMessageProvider(), sources[0], config,
					new ArchiveMaintenanceManager(), new VolumeWatcher()));
			mgr.setUp(LICENSE, Arrays.asList(sources), new IBackupListener() {
			}, dataKey, dataKey);
			mgr.start();
			// The Computer registers for JoinEvents and as an agent before listen is called, so
			// joins arriving after listen reach it.
			peer = PeerFactory.getInstance().create(guid);
			peer.addListener(this, JoinEvent.class);
			peer.addAgent(this);
			// A free loopback port is found by binding port 0, reading the port and closing the
			// socket, then handing that port to the peer.
			ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName(LOOPBACK));
			int port = s.getLocalPort();
			s.close();
			peer.listen(LOOPBACK, port);
		}

		/**
		 * Returns the session of the peer named in the next JoinEvent, failing the test if none
		 * comes within 10 s.
		 */
		Session joined() throws InterruptedException {
			JoinEvent join = joins.poll(10, TimeUnit.SECONDS);
			assertNotNull("no join within 10 s", join);
			return join.getTargetPeer().getSession();
		}

		/**
		 * Both agent callbacks do nothing; the test takes its sessions from JoinEvents instead.
		 */
		public void startUp(Session session) {
		}

		public void tearDown(Session session) {
		}

		@Override
		public void handleEvent(JoinEvent event) {
			joins.add(event);
		}
	}

	/**
	 * Overrides two answers of BackupManager: the next backup timestamp is always an hour from
	 * now, and each guid's identity properties are built here from the manager's own guid and the
	 * given guid, with a data key derived from the own guid.
	 */
	private static class TestManager extends BackupManager {
		TestManager(BackupManagerContext ctx) {
			super(ctx);
		}

		@Override
		public long getNextBackupTimestamp() {
			return System.currentTimeMillis() + 3600000L;
		}

		@Override
		public BackupSourceIdentityProperties getBackupSourceIdentityProperties(long guid) {
			return new BackupSourceIdentityProperties("ann@example.org", "org", 1, 0, null, getSelf().getGuid(), guid,
					("data-key-" + getSelf().getGuid()).getBytes(), false);
		}
	}

	/** A computer of the same user, each a source and a target of the other. */
	private static class Identity implements IBackupIdentity {
		/**
		 * Each identity is both source and target, not hosted and not a child, with getAllotted
		 * returning -1 and 5 versions by default; manifest path and resume time start unset and
		 * change only through their setters, while setAllotted does nothing.
		 */
		private final long guid;
		private String manifestPath;
		private long resumeTime;
		private int numVersions = 5;

		Identity(long guid) {
			this.guid = guid;
		}

		public long getGuid() {
			return guid;
		}

		/**
		 * The address carries port 0; the peers are joined by PeerLocation with the real listening
		 * port instead.
		 */
		public String getFullAddress() {
			return LOOPBACK + ":0";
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
			return 7;
		}
	}
}
