/*
 * Polls Spotlight from a background worker and turns its results into file-modified notifications
 * on the attached FileWatcher. startWatching adds existing directories to a synchronized set of
 * watch roots and starts the worker if Spotlight is available. Each cycle the worker copies the
 * roots as the query scope and asks for items whose attribute change date is newer than the time
 * since the previous run plus one second. It reports each hit, mapping a .DS_Store to its
 * directory, calls finished and waits 30 seconds. setFileWatcher must come before the worker runs
 * or stop is called, since both use the field without a null check.
 */
package com.renrilin.os.mac.spotlight;

import com.renrilin.event.Event;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.io.FileUtility;
import com.renrilin.io.filewatcher.FileChangePublisher;
import com.renrilin.io.filewatcher.FileWatcher;
import com.renrilin.io.filewatcher.IFileWatcherDriver;
import com.renrilin.io.filewatcher.events.FileEvent;
import com.renrilin.logging.Format42;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.OsVersion;
import com.renrilin.utils.SystemProperties;
import com.jniwrapper.DefaultLibraryLoader;
import com.jniwrapper.FunctionExecutionException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * File watcher driver that makes use of Spotlight on OSX.
 * <p>The driver periodically queries Spotlight for items whose attribute change date falls within the last query
 * interval. A ".DS_Store" result is not reported itself; instead a modification of its parent directory is reported.
 */
public class SpotlightFileWatcherDriver implements IFileWatcherDriver {

	private static final Logger log = Logger.getLogger(SpotlightFileWatcherDriver.class.getName());

	private static final String DS_STORE = ".DS_Store";
	private FileWatcher fileWatcher;
	private final QueryWorker queryWorker;
	/**
	 * Guarded by its own monitor. startWatching(File) and stopWatching also hold the driver's
	 * lock, while startWatching(File[]) holds only this set's lock.
	 */
	private final Set<File> watchPaths = new HashSet<File>();
	private final boolean isSpotlightAvailable;

	public SpotlightFileWatcherDriver() {
		assert SystemProperties.isOs(Os.Macintosh);
		try {
			// Probe that a change date query can be created and stopped.
			new SpotlightQuery(getModDateExpression(0)).stopQuery();
			queryWorker = new QueryWorker("SpotQW");
			// When false, paths are still recorded but ensureQueryWorkerIsStarted never starts the
			// worker.
			isSpotlightAvailable = Spotlight.getInstance().isSpotlightAvailable();
			if (!isSpotlightAvailable) {
				log.info("SPOTLIGHT IS NOT AVAILABLE.");
			}
		} catch (Throwable t) {
			throw new RuntimeException("Exception constructing Spotlight file watcher driver - t=" + t, t);
		}
	}

	private String getModDateExpression(long durationMs) {
		// Math.ceil rounds the seconds value up, so a fractional result widens the time window
		// rather than narrowing it.
		long seconds = (long) Math.ceil(MathUtils.getRatio(durationMs, 1000d));
		String time = "$time.now(" + -seconds + ")";
		// On Tiger only the date test is used. Later versions also exclude items whose backup
		// exclude attribute equals com.apple.backupd.
		if (SystemProperties.isOsVersion(OsVersion.MacTiger)) {
			return QE.gt("kMDItemAttributeChangeDate", time);
		} else {
			return QE.and(QE.gt("kMDItemAttributeChangeDate", time), QE.notEq("com_apple_backup_excludeItem", "com.apple.backupd"));
		}
	}

	public void setFileWatcher(FileWatcher fileWatcher) {
		this.fileWatcher = fileWatcher;
	}

	public void startWatching(File[] paths, boolean watchSubDirs) throws Exception {
		// With assertions enabled a false flag fails here; otherwise the flag has no effect.
		assert watchSubDirs;
		synchronized (watchPaths) {
			for (File element : paths) {
				addPath(element);
			}
		}
		ensureQueryWorkerIsStarted();
	}

	public synchronized void startWatching(File path, boolean watchSubDirs) throws Exception {
		assert watchSubDirs;
		addPath(path);
		ensureQueryWorkerIsStarted();

	}

	/**
	 * Missing paths and plain files are logged at fine level and dropped. The HashSet keeps a root
	 * from being stored twice.
	 */
	private void addPath(File path) {
		if (path.exists()) {
			if (path.isDirectory()) {
				synchronized (watchPaths) {
					watchPaths.add(path);
				}
			} else {
				log.fine("Path is not a directory...not watching - path=" + path);
			}
		} else {
			log.fine("Path does not exist - path=" + path);
		}
	}

	public synchronized void stopWatching(File path) {
		synchronized (watchPaths) {
			watchPaths.remove(path);
		}
	}

	/**
	 * Stops the worker before clearing the roots, then signals finished to the watcher.
	 */
	public synchronized void stop() {
		queryWorker.stop();
		synchronized (watchPaths) {
			watchPaths.clear();
		}
		fileWatcher.finished();
	}

	private String[] getWatchPaths() {
		String[] paths;
		synchronized (watchPaths) {
			paths = new String[watchPaths.size()];
			int i = 0;
			for (File path : watchPaths) {
				// Copying the paths under the lock gives the query a snapshot, so later add or
				// remove calls cannot change a scope already in use.
				paths[i] = FileUtility.fixSeparators(path.getAbsolutePath());
				i++;
			}
		}
		return paths;
	}

