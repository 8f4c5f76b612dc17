/*
 * Collects file change events, merges them per file into delayed actions, and hands due actions to
 * a listener in batches. The handle methods turn created, modified and deleted events into
 * ScheduledFileAction entries keyed by file. An event is instead tracked as a child when an
 * ancestor directory is already queued. A CheckWorker thread removes every action due within 30
 * seconds and passes the batch to handleScheduledFileActions. A QueueChangeWorker thread reports
 * throttled ScheduledFileStats through handleQueueChange. The actions map is both the lock for the
 * queue state and the monitor the CheckWorker waits on, and startSchedule must run before anything
 * is delivered.
 */
package com.renrilin.io.filewatcher;

import com.renrilin.event.IEvent;
import com.renrilin.event.Listener;
import com.renrilin.io.filewatcher.events.FileCreatedEvent;
import com.renrilin.io.filewatcher.events.FileDeletedEvent;
import com.renrilin.io.filewatcher.events.FileModifiedEvent;
import com.renrilin.io.filewatcher.events.FinishedEvent;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.PatternList;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A queue that schedules a list of events publishing any on their scheduled time along with some various filtering and
 * handling of created, modified, and deleted events.
 */
public class ScheduledFileQueue {
  private static final Logger log = Logger.getLogger(ScheduledFileQueue.class.getName());

  /**
   * Lower bound for scheduledDelay. flushScheduledFiles also backdates actions by this amount.
   */
  private static final long MINIMUM_DELAY = 60000;

  /**
   * Null when no driver was given or after stop(). Watching and ignore-list calls then do nothing.
   */
  private FileChangePublisher fileChangePublisher;

  private final IScheduledFileQueueListener listener;

  private final boolean rollup = true;

  /**
   * Holds at most one pending action per file. Its monitor guards watchPaths, nextScheduledTime
   * and flushing, and both wait and wakeup in CheckWorker use it.
   */
  private final Map<File, ScheduledFileAction> actions = new HashMap<File, ScheduledFileAction>();

  /**
   * Delay added to the time of each created, modified or deleted event before it becomes due.
   */
  private long scheduledDelay = 300000; // 300 seconds aka 5 minutes

  /**
   * Time the CheckWorker plans to check next. A new action due earlier than this wakes the worker,
   * unless delayCheck is set.
   */
  private long nextScheduledTime;

  /**
   * Roots passed to startWatching. getParent stops climbing at these when no path selection rules
   * are set.
   */
  private final HashSet<File> watchPaths = new HashSet<File>();

  private PathSelectionRules rules;

  /**
   * Files built from the rules' top-level paths. When present, they replace watchPaths as the
   * roots at which getParent stops.
   */
  private HashSet<File> topLevelFiles;

  private final CheckWorker checkWorker;

  private final QueueChangeWorker queueChangeWorker;

  /**
   * When true, adding an action never wakes the CheckWorker early. Only handleFinishedEvent can
   * wake it, and only while notifyNow is set.
   */
  private boolean delayCheck;

  /**
   * Reset to false at the end of every check pass.
   */
  private boolean notifyNow;

  private Listener watcherListener;

  /**
   * Remembers when a child created or modified event was last tracked on a queued parent, so
   * repeats within 10 seconds are dropped.
   */
  private final EventFilter eventFilter = new EventFilter();

  /**
   * Set by flushScheduledFiles so the next check pass skips its initial 5-second wait. The check
   * pass clears it again.
   */
  private boolean flushing;

  /**
   * No driver is given, so startWatching, stopWatching and setIgnoreList do nothing until
   * setFileWatcherDriver supplies one.
   */
  public ScheduledFileQueue(IScheduledFileQueueListener listener) {
    this(listener, null, false);
    this.watcherListener = new Listener(this);
  }

  public ScheduledFileQueue(IScheduledFileQueueListener listener, IFileWatcherDriver driver, boolean delayCheck) {
    this.listener = listener;
    this.watcherListener = new Listener(this);
    this.setFileWatcherDriver(driver, delayCheck);
    this.checkWorker = new CheckWorker("SFQ-CW");
    this.queueChangeWorker = new QueueChangeWorker("SFQ-QCW");
  }

