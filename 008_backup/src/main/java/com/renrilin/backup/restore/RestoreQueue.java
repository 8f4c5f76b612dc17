package com.renrilin.backup.restore;

import com.renrilin.backup.BackupSource;
import com.renrilin.backup.exception.QueueNotRunningException;
import com.renrilin.backup.handler.BackupHandlerEnv;
import com.renrilin.backup.handler.BackupHandlerFactory;
import com.renrilin.backup.handler.IBackupHandler;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.manifest.VersionHistory;
import com.renrilin.backup.save.BackupData;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.io.path.FileId;
import com.renrilin.lang.Bool;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.messaging.MessageException;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.Throttler;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base class for restore queues
 */
public abstract class RestoreQueue {
    private static final Logger log = Logger.getLogger(RestoreQueue.class.getName());
    protected final BackupSource backupSource;
    protected final BackupHandlerEnv env;
    /**
     * FIFO hand-off: the load worker appends and the restore worker removes from the front, and
     * every access except toString holds this list's monitor.
     */
    private final LinkedList<RestoreTodo> todos = new LinkedList<RestoreTodo>();
    /**
     * Volatile because the workers read it in their loops while start, stop and kill write it from
     * other threads.
     */
    private volatile boolean queueRunning;
    /**
     * Set only by kill and never cleared, so a plain stop leaves it false.
     */
    private volatile boolean killed;

    // For processing of loading restore files
    private volatile boolean doneLoading = true;
    private final LoadWorker loadWorker;
    private final RestoreWorker restoreWorker;

    protected final SecureRestoreJob restoreJob;
    /**
     * True when the job records a last restored file; addRestoreTodo then drops entries until it
     * finds that file, and clears it there.
     */
    private boolean resume;
    private final Throttler.ThrottlerInstance throttlerInstance;

    /**
     * The queue registers itself on the new handler environment so handlers can reach it through
     * env; the workers are created here but not started.
     */
    public RestoreQueue(BackupSource backupSource, ManifestManager manifestManager, SecureRestoreJob job) {
        this.backupSource = backupSource;
        env = new BackupHandlerEnv(backupSource, manifestManager);
        env.restoreQueue = this;
        restoreJob = job;
        throttlerInstance = backupSource.getThrottlerInstance();
        if (restoreJob.getLastRestoreFileId() != null) {
            resume = true;
        }
        loadWorker = new LoadWorker();
        restoreWorker = new RestoreWorker();
    }
    
    public RestoreJob getRestoreJob() {
    	return restoreJob;
    }

    protected boolean isOk() {
        return backupSource.isAuthorized();
    }

    public boolean isQueueRunning() {
        return queueRunning;
    }

    public boolean isKilled() {
        return killed;
    }

    //--------------------------------------------------------------------
    // Queue Managment
    //--------------------------------------------------------------------

    /**
     * Start the queue running.
     */
    public void start() {
        if (finer()) logEnter("start", "queueRunning=" + queueRunning + ", isOk=" + isOk());
        try {
            if (!queueRunning) {
                log.info(msg("Starting restore queue."));
                queueRunning = true;
                // restoreStarted runs before either worker starts, so listeners hear of it before
                // any file event; if it throws, the workers are never started and the catch kills
                // the queue.
                restoreStarted(restoreJob);
                // doneLoading must go false before the restore worker starts, otherwise its first
                // isEmpty check would see an empty list with loading done and stop the queue at
                // once.
                startLoading();
                loadWorker.start();
                restoreWorker.start();
            } else {
                log.info(msg("RestoreQueue is already running."));
            }
        } catch (MessageException e) {
            killAndCloseSession("MessageException starting restore queue...killing restore & closing session! ", e);
        }
    }

    /**
     * Stop the queue from running.
     */
    public void stop() {
        // Waits up to 5000 ms for both workers to stop before closing env.
        stop(5000);
    }

