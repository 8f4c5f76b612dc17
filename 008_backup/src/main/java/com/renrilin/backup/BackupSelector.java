package com.renrilin.backup;

import com.renrilin.backup.event.OutOfMemoryEvent;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.backup.save.FileTodo;
import com.renrilin.utils.AWorker;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Determines which backup target to use and triggers that target to perform the backup.
 * Also starts restores on targets that have a restore job.
 */
class BackupSelector extends AWorker {
    private static final Logger log = Logger.getLogger(BackupSelector.class.getName());
    /**
     * Longest sleep between selection passes. nextBackupWakeupInterval can only shorten it.
     */
    private static final long DEFAULT_DELAY = /* 5 minutes */ 5l * 60 * 1000;
    /**
     * Upper bound for keeping the selected target busy on one file. A file in progress this long
     * or longer no longer holds the selection.
     */
    private static final long MIN_TODO_TIME = /* 10 minutes */ 10l * 60 * 1000;
    private final BackupManager bm;
    /**
     * Set to null by stopSelectedBackup, and by isTargetSelected once the target disconnects or is
     * closing.
     */
    private BackupTarget selected;
    /**
     * Target id asked for by the user. It is cleared once any target is selected, or when that
     * target has nothing left to do.
     */
    private Long requestedTarget;
    private boolean wakeup;
    /**
     * 0 means no shorter wake-up was requested. Otherwise it holds the smallest delay in ms asked
     * for during the current pass.
     */
    private long nextBackupWakeupInterval = 0;

    public BackupSelector(BackupManager bm) {
        super("BckpSel");
        this.bm = bm;
    }

    public Long getRequestedTarget() {
        return requestedTarget;
    }

    public void setRequestedTarget(Long requestedTarget) {
        this.requestedTarget = requestedTarget;
    }

    /**
     * One pass: select, then sleep. The wakeup flag is read under the same monitor that wakeup()
     * sets it under, so a wakeup that arrives during select() skips the sleep instead of being
     * lost.
     */
    protected void doWork() throws Exception {
        // Select the target to use
        select();
        // wait until we need to perform the next sub-task
        synchronized (this) {
            if (!wakeup) {
                long delay = DEFAULT_DELAY;

                // Example: a target that becomes due in 90 s gives a 90000 ms sleep instead of
                // 300000. While a scan runs with nothing selected, the pass repeats every 30 s.
                if (nextBackupWakeupInterval > 0 && nextBackupWakeupInterval < delay) {
                    delay = nextBackupWakeupInterval;
                } else if (selected == null && bm.getBackupPathsManager().isUpdateInProgress()) {
                    delay = 30l * 1000;
                }
                delay(delay);
            }
            wakeup = false;
        }
        // Reset after the sleep so that each pass gathers its own wake-up requests.
        nextBackupWakeupInterval = 0;
    }

    private void delay(long ms) {
        synchronized (this) {
            try {
                // wait releases this monitor, so wakeup() can set the flag while the worker
                // sleeps.
                wait(ms);
            } catch (InterruptedException e) {
                // An interrupt only cuts the sleep short, and the next pass still runs.
                Thread.interrupted();
            }
        }
    }

    /**
     * The flag is set under the monitor so a pass that is already past select() does not sleep.
     */
    public void wakeup() {
        synchronized (this) {
            wakeup = true;
            super.wakeup();
        }
    }

