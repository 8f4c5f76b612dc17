package com.renrilin.backup.path;

import com.renrilin.backup.BackupConfig;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.BackupPathsConfig;
import com.renrilin.backup.BackupTarget;
import com.renrilin.backup.event.OutOfMemoryEvent;
import com.renrilin.backup.event.backup.BackupStatsChangedEvent;
import com.renrilin.backup.event.scan.ScanStartedEvent;
import com.renrilin.backup.event.scan.ScanStatsChangedEvent;
import com.renrilin.backup.event.scan.ScanStoppedEvent;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.queue.ABackupWork;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.backup.save.FileTodoIndex;
import com.renrilin.backup.save.FileTodoSet;
import com.renrilin.bplusj.BplusTreeCleared;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.exception.DebugException;
import com.renrilin.io.ControlException;
import com.renrilin.io.DataFileIOException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.IOIterator;
import com.renrilin.io.filewatcher.IFileWatcherDriver;
import com.renrilin.io.filewatcher.IScheduledFileQueueListener;
import com.renrilin.io.filewatcher.ScheduledFileAction;
import com.renrilin.io.filewatcher.ScheduledFileQueue;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.io.path.PathSet;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.os.RootPaths;
import com.renrilin.os.Volume;
import com.renrilin.os.VolumeWatcher;
import com.renrilin.os.file.FileStat;
import com.renrilin.os.linux.io.LinuxFileWatcherDriver;
import com.renrilin.os.mac.spotlight.Spotlight;
import com.renrilin.os.mac.spotlight.SpotlightFileWatcherDriver;
import com.renrilin.os.win.io.Win32FileWatcherDriver;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.Os;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Throttler;
import com.renrilin.utils.Time;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The backup paths manager is responsible maintaining the todos for each backup target. It does this in 2 ways:
 * <p/>
 * <ul>
 * <li>A full scan of the file system is performed on the configured interval at a specified time. An explicit rescan
 * will also cause a scan to happen.
 * <li>Individual files are backed up when an event occurs on a file (create,modify,etc).
 * </ul>
 * <p/>
 * Files will only be backed up if they match the config which consists of the backup paths (PathSet), and the system
 * and user excludes (PathSelectionRules). Individual files will be ignored if they do not match the PathSet or if the
 * file or its parent directory(s) are in the excludes.
 */
