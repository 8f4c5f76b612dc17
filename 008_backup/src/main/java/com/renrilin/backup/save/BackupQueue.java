package com.renrilin.backup.save;

import com.renrilin.auth.ILicense;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.BackupTarget;
import com.renrilin.backup.event.OutOfMemoryEvent;
import com.renrilin.backup.event.backup.FileBackupDoneEvent;
import com.renrilin.backup.event.backup.FileBackupRetryEvent;
import com.renrilin.backup.event.manifest.RescanEvent;
import com.renrilin.backup.exception.QueueNotRunningException;
import com.renrilin.backup.handler.BackupHandler;
import com.renrilin.backup.handler.BackupHandler128;
import com.renrilin.backup.handler.BackupHandlerClosedException;
import com.renrilin.backup.handler.BackupHandlerEnv;
import com.renrilin.backup.handler.BackupHandlerFactory;
import com.renrilin.backup.handler.IBackupHandler;
import com.renrilin.backup.handler.NoCompressionBackupHandler;
import com.renrilin.backup.handler.NoCompressionBackupHandler128;
import com.renrilin.backup.handler.SymlinkBackupHandler;
import com.renrilin.backup.handler.SymlinkBackupHandler128;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.message.IBackupMessage;
import com.renrilin.backup.message.backup.BackupCompletedMessage;
import com.renrilin.backup.message.backup.BackupStartedMessage;
import com.renrilin.backup.message.backup.BackupStoppedMessage;
import com.renrilin.backup.message.backup.DeleteBackupFileMessage;
import com.renrilin.backup.message.backup.RemoveBackupFileMessage;
import com.renrilin.backup.message.backup.SaveBackupDataMessage;
import com.renrilin.backup.message.backup.SaveBackupFileMessage;
import com.renrilin.backup.message.backup.UpdateMetadataMessage;
import com.renrilin.backup.save.delta.IDeltaBlocksContext;
import com.renrilin.backup.save.task.BackupDataTask;
import com.renrilin.backup.save.task.DeleteTask;
import com.renrilin.backup.save.task.FileVersionTask;
import com.renrilin.backup.save.task.RemoveTask;
import com.renrilin.backup.save.task.SaveTask;
import com.renrilin.backup.save.task.Task;
import com.renrilin.bplusj.BplusTreeCleared;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.ControlException;
import com.renrilin.io.DataFileClosedException;
import com.renrilin.io.DataFileIOException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.ReadBufferException;
import com.renrilin.io.path.FileId;
import com.renrilin.lang.Bool;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.messaging.MessageException;
import com.renrilin.nio.shared.SharedMemory;
import com.renrilin.nio.shared.SharedMemoryBuffer;
import com.renrilin.os.RootPaths;
import com.renrilin.os.file.FileStat;
import com.renrilin.os.mac.spotlight.Spotlight;
import com.renrilin.os.metadata.IMetadataHandler;
import com.renrilin.os.metadata.MetadataServices;
import com.renrilin.os.win.vss.IVolumeShadowSet;
import com.renrilin.os.win.vss.VolumeShadowFile;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SizedSet;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Throttler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BackupQueue {

	private static final Logger log = Logger.getLogger(BackupQueue.class.getName());

	/* variables immutable for this class */
	private final BackupTarget target;
	/**
	 * Can be null; addResourceFileTodos then does nothing.
	 */
	private final IMetadataHandler metadataHandler;
	private final BackupStatsManager statsMgr;
	private final FileTodoSet fileTodoSet;
	private final FileTodoSetMonitor ftsMonitor = new FileTodoSetMonitor();
	private FileTodoIndex todoIndex;
	private final LinkedList<Task> tasks = new LinkedList<Task>();
	private final RetrySet retrySet = new RetrySet();

	/* variables mutable for this class */
	private boolean running;
	private BackupStopCode stopReasonCode = BackupStopCode.NONE;
	/** True if we are in a combined file check/backup run and we're *doing* file checks */
	private boolean scanning;
	private boolean doneLoadingFiles = true;
	private boolean doneLoadingTasks;
	/**
	 * Not final: waitToStopWhileStarting replaces a worker that will not stop.
	 */
	private TodoWorker todoWorker;
	private TaskWorker taskWorker;
	/**
	 * Created in backupStarted and closed and nulled by closeEnv. It is null outside a run, which
	 * handleException checks for.
	 */
	private BackupHandlerEnv env;
	private IBackupHandler todoBackupHandler;
	/**
	 * This and the two timestamps below limit how often sendProgress reports. backupStarted resets
	 * them.
	 */
	private double lastCompletionRatio;
	private long lastSendProgressTimestamp;
	private long lastSendToAuthorityTimestamp;
	private ParentCache parentCache = new ParentCache();
	/**
	 * One Manifest per thread, opened lazily by getManifest. It must be released by closeManifest
	 * on the same thread.
	 */
	private ThreadLocal<Manifest> manifests = new ThreadLocal<Manifest>();
	private final Throttler.ThrottlerInstance throttlerInstance;
	private final RootPaths roots;
	private final Spotlight spotlight;

	/**
	 * Last value handed out by getNextTimestamp.
	 */
	private long lastTimestamp;

	/**
	 * The path is resolved first, because resolving it may rename legacy files, and the set must
	 * be opened before the stats read its totals. Spotlight is looked up only on the Macintosh.
	 */
	public BackupQueue(BackupTarget target) {
		this.target = target;
		metadataHandler = MetadataServices.getInstance().getHandler();
		String ftsPath = getFileTodoSetPath();
		fileTodoSet = new FileTodoSet(ftsPath);
		statsMgr = new BackupStatsManager(this.target.getManifestMgr());
		roots = ((BackupManager) target.getBackupManager()).getRoots();
		todoWorker = new TodoWorker();
		taskWorker = new TaskWorker();
		throttlerInstance = target.getThrottlerInstance();
		openFileTodoSet();
		synchronized (ftsMonitor) {
			statsMgr.setFileTodoSetInfo(fileTodoSet);
		}
		spotlight = SystemProperties.isOs(Os.Macintosh) ? Spotlight.getInstance() : null;
	}

	/**
	 * Builds the store path and, if files exist under the legacy prefix, renames them to the
	 * current one before anything opens them. It returns the current path either way; for example,
	 * cache path "/c" and target id 7 give "/c/cpft7".
	 */
	private String getFileTodoSetPath() {
		String ftsPath = ftsName("cpft");
		String legacyPath = ftsName("~ft");
		if (new File(legacyPath).exists()) {
			FileTodoSet.renameFiles(legacyPath, ftsPath);
		}
		return ftsPath;
	}

	private String ftsName(String prefix) {
		String cachePath = target.getBackupManager().getConfig().cachePath.getValue();
		return cachePath + "/" + prefix + target.getTargetId();
	}

	public Throttler.ThrottlerInstance getThrottlerInstance() {
		return throttlerInstance;
	}

	public void close() {
		stopBackup(BackupStopCode.CLOSED);
		closeFileTodoSet();
	}

	public Collection<File> getRetryFiles() {
		return retrySet.getFiles();
	}

	public void clearRetries() {
		retrySet.clear();
	}

	/**
	 * If opening reports the B+ tree was cleared, a rescan is requested and the open is tried once
	 * more. Any other failure is only logged, so callers carry on with whatever state the set is
	 * in.
	 */
	private void openFileTodoSet() {
		try {
			synchronized (ftsMonitor) {
				try {
					fileTodoSet.open();
				} catch (BplusTreeCleared e) {
					DebugException d = new DebugException(msg("The file todo set was cleared...send rescan event!" + e), e);
					log.log(Level.WARNING, d.getMessage(), d);
					rescan();
					fileTodoSet.open();
				}
			}
		} catch (Exception e) {
			String msg = msg("Exception opening FTS " + e);
			log.log(Level.WARNING, msg, new DebugException(msg, e));
		}
	}

	private void closeFileTodoSet() {
		synchronized (ftsMonitor) {
			fileTodoSet.close();
		}
	}

	/**
	 * Holds the target's monitor for the whole start. Each pass waits up to 5 s in target.wait,
	 * which releases the monitor, until both workers report stopped. The workers' finish methods
	 * notify the target so the wait ends early.
	 */
	public void startBackup() throws IOException {
		synchronized (target) {
			logEnter("startBackup");
			if (!running) {
				int count = 0;
				while (!running) {
					if (todoWorker.isStopped() && taskWorker.isStopped()) {
						// only a true startBackup() will set running to true
						running = true;
						// Clears the stop reason left by a previous stop.
						stopReasonCode = BackupStopCode.NONE;
						// Reopens the set in case handleWorkerException closed it after a worker
						// failure.
						openFileTodoSet();
						todoWorker.start();
						taskWorker.start();
						log.fine(msg("BackupQueue started..."));
					} else {
						// the workers are still stopping, so wait for them before starting again
						waitToStopWhileStarting(count);
						count++;
					}
				}
			} else {
				log.fine(msg("BackupQueue backup is already running."));
			}
			logExit("startBackup");
		}
	}

	/**
	 * Must be called while holding the target's monitor, because target.wait needs it. Each call
	 * asks both workers to stop again. Calls with count 0 to 6 only wait, about 35 s in all; from
	 * count 7 onward, a worker that is still running is replaced by a new instance.
	 */
	private void waitToStopWhileStarting(int count) {
		// there are cases where the BackupWorker is somehow not stopped
		// even after calling stop, so we have to wait for it here!
		log.fine(msg("BackupQueue worker not stopped...waiting"));
		taskWorker.stop();
		todoWorker.stop();
		if (count > 6) {
			if (!taskWorker.isStopped()) {
				DebugException d = new DebugException(msg("BackupQueue FAILED to start. TaskWorker didn't stop. Initializing new BackupWorker!  ThreadDump:\n"
					+ ThreadUtils.dumpThreads(true)));
				log.log(Level.WARNING, d.getMessage(), d);
				taskWorker = new TaskWorker();
			}
			if (!todoWorker.isStopped()) {
				DebugException d = new DebugException(msg("BackupQueue FAILED to start. TodoWorker didn't stop. Initializing new BackupWorker!  ThreadDump:\n"
					+ ThreadUtils.dumpThreads(true)));
				log.log(Level.WARNING, d.getMessage(), d);
				todoWorker = new TodoWorker();
			}
			count = 0;
		}
		try {
			target.wait(5000);
		} catch (InterruptedException e) {
			Thread.interrupted();
		}
	}

	/**
	 * stops the backup run by stopping the Workers. 
	 */
	public void stopBackup(BackupStopCode stopReasonCode) {
		synchronized (target) {
			logEnter("stopBackup");
			if (running) {
				log.fine(msg("Stopping save queue backup...stopReasonCode=" + stopReasonCode));
				running = false;
				this.stopReasonCode = stopReasonCode;
				/*
				 * stop the worker *first* so it doesn't continue processing
				 * tasks. it takes a few moments to interrupt the specific
				 * thread(s) so it's important to have this first.
				 */
				taskWorker.stop();
				todoWorker.stop();
				closeHandlers();
				waitForStop(1000);
				closeEnv();
				log.fine(msg("...BackupQueue stopped."));
			} else {
				log.fine(msg("BackupQueue already stopped."));
			}
			logExit("stopBackup");
		}
	}

	/**
	 * Polls every 25 ms until both workers have stopped or waitTime ms have passed. If they were
	 * already stopped, waited stays 0.
	 */
	private void waitForStop(long waitTime) {
		if (waitTime > 0) {
			long start = System.currentTimeMillis();
			long waited = 0;
			while ((!taskWorker.isStopped() || !todoWorker.isStopped()) && (waited = (System.currentTimeMillis() - start)) < waitTime) {
				ThreadUtils.delay(25);
			}
			if (finer()) {
				log.finer("...waited=" + waited);
			}
		}
	}

	public boolean isRunning() {
		synchronized (target) {
			return running;
		}
	}

	/**
	 * Replaces the existing FileTodoSet with a copy of the given one.
	 */
	public void copyFileTodoSet(FileTodoSet anotherFileTodoSet) throws IOException {
		logEnter("copyFileTodoSet");
		parentCache.clear();
		synchronized (ftsMonitor) {
			startLoading();
			clearFileTodos();
			fileTodoSet.copyFromAnother(anotherFileTodoSet);
			statsMgr.setFileTodoSetInfo(fileTodoSet);
			doneLoading();
		}
		logExit("copyFileTodoSet");
	}

	/**
	 * Clears all file todos, retry files and tasks.
	 */
	public void clearFileTodos() {
		try {
			parentCache.clear();
			clearRetries();
			synchronized (ftsMonitor) {
				fileTodoSet.clear();
				statsMgr.resetFileTodoStats();
			}
			clearTasks();
		} catch (IOException e) {
			DebugException d = new DebugException(msg("Exception in clearFileTodos() " + e), e);
			log.log(Level.WARNING, d.getMessage(), d);
		}
	}

	/**
	 * A queued SaveTask still holds its backup handler, so each one is closed before the list is
	 * dropped.
	 */
	public void clearTasks() {
		// handlers might still be open here so we have to close them
		synchronized (tasks) {
			if (!tasks.isEmpty()) {
				log.fine(msg("Clearing tasks - #tasks=" + tasks.size()));
				for (Task task : tasks) {
					if (task instanceof SaveTask) {
						((SaveTask) task).closeHandler();
					}
				}
				tasks.clear();
			}
		}
	}

	/**
	 * scanning stays true until scanDone, which keeps fileCheckDone from ending loading in the
	 * middle of a scan. The scheduled file and byte counts start again from zero.
	 */
	public void scanStarted() {
		logEnter("scanStarted");
		openFileTodoSet();
		parentCache.clear();
		scanning = true;
		startLoading();
		statsMgr.getStats().setScanning(true);
		statsMgr.getStats().setNumScheduledFiles(0);
		statsMgr.getStats().setNumScheduledBytes(0);
	}

	public void scanDone(int numFiles, long numBytes) {
		logEnter("scanDone");
		doneLoading();
		scanning = false;
		BackupStats stats = statsMgr.getStats();
		stats.setScanning(false);
		stats.setNumFilesScanned(numFiles);
		stats.setNumBytesScanned(numBytes);
		target.sendBackupUsageStats(true, false);
		closeManifest();
	}

	/**
	 * Opens a Manifest for the calling thread on first use and reuses it afterwards. It throws a
	 * RuntimeException if the manager returns none, so callers never get null.
	 */
	private Manifest getManifest() {
		Manifest manifest = manifests.get();
		if (manifest == null) {
			manifest = target.getManifestMgr().openManifest();
			if (manifest == null) {
				throw new RuntimeException(msg("Failed to open Manifest for thread=" + Thread.currentThread()));
			}
			manifests.set(manifest);
		}
		return manifest;
	}

	/**
	 * Releases only the calling thread's manifest, then lets the manager close files no longer in
	 * use. It does nothing if this thread never opened one.
	 */
	private void closeManifest() {
		Manifest manifest = manifests.get();
		if (manifest != null) {
			manifests.remove();
			target.getManifestMgr().closeManifest(manifest);
			target.getManifestMgr().closeFilesIfUnused();
		}
	}

	/**
	 * Called when a file check is started.
	 */
	public void fileCheckStarted() {
		startLoading();
	}

	/**
	 * Called when a file check is done.
	 */
	public void fileCheckDone() {
		// we could be rechecking files while scanning, so we cannot declare the
		// loading done in the middle of a scan
		if (!scanning) {
			doneLoading();
		}
		closeManifest();
	}

	private void startLoading() {
		doneLoadingFiles = false;
		doneLoadingTasks = false;
	}

	// called when a scan, a file check or a todo copy has finished loading
	private void doneLoading() {
		commitFileTodos();
		doneLoadingFiles = true;
		todoWorker.wakeup();
	}

	private boolean isBackupDone() throws IOException {
		if (doneLoadingFiles && doneLoadingTasks) {
			synchronized (tasks) {
				return tasks.size() == 0;
			}
		}
		return false;
	}

	public void addDeletedTree(FileId parentFileId) throws IOException {
		Manifest manifest = getManifest();
		if (manifest != null) {
			SecureFileVersion entry = manifest.getFileManifest().getSecureBackupFileVersion(parentFileId);
			if (entry != null) {
				addDeleteFiles(manifest, entry);
			}
		}
	}

	/**
	 * Depth-first walk over the manifest's children. Each entry is decrypted with the target's
	 * cipher to get its BackupFile. Children are visited even when their parent's last version is
	 * already deleted, because only addDeletedFileTodoIndex filters.
	 */
	private void addDeleteFiles(Manifest manifest, SecureFileVersion entry) throws IOException {
		BackupFile backupFile = entry.getBackupFile().toBackupFile(target.getCipher128());
		addDeletedFileTodoIndex(backupFile, entry.getVersion());
		Collection<SecureFileVersion> children = manifest.getFileManifest().getChildren(backupFile.getFileId());
		if (children != null && children.size() > 0) {
			for (SecureFileVersion child : children) {
				addDeleteFiles(manifest, child);
			}
		}
	}

	/**
	 * Returns false, queuing nothing, when there is no last version or it is already a delete. The
	 * delete index keeps the last version's source modification time.
	 */
	public boolean addDeletedFileTodoIndex(BackupFile backupFile, Version lastVersion) throws IOException {
		if (lastVersion != null && !lastVersion.isDeleted()) {
			// only add a delete todo when the last version isn't already deleted
			FileTodoIndex deletedIndex = FileTodoIndex.newDeletedIndex(backupFile, lastVersion.getSourceLastModified());
			addFileTodoIndex(deletedIndex);
			return true;
		}
		return false;
	}

	public void addRemovedFileTodoIndex(BackupFile backupFile) throws IOException {
		FileTodoIndex index = FileTodoIndex.newRemovedIndex(backupFile);
		addFileTodoIndex(index);
	}

	/**
	 * backupFile is the file corresponding to the given fileStat 
	 */
	public final boolean addFile(BackupFile backupFile, FileStat fileStat, boolean topLevel) throws IOException {
		try {
			Manifest manifest = getManifest();
			FileTodo fileTodo = getFileTodo(manifest, backupFile, fileStat);
			if (fileTodo == null) {
				// if no todo and this is a directly watched file then check its parents,
				// if any of those don't exist, they will be added as new todos. 
				if (topLevel) {
					log.fine(msg("Checking top level file " + backupFile));
					addParentFileTodoIfNecessary(backupFile, false);
				}
				return false;
			}
			addFileTodoIndex(fileTodo.getFileTodoIndex());
			return true;
		} catch (DataFileClosedException e) {
			// only rescan when the target is used for backup
			if (target.isUsingForBackup()) {
				DebugException d = new DebugException("addFile() DataFileClosedException adding backupFile="
					+ backupFile + ", rescanning! " + e, e);
				log.log(Level.WARNING, d.getMessage(), d);
				rescan();
			} else {
				log.info(msg("addFile() DataFileClosedException adding backupFile=" + backupFile));
			}
			return false;
		}
	}

	private boolean addFileDirectly(BackupFile backupFile, FileStat fileStat) throws IOException {
		Manifest manifest = getManifest();
		FileTodo fileTodo = getFileTodo(manifest, backupFile, fileStat);
		if (fileTodo == null) {
			return false;
		}
		processTodo(fileTodo);
		return true;
	}

	private FileTodo getFileTodo(Manifest manifest, BackupFile backupFile, FileStat fileStat) throws IOException {
		FileId fileId = backupFile.getFileId();
		Version lastVersion = manifest.getLastVersion(fileId);
		boolean newFile = true;
		if (lastVersion != null) {
			newFile = false;
			if (shouldSkipFile(fileStat, lastVersion)) {
				// no need to backup file, nothing changed
				return null;
			}
		}
		FileTodoIndex index = FileTodoIndex.newIndex(backupFile, newFile, fileStat.length(), fileStat.lastModified());
		FileTodo todo = new FileTodo(index);
		// set the last version and fileStat so we don't have to look it up again later
		todo.setLastVersion(lastVersion);
		todo.setFileStat(fileStat);
		return todo;
	}

	/**
	 * A deleted version never skips. For directories and symlinks only the type is compared.
	 * Regular files must match both modification time and length; for example, a stat of 100 bytes
	 * at 5000 ms against a version of 100 bytes at 5000 ms skips, and 101 bytes does not.
	 */
	private boolean shouldSkipFile(FileStat fileStat, Version version) {
		if (!version.isDeleted()) {
			if (fileStat.isDirectory()) {
				if (version.isDirectory()) {
					return true;
				}
			} else if (fileStat.isSymlink()) {
				if (version.isSymlink()) {
					return true;
				}
			} else {
				// check if the modified date and length are the same
				if (fileStat.lastModified() == version.getSourceLastModified()
					&& fileStat.length() == version.getSourceLength()) {
					return true;
				}
			}
		}
		return false;
	}

	private void addFileTodoIndex(FileTodoIndex fileTodoIndex) throws IOException {
		synchronized (ftsMonitor) {
			FileTodoIndex existing = fileTodoSet.addFileTodoIndex(fileTodoIndex);
			if (existing != null) {
				if (fileTodoIndex != existing) {
					statsMgr.removeFileTodoIndex(existing);
					statsMgr.addFileTodoIndex(fileTodoIndex);
				}
			} else {
				statsMgr.addFileTodoIndex(fileTodoIndex);
			}
			ftsMonitor.notifyAll();
		}
	}

	private void removeInProgressFileTodo(FileTodo fileTodo) throws IOException {
		synchronized (ftsMonitor) {
			boolean removed = fileTodoSet.removeFileTodoIndex(fileTodo.getFileTodoIndex().getFileId());
			if (removed) {
				statsMgr.removeInProgressFileTodo(fileTodo);
			}
		}
	}

	private void commitFileTodos() {
		try {
			synchronized (ftsMonitor) {
				fileTodoSet.commit();
			}
		} catch (IOException e) {
			String msg = msg("Exception committing file todos! " + e);
			log.log(Level.WARNING, msg, new DebugException(msg, e));
		}
	}

	/**
	 * Returns the next index after the cursor, or null. When files are done loading and no index
	 * comes back, it sets doneLoadingTasks and wakes the TaskWorker once. In every other null
	 * case, including all calls after that, it waits up to 5 s on ftsMonitor, which releases the
	 * lock, so doWork keeps looping without spinning.
	 */
	private FileTodoIndex getNextFileTodo() throws IOException {
		synchronized (ftsMonitor) {
			if (!doneLoadingTasks) {
				if (fileTodoSet.getNumTodos() > 0) {
					todoIndex = fileTodoSet.getNextFileTodo(todoIndex);
					if (todoIndex != null) {
						return todoIndex;
					}
				}
				if (doneLoadingFiles && !doneLoadingTasks) {
					// no more file todos and we're done loading files
					// tell the TaskWorker so it can determine when to stop the backup
					doneLoadingTasks = true;
					taskWorker.wakeup();
					return null;
				}
			}
			// nothing to do yet, wait and try again
			try {
				Stopwatch st = new Stopwatch();
				ftsMonitor.wait(5000);
				if (finest()) {
					log.finest("removeNextFileTodo...waited(ms): " + st.stop());
				}
			} catch (InterruptedException e) {
				Thread.interrupted();
			}
			return null;
		}
	}

	/**
	 * Only posts the event; the rescan itself happens elsewhere.
	 */
	private void rescan() {
		target.sendEvent(new RescanEvent(target));
	}

	private void processTodo(FileTodo fileTodo) throws IOException {
		throttlerInstance.throttle();
		FileTodoIndex fileTodoIndex = fileTodo.getFileTodoIndex();
		BackupFile backupFile = fileTodoIndex.getBackupFile();
		boolean removeInProgressTodo = false;
		boolean saved = false;
		int retryCount = 0;
		boolean retry;
		do {
			retry = false;
			try {
				loadFileTodo(fileTodo); // may throw skip exceptions
				if (!fileTodoIndex.isDeleted() && !backupFile.isResourceFile()) {
					addParentFileTodoIfNecessary(backupFile, true);
				}
				FileStat fileStat = fileTodo.getFileStat();
				statsMgr.setAnalyzingFileTodo(fileTodo);
				target.gatherRate();
				if (fileTodoIndex.isRemoved()) {
					removeFile(fileTodo);
				} else if (fileTodoIndex.isDeleted()) {
					// if marked for delete but the file exists, then make sure it's a legacy fileId!
					if (fileStat.exists()) {
						if (backupFile.getFileId().equals(FileId.getFileId(fileStat.getSafePath()))) {
							log.fine("Delete indicated but file *does* exists...skipping " + fileStat);
							throw new SkipFileTodoException();
						} else {
							log.finer("Deleting legacy fileId " + fileStat);
						}
					}
					deleteFile(fileTodo);
				} else {
					// anything but deletes and removes... gotta have an actual file 
					if (!fileStat.exists()) {
						if (!roots.hasRoot(backupFile.getPath())) {
							// there is no root path for the file, so keep the todo for later
							log.fine("Save indicated but file doesn't exists because there is NO root path...keeping " + fileStat);
							throw new KeepFileTodoException();
						} else {
							// the file is gone, so drop the todo
							log.fine("Save indicated but file no longer exists...skipping " + fileStat);
							throw new SkipFileTodoException();
						}
					}
					// getNextTimestamp keeps version timestamps strictly increasing even within
					// one millisecond.
					saveFile(fileTodo, new Version(getNextTimestamp(), fileStat));
					saved = true;
				}
				fileTodo.doneAnalyzing();
			} catch (KeepFileTodoException e) {
				removeInProgressTodo = false;
			} catch (SkipFileTodoException e) {
				removeInProgressTodo = true;
			} catch (Throwable e) {
				try {
					removeInProgressTodo = handleException(fileTodo, e, true); // may throw retry exception
				} catch (RetryFileTodoException re) {
					if (retryCount == 0) {
						log.info(msg("Retrying..." + fileTodo));
						retryCount++;
						retry = true;
					}
				}
			} finally {
				if (removeInProgressTodo) {
					removeInProgressFileTodo(fileTodo);
					sendProgress();
				}
			}
		} while (retry);
		// Resource files are only looked for after a regular file was actually saved.
		if (saved && backupFile.isFile()) {
			addResourceFileTodos(backupFile);
		}
	}

	private void loadFileTodo(FileTodo fileTodo) throws SkipFileTodoException, IOException {

		/*
		 * Fills in the last version and fileStat of the todo when they are
		 * missing and throws a skip exception when there is nothing to back up.
		 * New files have no last version, so it is only looked up for
		 * files that are not new.
		 */

		FileTodoIndex fileTodoIndex = fileTodo.getFileTodoIndex();
		FileId fileId = fileTodoIndex.getFileId();
		BackupFile backupFile = fileTodoIndex.getBackupFile();
		Version lastVersion = fileTodo.getLastVersion();
		if (!fileTodoIndex.isNewFile() && lastVersion == null) {
			lastVersion = getManifest().getLastVersion(fileId);
			if (lastVersion == null) {
				// a file that is not new should have a last version, so don't back it up
				log.warning("Analyze: Last Version is null for non-new file...skipping - " + fileTodoIndex);
				throw new SkipFileTodoException();
			}
			fileTodo.setLastVersion(lastVersion);
		}

		if (!fileTodoIndex.isDeleted() && lastVersion != null && fileTodoIndex.getSourceLastMod() > 0
			&& lastVersion.getSourceLastModified() > fileTodoIndex.getSourceLastMod()) {
			// a newer version than this todo has already been backed up
			log.info("Analyze: Last Version is newer than current todo...skipping - " + fileTodoIndex);
			throw new SkipFileTodoException();
		}

		File file = backupFile.getSourceFile(fileTodoIndex.getSourceLength());
		FileStat fileStat = fileTodo.getFileStat();
		// The shadow copy is used only on Windows, for non-directories on a fixed drive, and when
		// backupOpenFiles is configured.
		if (SystemProperties.isOs(Os.Windows) && !backupFile.isDirectory() && target.getBackupManager().getConfig().backupOpenFiles.getValue()
			&& env.isFixedDrive(backupFile.getSourcePath())) {
			IVolumeShadowSet vss = env.getVss();
			if (vss != null) {
				// re-open the VSS when the file changed after the shadow copy was taken
				if (fileTodoIndex.getSourceLastMod() > vss.getTimestamp()) {
					log.fine(msg("VolumeShadowService is STALE, re-opening. - fileStat=" + fileStat));
					env.closeVSS();
					env.openVSS();
				}
				vss = env.getVss();
				if (vss != null) {
					VolumeShadowFile vsFile = vss.getVolumeShadowFile(file);
					if (vsFile != null) {
						// back up the shadow copy instead of the source file
						file = vsFile;
						backupFile.setSourceFile(file);
						fileStat = null; // force using the VSS file
					}
				}
			}
		}
		// Reached when no stat was cached or the shadow copy replaced the source file. The stat
		// then describes the file that will actually be read.
		if (fileStat == null) {
			fileStat = FileStat.getFileStat(file, backupFile.getFileType());
			fileTodo.setFileStat(fileStat);
		}
		if (!fileTodoIndex.isDeleted() && lastVersion != null && shouldSkipFile(fileStat, lastVersion)) {
			// no need to backup file, nothing changed
			log.info("Analyze: Last Version is current...skipping - " + fileTodoIndex);
			throw new SkipFileTodoException();
		}
		if (spotlight != null && SystemProperties.isOs(Os.Macintosh)) {
			boolean excludedFromBackup = spotlight.isExcludedFromBackup(fileStat.getSafePath());
			if (excludedFromBackup) {
				log.fine("Analyze: File flagged as exclude from backup...skipping - " + fileStat);
				throw new SkipFileTodoException();
			}
		}

		// Recorded only after every skip check has passed.
		fileTodo.setStartTime(System.currentTimeMillis());
	}

	/**
	 * Walks up the source path until a parent is queued, there is no parent, or an id in
	 * parentCache is reached. In direct mode the parent is processed at once, whereas addFile only
	 * queues it. A parent that does not exist returns before its id is cached, so it is looked at
	 * again next time.
	 */
	private void addParentFileTodoIfNecessary(BackupFile backupFile, boolean direct) {
		try {
			// if the parent file is missing, we need to add a new folder todo
			FileId parentFileId = backupFile.getParentFileId();
			if (!parentCache.contains(parentFileId)) {
				File parent = backupFile.getSourceFile().getParentFile();
				if (parent != null) {
					FileId parentParentFileId = FileId.getParentFileId(parent);
					FileStat fileStat = FileStat.getFileStat(parent);
					// The parent's id is taken from the child, and only the grandparent id is
					// computed from the parent's path.
					BackupFile parentBackupFile = new BackupFile(backupFile.getParentFileId(), parentParentFileId, fileStat);
					if (!fileStat.exists()) {
						log.warning("Parent file not found! Skipping parent=" + parent + ", backupFile=" + backupFile + ", direct=" + direct);
						return;
					}
					boolean added;
					if (direct) {
						added = addFileDirectly(parentBackupFile, fileStat);
					} else {
						added = addFile(parentBackupFile, fileStat, false);
					}
					// A parent left unqueued is already current in the manifest, but its own
					// parent may not be.
					if (!added) {
						// if the parent todo wasn't added, then check the parent's parent
						log.finer("Parent was not added as a todo so checking parentBackupFile=" + parentBackupFile);
						addParentFileTodoIfNecessary(parentBackupFile, direct);
					}
				}
				// always add the parent fileId to the cache
				parentCache.add(parentFileId);
			}
		} catch (IOException e) {
			DebugException d = new DebugException(msg("Exception adding parent todo - " + backupFile + ", " + e), e);
			log.log(Level.WARNING, d.getMessage(), d);
		}
	}

	/**
	 * Bounded by the 10000 passed to SizedSet.
	 */
	private static final class ParentCache extends SizedSet<FileId> {
		public ParentCache() {
			super(10000);
		}

		@Override
		public final void clear() {
			super.clear();
		}
	}

	/**
	 * Each resource file returned by the metadata handler is processed at once as a child of the
	 * saved file. An IOException on one resource file is logged, and the rest are still processed.
	 */
	private void addResourceFileTodos(BackupFile backupFile) {
		if (metadataHandler != null) {
			File sourceFile = backupFile.getSourceFile();
			File[] resourceFiles = metadataHandler.getResourceFiles(sourceFile);
			if (resourceFiles != null && resourceFiles.length > 0) {
				for (File rsrcFile : resourceFiles) {
					try {
						FileId rsrcFileId = FileId.getFileId(rsrcFile);
						FileStat fileStat = FileStat.getFileStat(rsrcFile);
						BackupFile rsrcBackupFile = new BackupFile(rsrcFileId, backupFile.getFileId(), fileStat);
						addFileDirectly(rsrcBackupFile, fileStat);
					} catch (IOException e) {
						DebugException d = new DebugException(msg("Exception adding resource todo - " + backupFile + ", rsrcFile=" + rsrcFile + ", " + e), e);
						log.log(Level.WARNING, d.getMessage(), d);
					}
				}
			}
		}
	}

	/**
	 * If todoWorker is true then it may throw a RetryFileTodoException to catch in the processTodo to retry the todo. 
	 */
	private boolean handleException(FileTodo fileTodo, Throwable e, boolean todoWorker) throws RetryFileTodoException {
		if (e instanceof QueueNotRunningException || e instanceof BackupHandlerClosedException || e instanceof SharedMemory.SharedMemoryClosedException) {
			// the queue or handler was stopped, so skip without removing the todo
			log.fine(msg("BackupQueue: Caught " + e.getClass().getSimpleName() + ". Skip! " + fileTodo));
			// A null env means the run has already been torn down, so the backup is stopped
			// outright.
			if (e instanceof BackupHandlerClosedException && env == null) {
				log.warning(msg("Stopping backup. Backup handler env is NULL!"));
				target.stopBackup(BackupStopCode.NORMAL);
			}
			return false;
		} else if (e instanceof DebugRuntimeException) {
			String msg = msg("Caught DebugRuntimeException: Stopping backup queue! " + e + ", " + fileTodo);
			target.logAndClose(msg, e);
			target.stop(BackupStopCode.DISCONNECT);
			return false;
		} else {
			BackupFile backupFile = fileTodo.getBackupFile();
			boolean retry = false;
			// Data file failures close the session and stop the target unless it is already
			// closing. A closed file is logged at info level only.
			if (e instanceof DataFileIOException) {
				if (!target.isClosing()) {
					String msg = msg("Caught DataFileIOException. Closing session! " + fileTodo + ", " + e);
					if (e instanceof DataFileClosedException) {
						log.info(msg);
					} else {
						log.log(Level.WARNING, msg, new DebugException(msg, e));
					}
					target.closeSession();
					target.stop(BackupStopCode.NONE);
				}
			} else if (e instanceof OutOfMemoryError) {
				target.getBackupManager().sendEvent(new OutOfMemoryEvent(this, (OutOfMemoryError) e, "OutOfMemoryError in BackupQueue!"));
			} else if (e instanceof MessageException) {
				if (!target.isClosing()) {
					log.info(msg("Caught MessageException. Closing session! " + fileTodo + ", " + e));
					target.closeSession();
					target.stop(BackupStopCode.DISCONNECT);
				}
			} else if (e instanceof FileNotFoundException) {
				if (backupFile != null) {
					File srcFile = backupFile.getSourceFile();
					// if the current source file is a vss file and it's not found,
					// then close the VSS and retry
					if (srcFile instanceof VolumeShadowFile) {
						log.warning(msg("FileNotFoundException for VolumeShadowFile.  Closing VSS and retrying."));
						env.closeVSS();
						retry = true;
					} else if (todoWorker && srcFile.exists()) {
						if (useVSS(backupFile)) {
							throw new RetryFileTodoException();
							// was a locked file so no logging yet and will be retried
						}
						log.warning(msg("Caught " + LangUtils.getClassShortName(e.getClass()) + ". Skip and retry later! " + fileTodo + ", " + e));
						retry = true;
					}
				}
				if (!retry) {
					log.warning(msg("Caught FileNotFoundException. Skipping! " + fileTodo + ", " + e));
				}
			} else if ((Object) e instanceof ReadBufferException) {
				log.warning(msg("Caught ReadBufferException. Skip and retry later! " + fileTodo + ", " + e));
				retry = true;
			} else if (e instanceof IOException) {
				// could be reading or writing file or manifest data...
				retry = true;
				if (!target.getManifestMgr().isInitializedWithoutConfirming()) {
					log.warning(msg("Manifest is NO LONGER INITIALIZED! Closing session and stopping backup."));
					target.closeSession();
					target.stop(BackupStopCode.NONE);
				} else if (todoWorker) {
					if (useVSS(backupFile)) {
						throw new RetryFileTodoException();
						// was a locked file so no logging yet and will be retried
					}
					log.warning(msg("Caught " + LangUtils.getClassShortName(e.getClass()) + ". Skip and retry later! " + fileTodo + ", " + e));
				}
			} else {
				// possible coding error...
				String msg = msg("Exception: " + e + ", Skipping and removing! " + fileTodo);
				log.log(Level.WARNING, msg, new DebugException(msg, e));
			}
			if (todoWorker && retry) {
				if (backupFile != null) {
					retrySet.add(backupFile.getSourceFile());
					target.sendEvent(new FileBackupRetryEvent(target, backupFile));
				}
			}
		}
		return true;
	}

	/**
	 * Does some basic checks to determine if VSS should be opened, if VSS 
	 * isn't open and it should then opens it and returns true.
	 */
	private boolean useVSS(BackupFile backupFile) {
		if (backupFile != null && SystemProperties.isOs(Os.Windows) && target.getBackupManager().getConfig().backupOpenFiles.getValue()
			&& env.isFixedDrive(backupFile.getSourcePath())) {
			if (FileUtility.isLocked(backupFile.getSourceFile())) {
				if (env.getVss() == null) {
					// if trying to save a locked file but no VSS is open, then open it and throw retry
					boolean opened = env.openVSS();
					return opened;
				} else {
					log.warning(msg("File was locked but VSS already open!"));
				}
			}
		}
		return false;
	}

	/**
	 * The version is encrypted before the handler starts. Any BackupDataTask queued through
	 * addNewBlock during executeSave comes before this SaveTask in the FIFO list, so the
	 * TaskWorker sends the data before the save.
	 */
	private void saveFile(FileTodo fileTodo, Version newVersion) throws Exception {
		BackupFile backupFile = fileTodo.getBackupFile();
		FileVersion fileVersion = new FileVersion(backupFile, newVersion);
		SecureFileVersion fileEntryVersion = new SecureFileVersion(fileVersion, target.getCipher128());
		IBackupHandler handler = getBackupHandler(fileTodo);
		todoBackupHandler = handler;
		SaveControl saveControl = new SaveControl(fileTodo, statsMgr.getStats());
		handler.init(env, saveControl, fileEntryVersion);
		VersionData versionData = handler.executeSave(saveControl);
		saveControl.check(); // check one last time after the save before adding tasks
		addTask(new SaveTask(handler, fileTodo, fileVersion, versionData));
	}

	/**
	 * Directories and symlinks get fixed handlers, and other files get one chosen by file name.
	 * Without the "admin.backup.realtime" authorization, a handler is swapped for its 128 form
	 * only when its simple class name equals one of the three listed, so any other handler is
	 * kept. A null license keeps the handler unchanged.
	 */
	private IBackupHandler getBackupHandler(FileTodo fileTodo) {
		BackupFile backupFile = fileTodo.getBackupFile();
		String sourcePath = backupFile.getSourcePath();
		IBackupHandler handler;
		if (backupFile.isDirectory()) {
			handler = new BackupHandler();
		} else if (backupFile.isSymlink()) {
			handler = new SymlinkBackupHandler();
		} else {
			handler = BackupHandlerFactory.getHandlerInstanceByFilename(sourcePath);
		}
		ILicense lic = target.getBackupManager().getLicense();
		if (lic != null) {
			boolean realtime = lic.isAuthorized("admin.backup.realtime");
			if (!realtime) {
				// without the realtime license use the 128 handlers
				if (handler.getClass().getSimpleName().equals(SymlinkBackupHandler.class.getSimpleName())) {
					handler = new SymlinkBackupHandler128();
				} else if (handler.getClass().getSimpleName().equals(NoCompressionBackupHandler.class.getSimpleName())) {
					handler = new NoCompressionBackupHandler128();
				} else if (handler.getClass().getSimpleName().equals(BackupHandler.class.getSimpleName())) {
					handler = new BackupHandler128();
				}
			}
		} else {
			log.warning(msg("License is NULL when getting backup handler!"));
		}
		return handler;
	}

	/**
	 * Only queues the task; the manifest and the target are updated later on the TaskWorker
	 * thread.
	 */
	private void removeFile(FileTodo fileTodo) throws Exception {
		BackupFile backupFile = fileTodo.getBackupFile();
		addTask(new RemoveTask(fileTodo));
		log.fine(target.getTargetId() + " Removed: " + backupFile.getFileId() + " "
			+ backupFile.getSourcePath());
	}

	private void deleteFile(FileTodo fileTodo) throws Exception {
		Version version = fileTodo.getLastVersion();
		version.deleted(getNextTimestamp());
		BackupFile backupFile = fileTodo.getBackupFile();
		assert fileTodo.getLastVersion().isDeleted();
		addTask(new DeleteTask(fileTodo));
		log.fine(target.getTargetId() + " Deleted: " + backupFile.getFileId() + " "
			+ backupFile.getSourcePath());
	}

	/**
	 * Copies data.remaining() bytes into a shared memory buffer from env, consuming data. reset
	 * moves the output back to its mark for the reader. Special data is left out of the backup
	 * byte stats here and in sendBackupData.
	 */
	public void addNewBlock(IBackupHandler backupHandler, FileTodo fileTodo, ByteBuffer data, SourceBlock sourceBlock,
		boolean specialData) throws IOException {
		int numSourceBytes = sourceBlock.getSourceLength();
		if (!specialData) {
			statsMgr.addBackupData(fileTodo, numSourceBytes);
		}
		int outputLen = data.remaining();
		SharedMemoryBuffer sharedMem = env.getTodoSharedMemoryForBackupData(outputLen);
		ByteBuffer output = sharedMem.getBuffer();
		output.put(data);
		output.reset();
		addTask(new BackupDataTask(backupHandler, fileTodo, sharedMem, sourceBlock, specialData));
	}

	/**
	 * notify wakes a single waiter, the TaskWorker blocked in removeNextTask.
	 */
	private void addTask(Task task) {
		synchronized (tasks) {
			tasks.add(task);
			tasks.notify();
		}
	}

	/**
	 * Returns the head task, or waits up to 5 s and returns null so doWork can check its state and
	 * loop. The notify happens under the lock, so the task is removed before any woken thread
	 * runs.
	 */
	private Task removeNextTask() {
		synchronized (tasks) {
			if (tasks.size() > 0) {
				tasks.notify(); // wake up anyone waiting, that a task has been removed
				return tasks.removeFirst();
			}
			try {
				Stopwatch st = new Stopwatch();
				tasks.wait(5000);
				if (finest()) {
					log.finest("removeNextTask...waited(ms): " + st.stop() + ", " + tasks);
				}
			} catch (InterruptedException e) {
				Thread.interrupted();
			}
			return null;
		}
	}

	/**
	 * Processes a BackupDataTask to send backup data to the server or processes
	 * a FileVersionTask to executes an action on the server (ie. save file,
	 * delete file, etc.)
	 */
	private void processTask(Task task) throws IOException {
		boolean removeInProgressTodo = false;
		FileTodo todo = task.getFileTodo();
		try {
			statsMgr.setSendingFileTodo(todo);
			target.gatherRate();
			if (task instanceof BackupDataTask) {
				// represents data from a BackupHandler
				BackupDataTask dataTask = (BackupDataTask) task;
				IBackupHandler backupHandler = dataTask.getBackupHandler();
				backupHandler.processBackupDataTask(dataTask);
			} else {
				Manifest manifest = getManifest();
				if (task instanceof RemoveTask) {
					if (finer()) {
						log.finer(msg("Removing... " + task));
					}
					// use the same timestamp for both the message and the manifest
					long timestamp = System.currentTimeMillis();
					FileId fileId = todo.getFileTodoIndex().getFileId();
					target.sendMessage(new RemoveBackupFileMessage(fileId, timestamp));
					manifest.removeBackupFile(fileId, timestamp, true);
				} else {
					if (!(task instanceof FileVersionTask)) {
						throw new Exception(msg("Unexpected task type! " + task));
					}
					// must be a FileVersionTask
					FileVersion fileVersion = ((FileVersionTask) task).getFileVersion();
					SecureFileVersion fileEntryVersion = new SecureFileVersion(fileVersion, target.getCipher128());
					if (task instanceof SaveTask) {
						if (finer()) {
							log.finer(msg("Saving... " + task));
						}
						VersionData versionData = ((SaveTask) task).getVersionData();
						FileTodo fileTodo = task.getFileTodo();
						Version lastVersion = fileTodo.getLastVersion();
						// With no last version the checksums are not compared, so a full version
						// is saved.
						boolean sameContents = lastVersion != null ? versionData.getSourceChecksum().equals(lastVersion.getSourceChecksum()) : false;
						if (sameContents) {
							// only the metadata has changed, so update it instead of adding a new version
							BackupFile backupFile = fileTodo.getFileTodoIndex().getBackupFile();
							FileId fileId = backupFile.getFileId();
							long metadataBlockNumber = versionData.getMetadataBlockNumber();
							long sourceLastModified = versionData.getSourceLastModified();
							target.sendMessage(new UpdateMetadataMessage(fileId, metadataBlockNumber, sourceLastModified));
							manifest.getFileManifest().updateMetadata(fileId, metadataBlockNumber, sourceLastModified);
							if (finer()) {
								log.finer("File's contents unchanged, only updated metadata, no new version. backupFile=" + backupFile);
							}
						} else {
							boolean ok = true;
							if (fileVersion.isDirectory()) {
								// don't save a directory that already has an entry in the manifest
								if (lastVersion != null || manifest.getFileManifest().contains(fileVersion.getFileId())) {
									if (finer()) {
										log.finer("FMF Directory entry already exists...skipping! " + todo + ", " + this);
									}
									ok = false;
								}
							}
							if (ok) {
								target.sendMessage(new SaveBackupFileMessage(fileEntryVersion, versionData));
								manifest.saveBackupFile(fileEntryVersion, versionData, target.getKeepBlockState());
							}
						}
					} else if (task instanceof DeleteTask) {
						if (finer()) {
							log.finer(msg("Deleting... " + task));
						}
						target.sendMessage(new DeleteBackupFileMessage(fileEntryVersion));
						manifest.deleteBackupFile(fileEntryVersion);
					} else {
						// this shouldn't happen
						throw new Exception(msg("Unexpected file version task type! " + task));
					}
					// fire an event that this backup is completed
					target.sendEvent(new FileBackupDoneEvent(target, fileVersion));
				}
				todo.doneSending();
				// only remove the todo if no exceptions were thrown
				removeInProgressTodo = true;
			}
		} catch (Throwable e) {
			try {
				// Passing false means RetryFileTodoException is never thrown here.
				removeInProgressTodo = handleException(task.getFileTodo(), e, false); // will never throw retry
			} catch (RetryFileTodoException re) {
				// never happens
			}
		} finally {
			if (removeInProgressTodo) {
				removeInProgressFileTodo(todo);
				// A completed file is dropped from the retry list it may have joined on an earlier
				// failure.
				retrySet.remove(todo);
				sendProgress();
			}
		}
	}

	/**
	 * Called by the BackupDataTask's backupHandler to send data to the server.
	 */
	public void sendBackupData(FileTodo fileTodo, int numActualBytes, int numSourceBytes, BackupData backupData,
		boolean specialData) throws MessageException {
		if (!specialData) {
			statsMgr.sendBackupData(fileTodo, numActualBytes, numSourceBytes);
		}
		target.sendMessage(new SaveBackupDataMessage(backupData));
		sendProgress();
	}

	/**
	 * Update stats when an existing block is reused.
	 */
	public void addExistingBlock(FileTodo fileTodo, long numSourceBytes) {
		statsMgr.addExistingBlock(fileTodo, numSourceBytes);
		sendProgress();
	}

	private void closeHandlers() {
		if (todoBackupHandler != null) {
			todoBackupHandler.close();
			todoBackupHandler = null;
		}
		clearTasks();
	}

	/**
	 * Setting env to null marks the end of a run for handleException.
	 */
	private void closeEnv() {
		if (env != null) {
			env.close();
			env = null;
		}
	}

	//
	// Saved stuff to track and retry files
	//
	private class RetrySet {

		private final Set<File> files = new TreeSet<File>();

		public synchronized void add(File file) {
			files.add(file);
		}

		public synchronized void remove(FileTodo todo) {
			if (files.size() > 0) {
				FileStat fs = todo.getFileStat();
				if (fs != null) {
					files.remove(fs.getFile());
				}
			}
		}

		public synchronized void clear() {
			files.clear();
		}

		/**
		 * Returns a copy, so callers can iterate while the workers keep changing the set.
		 */
		public synchronized Collection<File> getFiles() {
			return new ArrayList<File>(files);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("BackupQueue[");
		sb.append(target.getIdPair());
		sb.append(", running=").append(Bool.toChar(running));
		sb.append(", doneLoadingFiles=").append(Bool.toChar(doneLoadingFiles));
		sb.append(", doneLoadingTasks=").append(Bool.toChar(doneLoadingTasks));
		sb.append(", #todos=").append(statsMgr.getStats().getNumRemainingFilesToBackup());
		sb.append(", #tasks=").append(tasks.size());
		sb.append(", ").append(todoWorker);
		sb.append(", ").append(taskWorker);
		sb.append(", env=").append(env);
		sb.append(", fileTodoSet=").append(fileTodoSet);
		sb.append("]");
		return sb.toString();
	}

	private class TodoWorker extends AWorker {

		public TodoWorker() {
			super("BQTodoWkr-" + target.getTargetId());
		}

		@Override
		public void start(boolean daemon) {
			logEnter("TodoWorker.start");
			super.start(daemon);
		}

		@Override
		public void stop() {
			logEnter("TodoWorker.stop");
			super.stop();
		}

		/**
		 * Runs on the worker thread before the first doWork. backupStarted also creates the env
		 * that saves need.
		 */
		@Override
		protected void initialize() throws Exception {
			super.initialize();
			// reset the cursor in case previous todo throw an exception
			synchronized (ftsMonitor) {
				todoIndex = null;
			}
			backupStarted();
		}

		protected void doWork() throws IOException {
			FileTodoIndex fileTodoIndex = getNextFileTodo();
			if (fileTodoIndex != null) {
				processTodo(new FileTodo(fileTodoIndex));
			} else {
				if (log.isLoggable(Level.FINER)) {
					log.finer(msg("No file todos"));
				}
			}
		}

		protected boolean handleException(Throwable e) {
			handleWorkerException(this, e);
			return false;
		}

		/**
		 * Notifies ftsMonitor, the object getNextFileTodo waits on, rather than tasks.
		 */
		@Override
		public void wakeup() {
			synchronized (ftsMonitor) {
				ftsMonitor.notifyAll();
			}
		}

		/**
		 * The TaskWorker is woken so it notices the end of the run instead of sitting out its 5 s
		 * wait.
		 */
		@Override
		protected void finish() throws Exception {
			logEnter("finish", "TodoWorker finishing...");
			synchronized (ftsMonitor) {
				todoIndex = null;
			}
			Stopwatch st = new Stopwatch();
			super.finish();
			backupStopped();
			taskWorker.wakeup();
			logExit("finish", "TodoWorker finished - time(ms)=" + st.stop());
		}
	}

	private class TaskWorker extends AWorker {

		public TaskWorker() {
			super("BQTaskWrk-" + target.getTargetId());
		}

		@Override
		public void start(boolean daemon) {
			logEnter("TaskWorker.start");
			super.start(daemon);
		}

		@Override
		public void stop() {
			logEnter("TaskWorker.stop");
			super.stop();
		}

		/**
		 * Processes at most one task per call. isBackupDone is consulted only while the worker is
		 * still running, and a finished run stops the target.
		 */
		protected void doWork() throws Exception {
			Task task = removeNextTask();
			if (task != null) {
				processTask(task);
			}
			if (!super.isRunning()) {
				log.finer(msg("TaskWorker is no longer running...returning"));
				return;
			}
			if (isBackupDone()) {
				backupCompleted();
			}
		}

		protected boolean handleException(Throwable e) {
			handleWorkerException(this, e);
			return false;
		}

		/**
		 * Notifies tasks, the object removeNextTask waits on.
		 */
		@Override
		public void wakeup() {
			synchronized (tasks) {
				tasks.notify();
			}
		}

		/**
		 * Queued tasks are dropped with their handlers closed, and this thread's manifest is
		 * released. The notify ends any wait in startBackup or waitToStopWhileStarting early.
		 */
		@Override
		public void finish() throws Exception {
			logEnter("finish", "TaskWorker finishing...");
			super.finish();
			clearTasks();
			closeManifest();
			synchronized (target) {
				target.notifyAll(); // aids quick waits in stop/start.
			}
			logExit("finish", "TaskWorker finished");
		}
	}

	private void handleWorkerException(AWorker worker, Throwable e) {
		if (e instanceof OutOfMemoryError) {
			target.getBackupManager().sendEvent(
				new OutOfMemoryEvent(this, (OutOfMemoryError) e, "OutOfMemoryError in BackupQueue worker=" + worker));
		}
		String msg = msg("Caught unexpected exception...closing session! - worker=" + worker + ", " + e);
		log.log(Level.WARNING, msg, new DebugException(msg, e));
		closeFileTodoSet();
		target.closeSession();
	}

	/**
	 * Runs only if the target is not already backing up, so restarting workers within a run keeps
	 * its stats and env.
	 */
	private void backupStarted() {
		synchronized (target) {
			if (!target.isBackingUp()) {
				doneLoadingTasks = false;
				parentCache.clear();
				clearRetries();
				statsMgr.startBackupRun();
				lastCompletionRatio = 0;
				lastSendProgressTimestamp = System.currentTimeMillis();
				lastSendToAuthorityTimestamp = System.currentTimeMillis();
				target.backupStarted();
				env = new BackupHandlerEnv(target, target.getManifestMgr());
				sendInfo(new BackupStartedMessage());
			}
		}
	}

	private void backupStopped() {
		commitFileTodos();
		FileManifest fmf = getManifest().getFileManifest();
		if (fmf != null) {
			fmf.commit();
		}
		synchronized (target) {
			if (target.isBackingUp()) {
				statsMgr.stopBackupRun();
				target.backupStopped(stopReasonCode);
				sendInfo(new BackupStoppedMessage(stopReasonCode));
			}
			target.notifyAll(); // aids quick waits in stop/start.
		}
		parentCache.clear();
		closeManifest(); // closes the current manifest for the current thread
		closeHandlers();
		closeEnv();
		log.info("== BackupQueue's BackupWorker stopped.");
		SystemProperties.gc("End of backup", Level.INFO);
	}

	/**
	 * Stats stop and completion is reported before target.stopBackup ends the run with NORMAL.
	 */
	private void backupCompleted() {
		synchronized (target) {
			if (target.isBackingUp()) {
				statsMgr.stopBackupRun();
				target.backupCompleted();
				sendInfo(new BackupCompletedMessage());
			}
			target.stopBackup(BackupStopCode.NORMAL);
		}
	}

	/**
	 * Sends only when connected. A MessageException is logged and ignored.
	 */
	private void sendInfo(IBackupMessage msg) {
		if (target.isConnected()) {
			try {
				target.sendMessage(msg);
			} catch (MessageException e) {
				// we certainly don't want this to stop the backup, so just log a message
				log.warning(msg("Problem sending message...ignoring - msg=" + msg + ", e=" + e));
			}
		}
	}

	/**
	 * Hosted targets report at most every 300000 ms. Others wait at least 1000 ms and then report
	 * when 60000 ms have passed or the completion ratio rose by more than 0.01; for example, 0.40
	 * then 0.415 after 2 s reports, while 0.405 waits for the minute. The flag for sending to the
	 * authority turns on after 900000 ms but is reset only when a report is actually sent.
	 */
	private void sendProgress() {
		long now = System.currentTimeMillis();
		boolean sendToAuthority = now - lastSendToAuthorityTimestamp >= 900000L;
		long sinceLast = now - lastSendProgressTimestamp;
		if (target.isHosted()) {
			// hosted targets send stats at most every 5 minutes
			if (sinceLast >= 300000L) {
				lastSendProgressTimestamp = now;
				target.sendBackupUsageStats(sendToAuthority, true);
				if (sendToAuthority) {
					lastSendToAuthorityTimestamp = now;
				}
			}
		} else {
			if (sinceLast >= 1000) {
				// send only if the minimum threshold has been met AND (the % complete has
				// changed by more than 1% OR it has been 60 seconds)
				BackupStats stats = statsMgr.getStats();
				double completionRatio = stats.getCompletionRatio(true);
				if (sinceLast >= 60000 || (completionRatio - lastCompletionRatio) > .01) {
					lastSendProgressTimestamp = now;
					target.sendBackupUsageStats(sendToAuthority, true);
					lastCompletionRatio = completionRatio;
					if (sendToAuthority) {
						lastSendToAuthorityTimestamp = now;
					}
				}
			}
		}
	}

	/**
	 * Has no members; its instance serves only as a monitor.
	 */
	private class FileTodoSetMonitor {

	}

	/**
	 * Provides the durations for each stage such as reading, delta,
	 * compressing and encrypting, and checks that the queue is still running.
	 */
	public final class SaveControl implements IDeltaBlocksContext {

		private final FileTodo fileTodo;
		private final Duration readDuration;
		private final Duration deltaDuration;
		private final Duration compressDuration;
		private final Duration encryptDuration;

		public SaveControl(FileTodo fileTodo, BackupStats stats) {
			this.fileTodo = fileTodo;
			readDuration = stats.getReadDuration();
			deltaDuration = stats.getDeltaDuration();
			compressDuration = stats.getCompressDuration();
			encryptDuration = stats.getEncryptDuration();
		}

		public final Object getData() {
			return fileTodo;
		}

		public final void check() throws ControlException {
			if (!isRunning()) {
				throw new QueueNotRunningException("BackupQueue not running when processing blocks! " + this);
			}
			throttlerInstance.throttle();
		}

		public final Duration getReadDuration() {
			return readDuration;
		}

		public final Duration getDeltaDuration() {
			return deltaDuration;
		}

		public final Duration getCompressDuration() {
			return compressDuration;
		}

		public final Duration getEncryptDuration() {
			return encryptDuration;
		}
	}

	// thrown to retry a todo once
	private class RetryFileTodoException extends Exception {

		private static final long serialVersionUID = -2570235801717670095L;

	}

	// thrown to keep a todo for later
	private class KeepFileTodoException extends Exception {

		private static final long serialVersionUID = -1143846245188719325L;

	}

	private class SkipFileTodoException extends Exception {

		private static final long serialVersionUID = -2393085757207816816L;

	}

	// for performance
	private static boolean finer() {
		return log.isLoggable(Level.FINER);
	}

	// for performance
	private static boolean finest() {
		return log.isLoggable(Level.FINEST);
	}

	/**
	 * Prefixes "BQ:: " and appends the target's string form, so each log line names its target.
	 */
	private String msg(String msg) {
		return "BQ:: " + msg + "; " + target;
	}

	private void logEnter(String method) {
		if (finer()) {
			log.entering("BackupQueue", method, target);
		}
	}

	private void logEnter(String method, Object obj) {
		if (finer()) {
			log.entering("BackupQueue", method, obj + ", " + target);
		}
	}

	private void logExit(String method) {
		if (finer()) {
			log.exiting("BackupQueue", method, target);
		}
	}

	private void logExit(String method, Object obj) {
		if (finer()) {
			log.exiting("BackupQueue", method, obj + ", " + target);
		}
	}

	// sequential time stamp generator to distinguish version in order and quick
	private long getNextTimestamp() {
		long ts = System.currentTimeMillis();
		if (ts <= lastTimestamp) {
			ts = lastTimestamp + 1;
		}
		lastTimestamp = ts;
		return lastTimestamp;
	}
}