  /**
   * A null driver is ignored, which leaves the existing publisher and the delayCheck value
   * unchanged. A non-null driver gets a new publisher, and watcherListener is registered on it for
   * all IEvent types.
   */
  public void setFileWatcherDriver(IFileWatcherDriver driver, boolean delayCheck) {
    if (driver != null) {
      this.delayCheck = delayCheck;
      fileChangePublisher = new FileChangePublisher(driver);
      fileChangePublisher.addListener(watcherListener, IEvent.class);
    }
  }

  public boolean isScheduleRunning() {
    return checkWorker.isRunning();
  }

  public void setIgnoreList(PatternList ignoreList) {
    if (fileChangePublisher != null) {
      fileChangePublisher.setIgnorePatterns(ignoreList);
    }
  }

  /**
   * Values below MINIMUM_DELAY are raised to it. For example, 30000 is stored as 60000. When the
   * stored value changes, the pending actions are shifted by adjustScheduledTimes.
   */
  public void setScheduledDelay(long scheduledDelay) {
    log.info(msg("set scheduledDelay=" + scheduledDelay));
    long oldDelay = this.scheduledDelay;
    this.scheduledDelay = scheduledDelay;
    if (this.scheduledDelay < MINIMUM_DELAY) {
      this.scheduledDelay = MINIMUM_DELAY;
    }
    if (oldDelay != this.scheduledDelay) {
      adjustScheduledTimes(oldDelay, this.scheduledDelay);
    }
  }

  /**
   * rules must not be null, because its top-level paths are read at once. Each path is turned into
   * a File through getSafePath, so getParent can compare it with the results of
   * File.getParentFile.
   */
  public void setPathSelectionRules(PathSelectionRules rules) {
    this.rules = rules;
    this.topLevelFiles = new HashSet<File>();

    // Transform the paths into files...
    Collection<Path> parentPaths = this.rules.getTopLevelPaths();
    for (Path p : parentPaths) {
      topLevelFiles.add(new File(p.getSafePath()));
    }
  }

  /**
   * Under the lock, both workers are started if not running, and nextScheduledTime is set to now
   * plus scheduledDelay. addAction compares new actions against that baseline.
   */
  public void startSchedule() {
    log.info(msg("Start schedule"));
    synchronized (actions) {
      if (!checkWorker.isRunning()) {
        checkWorker.start();
      }
      if (!queueChangeWorker.isRunning()) {
        queueChangeWorker.start();
      }
      nextScheduledTime = System.currentTimeMillis() + scheduledDelay;
    }
  }

  public void stopSchedule() {
    log.info(msg("Stop schedule"));
    synchronized (actions) {
      checkWorker.stop();
      queueChangeWorker.stop();
    }
  }

  public void startWatching(File path) throws Exception {
    if (fileChangePublisher != null) {
      synchronized (actions) {
        watchPaths.add(path);
      }
      log.info("SFQ: Watching " + path);
      fileChangePublisher.startWatching(path);
    }
  }

  public void stopWatching(File path) {
    if (fileChangePublisher != null) {
      log.info("SFQ: Stop watching " + path);
      fileChangePublisher.stopWatching(path);
      synchronized (actions) {
        watchPaths.remove(path);
      }
    }
  }

  /**
   * watchPaths is copied under the lock, and each path is stopped outside it, since
   * stopWatching(File) takes the lock on its own. Afterwards all pending actions and filter
   * entries are dropped, and a queue change is reported so listeners see the empty queue.
   */
  public void stopWatching() {
    Collection<File> copy = null;
    synchronized (actions) {
      copy = new ArrayList<File>(watchPaths);
    }
    for (File path : copy) {
      stopWatching(path);
    }
    synchronized (actions) {
      actions.clear();
      eventFilter.clear();
    }
    queueChangeWorker.queueChange();
  }

  /**
   * Order: both workers stop first, then every watch path, and then the publisher is stopped, the
   * listener is detached and the publisher is set to null.
   */
  public void stop() {
    stopSchedule();
    stopWatching();
    if (fileChangePublisher != null) {
      fileChangePublisher.stop();
      fileChangePublisher.removeListener(watcherListener);
      fileChangePublisher = null;
    }
  }

  /**
   * Handle the fileCreated event.
   * 
   * @param event The file creation event.
   */
  public void handleFileCreatedEvent(FileCreatedEvent event) {
    // Action code 0 means created, 1 modified and 2 deleted, as addAction interprets them.
    addAction(event.getFile(), 0);
  }