    private void stop(long waitTime) {
        if (finer()) logEnter("stop", "queueRunning=" + queueRunning);
        if (clearRunning()) {
            log.info(msg("Stopping restore queue."));
            queueRunning = false;
            loadWorker.stop();
            restoreWorker.stop();
            // env is closed after the wait even if a worker is still running once the time runs
            // out.
            waitForStop(waitTime);
            env.close();
        }
    }

    /**
     * Clears queueRunning and returns whether it was set, so only one caller stops the queue.
     */
    private synchronized boolean clearRunning() {
        boolean wasRunning = queueRunning;
        queueRunning = false;
        return wasRunning;
    }

    /**
     * Waits for the load and restore workers to stop.
     */
    private void waitForStop(long waitTime) {
        // The restore worker calls stop(0) from its own thread, where waiting for itself to stop
        // would only burn the time, so zero or less skips the wait.
        if (waitTime <= 0) {
            return;
        }
        long waited = 0;
        long start = System.currentTimeMillis();
        // Polls every 50 ms; with the default 5000 ms this is at most about 100 polls before
        // returning regardless.
        while ((!loadWorker.isStopped() || !restoreWorker.isStopped()) && waited < waitTime) {
            ThreadUtils.delay(50);
            waited = System.currentTimeMillis() - start;
        }
        if (finer()) log.finer("...waited=" + waited);
    }

    /**
     * Stops the restore and marks it as killed.
     */
    public void kill() {
        // Set before stop so isKilled is already true while the shutdown runs.
        killed = true;
        stop();
    }

    protected void killAndCloseSession(String msg, Throwable e) {
        kill();
        log.log(Level.WARNING, msg(msg + ", " + e), e);
        // The session is closed only after the queue has been stopped.
        backupSource.closeSession();
    }

    //--------------------------------------------------------------------
    // Loading of restore files
    //--------------------------------------------------------------------

    private void startLoading() {
        doneLoading = false;
    }

    private void doneLoading() {
        doneLoading = true;
        // Wakes the restore worker if it is blocked in removeRestoreTodo, so it can find the list
        // empty with loading done and stop.
        restoreWorker.wakeup();
    }

    /**
     * Used by the restore worker to decide when to stop, and by finish to decide whether the
     * restore completed.
     */
    boolean isEmpty() {
        if (!doneLoading) {
            return false; // Only empty when loading is done.
        }
        boolean empty;
        synchronized (todos) {
            empty = todos.isEmpty();
        }
        return empty;
    }