public final class BackupPathsManager
        implements IScheduledFileQueueListener, VolumeWatcher.IVolumeHandler {

    private static final Logger log = Logger.getLogger(BackupPathsManager.class.getName());
    /**
     * Minimum gap between permission checks in checkStopped (10 000 ms = 10 s), and the longest
     * time start() waits for an old scan to end.
     */
    private static final long OK_INTERVAL = 1000 * 10;
    /**
     * A relative name, resolved against the process working directory rather than the cache path.
     */
    private static final String RESCAN_INDICATOR_FILE = ".rs7";

    private final long created;
    private boolean indicatedWatcherUnavailable;
    private final BackupManager backupManager;
    private final RootPaths roots;
    private PathSelectionRules rules;
    /**
     * Paths missing at the last scan. While it is non-empty, a completed scan keeps
     * checkForDeletes set.
     */
    private Set<Path> missingPaths = Collections.synchronizedSet(new LinkedHashSet<Path>());

    // scan state
    private final ScanWorker scanWorker;
    /**
     * scannerRunning is the requested state. scanInProgress marks a full scan between scanStarted
     * and scanStopped. The two differ while a stopped scan unwinds.
     */
    private boolean scannerRunning;
    private boolean scanInProgress;
    private boolean fileCheckInProgress;
    private boolean fileQueueRunning;
    private final ScanStats stats;

    // scheduled files
    private final ScheduledFileQueue scheduledFileQueue;
    private IFileWatcherDriver driver;

    // global todos
    private final FileTodoSet fileTodoSet;
    private final FileTodoSetMonitor ftsMonitor = new FileTodoSetMonitor();

    // the various target backup queues
    private BackupTarget[] targets = new BackupTarget[0];
    /**
     * Guards replacement of targets.
     */
    private BackupTargetsMonitor targetsMonitor = new BackupTargetsMonitor();

    // general setup
    private boolean setUp;
    private final Throttler.ThrottlerInstance throttlerInstance;
    private final IListener listener = new Listener(this);
    /**
     * Set by rescan and cleared only after a scan that was not stopped.
     */
    private boolean scanNow;
    /**
     * Starts at 0, so the first checkStopped always calls isOkToRun.
     */
    private long lastOkCheck;

    public BackupPathsManager(BackupManager backupManager) {
        created = System.currentTimeMillis();
        this.backupManager = backupManager;
        this.roots = backupManager.getRoots();
        throttlerInstance = backupManager.getThrottler().getInstance();
        // getScanStatsPath may rename a file, and this must happen before ScanStats reads the
        // path.
        stats = ScanStats.getInstance(getScanStatsPath());
        fileTodoSet = new FileTodoSet(getFileTodoSetPath());
        scanWorker = new ScanWorker();
        scheduledFileQueue = new ScheduledFileQueue(this);
        // Needs scheduledFileQueue, which is created on the line above.
        updateChangedFileDelay();
        // Needs stats. It may reset them and request a delete check.
        checkRescanIndicator();
    }

    private String getScanStatsPath() {
        String cachePath = getConfig().cachePath.getValue();
        String ssPath = cachePath + "/" + "cpss";
        String oldSSPath = cachePath + "/" + "~ss";

        // Migrate a legacy scan stats file to the new name if the new file does not exist yet.
        File oldFile = new File(oldSSPath);
        if (oldFile.exists()) {
            File f = new File(ssPath);
            if (!f.exists()) {
                log.info("Renaming scan stats from " + oldFile + " to " + f);
                oldFile.renameTo(f);
            }
        }

        return ssPath;
    }

    /**
     * Files under the "~gft" base path are moved to "cpgft" before FileTodoSet opens them.
     */
    private String getFileTodoSetPath() {
        String cachePath = getConfig().cachePath.getValue();
        String gftPath = cachePath + "/" + "cpgft";
        String oldGftPath = cachePath + "/" + "~gft";
        File oldGft = new File(oldGftPath);
        if (oldGft.exists()) {
            FileTodoSet.renameFiles(oldGftPath, gftPath);
        }
        return gftPath;
    }

    /**
     * Configure this instance
     */
    public synchronized void setUp() {
        setUp = true;

        // backup paths
        rules = getConfig().backupPaths.getPathSelectionRules();

        // listen for changes
        BackupConfig config = getConfig();
        config.backupPaths.pathSet.addListener(listener, BackupPathsConfig.Events.PathSetModifiedEvent.class);
        config.backupPaths.userExcludes.addListener(listener, BackupPathsConfig.Events.UserExcludesModifiedEvent.class);
        config.backupPaths.systemExcludes.addListener(listener,
                                                      BackupPathsConfig.Events.SystemExcludesModifiedEvent.class);
        config.scanInterval.addListener(listener, BackupConfig.Events.ScanModifiedEvent.class);
        config.scanTime.addListener(listener, BackupConfig.Events.ScanModifiedEvent.class);
        config.watcherNoActivityInterval.addListener(listener,
                                                     BackupConfig.Events.WatcherNoActivityIntervalModifiedEvent.class);
        config.watchFiles.addListener(listener, BackupConfig.Events.WatchFilesModifiedEvent.class);

        openFiles();
    }


    /**
     * Undo Setup, stopping this instance if it is running.
     */
    public synchronized void tearDown() {
        stop();
        closeFiles();
        clearTargets();

        BackupConfig config = getConfig();
        config.backupPaths.pathSet.removeListener(listener);
        config.backupPaths.userExcludes.removeListener(listener);
        config.backupPaths.systemExcludes.removeListener(listener);
        config.scanInterval.removeListener(listener);
        config.scanTime.removeListener(listener);
        config.watcherNoActivityInterval.removeListener(listener);
        config.watchFiles.removeListener(listener);
        setUp = false;
    }

    private void openFiles() {
        try {
            synchronized (ftsMonitor) {
                try {
                    fileTodoSet.open();
                } catch (BplusTreeCleared e) {
                    DebugException d = new DebugException(msg("The global file todo set was cleared..." + "rescan!"
                                                                      + e), e);
                    log.log(Level.WARNING, d.getMessage(), d);
                    errorRescan();
                    fileTodoSet.open();
                }
            }
        } catch (Throwable e) {
            DebugException d = new DebugException(msg("Exception opening files " + e), e);
            log.log(Level.WARNING, d.getMessage(), d);
        }
    }

    private void closeFiles() {
        synchronized (ftsMonitor) {
            fileTodoSet.close();
        }
    }

    /**
     * Runs through the backup work queue instead of calling rescan directly. RescanWork reports
     * the highest int priority.
     */
    private void errorRescan() {
        backupManager.enqueueBackupWork(new RescanWork());
    }

    private BackupConfig getConfig() {
        return backupManager.getConfig();
    }

    public ScanStats getScanStats() {
        return stats;
    }

    public ScheduledFileQueue.ScheduledFileStats getScheduledFileQueueStats() {
        return scheduledFileQueue.getStats();
    }

    /**
     * While the indicator file is missing, stats are reset and a delete check is requested. If
     * creating the file throws, none of this happens and the check repeats at the next
     * construction.
     */
    private void checkRescanIndicator() {
        // The rescan indicator file is created once; while it is missing, the scan stats are reset.
        File rescanIndFile = new File(RESCAN_INDICATOR_FILE);
        if (!rescanIndFile.exists()) {
            try {
                rescanIndFile.createNewFile();

                resetStats();

                // check for deletes on the next scan
                if (RESCAN_INDICATOR_FILE.equals(".rs7")) {
                    stats.setCheckForDeletes(true);
                    stats.save();
                }
            } catch (IOException e) {
                String msg = msg("Exception creating rescan indicator file " + RESCAN_INDICATOR_FILE + ", " + e);
                log.log(Level.WARNING, msg, new DebugException(msg, e));
            }
        }
    }

    /**
     * Start the paths manager scanning in another thread if it is not already running.
     */
    public synchronized void start() {
        if (setUp) {
            if (!scannerRunning) {
                if (isOkToRun()) {
                    // Waits up to OK_INTERVAL (10 000 ms) for a previous scan to unwind. The
                    // worker is restarted after that whether or not the scan has ended.
                    waitUntilStopped(OK_INTERVAL);
                    log.fine(msg("Starting BackupPathsManager scanner."));
                    scannerRunning = true;
                    scanWorker.start();
                }
            } else {
                if (log.isLoggable(Level.FINER)) {
                    log.finer(msg("BackupPathsManager scanner is already running."));
                }
            }
        } else {
            log.info(msg("BackupPathsManager is not setup when trying to start."));
        }
    }

    /**
     * Missing permission always refuses. A pending scanNow overrides only the schedule check.
     */
    private boolean isOkToRun() {
        boolean allowed = backupManager.isSourceBackupAllowed();
        if (!allowed) {
            log.fine(msg("BackupPathsManager does not have permission to run."));
            return false;
        }

        if (scanNow) {
            return true;
        }

        boolean scheduled = backupManager.isBackupEnabled();
        if (!scheduled) {
            log.info(msg("BackupPathsManager is not currently scheduled to run."));
            return false;
        }

        return true;
    }

    /**
     * Stop this instance and wait for it to stop.
     */
    public synchronized void stop() {
        stopScheduledFileQueue();
        stopScanner();
    }

    // @(synchronized) - modifies state
    private synchronized void waitUntilStopped(long timeToWait) {
        // check if scan is still in progress, wait for it to complete
        if (scanInProgress) {
            log.fine(msg("Waiting for current scan to completely stop before " + "restarting."));
            long start = System.currentTimeMillis();
            while (scanInProgress) {
                try {
                    wait(500);
                } catch (InterruptedException e) {
                    // This clears the interrupt flag and keeps waiting. Only the timeout bounds
                    // the loop.
                    Thread.interrupted();
                }
                long duration = System.currentTimeMillis() - start;
                if (duration > timeToWait) {
                    log.warning("Waited long enough for scan to stop - " + "timeToWait=" + timeToWait + ", " + "duration=" + duration);
                    return;
                }
            }
            if (log.isLoggable(Level.FINER)) {
                log.finer("Done waiting for scan to stop - time(ms)="
                                  + (System.currentTimeMillis() - start));
            }
        }
    }

    // @synchronized() - changes state
    private synchronized void stopScanner() {
        if (scannerRunning) {
            log.fine(msg("Stopping BackupPathsManager scanner."));
            scannerRunning = false;
            scanWorker.stop();

            // now lets wait for the thread to die
            waitUntilStopped(2000);
        }
    }

    private void updateChangedFileDelay() {
        scheduledFileQueue.setScheduledDelay(getConfig().watcherNoActivityInterval.getValue());
    }

    // @synchronized() - modifies state
    private synchronized void startScheduledFileQueue() {
        if (fileQueueRunning && scheduledFileQueue.isScheduleRunning()) {
            if (log.isLoggable(Level.FINEST)) {
                log.finest(msg("Scheduled file queue is already running."));
            }
        } else if (backupManager.isSourceBackupAllowed()) {
            // false only during the Spotlight grace period. fileQueueRunning stays false, so the
            // next worker pass, a minute later, tries again.
            if (!createFileWatcherDriver()) {
                return;
            }
            log.fine(msg("Starting Scheduled file queue."));
            fileQueueRunning = true;
            scheduledFileQueue.startSchedule();
            scheduledFileQueue.setPathSelectionRules(rules);
            // Must come after fileQueueRunning is set, or updateWatchFiles does nothing.
            updateWatchFiles();
        } else {
            if (log.isLoggable(Level.FINER)) {
                log.finer(msg("Scheduled file queue does not have permission to " + "run."));
            }
        }
    }

    /**
     * @return Whether to continue with the startScheduledFileQueue process.  False if we should exit startSchedule...
     *         ugliness could be prevented with proper abstraction.
     */
    private boolean createFileWatcherDriver() {
        log.info("BPM:: Creating scheduled file queue watcher driver.");
        if (driver == null) {
            try {
                if (SystemProperties.isOs(Os.Windows)) {
                    driver = new Win32FileWatcherDriver();
                } else if (SystemProperties.isOs(Os.Macintosh)) {
                    if (Spotlight.getInstance().isSpotlightAvailable()) {
                        driver = new SpotlightFileWatcherDriver();
                    } else {
                        /**
                         * Spotlight may not be available right after startup, so we give it up to 3 minutes
                         * before continuing without it.
                         */
                        if (System.currentTimeMillis() - created < 3 * 60 * 1000) {
                            log.fine("Spotlight is not available but we haven't waited 3 minutes.  " + "Giving it more time.");
                            return false;
                        }
                    }
                } else if (SystemProperties.isOs(Os.Linux)) {
                    driver = new LinuxFileWatcherDriver();
                }
            } catch (Exception e) {
                String msg = msg("Exception initializing WatcherDriver - e=" + e);
                log.log(Level.WARNING, msg, new DebugException(msg, e));
            }
        }

        boolean delayCheck = SystemProperties.isOs(Os.Macintosh);

        // Also called with a null driver, so the queue starts without file events.
        scheduledFileQueue.setFileWatcherDriver(driver, delayCheck);
        // We don't currently have a way to retry adding the driver if it initialized incorrectly
        // and we're on Mac.  Leaving this for now
        if (driver == null && !indicatedWatcherUnavailable) {
            indicatedWatcherUnavailable = true;
            backupManager.watcherUnavailable();
        }

        return true;
    }


    // @synchronized() - modifies state
    private synchronized void stopScheduledFileQueue() {
        if (fileQueueRunning) {
            log.fine(msg("Stopping Scheduled file queue."));
            fileQueueRunning = false;
            scheduledFileQueue.stop();
        }
    }

    public synchronized boolean isRunning() {
        return scannerRunning || fileQueueRunning;
    }

    public synchronized boolean isScannerRunning() {
        return scannerRunning;
    }

    public synchronized boolean isScanInProgress() {
        return scanInProgress;
    }

    public synchronized boolean isUpdateInProgress() {
        return scanInProgress || fileCheckInProgress;
    }

    public synchronized boolean isWatcherRunning() {
        return fileQueueRunning;
    }

    /**
     * Change the one or more backup paths then rescan
     */
    public final void backupPathsChanged() {
        rules = getConfig().backupPaths.getPathSelectionRules();
        rescan(false, true);
    }

    /**
     * Rescan the file system without checking for deletes, but do the check later.
     */
    public synchronized void rescan() {
        rescan(false, false);
    }

    /**
     * Stop the file todo scanner, reset state, and start the scanner again.
     *
     * @param checkForDeletes true if deletes should be detected on next scan
     */
    public synchronized void rescan(boolean checkForDeletes, boolean scanNow) {
        log.fine(msg("rescan() - checkForDeletes=" + checkForDeletes + ", scanNow=" + scanNow));

        // The queue and the scanner are stopped before stats are cleared, so no running scan
        // writes into the reset stats.
        stop();

        // wait a bit for things to be stopped
        ThreadUtils.delay(100);

        this.scanNow = scanNow;
        // Saved before the isOkToRun check, so the cleared last-scan state is kept even when
        // nothing restarts now.
        stats.clearLastScan();
        stats.save();

        if (isOkToRun()) {
            resetStats();
            if (checkForDeletes) {
                // for emphasis, save it
                stats.setCheckForDeletes(true);
                stats.save();
            }
            start();
        }
    }

    private void resetStats() {
        stats.clearAndSave();
        sendStatsChanged();
    }

    private void sendStatsChanged() {
        backupManager.sendEvent(new ScanStatsChangedEvent(stats));
    }

    // @threadsafe - uses internal synchronization
    public void addRetry(File sourceFile) {
        long fileRetryDelay = backupManager.getFileRetryDelay();
        scheduledFileQueue.addRetry(sourceFile, fileRetryDelay);
    }

    // @threadsafe - uses internal synchronization
    public void flushScheduledFiles(long waitTime) {
        scheduledFileQueue.flushScheduledFiles();
        if (waitTime > 0) {
            long start = System.currentTimeMillis();
            while (scheduledFileQueue.isFlushing() && System.currentTimeMillis() - start < waitTime) {
                ThreadUtils.delay(100);
            }
        }
    }

    /**
     * A failure to watch one path is logged and skipped, so the other paths are still watched.
     * This does nothing unless the queue is running.
     */
    private synchronized void updateWatchFiles() {
        if (fileQueueRunning) {
            boolean shouldWatch = backupManager.getConfig().watchFiles.getValue();

            if (shouldWatch) {
                Collection<Path> pathsToWatch = getPathsToWatch();
                for (Path backupPath : pathsToWatch) {
                    try {
                        if (backupPath.isWatch()) {
                            File file = new File(backupPath.getSafePath());
                            scheduledFileQueue.startWatching(file);
                        }
                    } catch (Exception e) {
                        String msg = msg("Exception watching backup path...skipping" + " - bp=" + backupPath + ", "
                                                 + e);
                        log.log(Level.WARNING, msg, new DebugException(msg, e));
                    }
                }
                log.fine(msg("Watching started. " + scheduledFileQueue));
            } else {
                // Pending events are delivered, with a wait of up to 2 s, before the watch is
                // dropped.
                flushScheduledFiles(2000);
                scheduledFileQueue.stopWatching();
                log.fine(msg("Watching stopped. " + scheduledFileQueue));
            }
        } else {
            log.fine(msg("Updating watch files state but scheduled file queue " + "is not running."));
        }
    }

    /**
     * On Windows, this returns the fixed drive roots that contain at least one top-level selected
     * path. For example, with only C:\Users\a selected on drives C: and D:, only C:\ is watched.
     * iterator.remove requires getTopLevelPaths to return a modifiable collection.
     */
    private Collection<Path> getPathsToWatch() {
        Collection<Path> topLevelPaths = rules.getTopLevelPaths();

        // On other OS's return the default.
        if (!SystemProperties.isOs(Os.Windows)) {
            return topLevelPaths;
        }

        // On windows:
        // 1. Get all roots.
        Collection<Volume> rootFiles = RootPaths.getFixedRootFiles();

        //2. Get top level paths from each drive
        PathSet p = new PathSet();
        for (Volume file : rootFiles) {
            p.addPath(file.getRootDir());
        }
        Collection<Path> pathsToWatch = p.getTopLevelPaths();

        //3. Prune the paths from step 2 by checking if the list contains selected files
        Iterator<Path> iterator = pathsToWatch.iterator();
        while (iterator.hasNext()) {
            Path path = iterator.next();
            boolean hasSelected = hasSelectedFiles(path, topLevelPaths);

            if (!hasSelected) {
                iterator.remove();
            }
        }
        return pathsToWatch;
    }

    /** Does the given drive have files we're interested in watching? */
    private boolean hasSelectedFiles(Path drive, Collection<Path> topLevel) {
        for (Path top : topLevel) {
            if (drive.contains(top)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void handleScheduledFileActions(Collection<ScheduledFileAction> files) {
        log.fine("BPM: START Handling scheduled files - #files=" + files.size());

        fileCheckStarted();
        try {
            for (ScheduledFileAction action : files) {
                File file = action.getFile();
                FileId parentFileId = FileId.getParentFileId(file);
                FileStat fileStat = FileStat.getFileStat(file);
                checkFiles(new Context(false, action.getScheduledTime()), fileStat, parentFileId, false);
            }
        } catch (DataFileIOException e) {
            DebugException d = new DebugException(msg("DataFileIOException handling schedule file " + "actions! "
                                                              + e), e);
            log.log(Level.WARNING, d.getMessage(), d);
        } catch (StoppedException e) {
            log.fine(msg("Watcher is not running...stopped file system check."));
        }
        fileCheckDone();
        log.fine("BPM: DONE Handling scheduled files - #files=" + files.size());
    }

    /**
     * Updates the backup queue stats for each target to indicate the number of pending files.
     */
    @Override
    public void handleQueueChange(ScheduledFileQueue.ScheduledFileStats scheduledFileStats) {
        log.finer("BPM: START Handling queue change notification. scheduledFileStats=" + scheduledFileStats);
        BackupTarget[] targets = getTargets();
        for (BackupTarget target : targets) {
            BackupStats backupStats = target.getStats();
            backupStats.updateScheduleFileStats(scheduledFileStats);
            backupManager.sendEvent(new BackupStatsChangedEvent(target));
        }

        log.finer("BPM: DONE Handling queue change notification.");
    }

    // @synchronized(BackupPathsManager) - only called from synchronized scope
    // @locks(BackupPathsManager)
    private void runFullScan() {
        log.info(msg("Running full scan."));
        resetStats();

        backupManager.sendEvent(new ScanStartedEvent());
        Stopwatch sw = new Stopwatch();
        scanStarted();

        boolean stopped = false;
        try {
            final Context ctx = new Context(true, System.currentTimeMillis());

            Collection<Path> paths = getPathsToScan();

            clearGlobalFileTodos();
            clearTargetFileTodos();

            checkStopped(true);
            scanBackupPaths(ctx, paths);

            // check for deletes if necessary
            if (stats.isCheckForDeletes()) {
                // The global set is committed before the delete pass reads it.
                commitGlobalTodos();
                checkAllForDeleted();
            }
        } catch (StoppedException e) {
            stopped = true;
            log.fine(msg("Scanner is not running...stopped file system check."));
        } catch (Throwable e) {
            DebugException d = new DebugException(msg("Unexpected Exception while scanning.  Setting " + "last completed date!" + e),
                                                  e);
            log.log(Level.WARNING, d.getMessage(), d);
        } finally {
            long scanDuration = sw.stop();
            // A stopped scan is not recorded as completed. scanNow and checkForDeletes stay as
            // they were, so the next worker pass can scan again.
            if (!stopped) {
                scanNow = false;
                stats.setLastCompletedScanDate(System.currentTimeMillis());
                // set check deletes to false if the missing paths do not
                // indicate a possible delete check
                if (missingPaths.isEmpty()) {
                    stats.setCheckForDeletes(false);
                }
                stats.setScanDurationInMs(scanDuration);
            }
            // curScanPath is cleared even for stopped scans, so the stats never show a stale path.
            stats.setCurScanPath(null);
            stats.save();
            // Called for stopped scans too, so targets and waiters always see the scan end.
            scanStopped(!stopped);
            log.info(msg("Done scanning files. time(ms)=" + scanDuration + ", " + "stopped=" + stopped));
        }

        // try to free up some memory
        SystemProperties.gc("End of scan", Level.INFO);
    }

    /**
     * Selected paths that do not exist are removed from the returned collection and recorded in
     * missingPaths. A ScanPath is registered in stats for each existing path not yet known.
     * Removing through the iterator requires getAllSelectedPaths to return a modifiable
     * collection.
     */
    private Collection<Path> getPathsToScan() {
        // Cleared on each scan, so only paths missing at this scan, or roots removed during it,
        // keep the delete check pending.
        missingPaths.clear();

        // get the set of all selected paths from backup paths
        Collection<Path> paths = rules.getAllSelectedPaths();
        Iterator<Path> iter = paths.iterator();
        while (iter.hasNext()) {
            Path path = iter.next();
            String safePath = path.getSafePath();
            FileStat stat = FileStat.getFileStat(safePath);
            if (stat.exists()) {
                ScanPath scanPath = stats.getScanPath(safePath);
                if (scanPath == null) {
                    scanPath = new ScanPath(safePath, path.isDirectory(), stat.isSymlink());
                    stats.addScanPath(scanPath);
                }
            } else {
                log.warning("BPM:: Given backup path does not exist - " + "path=" + path);
                missingPaths.add(path);
                iter.remove();
            }
        }

        return paths;
    }

    private void scanBackupPaths(Context ctx, Collection<Path> paths) throws StoppedException, DataFileIOException,
            IOException {

        for (Path p : paths) {
            String safePath = p.getSafePath();
            File file = new File(safePath);
            stats.setCurScanPath(safePath);
            // ctx is shared across all top-level paths. Once a path under /Volumes/ is reached,
            // later paths in the same scan also follow volumes.
            if (isMac() && safePath.startsWith("/Volumes/")) {
                ctx.followVolumes = true;
            }
            FileId parentFileId = FileId.getParentFileId(file);
            FileStat fileStat = FileStat.getFileStat(file);
            checkFiles(ctx, fileStat, parentFileId, true);
            // save stats after each backup path
            stats.setLastScanDate(System.currentTimeMillis());
            stats.save();
        }
    }

    /**
     * Check the todos for a fileStat by seeing if the file is contained in the given todoSet and has changed. This is
     * called recursively for directories. If any todos are added, their parent directories will be added first.
     */
    private void checkFiles(Context ctx, FileStat fileStat, FileId parentFileId, boolean topLevel)
            throws StoppedException, DataFileIOException {

        // Called for every file, so a stop is noticed within one file. The permission part is
        // re-evaluated at most every 10 s.
        checkStopped(ctx.scan);
        throttlerInstance.throttle();

        if (fileStat.isSpecialFile()) {
            return;
        }

        if (!isSelected(fileStat)) {
            return;
        }

        // Only directories are affected. Without followVolumes, directories under /Volumes/ are
        // not descended into, even when selected.
        if (isMac() && !ctx.followVolumes && fileStat.isDirectory()
                && fileStat.getSafePath().startsWith("/Volumes/")) {
            // Don't recurse into an external volume.
            return;
        }

        try {
            FileId fileId = FileId.getFileId(fileStat.getSafePath());

            if (fileStat.exists()) {
                BackupFile backupFile = addFileToAll(ctx, fileStat, fileId, parentFileId, topLevel);
                if (backupFile.isDirectory()) {
                    addChildFiles(ctx, fileStat, fileId);
                }
            } else {
                // the file does not exist so we need to remove it from everything
                if (!ctx.scan) {
                    // we don't need to do this if we are doing a scan b/c we
                    // just won't add anything so we are in full sync
                    addDeletedTreeToAll(fileId);
                }
            }
        } catch (StoppedException e) {
            throw e;
        } catch (DataFileIOException e) {
            throw e;
        } catch (Throwable e) {
            if (e instanceof OutOfMemoryError) {
                // OutOfMemoryError is reported by event only and is not logged here.
                backupManager.sendEvent(new OutOfMemoryEvent(this, (OutOfMemoryError) e,
                                                             "OutOfMemoryError checking files...closing all target " + "manifests!"));
            } else {
                String msg = msg("Exception adding source file...skipping - fileStat=" + fileStat + ", " + e);
                log.log(Level.WARNING, msg, new DebugException(msg, e));
            }
        }
    }

    private boolean isSelected(FileStat fileStat) {
        boolean selected = rules.isSelected(fileStat.getSafePath(), fileStat.isDirectory());
        if (selected) {
            return true;
        }

        /**
         * We will consider a symlink selected if it is pointing to an included directory. Instead of following the
         * symlink into the selected directory, we'll interpret it as desired because in many cases we are encountering
         * a symlink that will only exist for a very short time before it is deleted again (typical behavior in OSX
         * installers).
         */
        if (fileStat.isSymlink()) {
            // A symlink counts as selected if its path would be selected as a directory. It is not
            // followed.
            if (rules.isSelected(fileStat.getSafePath(), true)) {
                log.info("Including selected symlink directory " + fileStat);
                return true;
            }
        }

        // Counted once per rejected entry. Rejected directories are not descended into.
        stats.incrementNumIgnored();
        if (finer()) {
            log.finer("BPM:: Ignoring fileStat=" + fileStat);
        }
        return false;
    }

    public synchronized void checkPermissions() {
        boolean allowed = backupManager.isSourceBackupAllowed();
        log.fine("BackupPathsManager.checkPermissions(): " + "allowed=" + allowed);
        if (allowed) {
            start();
        } else {
            stop();
        }
    }

    /**
     * Throws when isOkToRun fails (checked at most every 10 s) or when the relevant side is
     * stopped: the scanner for scans, the watcher otherwise.
     */
    private void checkStopped(boolean scan)
            throws StoppedException {

        long now = System.currentTimeMillis();
        if (now - lastOkCheck > OK_INTERVAL) {
            lastOkCheck = now;
            boolean ok = isOkToRun();
            if (!ok) {
                log.info("Backup is no longer enabled! Stopping...");
                throw new StoppedException();
            }
        }

        if (scan) {
            if (!isScannerRunning() || !scanWorker.isRunning()) {
                throw new StoppedException();
            }
        } else {
            if (!isWatcherRunning()) {
                throw new StoppedException();
            }
        }
    }

    public void initialVolumes(Collection<Volume> volumes) {
        // noop
    }

    /**
     * A rescan happens only when the new volume's root contains a path that was missing at the
     * last scan. Deletes are then checked only if a scan has completed before or a check is
     * already pending.
     */
    public void volumeAdded(Volume volume) {
        File root = volume.getRootDir();
        if (missingPaths.size() > 0) {
            Path rootPath = new Path(FileUtility.getSafePath(root), true);
            boolean missingAdded = false;
            // Iterating a synchronizedSet must hold its lock, or a concurrent add can break the
            // loop.
            synchronized (missingPaths) {
                for (Path path : missingPaths) {
                    if (rootPath.contains(path)) {
                        log.info("Root added for a missing path=" + path);
                        missingAdded = true;
                    }
                }
            }
            if (missingAdded) {
                boolean checkForDeleted = shouldCheckForDeletes();
                log.info("Missing paths have been added, rescanning - " + "checkForDeleted=" + checkForDeleted);
                rescan(checkForDeleted, false);
            }
        }
    }

    /**
     * This acts only while a scan runs. Selected paths under the removed root are recorded as
     * missing so the scan's finally keeps checkForDeletes set.
     */
    public void volumeRemoved(Volume volume) {
        File root = volume.getRootDir();
        if (isScanInProgress()) {
            Path rootPath = new Path(FileUtility.getSafePath(root), true);
            Collection<Path> paths = rules.getAllSelectedPaths();
            for (Path path : paths) {
                if (rootPath.contains(path)) {
                    log.info("Root removed for a backup path=" + path);
                    missingPaths.add(path);
                }
            }
        }
    }

    /**
     * listFiles returns null for a non-directory or on an I/O error. That case is treated as an
     * empty directory.
     */
    private void addChildFiles(Context ctx, FileStat fileStat, FileId fileId)
            throws StoppedException, IOException {

        // get child files
        File[] files = fileStat.getFile().listFiles();
        if (files != null && files.length > 0) {
            if (finer()) {
                log.finer("BPM:: ..adding directory " + fileStat.getSafePath() + ", #files=" + files.length);
            }
            for (File child : files) {
                FileStat childFileStat = FileStat.getFileStat(child);
                checkFiles(ctx, childFileStat, fileId, false);
            }
        }
    }

    private void clearGlobalFileTodos()
            throws StoppedException {
        checkStopped(true);

        synchronized (ftsMonitor) {
            try {
                log.fine(msg("Clearing global file todo set."));
                this.fileTodoSet.clear();
            } catch (IOException e) {
                String msg = msg("Exception clearing global file todo set! " + e);
                log.log(Level.WARNING, msg, new DebugException(msg, e));
            }
        }
    }

    private void clearTargetFileTodos()
            throws StoppedException {
        checkStopped(true);
        BackupTarget[] targets = getTargets();
        for (BackupTarget target : targets) {
            target.clearFileTodos();
        }
    }

    /**
     * Iterate over each file in the FMF and check if it is in the global todo set. If not, then it does not exist so
     * it is queued as deleted (or as removed, if it is now excluded) in the target's backup queue.
     * <p/>
     * Since the global todos are cleared before each full scan of the file system and then re-added during the scan, any
     * files missing from the todo set after the scan are files that do not exist anymore.
     *
     * @throws StoppedException if the queue is shutdown while checking for deleted files
     */
    private void checkAllForDeleted()
            throws StoppedException {

        log.fine(msg("Checking all backup targets for deleted files."));

        try {
            BackupTarget[] targets = getTargets();
            for (BackupTarget target : targets) {
                checkForDeleted(target);
            }
        } catch (ControlException e) {
            // Only StoppedException propagates. Any other ControlException ends the pass over the
            // remaining targets.
            if (e instanceof StoppedException) {
                throw (StoppedException) e;
            }
        }
    }

    private void checkForDeleted(BackupTarget target)
            throws ControlException {
        Manifest manifest = target.getManifestMgr().openManifest();
        if (manifest != null) {
            try {
                log.fine(msg("Start looking for deleted files in FMF. target=" + target));

                Stopwatch st = new Stopwatch();

                // iterate over all fileId in FMF
                int numDeleted = 0;
                int numRemoved = 0;

                FileManifest fm = manifest.getFileManifest();

                IOIterator<FileId> iter = fm.fileIdIterator();
                while (iter.hasNext()) {
                    FileId fileId = iter.next();

                    checkStopped(true);
                    throttlerInstance.throttle();

                    // check todo set
                    boolean exists;
                    synchronized (ftsMonitor) {
                        FileTodoIndex index = fileTodoSet.getFileTodoIndex(fileId);
                        exists = index != null;
                    }
                    if (!exists) {
                        SecureFileVersion entry = fm.getSecureBackupFileVersion(fileId);
                        // Versions already marked deleted are skipped, so each delete is queued
                        // only once.
                        if (entry != null && !entry.getVersion().isDeleted()) {
                            // file version does not exist, add it to remove list
                            BackupFile backupFile = entry.getBackupFile().toBackupFile(target.getCipher128());

                            // check that the backup file is contained within a
                            // backup path and is selected
                            Path path = backupFile.getPath();
                            // Outside the path set, a file is deleted only if its stored fileId
                            // differs from the id computed from its path now and its root is
                            // present.
                            boolean selected = rules.isWithinPathSet(path);
                            if (selected) {
                                // check if the backup path is connected (aka
                                // turned on or available)
                                boolean hasRoot = roots.hasRoot(path);
                                // If the root is not connected, for example an unmounted volume,
                                // nothing is queued. An absent drive does not mark its files as
                                // deleted.
                                if (hasRoot) {
                                    // check if it is excluded
                                    boolean excluded = rules.isExcluded(path);
                                    // Excluded files are queued as removed, not deleted, and are
                                    // counted separately.
                                    if (excluded) {
                                        target.getBackupQueue().addRemovedFileTodoIndex(backupFile);
                                        ++numRemoved;
                                    } else {
                                        // Don't check for delete if it's a
                                        // resource fork pointing to a file in the gft
                                        // (i.e., the delete will be handled by the parent).
                                        if (backupFile.isResourceFile()) {
                                            FileId parentFileId = backupFile.getParentFileId();
                                            boolean parentExists;
                                            synchronized (ftsMonitor) {
                                                parentExists = this.fileTodoSet.getFileTodoIndex(parentFileId) != null;
                                            }
                                            if (parentExists) {
                                                continue;
                                            }
                                        }

                                        // The file is counted only when the queue accepts it.
                                        if (target.getBackupQueue()
                                                .addDeletedFileTodoIndex(backupFile, entry.getVersion())) {
                                            ++numDeleted;
                                        }
                                    }
                                }
                            } else {
                                // see if the old legacy file id matches and the
                                // parent of the pathset contains the given
                                // file
                                if (!backupFile.getFileId().equals(FileId.getFileId(path.getSafePath()))
                                        && roots.hasRoot(path)) {
                                    log.info("Removing old legacy parent of path set file! " + backupFile);
                                    if (target.getBackupQueue()
                                            .addDeletedFileTodoIndex(backupFile, entry.getVersion())) {
                                        ++numDeleted;
                                    }
                                }
                            }
                        }
                    }
                }

                log.fine(msg("Done looking for deleted files in FMF - " + "numDeleted=" + numDeleted + ", "
                                     + "numRemoved=" + numRemoved + ", " + "time(ms)=" + st.stop() + ", "
                                     + "target=" + target));
            } catch (ControlException e) {
                throw e;
            } catch (IOException e) {
                log.log(Level.WARNING, msg("Exception looking for deleted files in " + "FMF - target=" + target
                                                   + ", " + e), e);
            } finally {
                // The manifest is closed on every path, including a stop or an I/O error.
                target.getManifestMgr().closeManifest(manifest);
            }
        } else {
            // A null manifest skips this target's delete pass for this scan.
            log.info(msg("Failed to open Manifest during check for " + "deleted...skipping"));
        }
    }

    private void scanStarted() {
        this.scanInProgress = true;
        BackupTarget[] targets = getTargets();
        for (BackupTarget target : targets) {
            target.getBackupQueue().scanStarted();
        }
        backupManager.wakeup();
    }

    /**
     * Targets receive the final file and byte totals even when the scan was stopped.
     */
    private void scanStopped(boolean completed) {
        try {
            // ensure global file todo set is committed
            commitGlobalTodos();

            int numFiles = stats.getTotalFiles();
            long numBytes = stats.getTotalSize();
            BackupTarget[] targets = getTargets();
            for (BackupTarget target : targets) {
                target.getBackupQueue().scanDone(numFiles, numBytes);
            }

            backupManager.sendEvent(new ScanStoppedEvent(completed, stats));
            // Waiters woken here may still see scanInProgress as true. They re-check it on their
            // 500 ms poll.
            wakeupScanWorkerWaiters();
        } finally {
            // Cleared even if committing or sending events throws. Otherwise isScanInProgress and
            // waitUntilStopped would stay stuck on true.
            this.scanInProgress = false;
            backupManager.wakeup();
        }
        sendStatsChanged();
    }

    private void fileCheckStarted() {
        this.fileCheckInProgress = true;

        BackupTarget[] targets = getTargets();
        for (BackupTarget target : targets) {
            target.getBackupQueue().fileCheckStarted();
            backupManager.sendEvent(new BackupStatsChangedEvent(target));
        }
    }

    private void fileCheckDone() {
        try {
            BackupTarget[] targets = getTargets();
            for (BackupTarget target : targets) {
                target.getBackupQueue().fileCheckDone();
            }
            sendStatsChanged();
        } finally {
            this.fileCheckInProgress = false;
            backupManager.wakeup();
        }
    }

    private BackupFile addFileToAll(Context ctx, FileStat fileStat, FileId fileId, FileId parentFileId, boolean topLevel)
            throws IOException {
        BackupFile backupFile = new BackupFile(fileId, parentFileId, fileStat);
        synchronized (ftsMonitor) {
            // add fileTodoIndex to global todo set
            boolean newFile = true;
            FileTodoIndex fileTodoIndex = FileTodoIndex.newIndex(backupFile, true, // global
                                                                 // todo
                                                                 // set
                                                                 fileStat.length(), fileStat.lastModified());
            // addFileTodoIndex returns the stored entry for this file, or null if the file is new.
            // When a different entry comes back, its old length is subtracted before the current
            // one is added, so totals count each file once.
            FileTodoIndex existing = fileTodoSet.addFileTodoIndex(fileTodoIndex);
            if (existing != null) {
                if (fileTodoIndex != existing) {
                    stats.decrementStats(backupFile, existing.getSourceLength());
                    stats.incrementStats(fileStat, ctx.scan);
                }
            } else {
                stats.incrementStats(fileStat, ctx.scan);
            }
        }

        // A snapshot of the array is used. Targets added after this point do not receive this file
        // here; they get it through copyFileTodoSet.
        BackupTarget[] targets = getTargets();
        if (targets.length > 0) {
            for (BackupTarget target : targets) {
                target.getBackupQueue().addFile(backupFile, fileStat, topLevel);
            }
        }
        return backupFile;
    }

    private void commitGlobalTodos() {
        try {
            synchronized (ftsMonitor) {
                fileTodoSet.commit();
            }
        } catch (IOException e) {
            String msg = msg("Exception committing global file todos! " + e);
            log.log(Level.WARNING, msg, new DebugException(msg, e));
        }
    }

    private void addDeletedTreeToAll(FileId fileId)
            throws Exception {

        BackupTarget[] targets = getTargets();
        if (targets.length > 0) {
            for (BackupTarget target : targets) {
                target.getBackupQueue().addDeletedTree(fileId);
            }
        }
    }

    /**
     * Returns the live array without copying. Callers can iterate it without the lock because add,
     * remove and clear always replace the array instead of editing it.
     */
    private BackupTarget[] getTargets() {
        synchronized (targetsMonitor) {
            return targets;
        }
    }

    /**
     * Targets are matched by targetId. A duplicate returns false and leaves the array unchanged,
     * but scan stats are pushed into the target either way.
     */
    public boolean addExistingTarget(BackupTarget target) {
        setScanStatsInTarget(target);
        synchronized (targetsMonitor) {
            for (BackupTarget existing : targets) {
                if (existing.getTargetId() == target.getTargetId()) {
                    return false;
                }
            }

            ArrayList<BackupTarget> list = new ArrayList<BackupTarget>(Arrays.asList(targets));
            list.add(target);
            targets = list.toArray(new BackupTarget[list.size()]);
            return true;
        }
    }

    /**
     * The lock order here is targetsMonitor, then ftsMonitor. No other code in this class takes
     * them in the reverse order.
     */
    public void addNewTarget(BackupTarget target) {
        if (log.isLoggable(Level.FINE)) {
            log.fine("BPM:: Adding new target to backup paths manager - " + "target=" + target);
        }
        try {
            boolean added = addExistingTarget(target);

            // if the target was actually added to the list, initialize it
            if (added) {

                setScanStatsInTarget(target);

                // copy global file todo set
                synchronized (targetsMonitor) {
                    synchronized (ftsMonitor) {
                        target.copyFileTodoSet(fileTodoSet);
                    }
                }
            }
        } catch (IOException e) {
            String msg = msg("Exception copying global file todo set...rescan " + e);
            log.log(Level.WARNING, msg, new DebugException(msg, e));
            rescan();
        }
    }

    /**
     * Sets the current scan stats into the BackupTarget. This will only be necessary in the following (weird) instance:
     * <p/>
     * 1. Scanning
     * 2. Switch backup location, which causes scanning to be cancelled.
     * 3. Switch to first backup location and turn on. It will think its still scanning if this is not set here.
     */
    public void setScanStatsInTarget(BackupTarget target) {
        // Set initial stats
        int numFiles = stats.getTotalFiles();
        long numBytes = stats.getTotalSize();

        target.getStats().setScanning(isScanInProgress());
        target.getStats().setNumFilesScanned(numFiles);
        target.getStats().setNumBytesScanned(numBytes);
    }

    /**
     * Removes only the first target with the same targetId. The array is replaced only when one is
     * found.
     */
    public void removeTarget(BackupTarget target) {
        synchronized (targetsMonitor) {
            boolean removed = false;
            ArrayList<BackupTarget> list = new ArrayList<BackupTarget>(Arrays.asList(targets));
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                BackupTarget existing = (BackupTarget) iterator.next();
                if (existing.getTargetId() == target.getTargetId()) {
                    iterator.remove();
                    removed = true;
                    break;
                }
            }
            if (removed) {
                targets = list.toArray(new BackupTarget[list.size()]);
            }
        }
    }

    public void clearTargets() {
        synchronized (targetsMonitor) {
            targets = new BackupTarget[0];
        }
    }

    public void updateScanInterval() {
    }

    public void handleEvent(BackupPathsConfig.Events.PathSetModifiedEvent event) {
        backupPathsChanged();
    }

    public void handleEvent(BackupPathsConfig.Events.UserExcludesModifiedEvent event) {
        backupPathsChanged();
    }

    public void handleEvent(BackupPathsConfig.Events.SystemExcludesModifiedEvent event) {
        backupPathsChanged();
    }

    /**
     * The worker re-reads scanTime and scanInterval in shouldScanNow on each pass.
     */
    public void handleEvent(BackupConfig.Events.ScanModifiedEvent event) {
        scanWorker.wakeup();
    }

    public void handleEvent(BackupConfig.Events.WatcherNoActivityIntervalModifiedEvent event) {
        updateChangedFileDelay();
    }

    public void handleEvent(BackupConfig.Events.WatchFilesModifiedEvent event) {
        updateWatchFiles();
    }

    /**
     * Unwinds the recursive walk and the delete pass when a stop is detected.
     */
    private class StoppedException
            extends ControlException {
        private static final long serialVersionUID = 2300665845222605206L;
    }

    /**
     * Monitor object used to lock or synchronize on the global file todo set.
     */
    private class FileTodoSetMonitor {
    }

    /**
     * Monitor object used to lock or synchronize on the targets array.
     */
    private class BackupTargetsMonitor {
    }

    /**
     * Simple context for how to handle a file system check.
     */
    private class Context {
        /**
         * true for full scans, false for watcher-driven checks.
         */
        boolean scan;
        long nextScheduledTime;
        /**
         * Set during a scan, once a top-level path under /Volumes/ is reached.
         */
        boolean followVolumes;

        public Context(boolean scan, long nextScheduledTime) {
            this.scan = scan;
            this.nextScheduledTime = nextScheduledTime;
        }
    }

    /**
     * The worker thread responsible for scanning all backup paths on a regular interval.
     */
    private class ScanWorker
            extends AWorker {

        public ScanWorker() {
            super("ScanWrkr");
        }

        @Override
        protected void doWork() {
            if (!super.isRunning()) {
                return;
            }

            boolean shouldScanNow = shouldScanNow();
            if (shouldScanNow && super.isRunning()) {
                // If they are doing a rescan then it's going to check for deleted files even if the setting indicates it
                // should not.  Let's check if they are doing a rescan because it assumes that deleted files have actually
                // occurred and so we should look for them.
                if (!stats.isCheckForDeletes()) {
                    boolean checkForDeletes = shouldCheckForDeletes();
                    stats.setCheckForDeletes(checkForDeletes);
                    stats.save();
                }

                runFullScan();
            }

            if (super.isRunning()) {
                // check on if currently allowed to run and sleep until then
                boolean ok = isOkToRun();

                if (ok) {
                    // start the scheduled file queue
                    startScheduledFileQueue();

                    // look again in one minute and see if things have changed
                    delay(60 * 1000);
                } else {
                    // force scheduled file queue to stop if it is running but should not be
                    log.info(msg("No longer OK to run, stopping..."));
                    // Stops both the queue and the scanner from within the worker thread.
                    // scanInProgress is already false here, so the 2 s wait does not apply.
                    BackupPathsManager.this.stop();
                }
            }
        }

        /**
         * Waits on the worker object, not on the manager, so the manager's monitor is not held
         * while sleeping.
         */
        private void delay(long ms) {
            synchronized (this) {
                try {
                    this.wait(ms);
                } catch (InterruptedException e) {
                    Thread.interrupted();
                }
            }
        }

        @Override
        protected boolean handleException(Throwable e) {
            // report out of memory separately, log anything else and keep going
            if (e instanceof OutOfMemoryError) {
                backupManager.sendEvent(new OutOfMemoryEvent(BackupPathsManager.this, (OutOfMemoryError) e,
                                                             "OutOfMemoryError running full scan...closing all target " + "manifests!"));
            } else {
                String msg = msg("Exception running full scan...continuing " + e);
                log.log(Level.WARNING, msg, new DebugException(msg, e));
            }
            return true;
        }

        @Override
        public void finish()
                throws Exception {
            super.finish();
            // Wakes threads waiting in waitUntilStopped when the worker ends.
            wakeupScanWorkerWaiters();
        }
    }

    /**
     * A full scan is due when there is no completed scan, or when all of these hold: now is 0 to 2
     * minutes after today's scanTime, no scan completed in the last 2 minutes, and at least
     * scanInterval separates today's scanTime from scanTime on the day of the last completed scan.
     * Example: with scanTime 03:00, an interval of 24 h and a last scan completed yesterday at
     * 03:05, a check at 03:01 today gives diff = 60 000 ms, which is inside the 120 000 ms window.
     * lastTOD is yesterday 03:00, so the gap is exactly 24 h and the scan runs.
     */
    private boolean shouldScanNow() {
        long lastCompletedScanDate = stats.getLastCompletedScanDate();
        if (lastCompletedScanDate == 0) {
            log.info(msg("shouldScanNow: Scan now because there is no last completed scan " + "date."));
            // if there is no last completed scan date then do the scan
            return true;
        }

        try {
            long now = System.currentTimeMillis();

            // get today's scan date and see if we are within the two minute window
            String timeOfDay = backupManager.getConfig().scanTime.getValue();
            Date scanDate = Time.getTodayAtTimeOfDay(timeOfDay);
            long diff = now - scanDate.getTime();

            // check if we have reached a safety window already and we missed it or we already have done the scan.
            long window = 2 * 60 * 1000;
            // The 2-minute window is twice the worker's 60 s pass delay, so at least one pass
            // normally falls inside it. The last clause stops a second scan right after one
            // finished within the same window. If the window is missed, nothing scans until the
            // next day's window.
            if (diff < 0 || diff > window || now - lastCompletedScanDate <= window) {
                // return false if we already have done the scan, or we haven't
                // reached the scan yet, or we have passed 2 minutes past the
                // scan time.
                return false;
            }

            // ok, we have reached the time to scan, now, check that the scan
            // interval has been met
            long scanInterval = backupManager.getConfig().scanInterval.getValue();

            /**
             * We could use the last completed scan date,
             * however, this could cause the interval to be shorter than
             * expected. We want the time between scans to be the scan interval,
             * for example if the scan interval is 24hours, then the scan should
             * be run 24hours later for the given timeOfDay. If we use the last
             * completed scan date, then the scan could occur sooner depending
             * on the time of day that the previous scan got run. Unless the
             * code is changed to statically look at timeOfDay + interval, it is
             * possible that the interval is actually shorter since we are doing
             * some direct calculations on the next scan date (actually we are
             * storing the absolute date rather than relative interval, but it
             * is being calculated based on the timeOfDay).
             */
            Date lastTOD = Time.getDateAtTimeOfDay(timeOfDay, new Date(lastCompletedScanDate));
            // Both times are snapped to scanTime, so a late finish of the last scan does not push
            // back the next one. A finish later in the day does not shorten the interval either.
            if (scanDate.getTime() - lastTOD.getTime() < scanInterval) {
                // we have not reached the scan interval above...
                return false;
            }

            log.info(msg("shouldScanNow: Scan now because scan interval has been reached - "
                                 + "scanDate=" + scanDate + ", " + "lastTOD=" + lastTOD));
            return true;
        } catch (ParseException e) {
            String msg = msg("Exception getting scan interval " + e);
            log.log(Level.WARNING, msg, new DebugException(msg, e));
        }
        // A scanTime that cannot be parsed disables scheduled scans. Only a missing completion
        // date, or a rescan, still triggers one.
        return false;
    }

    private boolean shouldCheckForDeletes() {
        // check for deletes once a scan has completed before, or when a check was already requested
        long lastCompletedScanDate = stats.getLastCompletedScanDate();
        return lastCompletedScanDate > 0 || stats.isCheckForDeletes();
    }

    // @synchronized(this) - notifies
    // @locks(this)
    private synchronized void wakeupScanWorkerWaiters() {
        notifyAll();
    }

    private static boolean finer() {
        return log.isLoggable(Level.FINER);
    }

    private static final boolean isMac() {
        return SystemProperties.isOs(Os.Macintosh);
    }

    public void log() {
        log.config("BackupPathsManager.this=" + this);
        log.config("BackupPathsManager.scheduledFileQueue=" + scheduledFileQueue);
        synchronized (targetsMonitor) {
            for (BackupTarget target : targets) {
                log.config("BackupPathsManager.targetId=" + target.getTargetId());
            }
        }
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("BackupPathsManager[ ");
        buffer.append("scannerRunning = ").append(scannerRunning);
        buffer.append(", scanInProgress = ").append(scanInProgress);
        buffer.append(", fileCheckInProgress = ").append(fileCheckInProgress);
        buffer.append(", fileQueueRunning = ").append(fileQueueRunning);
        buffer.append(", backupPaths=").append(rules);
        buffer.append(", stats=").append(stats);
        buffer.append(", roots=").append(roots);
        buffer.append(" ]");
        return buffer.toString();
    }

    private String msg(String msg) {
        return "BPM:: " + msg + "; " + this;
    }

    public class RescanWork
            extends ABackupWork {
        public RescanWork() {
            super(null);
        }

        @Override
        public int getPriority() {
            return Integer.MAX_VALUE;
        }

        @Override
        public void performWork() {
            rescan();
        }
    }
}