  /**
   * Handle the fileModified event.
   * 
   * @param event The file modification event.
   */
  public void handleFileModifiedEvent(FileModifiedEvent event) {
    addAction(event.getFile(), 1);
  }

  /**
   * Handle the fileDeleted event.
   * 
   * @param event The file deletion event.
   */
  public void handleFileDeletedEvent(FileDeletedEvent event) {
    addAction(event.getFile(), 2);
  }

  /**
   * The CheckWorker is woken early only when delayCheck and notifyNow are both true.
   */
  public void handleFinishedEvent(FinishedEvent event) {
    if (delayCheck && notifyNow) {
      checkWorker.wakeup();
    }
  }

  private void addAction(File file, int action) {
    long scheduledTime = System.currentTimeMillis() + scheduledDelay;
    addAction(new ScheduledFileAction(file, action, scheduledTime));
  }

  public void handleEvent(IEvent event) {
    log.warning("SFQ: Default handleEvent - event=" + event);
  }

  /**
   * A retry is queued as a modified action using the caller's delay instead of scheduledDelay, so
   * it can fall due sooner than normal events.
   */
  public void addRetry(File file, long delay) {
    long scheduledTime = System.currentTimeMillis() + delay;
    addAction(new ScheduledFileAction(file, 1, scheduledTime));
  }

  /**
   * Deletions are never filtered. The first created or modified event for a file records a
   * timestamp and passes. Another one within 10 seconds is filtered, for example one arriving 8
   * seconds later.
   */
  private boolean filtered(ScheduledFileAction action) {
    boolean filtered = false;
    int type = action.getAction();
    // created or modified
    if (type == 0 || type == 1) {
      File file = action.getFile();
      if (eventFilter.hasRecentEntry(file)) {
        filtered = true;
      } else {
        eventFilter.addEntry(file);
      }
    }
    return filtered;
  }

  /**
   * Files rejected by the path selection rules are dropped. Otherwise the event is merged into the
   * file's existing action, or tracked as a child of a queued ancestor, or queued as a new action.
   * Exceptions are logged and the event is lost.
   */
  private void addAction(ScheduledFileAction action) {
    try {
      File file = action.getFile();

      if (isSelected(file)) {
        synchronized (actions) {
          boolean queueChanged = false;
          long scheduledTime = nextScheduledTime;
          ScheduledFileAction existingAction = actions.get(file);
          if (existingAction != null) {
            // There is already an action for this file.
            int ea = existingAction.getAction();
            int na = action.getAction();

            // 0 = CREATED, 1 = MODIFIED, 2 = DELETED
            if (ea == 0) {
              if (na == 2) {
                if (actions.remove(file) == null) {
                  log.warning("SFQ: Problem removing action=" + action);
                } else {
                  queueChanged = true;
                }
              }
            } else if (ea == 1) {
              if (na == 2) {
                existingAction.setAction(na);
              }
            } else if (ea == 2) {
              existingAction.setAction(na);
            }

            // A size change reported by setFileSize counts as a queue change, so the stats get
            // republished.
            if (existingAction.setFileSize(file)) {
              queueChanged = true;
            }

            scheduledTime = existingAction.getScheduledTime();
          } else {
            ScheduledFileAction parentAction = null;
            // Only files with no queued ancestor get their own entry. Otherwise the ancestor's
            // action tracks this file unless the event filter rejects it.
            if ((parentAction = getParent(file)) == null) {
              actions.put(file, action);
              queueChanged = true;
              scheduledTime = action.getScheduledTime();
            } else {
              if (log.isLoggable(Level.FINEST)) {
                log.finest("SFQ: Parent exists...skipping - action=" + action);
              }
              if (parentAction != null) {
                if (!filtered(action)) {
                  parentAction.trackChild(file);
                } else {
                  if (log.isLoggable(Level.FINER)) {
                    log.finer("SFQ: Child action is filtered, skipping... action=" + action);
                  }
                }
                // This is a little touchy...can tweak as appropriate
                queueChanged = true;
              }
            }
          }

          if (queueChanged) {
            queueChangeWorker.queueChange();
          }
          // Example: with nextScheduledTime at now+300000, a retry due at now+10000 wakes the
          // worker so it can recompute its wait.
          if (!delayCheck && scheduledTime < nextScheduledTime) {
            if (log.isLoggable(Level.FINER)) {
              log.finer("SFQ: WAKEUP CHECK WORKER");
            }
            checkWorker.wakeup();
          }
        }
      } else {
        if (log.isLoggable(Level.FINEST)) {
          log.finest("SFQ: File not in selected path set - file=" + file);
        }
      }
    } catch (Exception e) {
      log.log(Level.WARNING, msg("Exception adding a file change action! - action=" + action + ", e=" + e), e);
    }
  }

