/*
 * Checks that resuming a BackupSchedule outside its daily window leaves backup enabled with a wait
 * of more than zero and at most one day. The IBackupManager it wraps does nothing.
 */
package com.ixlatra.service.backup;

import static org.junit.Assert.assertTrue;

import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.IBackupManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

/**
 * The backup schedule's daily window and the user's resume.
 */
public class BackupScheduleTest {

    @Test
    public void aResumeOutsideTheDailyWindowWaitsForTheWindowEnd() throws Exception {
        BackupSchedule schedule = new BackupSchedule(new IBackupManager() {
            public void start() {
            }

            public void stop() {
            }

            public void enableBackup(boolean enable, BackupNotReadyCode code) {
            }
        });
        // Times are formatted in the default time zone, so late in the day the window can wrap
        // past midnight. For example, at 22:30 it becomes 00:30 to 01:30.
        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
        long now = System.currentTimeMillis();
        // the window starts in 2 hours and ends in 3, so now is outside it
        schedule.setSchedule(hhmm.format(new Date(now + 2 * 3600000L)), hhmm.format(new Date(now + 3 * 3600000L)), false);
        schedule.start();
        schedule.resumeBackup(true);

        assertTrue(schedule.isBackupEnabled());
        long delay = schedule.getDelay();
        // The upper bound is one day, 86,400,000 ms, so any wait the schedule picks must stay
        // within a single daily cycle.
        assertTrue("delay=" + delay, delay > 0 && delay <= 24 * 3600000L);
    }
}
