/*
 * Watchdog run every 15 minutes through ISystemCheck that closes backup target sessions stuck in
 * one state too long, then runs each backup entity's periodic check. performCheck walks the
 * targets first, then the entities, and records the time it finishes in lastCheckTimestamp.
 * wasAsleep compares the current time with that value, so when more than 30 minutes have passed
 * every item in that run is skipped. Each forced close logs a warning with a thread dump and
 * connection details before the session is closed.
 */
package com.ixlatra.service.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.BackupTarget;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.exception.DebugException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.messaging.IMessageSender;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.nio.MessageConnection;
import com.renrilin.utils.SystemProperties;
import com.renrilin.watcher.ISystemCheck;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BackupEntityCheck implements ISystemCheck {
    private static final Logger log = Logger.getLogger(BackupEntityCheck.class.getName());

    // in milliseconds
    private static final long DELAY = 15 * 60 * 1000; // 15 minutes
    private final BackupController backup;
    /**
     * Set at construction so the first check, 15 minutes later, is not mistaken for a return from
     * sleep.
     */
    private long lastCheckTimestamp = System.currentTimeMillis();

    public BackupEntityCheck(BackupController backup) {
        this.backup = backup;
    }

    @Override
    public long getDelay() {
        return DELAY;
    }

    @Override
    public boolean performCheck() {
        try {
            // Both loops compare against the previous run's timestamp, which changes only after
            // they finish, so a gap seen at the start of a run skips every item in it.
            checkTargets();
            checkEntities();
            SystemProperties.gc("BackupEntityCheck");
        }
        catch (Throwable e) {
            // do not let exceptions leak out of the check
            log.log(Level.WARNING, "Exception performing backup entity check! " + e, e);
        }
        // needs to be at end
        lastCheckTimestamp = System.currentTimeMillis();

        // Returns true even when the checks threw, so the check stays scheduled.
        return true;
    }

    /**
     * Check all BackupEntities.
     */
    private void checkEntities() {
        final Collection entities = backup.getBackupEntities();
        for (Iterator iter = entities.iterator(); iter.hasNext();) {
            BackupEntity entity = (BackupEntity) iter.next();
            // Checked for each entity, but with the timestamp unchanged the answer is the same for
            // every entity in one run.
            if (wasAsleep()) {
                // Have been sleeping! Skip
                continue;
            }
            entity.performPeriodicCheck();
        }
    }

    private void checkTargets() {
        final List targets = backup.getBackupTargets();
        for (Iterator iter = targets.iterator(); iter.hasNext();) {
            BackupTarget t = (BackupTarget) iter.next();
            if (wasAsleep()) {
                // Have been sleeping! Skip
                continue;
            }
            // Targets without a connection are skipped; only live sessions can be stuck.
            if (!t.isConnected()) {
                continue;
            }
            if (!t.isAuthorized()) {
                // connected and NOT authorized
                long diff = System.currentTimeMillis() - t.getConnectTime();
                if (log.isLoggable(Level.FINER)) {
                    log.finer(t.getIdPair() + " connected and NOT authorized; diff=" + diff);
                }
                // more than 15 minutes, close it.
                if (diff >= (15 * 60 * 1000)) {
                    logWarningWithThreadDump("Closing " + t.getIdPair()
                        + " BackupTarget, connected but not authorized for more than 15 minutes.", t);
                    t.closeSession();
                }
            }
            else if (t.isValidating()) {
                // connected and validating
                long diff = System.currentTimeMillis() - t.getValidateTime();
                if (log.isLoggable(Level.FINER)) {
                    log.finer(t.getIdPair() + " connected and validating; diff=" + diff);
                }
                // more than 1 day?
                if (diff >= (24 * 60 * 60 * 1000)) {
                    logWarningWithThreadDump("Closing " + t.getIdPair()
                        + " BackupTarget, connected and stuck validating for more than 1 day.", t);
                    t.closeSession();
                }
            }
            else if (t.isBackingUp()) {
                // connected and backing up
                BackupStats stats = t.getManifestMgr().initStats();
                // Measured from the last time source bytes completed in this session, so steady
                // progress keeps resetting the clock.
                long diff = System.currentTimeMillis() - stats.getSessionLastSourceBytesCompletedTimestamp();
                if (log.isLoggable(Level.FINER)) {
                    log.finer(t.getIdPair() + " connected and backing up; diff=" + diff);
                }
                // more than 90 minutes AND we have backup some data?
                if ((diff > (90 * 60 * 1000)) && (stats.getSessionSourceBytesCompleted() > 0)) {
                    delay(2500); // wait a bit in case still sending...
                    // Rechecks after the wait because the target may have disconnected, or the
                    // thread been interrupted, while sleeping.
                    if (!Thread.currentThread().isInterrupted() && t.isConnected()) {
                        logWarningWithThreadDump("Closing " + t.getIdPair()
                            + " BackupTarget, connected and stuck backing up for more than 90 minutes.", t);
                        // Stopped with STALLED before the session is closed, so the backup records
                        // why it ended.
                        t
                            .stop(BackupStopCode.STALLED);
                        t.closeSession();
                    }
                }
            }
        }
    }

    /**
     * True when more than 1,800,000 ms, twice DELAY, have passed since the last check ended.
     */
    private boolean wasAsleep() {
        long now = System.currentTimeMillis();
        // 30 minutes
        return ((now - lastCheckTimestamp) > (30 * 60 * 1000));
    }

    private void logWarningWithThreadDump(String msg, BackupEntity entity) {
        // Stays null unless the entity has a session whose sender is a MessageConnection.
        MessageConnection mc = null;
        Session s = entity.getSession();
        if (s != null) {
            IMessageSender sender = s.getMessageSender();
            if ((sender != null) && (sender instanceof MessageConnection)) {
                mc = (MessageConnection) sender;
            }
        }
        String[] objects = { "" + entity, "MessageConnection=" + mc, ThreadUtils.dumpThreads(true).toString() };
        // The entity, connection and a full thread dump travel in a DebugException and are also
        // logged as a plain list.
        log.log(Level.WARNING, msg, new DebugException(msg, objects));
        log.warning("+++++ objects=" + Arrays.asList(objects));
        // Pauses one second after logging, before the caller closes the session.
        delay(1000);
    }

    private void delay(long ms) {
        try {
            // An interrupt ends the wait early, is printed and the interrupt status is kept.
            Thread.sleep(ms);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

}