    private void load() {
        log.info(msg("Loading files to restore."));
        Stopwatch st = new Stopwatch();
        try {
            Iterator<SecureRestoreJob.SecureRestoreGroup> iter = restoreJob.getSecureRestoreGroups().iterator();
            // Runs on the load worker thread and walks groups in job order, ending early once the
            // queue stops or the source loses authorization.
            while (queueRunning && iter.hasNext() && isOk()) {
                SecureRestoreJob.SecureRestoreGroup group = iter.next();
                log.info(msg("Loading restore group=" + group));
                group.setInProgress();
                Collection<FileId> parentFileIds = group.getTopLevelFileIds();
                if (finer()) log.finer(msg("parentFileIds=" + parentFileIds));
                for (FileId fileId : parentFileIds) {
                    // Takes the version in effect at the group's timestamp; null means there is
                    // nothing to restore for this file at that time, so it is skipped.
                    SecureFileVersion fileVersion = env.manifest.getClosestFileVersion(fileId, group.getTimestamp());
                    if (fileVersion != null) {
                        restoreFiles(group, fileVersion);
                        if (!queueRunning) {
                            log.fine(msg("Restore queue not running..."));
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.log(Level.WARNING, msg("Exception restoring files. " + e), e);
        }
        doneLoading();
        log.info(msg("Done loading restore queue - time(ms)=" + st.stop()));
    }

    /**
     * Recursively restores fileVersions and their children.
     */
    private void restoreFiles(SecureRestoreJob.SecureRestoreGroup group, SecureFileVersion fileVersion) {
        // Checked at every level of the recursion so a stop ends the walk quickly.
        if (!queueRunning) {
            log.info(msg("Restore queue not running...returning..."));
            return;
        }
        if (!isOk()) {
            log.warning(msg("Not connected...skipping restore." + backupSource));
            // Losing authorization stops the whole queue, not just this file; the load loop then
            // exits because queueRunning is false.
            stop();
            return;
        }
        try {
            FileId fileId = fileVersion.getFileId();
            SecureBackupFile backupFile = fileVersion.getBackupFile();
            // Skip files not selected in this group or selected in another group.
            if (group.isNotSelected(fileId)) {
                return;
            }
            if (restoreJob.isSelectedInAnotherGroup(fileId)) {
                return;
            }
            if (!backupFile.isDirectory() && restoreJob.isAllVersions()) {
                // Get all the versions.
                Collection<Version> versions = env.manifest.getVersions(backupFile.getFileId());
                if (versions != null && versions.size() > 0) {
                    for (Version version : versions) {
                        // Don't include deleted files in this inner restore.
                        if (!version.isDeleted()) {
                            addRestoreTodo(new SecureFileVersion(backupFile, version));
                        } else {
                            log.finer("Skipping deleted version when restoring all versions for fileVersion="
                                      + fileVersion);
                        }
                    }
                }
            } else { // Don't have to restore all versions...just this one.
                if (!fileVersion.getVersion().isDeleted()) {
                    addRestoreTodo(fileVersion);
                } else if (restoreJob.isIncludeDeleted()) {
                    try {
                        // See if we can find an older non-deleted version.
                        VersionHistory vh = env.manifest.getFileManifest().getVersionHistory(fileId);
                        Version version = (vh != null) ? vh.getClosestNonDeletedVersion(fileVersion.getTimestamp())
                                                      : null;
                        if (version != null) {
                            log.finer("Restore: Restoring older non-deleted version=" + version);
                            addRestoreTodo(new SecureFileVersion(backupFile, version));
                        } else {
                            log.info("Restore: Unabled to find an older non-deleted version for fileVersion="
                                     + fileVersion);
                        }
                    } catch (FileManifest.FileManifestEntryRemovedException e) {
                        log.warning("Restore: Bad FMF entry was removed while restoring files, ignoring - fileId="
                                    + fileId);
                    }
                } else {
                    if (log.isLoggable(Level.FINER)) {
                        log.finer("Skipping deleted version while restoring fileVersion=" + fileVersion);
                    }
                }
            }
            // Restore all children for this fileId.
            SecureFileVersionSet fileVersionSet = env.manifest.getChildrenFileVersions(fileId,
                                                                                      group.getTimestamp(),
                                                                                      restoreJob.isIncludeDeleted());
            // Children are visited after the parent, whether or not the parent was queued, so each
            // tree is queued depth-first with a directory ahead of its contents.
            if (fileVersionSet != null) {
                Iterator childIterator = fileVersionSet.getFileVersions().iterator();
                while (childIterator.hasNext()) {
                    SecureFileVersion child = (SecureFileVersion)childIterator.next();
                    restoreFiles(group, child);
                    if (!queueRunning) {
                        log.info(msg("Restore queue not running..."));
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // A failure here drops only the rest of this file's subtree; the caller goes on with
            // its next sibling.
            log.log(Level.WARNING, msg("Exception restoring files - fileVersion=" + fileVersion + ", " + e), e);
        }
    }

    /**
     * Called only from the load thread, through restoreFiles.
     */
    private void addRestoreTodo(SecureFileVersion fileVersion) {
        try {
            FileId fileId = fileVersion.getFileId();
            // Check for resuming onto the next file.
            if (resume) {
                if (fileId.equals(restoreJob.getLastRestoreFileId())) {
                    resume = false;
                    log.info(msg("Found resume point - " + fileVersion.getFileId()));
                }
                return;
            }
            Version version = fileVersion.getVersion();
            // Look up the handler that backed up this version.
            FileHistory fileHistory = env.manifest.getFileManifest().getFileHistory(fileId);
            VersionData versionData = fileHistory.getVersionData(version.getTimestamp());
            if (versionData == null) {
                throw new Exception("Missing version data during restore! - " + this);
            } // Add the todo to process later.
            IBackupHandler handler = BackupHandlerFactory.getHandlerInstanceById(versionData.getHandlerId());
            synchronized (todos) {
                todos.add(new RestoreTodo(fileVersion, handler));
                // Wakes the restore worker if it is blocked in removeRestoreTodo.
                todos.notifyAll();
                int num = todos.size();
                // Logs when the size reaches 1000, 2000 and so on; the restore worker drains the
                // list at the same time, so a multiple can be hit more than once or missed.
                if (num % 1000 == 0) {
                    log.info(msg("...loading restore todos - num=" + num));
                }
            }
        } catch (QueueNotRunningException e) {
            // Logged only: no failure notice is sent for this file.
            log.info(msg("Caught QueueNotRunningException for fileVersion=" + fileVersion));
        } catch (MessageException e) {
            killAndCloseSession("MessageException adding restore todo...killing restore & closing session! ", e);
        } catch (Exception e) {
            // If even the failure notice cannot be sent, the whole restore is killed.
            try {
                log.log(Level.WARNING, msg("Exception adding restore todo - fileVersion=" + fileVersion), e);
                notifyFileRestoreFailed(new RestoreTodo(fileVersion, null), null);
            } catch (MessageException me) {
                killAndCloseSession("MessageException notifying of restore failed...closing session! ", me);
            }
        }
    }

    //--------------------------------------------------------------------
    // Callbacks to remote restore listeners
    //--------------------------------------------------------------------

    /**
     * Called when the restore job is started so listeners can do pre-processing.
     *
     * @throws MessageException If there is a message error between the backup source and restore restoreSource.
     */
    protected void restoreStarted(RestoreJob ins) throws MessageException {
        backupSource.restoreStarted(ins);
    }

    /**
     * Called when the restore job stops so listeners can do post-processing.
     *
     * @throws MessageException If there is a message error between the backup source and restore restoreSource.
     */
    protected void restoreStopped(boolean completed) throws MessageException {
        // The completed flag is stored on the job before the source is told, so the source reads
        // it from the job.
        restoreJob.setCompleted(completed);
        backupSource.restoreStopped(restoreJob);
    }

    /**
     * Called before an individual file is restored so listeners can perform any necessary pre-processing.
     *
     * @throws MessageException If there is a message error between the backup source and restore restoreSource.
     */
    protected void notifyFileRestoreStarted(RestoreTodo todo) throws MessageException {
        backupSource.fileRestoreStarted(todo.getFileVersion());
    }

    public void trackRestoreData(BackupData backupData) {
        backupSource.restoreBackupData(backupData);
    }

    /**
     * Called after an individual file has been restored and the backup metric data updated.
     *
     * @throws MessageException If there is a message error between the backup source and restore restoreSource.
     */
    protected void notifyFileRestoreDone(RestoreTodo todo) throws MessageException {
        backupSource.fileRestoreDone(todo.getFileVersion());
    }

    /**
     * Called if there is a problem processing an individual file restore.
     *
     * @throws MessageException If there is a message error between the backup source and restore restoreSource.
     */
    protected void notifyFileRestoreFailed(RestoreTodo todo, RestoreResult result) throws MessageException {
        backupSource.fileRestoreFailed(todo.getFileVersion(), result);
    }

    //--------------------------------------------------------------------
    // Runnable Workers
    //--------------------------------------------------------------------

    private class RestoreWorker extends AWorker {
        RestoreQueue queue = RestoreQueue.this;

        public RestoreWorker() {
            super("RstWrk-" + backupSource.getSourceId());
        }

        protected void doWork() throws Exception {
            if (queue.isEmpty()) {
                // Zero wait time, since this runs on the restore worker thread itself.
                queue.stop(0);
            } else {
                RestoreTodo todo = removeRestoreTodo();
                if (todo != null) {
                    queue.notifyFileRestoreStarted(todo);
                    RestoreResult result = queue.processRestoreTodo(todo);
                    // A null result from the subclass counts as a failure and is passed on as
                    // null.
                    if (result == null || !result.isOk()) {
                        queue.notifyFileRestoreFailed(todo, result);
                    } else {
                        queue.notifyFileRestoreDone(todo);
                    }
                }
            }
        }

        protected boolean handleException(Throwable e) {
            // Any throwable reaching the restore worker kills the whole restore and closes the
            // session.
            killAndCloseSession("Caught unexpected exception restoring data...killing restore & closing session!", e);
            return false;
        }

        @Override
        public void wakeup() {
            synchronized (queue.todos) {
                queue.todos.notifyAll();
            }
        }

        @Override
        public void finish() throws Exception {
            if (finer()) logEnter("finish", "queue.isEmpty()=" + queue.isEmpty());
            super.finish();
            queue.restoreStopped(queue.isEmpty());
        }
    }

    private class LoadWorker extends AWorker {
        public LoadWorker() {
            super("LoadWrk-" + backupSource.getIdPair());
        }

        protected void doWork() throws Exception {
            load();
            // stop here is the worker's own inherited stop, not the queue's, so only the load
            // worker ends and loading happens once per start.
            stop();
        }

        protected boolean handleException(Throwable e) {
            killAndCloseSession("Caught unexpected exception loading restore...killing restore & closing session!", e);
            return false;
        }
    }

    private RestoreTodo removeRestoreTodo() {
        synchronized (todos) {
            // If there is a todo in the queue, return it.
            if (todos.size() > 0) {
                return todos.removeFirst();
            }
            // Loading already finished; return so the caller sees the queue is empty.
            if (doneLoading) {
                return null;
            }
            // No more todos - wait until notified, then let the caller check again.
            try {
                todos.wait();
            } catch (InterruptedException e) {
                Thread.interrupted();
            }
            return null;
        }
    }

    /**
     * Must be implemented to process the restore todo.
     *
     * @throws Exception if there is a problem processing the todo.
     */
    protected abstract RestoreResult processRestoreTodo(RestoreTodo todo) throws Exception;

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(backupSource.getIdPair());
        // Bool.toChar keeps each flag to one character; msg appends this whole string to every log
        // line it builds.
        buffer.append(", doneLoading=").append(Bool.toChar(doneLoading));
        buffer.append(", queueRunning=").append(Bool.toChar(queueRunning));
        buffer.append(", ins=").append(restoreJob);
        buffer.append(", #todos=").append(todos.size());
        return buffer.toString();
    }

    protected String msg(String msg) {
        return msg + "; " + this;
    }

    //--------------------------------------------------------------------
    // Control
    //--------------------------------------------------------------------

    protected class RestoreControl implements Control {
        /**
         * Throws QueueNotRunningException once the queue has stopped, and otherwise passes through
         * the source's throttler, so code that calls check between steps halts on stop and is
         * slowed by the throttler.
         */
        public void check() throws ControlException {
            if (!isQueueRunning()) {
                throw new QueueNotRunningException(msg("Remote restore queue is not running...returning!"));
            }
            throttlerInstance.throttle();
        }
    }

    //--------------------------------------------------------------------
    // Logging
    //--------------------------------------------------------------------

    protected static boolean fine() {
        return log.isLoggable(Level.FINE);
    }

    protected static boolean finer() {
        return log.isLoggable(Level.FINER);
    }

    private void logEnter(String method, Object obj) {
        log.entering("RestoreQueue", method, backupSource.getIdPair() + ": " + obj);
    }
}
