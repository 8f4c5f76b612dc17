/*
 * Decides whether backups may run by combining a started flag, a system pause, a backup pause, an
 * always-on or daily-window schedule, a one-shot backupNow override and a busy flag. performCheck
 * reads these, starts or stops the IBackupManager, enables or disables it with a not-ready code,
 * and stores in delay the milliseconds until the next state change. Most mutators write a history
 * entry and call performCheck when their immediately argument is true, so the backup manager
 * follows the new state right away. Pause end times are absolute clock values compared against
 * Time.getNow, so a pause lapses by itself without any reset. The mutators and getters that touch
 * shared state are synchronized on the instance.
 */
package com.ixlatra.service.backup;

import com.ixlatra.common.util.DailyEvent;
import com.ixlatra.service.CPText;
import com.ixlatra.service.history.HistoryLogger;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.IBackupManager;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;
import com.renrilin.watcher.ISystemCheck;

import java.text.ParseException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Encapsulates the scheduling of backups.
 */
public class BackupSchedule implements ISystemCheck {
    private static final Logger log = Logger.getLogger(BackupSchedule.class.getName());
    private static final String NAME = BackupSchedule.class.getSimpleName() + ".";

    /**
     * 4 × 60 × 60 × 1000 = 14,400,000 ms.
     */
    public static final long PAUSE_BACKUP_DURATION = 4 * 60 * 60 * 1000; // 4 hours

    private boolean started = false;
    /**
     * Absolute time in ms until which everything is paused. A value of 0, or any past value, means
     * not paused because it is compared with the current time.
     */
    private long resumeSystemTime = 0;
    /**
     * Absolute end of a backup-only pause, with the same rule as resumeSystemTime.
     */
    private long resumeBackupTime = 0;
    /**
     * Forces backup on under a daily schedule outside its window. It is set by resumeBackup and
     * cleared by pauseBackup and by performCheck whenever backup is found disabled.
     */
    private boolean backupNow = false;
    /**
     * Remains false until a schedule of either kind is set, and while false isBackupEnabled always
     * returns false.
     */
    private boolean scheduled = false;
    private boolean always = true;
    private DailyEvent dailyEvent = null; // schedule between 2 times
    /**
     * Milliseconds until the next state change as computed by performCheck, where Long.MAX_VALUE
     * means nothing is pending.
     */
    private long delay = Long.MAX_VALUE;
    private final IBackupManager backup;
    /**
     * Remembers the last code used to disable, so enableBackup re-enables with that same code.
     */
    private BackupNotReadyCode lastDisabledCode;
    private boolean systemBusy;

    public BackupSchedule(final IBackupManager backup) {
        this.backup = backup;
    }

    /**
     * NOTE: Can be 0 if not paused.
     *
     * @return long
     */
    public synchronized long getResumeSystemTime() {
        // Returns 0 once the pause time has passed, even though the field still holds the old
        // value.
        return isSystemPaused() ? resumeSystemTime : 0;
    }

    public synchronized boolean isSystemPaused() {
        final Date now = Time.getNow();
        return resumeSystemTime > now.getTime();
    }

    public synchronized boolean isBackupPaused() {
        final Date now = Time.getNow();
        return resumeBackupTime > now.getTime();
    }

    public synchronized void start() {
        start(true);
    }

    /**
     * A second start is a no-op and runs no check.
     */
    public synchronized void start(final boolean immediately) {
        if (started) {
            return;
        }
        started = true;
        if (immediately) {
            performCheck();
        }
    }

    public synchronized void stop() {
        stop(true);
    }

    /**
     * Stopping an instance that is not started is a no-op. Otherwise isRunning becomes false, and
     * the next check stops the manager.
     */
    public synchronized void stop(final boolean immediately) {
        if (!started) {
            return;
        }
        started = false;
        if (immediately) {
            performCheck();
        }
    }

    public synchronized void pauseSystem(final long duration, final boolean immediately) {
        // Replaces any earlier pause instead of extending it, e.g. an hour from now gives now +
        // 3,600,000. isRunning stays false until that time.
        resumeSystemTime = Time.getNowInMillis() + duration;

        HistoryLogger.info(NAME + "system.pause", CPText.getElapsedTimeString(duration));

        if (immediately) {
            performCheck();
        }
    }

    public synchronized void resumeSystem(final boolean immediately) {
        resumeSystemTime = 0;

        HistoryLogger.info(NAME + "system.resume");

        if (immediately) {
            performCheck();
        }
    }

