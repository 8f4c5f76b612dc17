package com.ixlatra.service.backup;

import com.renrilin.watcher.ISystemCheck;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Periodic check that hands queued restores to the backup layer again. A job can become available
 * with time (e.g. its resume time has passed, or its computer came back), and nothing else would
 * start it.
 */
public class RestoreCheck implements ISystemCheck {
    private static final Logger log = Logger.getLogger(RestoreCheck.class.getName());

    // in milliseconds
    private static final long DELAY = 60 * 1000; // 1 minute

    private final BackupController backup;

    public RestoreCheck(BackupController backup) {
        this.backup = backup;
    }

    public long getDelay() {
        return DELAY;
    }

    public boolean performCheck() {
        try {
            if (!backup.getApp().getModel().getRestoreQueue().isEmpty()) {
                backup.queueRestore();
            }
        }
        catch (Throwable e) {
            // do not let exceptions leak out of the check
            log.log(Level.WARNING, "Exception performing restore check! " + e, e);
        }
        return true;
    }
}