  /**
   * Each action counts itself plus its tracked children. Bytes are the file's length, skipped for
   * directories, plus the size of the children. For example, a directory action with three
   * children totalling 500 bytes adds 4 files and 500 bytes.
   */
  public ScheduledFileStats getStats() {
    ScheduledFileStats stats;
    synchronized (actions) {
      stats = new ScheduledFileStats();
      for (ScheduledFileAction action : actions.values()) {
        stats.updateNextScheduleTime(action.getScheduledTime());
        stats.numFiles++;
        stats.numFiles += action.getNumChildren();
        File file = action.getFile();
        if (!file.isDirectory()) {
          stats.numBytes += file.length();
        }
        stats.numBytes += action.getSizeOfChildren();
      }
    }
    return stats;
  }

  private boolean isSelected(File file) {
    if (rules != null) {
      return rules.isSelected(file);
    }
    return true;
  }

  /**
   * Climbs the ancestors until a queued action is found or a root is reached. Example: with /w
   * watched and /w/a queued, /w/a/b/c.txt returns the action for /w/a. If /w/a is not queued, the
   * climb stops at /w and returns null.
   */
  private ScheduledFileAction getParent(File file) {
    ScheduledFileAction parentAction = null;
    File parent = file.getParentFile();
    if (parent != null) {
      if (actions.containsKey(parent)) {
        parentAction = actions.get(parent);
      } else {
        Collection<File> paths = topLevelFiles != null ? topLevelFiles : watchPaths;
        if (!paths.contains(parent)) {
          parentAction = getParent(parent);
        }
      }
    }
    return parentAction;
  }

  /**
   * Shifts each pending action by the change in delay, but never earlier than now plus the new
   * delay. Example: old 300000, new 60000, an action due at now+200000 gives now-40000, which is
   * raised to now+60000.
   */
  private void adjustScheduledTimes(long oldDelay, long newDelay) {
    synchronized (actions) {
      if (actions.size() > 0) {
        long delayedTime = System.currentTimeMillis() + newDelay;
        long diff = newDelay - oldDelay;
        for (ScheduledFileAction action : actions.values()) {
          action.setScheduledTime(Math.max(action.getScheduledTime() + diff, delayedTime));
        }
        queueChangeWorker.queueChange();
        checkWorker.wakeup();
      }
    }
  }

  /**
   * Backdating every action by MINIMUM_DELAY makes all of them due at the next pass. Setting
   * flushing skips that pass's initial wait.
   */
  public void flushScheduledFiles() {
    synchronized (actions) {
      long past = System.currentTimeMillis() - MINIMUM_DELAY;
      for (ScheduledFileAction action : actions.values()) {
        action.setScheduledTime(past);
      }
      flushing = true;
      checkWorker.wakeup();
    }
  }

  public boolean isFlushing() {
    synchronized (actions) {
      return flushing;
    }
  }

  /**
   * Thread that delivers due actions. wakeup() cuts its waits short.
   */
  private class CheckWorker extends AWorker {
    private boolean wakeup;

    public CheckWorker(String threadName) {
      super(threadName);
    }

    @Override
    public void start() {
      log.finer("SFQ: CheckWorker.start() called.");
      super.start(true);
    }

    @Override
    public void stop() {
      log.finer("SFQ: CheckWorker.stop() called.");
      super.stop();
    }

    @Override
    public void finish() throws Exception {
      log.finer("SFQ: CheckWorker.finish() called.");
      super.finish();
    }