    /**
     * Only acts while backup is enabled, and clears backupNow so the override cannot keep it
     * enabled. Under a daily schedule, the given duration is replaced by the daily event's
     * duration, and that replaced value is the one logged.
     */
    public synchronized void pauseBackup(long duration, final boolean immediately) {
        if (!isBackupEnabled()) {
            return;
        }

        backupNow = false;

        if (isBackupEnabled()) {
            if (!isScheduleAlways()) {
                duration = dailyEvent.getDuration();
            }
            resumeBackupTime = Time.getNow().getTime() + duration;
        }

        HistoryLogger.info(NAME + "backup.pause", CPText.getElapsedTimeString(duration));

        if (immediately) {
            performCheck();
        }
    }

    public synchronized void resumeBackup(final boolean immediately) {
        if (isBackupEnabled()) {
            return; // nothing to resume while backup is enabled
        }

        // Outside the window under a daily schedule with no active pause, backupNow is set so
        // backup runs now instead of waiting for the next window.
        if (!isBackupPaused() && !isScheduleAlways()) {
            backupNow = true;
        }
        resumeBackupTime = 0;

        if (immediately) {
            performCheck();
        }

        // The history line is written only when backup ends up enabled, so nothing is logged if,
        // for example, the system is paused or the schedule was never started.
        if (isBackupEnabled()) {
            HistoryLogger.info(NAME + "backup.resume");
        }
    }

    public boolean isScheduleAlways() {
        // A missing daily event counts as always, whatever the flag says.
        return always || dailyEvent == null;
    }

    public synchronized void setScheduleAlways() {
        setScheduleAlways(true);
    }

    /**
     * Drops any daily event, so the always flag and the null event agree.
     */
    public synchronized void setScheduleAlways(final boolean immediately) {
        scheduled = true;
        always = true;
        dailyEvent = null;

        HistoryLogger.info(NAME + "always");

        if (immediately) {
            performCheck();
        }
    }

    public synchronized void setSchedule(final String beginTime, final String endTime) throws ParseException {
        setSchedule(beginTime, endTime, true);
    }

    /**
     * The flags are set before the times are parsed, so a ParseException leaves scheduled true,
     * always false and the earlier daily event in place.
     */
    public synchronized void setSchedule(final String beginTime, final String endTime, final boolean immediately) throws ParseException {
        scheduled = true;
        always = false;
        dailyEvent = new DailyEvent(beginTime, endTime);

        HistoryLogger.info(NAME + "between", beginTime, endTime);

        if (immediately) {
            performCheck();
        }
    }

    public synchronized long getDelay() {
        return delay;
    }