    /**
     * Order of steps: the started check, the disabled code, validation, restores, and then the
     * backup choice. A restore that is running or starting stops the selected backup and ends the
     * pass before any backup target is chosen.
     */
    private void select() {
        if (finer()) log.finer("BackupSelector.select()...entering - selected=" + selected + ", " + bm);

        // When the manager is not started, every target is stopped, not only the selected one.
        if (!bm.isStarted()) {
            log.info("BackupSelector.select(): Backup is no longer started, stopping all targets - selected=" + selected
                    + ", " + bm);
            stopSelectedBackup(BackupStopCode.DISABLED);
            // stop all targets
            Collection<BackupTarget> targets = bm.getBackupTargets();
            for (BackupTarget target : targets) {
                target.stop(BackupStopCode.DISABLED);
            }// targets
            return;
        }

        // make sure we're supposed to run figure out if there is a restore to be performed
        BackupNotReadyCode disabledCode = bm.getBackupDisabledCode();
        // The pass goes on after this stop, so validation and restores still start. A new backup
        // start below is gated separately by isBackupEnabled.
        if (disabledCode != null) {
            if (disabledCode == BackupNotReadyCode.BUSY)
                stopSelectedBackup(BackupStopCode.BUSY);
            else stopSelectedBackup(BackupStopCode.DISABLED);
        }

        // always start validation on targets that need it
        startValidation();

        // always start restores
        boolean restoring = startRestoreJobs();
        if (restoring) {
            // stop selected (will also end selection)
            if (isTargetSelected()) stopSelectedBackup(BackupStopCode.RESTORING);
            return; /* nothing to do ie nothing can be backed up if doing a restore */
        }

        BackupTarget recommended = getRecommendedBackupTarget();
        if (recommended != null) {
            // True when nothing is selected or a different target is recommended. The old target
            // is stopped with USING_ANOTHER before the switch.
            boolean changingSelected = !isTargetSelected() || !selected.equals(recommended);
            if (isTargetSelected() && changingSelected) {
                if (finer()) log.finer("Stopping backup target and using another.");

                stopSelectedBackup(BackupStopCode.USING_ANOTHER);
            }
            selected = recommended;
            if (changingSelected && selected.getStats().getNumRemainingFilesToBackup() > 0)
                log.info("BackupSelector.select() SELECTED - " + selected.getTargetId() + " - " + selected);

            // The request is consumed once any target is selected, whether or not it was the one
            // requested.
            setRequestedTarget(null);
            if (bm.isStarted()) {
                // let manager know if it's local or remote
                bm.setCurrentBackupEntitySiteLocal(selected.isSiteLocal(), "Outbound backup for " + selected);

                // When backup is not enabled, the recommended target stays selected without being
                // started.
                if (bm.isBackupEnabled()) {
                    // start backing up the selected target (if there's anything to backup)
                    if (selected.getStats().getNumRemainingFilesToBackup() > 0)
                        selected.startBackup();
                    else {
                        if (finer())
                            log.finer("BackupSelector.select() Stopping selected (nothing todo) - "
                                    + selected.getTargetId());
                        stopSelectedBackup(BackupStopCode.NORMAL);
                    }
                }// enabled
            }
        } else {
            if (finer()) log.finer("BackupSelector.select() NOTHING SELECTED");

            stopSelectedBackup(BackupStopCode.NORMAL);
        }// no recommendation

        if (finer())
            log.finer("BackupSelector.select()...exiting - " + "wakeup=" + wakeup + ", " + "selected=" + selected
                    + ", " + bm);
    }

    /**
     * Stops any backup on a target before validating its manifest. This runs whether the target is
     * selected or not.
     */
    private void startValidation() {
        Collection<BackupTarget> targets = bm.getBackupTargets();
        for (BackupTarget target : targets) {
            if (target.isValidationNeeded() && target.isUsingForBackup() && target.isConnected()
                    && target.isAuthorized() && target.isBackupReady()) {
                target.stop(BackupStopCode.VALIDATION_NEEDED);
                // we don't care if backup is paused, we want to validate
                target.validateManifest();
            }// needed
        }// target
    }

    /**
     * @return true if restore is currently running or starting a restore
     */
    private boolean startRestoreJobs() {
        // Every target whose job and target both report available is started, not just the first.
        // The result is true if any of them reports it is selected for restore.
        log.entering("BackupSelector", "startRestoreJobs", new Object[0]);
        StringBuilder b = new StringBuilder(); // log description of actions
        boolean restoreJobExists = false;
        boolean restoring = false;
        Collection<BackupTarget> targets = bm.getBackupTargets();
        for (BackupTarget target : targets) {
            // see if this target has a restore job that we need to process
            RestoreJob job = target.getRestoreJob();
            if (job == null) continue;
            restoreJobExists = true;
            boolean jobAvailable = job.isAvailable(b);
            if (jobAvailable) {
                boolean targetAvailable = target.isAvailable(b);
                if (targetAvailable) {
                    // Placeholders are indexed: {0} is the target id and {1} the restore id. The
                    // "#" pattern prints the ids without grouping separators.
                    b.append(MessageFormat.format("    START - job={1,number,#}, target={0,number,#}\n", job
                            .getTargetId(), job.getRestoreId()));
                    target.startRestore();
                    restoring |= target.isSelectedForRestore();
                }// targetAvailable
            }// jobAvailable
        }// targets
        if (restoreJobExists && log.isLoggable(Level.FINER) && b.length() > 0)
            log.finer("Start Restores:\nStart Restores:\n" + b);
        log.exiting(getClass().getName(), "startRestoreJobs", "restoring=" + restoring);
        return restoring;
    }