    /**
     * One pass: an optional short pause, then due actions are moved out under the lock, handed to
     * the listener outside it, and the thread waits until the earliest remaining action.
     */
    protected void doWork() throws Exception {
      // Get all the ScheduledFileActions that are scheduled for checking...
      final ScheduledFileQueue queue = ScheduledFileQueue.this;
      final Logger log = ScheduledFileQueue.log;
      if (log.isLoggable(Level.FINER)) {
        log.finer("SFQ: Check worker checking for todos");
      }

      // Unless flushing, wait a little bit to make sure we don't grab "now" events,
      // so that ordered events aren't broken.
      synchronized (queue.actions) {
        if (!flushing) {
          queue.actions.wait(5000);
        }
      }

      // The schedule may have been stopped during the pause, in which case nothing is delivered.
      if (!isRunning()) {
        flushing = false;
        return;
      }

      ArrayList<ScheduledFileAction> todos = new ArrayList<ScheduledFileAction>();
      long now = System.currentTimeMillis();
      long nextWaitTime = queue.scheduledDelay;

      synchronized (queue.actions) {
        // Move the nextScheduledTime out into the future.
        queue.nextScheduledTime = now + queue.scheduledDelay;
        if (queue.actions.size() > 0) {
          Iterator<ScheduledFileAction> iter = queue.actions.values().iterator();
          while (iter.hasNext()) {
            ScheduledFileAction action = iter.next();
            long scheduledTime = action.getScheduledTime();
            // Example: an action due at now+20000 is delivered now instead of needing a separate
            // wake 20 seconds later.
            if (scheduledTime <= now + 30000) { // 30 second leeway
              todos.add(action);
              iter.remove();
            } else {
              // See if this item is scheduled sooner than the others.
              long waitTime = scheduledTime - now;
              if (waitTime < nextWaitTime) {
                nextWaitTime = waitTime;
                queue.nextScheduledTime = scheduledTime;
              }
            }
          }
        }
      }
      if (log.isLoggable(Level.FINER)) {
        log.finer("SFQ: nextScheduledTime=" + new Date(queue.nextScheduledTime));
      }

      if (todos.size() > 0) {
        if (log.isLoggable(Level.FINER)) {
          log.finer("SFQ: Check worker found some todos - num=" + todos.size());
        }
        // Called after the lock is released, so other threads can keep adding events while the
        // listener runs.
        queue.listener.handleScheduledFileActions(todos);

        // Indicate that the queue changed...
        queue.queueChangeWorker.queueChange();
      }

      queue.notifyNow = false;
      synchronized (queue.actions) {
        flushing = false;
        // If wakeup() ran during this pass, the wait is skipped so the actions that caused it are
        // checked at once.
        if (!wakeup) {
          // wait(0) has no timeout, so a zero or negative wait is raised to 1 ms.
          if (nextWaitTime <= 0L) {
            // Let's not just spin...
            nextWaitTime = 1L;
          }
          if (log.isLoggable(Level.FINE)) {
            log.fine("SFQ: Check worker waiting - nextWaitTime(ms)=" + nextWaitTime);
          }
          queue.actions.wait(nextWaitTime);
        }
        wakeup = false;
      }
    }

    /**
     * Notifies any wait on actions. It also records the request, so a pass already in progress
     * skips its final wait.
     */
    public void wakeup() {
      synchronized (actions) {
        actions.notifyAll();
        wakeup = true;
      }
    }

    @Override
    protected boolean handleException(Throwable e) {
      log.log(Level.WARNING, msg("Exception in FileChangeManager.CheckWorker! " + e), e);
      return true;
    }
  }

  /**
   * Thread that publishes ScheduledFileStats at most once per CHANGE_DELAY, merging bursts of
   * changes.
   */
  private class QueueChangeWorker extends AWorker {
    private static final long CHANGE_DELAY = 2 * 1000L;

    private boolean queueChange;
    private long lastQueueChangeTime;

    public QueueChangeWorker(String threadName) {
      super(threadName);
    }

    @Override
    public void start() {
      log.finer("SFQ: QueueChangeWorker.start() called.");
      super.start(true);
    }

    @Override
    public void stop() {
      log.finer("SFQ: QueueChangeWorker.stop() called.");
      super.stop();
    }

    @Override
    public void finish() throws Exception {
      log.finer("SFQ: QueueChangeWorker.finish() called.");
      super.finish();
    }

    private void queueChange() {
      queueChange = true;
      wakeup();
    }