    /**
     * Needs to be running and scheduled. Always mode is enabled unless the backup is paused. Daily
     * mode is enabled by backupNow, or by being inside the window with no pause.
     */
    public synchronized boolean isBackupEnabled() {
        if (!isRunning() || !scheduled) {
            return false;
        }

        if (always || dailyEvent == null) {
            return !isBackupPaused();
        }

        return backupNow || (!isBackupPaused() && dailyEvent.within());
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public synchronized boolean isRunning() {
        boolean start = started;
        // A started schedule still counts as not running while the system pause lasts.
        if (start && isSystemPaused()) {
            start = false;
        }
        return start;
    }

    /**
     * @return the helper system busy state
     */
    public synchronized boolean isSystemBusy() {
        return systemBusy;
    }

    /**
     * Sets the system busy state.
     *
     * @param busy
     */
    public synchronized void setSystemBusy(final boolean busy) {
        // Runs a check only on a real change, so repeated calls with the same value do not touch
        // the manager.
        if (systemBusy != busy) {
            systemBusy = busy;
            log.fine("BackupSchedule system busy state changed to " + systemBusy);
            performCheck(); // run to enable or disable backups now
        } else {
            if (log.isLoggable(Level.FINER))
                log.finer("BackupSchedule system busy state already set as " + systemBusy);
        }
    }

    @Override
    public synchronized boolean performCheck() {
        final long now = Time.getNow().getTime();
        final boolean running = isRunning();
        final boolean enabled = isBackupEnabled();
        boolean disableBackup = false;
        if (backup != null) {
            // Running and enabled starts the manager and enables it, or disables it with BUSY when
            // busy. Running but not enabled keeps the manager started, disables it with DISABLED
            // and clears backupNow. Not running stops the manager and disables it.
            if (running) {
                if (enabled) {
                    backup.start();

                    if (systemBusy) {
                        // if the system is busy disable backup
                        disableBackup(BackupNotReadyCode.BUSY);
                    } else
                        enableBackup();
                } else {
                    backup.start();
                    disableBackup(BackupNotReadyCode.DISABLED);
                    backupNow = false;
                }
            } else {
                disableBackup = true;
            }
        }

        if (disableBackup) {
            backup.stop();
            disableBackup(BackupNotReadyCode.DISABLED);
        }

        // Not running waits for the system pause to end, or has no deadline. Always mode waits
        // only for a backup pause to end.
        if (!running) {
            if (isSystemPaused()) {
                delay = getResumeSystemTime() - now;
            } else {
                delay = Long.MAX_VALUE;
            }
        } else if (always) {
            delay = (isBackupPaused()) ? (getResumeBackupTime() - now) : Long.MAX_VALUE;
        } else {
            // In daily mode BEGIN is the next window start, or 0 under backupNow. While paused,
            // delay runs to BEGIN. Otherwise it runs to the earlier of BEGIN and the next window
            // end, or to the end alone when BEGIN is 0. Example: window 22:00–06:00 at 23:00 gives
            // BEGIN 22:00 tomorrow and END 06:00 tomorrow, so delay is 7 hours.
            final long BEGIN = getResumeBackupTime();
            if (isBackupPaused()) {
                delay = BEGIN - now;
            } else {
                final long END = getNextTime(dailyEvent.getEndTime());
                final long NEXT = (BEGIN == 0) ? END : Math.min(BEGIN, END);
                delay = NEXT - now;
            }
        }
        if (log.isLoggable(Level.FINE))
            log.fine("isStarted=" + running + ", isBackupEnabled=" + enabled + ", delay=" + delay);
        return true;
    }

    private void enableBackup() {
        // see if code was set and enable using that one
        BackupNotReadyCode code = (lastDisabledCode != null) ? lastDisabledCode : BackupNotReadyCode.DISABLED;
        backup.enableBackup(true, code);
    }

    /**
     * Records the code before telling the manager, so a later enableBackup passes the same code.
     */
    private void disableBackup(BackupNotReadyCode code) {
        lastDisabledCode = code;
        backup.enableBackup(false, code);
    }

    /**
     * NOTE: Can be 0 if there is no scheduled pause.
     *
     * @return long
     */
    public synchronized long getResumeBackupTime() {
        // Always mode returns the pause end while paused, otherwise 0. Daily mode returns the next
        // window start unless backupNow is set, in which case it returns 0.
        long time = 0;
        if (always) {
            if (isBackupPaused()) {
                time = resumeBackupTime;
            }
        } else if (!backupNow) {
            time = getNextTime(dailyEvent.getStartTime());
        }
        return time;
    }

    /**
     * time is an offset added to the start of today. An already-passed result moves forward
     * 86,400,000 ms, so an 08:00 offset at 10:00 gives 08:00 tomorrow, while a result equal to now
     * stays today.
     */
    private static long getNextTime(final int time) {
        final Date NOW = Time.getNow();
        final Date TODAY = Time.getDatePart(NOW);
        long nextTime = TODAY.getTime() + time;
        if (nextTime < NOW.getTime()) {
            nextTime += 24 * 60 * 60 * 1000;
        }
        return nextTime;
    }

    /**
     * Dumps the schedule state at config level, without backupNow or lastDisabledCode.
     */
    public synchronized void log() {
        log.config("BackupSchedule.started=" + started);
        log.config("BackupSchedule.resumeSystemTime=" + resumeSystemTime);
        log.config("BackupSchedule.resumeBackupTime=" + resumeBackupTime);
        log.config("BackupSchedule.scheduled=" + scheduled);
        log.config("BackupSchedule.always=" + always);
        log.config("BackupSchedule.dailyEvent=" + dailyEvent);
        log.config("BackupSchedule.delay=" + delay);
        log.config("BackupSchedule.systemBusy=" + systemBusy);
    }

    @Override
    public String toString() {
        // Builds a one-line summary of the same fields that log() prints, identified by the short
        // class name and hash code.
        final StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(getClass()));
        buffer.append("@");
        buffer.append(hashCode());
        buffer.append("[ ");
        buffer.append("started=").append(started);
        buffer.append(", resumeSystemTime=").append(resumeSystemTime);
        buffer.append(", resumeBackupTime=").append(resumeBackupTime);
        buffer.append(", scheduled=").append(scheduled);
        buffer.append(", always=").append(always);
        buffer.append(", dailyEvent=").append(dailyEvent);
        buffer.append(", delay=").append(delay);
        buffer.append(", systemBusy=").append(systemBusy);
        buffer.append(" ]");
        return buffer.toString();
    }
}