    /**
     * @return the target to back up to, or null if there is nothing to back up
     */
    private BackupTarget getRecommendedBackupTarget() {
        if (finer()) log.entering("BackupSelector", "getRecommendedBackupTarget", new Object[0]);
        StringBuilder logBuffer = new StringBuilder();
        BackupTarget recommended = isTargetSelected() ? selected : null;

        if (recommended != null && finer())
            logBuffer.append("    RECOMMENDED (already selected) - target=" + recommended.getTargetId() + "\n");

        boolean fileUpdateInProgress = bm.getBackupPathsManager().isUpdateInProgress();
        Collection<BackupTarget> targets = bm.getBackupTargets();
        for (BackupTarget target : targets) {
            boolean available = target.isAvailable(logBuffer);
            if (!available) continue;

            // if the target was requested by the user, use it IF it's not already complete
            // NOTE: if you're scanning, continue to wait
            if (requestedTarget != null && target.getTargetId() == requestedTarget.longValue()) {
                if (fileUpdateInProgress || target.getStats().getNumRemainingFilesToBackup() > 0) {
                    recommended = target;
                    if (finer())
                        logBuffer.append("    RECOMMENDED (requested by user) - target=" + recommended.getTargetId()
                                + ", fileUpdateInProgress=" + fileUpdateInProgress + "\n");

                    break;
                } else {
                    if (finer()) log.finer("BackupSelector.select() CLEARING REQUESTED; NOTHING TODO - "
                            + target.getTargetId());

                    // After clearing, the loop goes on and treats this target as an ordinary
                    // candidate.
                    setRequestedTarget(null);
                }
            }

            // make sure we're available and ready to be selected
            boolean okToRecommend = isOkToRecommend(target, logBuffer);
            if (okToRecommend) {
                // keep using selected while its current file has been in progress for a while
                if (isTargetSelected() && target.getTargetId() == selected.getTargetId() && target.isBackingUp()) {
                    FileTodo currentTodo = target.getStats().getSendingFileTodo();
                    // The file being sent takes precedence. The file being analyzed is used only
                    // when nothing is being sent.
                    if (currentTodo == null) currentTodo = target.getStats().getAnalyzingFileTodo();

                    if (currentTodo != null) {
                        long todoStartTime = currentTodo.getStartTime();
                        long duration = System.currentTimeMillis() - todoStartTime;
                        if (duration > bm.getConfig()
                                .watcherNoActivityInterval.getValue()
                                && duration < MIN_TODO_TIME) {
                            String msg = "    RECOMMENDED (keep using selected to make more progress) - "
                                    + recommended.getTargetId() + ", duration=" + duration;
                            logBuffer.append(msg + "\n");
                            log.fine(msg);
                            recommended = target;
                            setNextBackupWakeupInterval(30 * 1000);
                            break;
                        }
                    }// currentTodo != null
                }

                if (recommended == null) {
                    recommended = target;
                    if (finer()) logBuffer.append("    RECOMMENDED (first) - " + recommended.getTargetId() + "\n");
                } else // find best choice
                if (!recommended.equals(target)) {
                    // While the selected target is validating, or a scan runs and the selected
                    // target still has work, other targets are skipped and the current
                    // recommendation stands.
                    if (isTargetSelected()) {
                        // if selected is still validating, skip checking anything
                        if (selected.isValidating()) {
                            logBuffer.append("    SKIP (selected is still validating) - " + target.getTargetId()
                                    + "\n");
                            continue;
                        } else // if a file scan is in progress and selected still has something to backup,
                        // continue with selected
                        if (fileUpdateInProgress && selected.getStats().getNumRemainingFilesToBackup() > 0) {
                            logBuffer
                                    .append("    SKIP (scan in progress and selected has remaining todos) - "
                                            + target.getTargetId());
                            continue;
                        }
                    }// isTargetSelected
                    int remaining = target.getStats().getNumRemainingFilesToBackup();
                    if (remaining > 0) {
                        int recRemaining = recommended.getStats().getNumRemainingFilesToBackup();
                        // if recommended is complete, automatically pick an incomplete target
                        if (recRemaining == 0) {
                            recommended = target;
                            if (finer())
                                logBuffer.append("    RECOMMENDED (more complete) - " + recommended.getTargetId()
                                        + "\n");
                        } else {
                            // compare to which target is closer (0 means both are the same and neither is preferred)
                            int compareDistance = target.compareDistance(recommended);
                            if (compareDistance == 0) {
                                // default to whichever one is more complete
                                if (remaining < recRemaining) {
                                    recommended = target;
                                    if (finer())
                                        logBuffer.append("    RECOMMENDED (more complete) - "
                                                + recommended.getTargetId() + "\n");
                                }
                            } else if (compareDistance < 0) {
                                // target is closer!
                                recommended = target;
                                if (finer())
                                    logBuffer.append("    RECOMMENDED (closer) - " + recommended.getTargetId() + "\n");
                            }
                        }
                    } // remaining > 0
                    else if (finer()) logBuffer.append("    SKIP (nothing todo) - " + target.getTargetId() + "\n");
                }// find best choice
            }// okToRecommend
        }// targets

        if (!targets.isEmpty() && log.isLoggable(Level.FINER) && logBuffer.length() > 0)
            log.finer("Select Backup:\nSelect Backup:\n" + logBuffer);

        // if there is nothing to backup, we won't recommend any backup
        if (recommended != null
                && (fileUpdateInProgress || recommended.getStats().getNumRemainingFilesToBackup() > 0)) {
            if (finer()) log.exiting(getClass().getName(), "getRecommendedBackupTarget", "target="
                    + recommended.getTargetId());
            return recommended;
        }

        if (finer()) log.exiting(getClass().getName(), "getRecommendedBackupTarget", "target=none");
        return null;
    }