    protected void doWork() throws Exception {
      // With a change pending, it waits up to 2 seconds so further changes can accumulate.
      // Otherwise wait(0) has no timeout.
      long timeout = queueChange ? CHANGE_DELAY : 0;
      synchronized (this) {
        wait(timeout);
        queueChange = false;
      }
      if (isRunning()) {
        long now = System.currentTimeMillis();
        // Example: stats published at t and a change at t+1500 fail this test. The flag is set
        // again, and the stats go out on a later pass.
        if (now - lastQueueChangeTime >= CHANGE_DELAY) {
          lastQueueChangeTime = now;
          ScheduledFileStats stats = ScheduledFileQueue.this.getStats();
          listener.handleQueueChange(stats);
          // Old event filter entries are pruned on the same throttled schedule as stats
          // publishing.
          eventFilter.removeOldEntries();
        } else {
          synchronized (this) {
            queueChange = true;
          }
        }
      }
    }

    @Override
    protected boolean handleException(Throwable e) {
      log.log(Level.WARNING, msg("Exception in FileChangeManager.QueueChangeWorker! " + e), e);
      return true;
    }
  }

  public static class ScheduledFileStats {
    private int numFiles;
    private long numBytes;
    private long nextScheduledTime;

    /**
     * @return the numFiles
     */
    public int getNumFiles() {
      return numFiles;
    }

    /**
     * @return the numBytes
     */
    public long getNumBytes() {
      return numBytes;
    }

    /**
     * @return the nextScheduledTime
     */
    public long getNextScheduledTime() {
      return nextScheduledTime;
    }

    /**
     * A value of zero or less means unset, so the first action's time is always taken. After that
     * only earlier times replace it.
     */
    public void updateNextScheduleTime(long next) {
      if (nextScheduledTime <= 0 || next < nextScheduledTime) {
        nextScheduledTime = next;
      }
    }

    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("ScheduledFileStats[");
      sb.append("numFiles = ").append(numFiles);
      sb.append(", numBytes = ").append(numBytes);
      sb.append(", nextScheduledTime = ").append(new Date(nextScheduledTime));
      sb.append("]");
      return sb.toString();
    }
  }

  /**
   * Timestamps per file used to drop repeated child events. Its methods are synchronized, so it
   * does not need the actions lock.
   */
  private static class EventFilter {
    private static final long OLD = 10000L;
    private final Map<File, Long> files = new HashMap<File, Long>();

    public synchronized boolean hasRecentEntry(File file) {
      Long entryTime = files.get(file);
      if (entryTime != null) {
        // An entry at most 10 seconds old counts as recent. For example, 8 seconds is recent and
        // 12 seconds is not.
        return (System.currentTimeMillis() - entryTime) <= OLD;
      }
      return false;
    }

    public synchronized void addEntry(File file) {
      files.put(file, System.currentTimeMillis());
    }

    public synchronized void removeOldEntries() {
      // Entries older than OLD are removed, so the map does not grow with every file ever seen.
      long old = System.currentTimeMillis() - OLD;
      if (!files.isEmpty()) {
        Iterator<Long> iterator = files.values().iterator();
        while (iterator.hasNext()) {
          Long entryTime = iterator.next();
          if (entryTime < old) {
            if (log.isLoggable(Level.FINER)) {
              log.finer("SFQ: Removing old entry");
            }
            iterator.remove();
          }
        }
      }
    }

    public synchronized void clear() {
      files.clear();
    }
  }

  /**
   * Appends toString, which computes stats under the actions lock.
   */
  private String msg(String msg) {
    return "SFQ: " + msg + "; " + this;
  }

  /**
   * The worker details are included only when FINER logging is enabled.
   */
  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("ScheduledFileQueue[");
    b.append("rollup = ").append(this.rollup);
    b.append(", scheduledDelay = ").append(scheduledDelay);
    b.append(", nextScheduledTime = ").append(new Date(nextScheduledTime));
    b.append(", watchPaths = ").append(watchPaths);
    b.append(", topLevelFiles = ").append(topLevelFiles);
    b.append(", delayCheck = ").append(delayCheck);
    b.append(", flushing = ").append(flushing);
    b.append(", stats = ").append(getStats());
    b.append(", #actions = ").append(actions.size());
    b.append(", fileChangePublisher = ").append(fileChangePublisher);
    if (log.isLoggable(Level.FINER)) {
      b.append(", checkWorker = ").append(checkWorker);
      b.append(", queueChangeWorker = ").append(queueChangeWorker);
    }
    b.append("]");
    return b.toString();
  }
}