	private void ensureQueryWorkerIsStarted() {
		if (isSpotlightAvailable && !queryWorker.isRunning()) {
			queryWorker.start();
		}
	}

	private class QueryWorker extends AWorker {

		/**
		 * Time between queries, and also the threshold for logging a slow query.
		 */
		private final long checkInterval = 30 * 1000;
		private long lastQueryTime = System.currentTimeMillis();

		public QueryWorker(String threadName) {
			super(threadName);
		}

		@Override
		public void start() {
			// Resetting here makes the first window after a start cover only the time since the
			// start.
			lastQueryTime = System.currentTimeMillis();
			super.start();
		}

		protected void doWork() throws Exception {
			long now = System.currentTimeMillis();
			if (isSpotlightAvailable) {
				checkChangeDate(now);
				// finished is signalled after every cycle, even when there were no roots and no
				// query ran.
				fileWatcher.finished();
				lastQueryTime = now;
			}
			synchronized (this) {
				this.wait(checkInterval);
			}
		}

		private void checkChangeDate(long now) throws Exception {
			String[] watchPaths = getWatchPaths();
			if (watchPaths.length > 0) {
				// Example: with the last query 30000 ms ago the duration is 31000, giving
				// "$time.now(-31)". The extra second makes consecutive windows overlap, so a
				// change at the boundary is not lost but may be reported twice.
				String queryExpression = getModDateExpression(now - lastQueryTime + 1000);
				SpotlightQuery query = new SpotlightQuery(queryExpression);
				try {
				query.setSearchScope(watchPaths);
				long start = System.currentTimeMillis();
				List<String> paths = query.executeQueryWithResults();
				long duration = System.currentTimeMillis() - start;
				if (duration > checkInterval) {
					log.info("Spotlight query took longer than 30 seconds! - duration(ms)=" + duration + ", watchPaths=" + Arrays.toString(watchPaths)
							+ ", now=" + new Date(now) + ", lastQueryTime=" + new Date(lastQueryTime) + ", queryExpression=" + queryExpression);
				}
				for (String pathString : paths) {
					File path = new File(pathString);
					if (path.getName().equals(DS_STORE)) {
						// Report a .DS_Store change as a change of its directory.
						log.fine(DS_STORE + ": Notifying with parent path " + path);
						path = path.getParentFile();
					}
					// The ignore check sees the mapped path, so for a .DS_Store it is the parent
					// directory that is tested.
					if (!fileWatcher.ignore(path)) {
						fileWatcher.fileModified(path);
					} else {
						log.fine("Ignored: " + path);
					}
				}
				} finally {
					// Releases the query even when execution or notification throws.
					query.stopQuery();
				}
			} else {
				log.finer("No watch paths, skipping query.");
			}
		}

		/**
		 * FunctionExecutionException is logged without a stack trace and anything else with one.
		 * The result is true for every throwable.
		 */
		protected boolean handleException(Throwable e) {
			if (e instanceof FunctionExecutionException) {
				log.warning("Exception running Spotlight FileWatcher! " + e);
			} else {
				log.log(Level.WARNING, "Exception running Spotlight FileWatcher! " + e, e);
			}
			return true;
		}
	}

	/**
	 * Manual demo that watches /temp and waits for Enter between each step.
	 */
	public static void main(String[] args) throws Exception {
		DefaultLibraryLoader.getInstance().addPath("../com.jniwrapper.jniwrap/bin");
		Format42.start(Level.FINER);
		Logger log = Logger.getLogger(FileChangePublisher.class.getName());
		File rootPath = new File("/temp");
		FileChangePublisher fw = new FileChangePublisher(new SpotlightFileWatcherDriver());
		fw.addIgnorePattern(".*\\.tmp");
		IListener listener = new Listener(new DemoListener());
		fw.addListener(listener, Event.class);
		log.info("start watching " + rootPath);
		fw.startWatching(rootPath, false);
		waitForInput();

		log.info("stop watching " + rootPath);
		fw.stopWatching(rootPath);
		waitForInput();
		log.info("stop watching all");
		fw.stop();
		waitForInput();
		log.info("start watching " + rootPath);
		fw.startWatching(rootPath);
		waitForInput();
		log.info("stop watching all");
		fw.stop();
		waitForInput();
	}

	private static void waitForInput() throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		in.readLine();
	}

	/**
	 * Adds the number of descendant directories to num. Example: a root holding a and b, with c
	 * inside a, starting from 0: a yields 0+1 for c, then +1 for a gives 2, and b gives 3. A
	 * directory whose listing is null or empty adds nothing below itself.
	 */
	static int countNumDirs(File file, int num) {
		File[] files = file.listFiles();
		if (files == null || files.length <= 0) {
			return num;
		}

		for (File child : files) {
			if (child.isDirectory()) {
				num = countNumDirs(child, num) + 1;
			}
		}

		return num;
	}

	public static class DemoListener {
		public void handleFileEvent(FileEvent fileEvent) {
			log.info("Heard fileEvent=" + fileEvent);
		}

		public void handleEvent(Event event) {
			log.info("Heard event=" + event);
		}
	}

}