    /**
     * The due-time check runs last, so only targets that pass the pause, space and license checks
     * can shorten the sleep.
     */
    private boolean isOkToRecommend(BackupTarget target, StringBuilder logBuffer) {
        if (!target.isUsingForBackup()) return false;

        BackupStats stats = target.getStats();
        if (stats.isPaused()) {
            if (finer()) logBuffer.append("    SKIP (backup paused) - target=" + target + "\n");
            return false;
        }
        if (stats.isOutOfSpace()) {
            if (finer()) logBuffer.append("    SKIP (out of space) - target=" + target + "\n");
            return false;
        }
        // check if we're permitted to backup to that target
        if (target.isHosted()) {
            if (!bm.getLicense().isAuthorized(IBackupPermission.SOURCE_HOSTED)) {
                String msg = "SKIP (backup denied, no permission to backup to CPC) - permission="
                        + IBackupPermission.SOURCE_HOSTED + ", target=" + target;
                if (finer()) logBuffer.append("    " + msg + "\n");
                return false;
            }// no permission to backup to cp
        } else {
            if (!bm.getLicense().isAuthorized(IBackupPermission.SOURCE_PEER)) {
                String msg = "SKIP (backup denied, no permission to backup to other computers) - permission="
                        + IBackupPermission.SOURCE_PEER + ", target=" + target;
                if (finer()) logBuffer.append("    " + msg + "\n");
                return false;
            }// no permission to backup to peer
        }// peer

        long now = System.currentTimeMillis();
        long nextBackupTimestamp = stats.getNextBackupTimestamp();
        // check if we're supposed to back up yet
        if (nextBackupTimestamp > now) {
            long delay = nextBackupTimestamp - now;
            // Example: a target due in 2 minutes gives a 2-minute sleep. One due in 20 minutes
            // leaves the 5-minute default.
            if (delay < DEFAULT_DELAY) setNextBackupWakeupInterval(delay);
            if (finer())
                logBuffer.append("    SKIP (next backup not OK until " + new Date(nextBackupTimestamp) + ", target="
                        + target + "\n");
            return false;
        }

        return true;
    }/* isOkToRecommend */

    /**
     * Keeps the smallest delay requested during a pass, with 0 meaning unset. Example: requests of
     * 30000 and then 90000 keep 30000.
     */
    private void setNextBackupWakeupInterval(long delay) {
        if (nextBackupWakeupInterval > 0)
            nextBackupWakeupInterval = Math.min(nextBackupWakeupInterval, delay);
        else nextBackupWakeupInterval = delay;
    }

    /**
     * Does nothing when no target is selected. It always leaves selected null.
     */
    private void stopSelectedBackup(BackupStopCode stopCode) {
        if (selected != null) {
            // tell selected to stop doing whatever it's doing
            selected.stopBackup(stopCode);
            selected = null;
        }
    }// stopSelectedBackup()

    /**
     * After an OutOfMemoryError the worker sleeps for an hour before the next pass. A failure
     * while reporting is logged at info level and not rethrown.
     */
    protected boolean handleException(Throwable e) {
        try {
            if (e instanceof OutOfMemoryError) {
                bm.sendEvent(new OutOfMemoryEvent(this, (OutOfMemoryError)e, "OutOfMemoryError in BackupSelector!"));
                delay(/* 1 hour */60l * 60 * 1000);
            } else {
                log.log(Level.WARNING, "Exception in BackupSelector " + e, e);
            }
        } catch (Throwable e1) {
            log.info("UNEXPECTED Exception in BackupSelector while logging another exception - e1=" + e1 + ", e=" + e);
        }
        return true;
    }

    /**
     * Drops the selected target if it is no longer connected or is closing.
     *
     * @return true if a target is still selected
     */
    private boolean isTargetSelected() {
        // Side effect: a disconnected or closing target is dropped without stopBackup being called
        // on it. A target that reports !isSelected() is treated as not selected but stays in the
        // field.
        if (selected != null) {
            // if selected is closed (because it lost network connectivity), remove selected
            if (!selected.isConnected() || selected.isClosing()) selected = null;
        }
        return selected != null && selected.isSelected();
    }

    /**
     * Guards the building of log strings so they are only made when FINER is enabled.
     */
    protected static final boolean finer() {
        return log.isLoggable(Level.FINER);
    }
}
