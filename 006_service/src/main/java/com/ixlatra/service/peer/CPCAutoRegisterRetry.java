/*
 * Periodic check that, while the peer still has auto-register enabled, tries a CPC connection and
 * re-runs auto-registration when it succeeds. The flag is read fresh on every run, so once
 * auto-register is turned off the next run returns false and logs that the check is being removed.
 */
package com.ixlatra.service.peer;

import com.ixlatra.service.LorbeTecService;
import com.renrilin.peer.RemotePeer;
import com.renrilin.watcher.ISystemCheck;

import java.util.logging.Logger;

public class CPCAutoRegisterRetry implements ISystemCheck {
    private static final Logger log = Logger.getLogger(CPCAutoRegisterRetry.class.getName());

    private final LorbeTecService app;

    public CPCAutoRegisterRetry(LorbeTecService app) {
        this.app = app;
        log.info("Create AutoRegister retry system check...");
    }

    /**
     * Check once a minute for CPC connection and try to autoRegister if possible.
     */
    public long getDelay() {
        // 60000 ms is one minute, the retry interval named in the failure log message.
        return 60000;
    }

    /**
     * Synchronized so two overlapping runs on this instance cannot both connect and auto-register
     * at the same time.
     */
    public synchronized boolean performCheck() {
        boolean autoRegister = app.getPeer().isAutoRegister();
        if (!autoRegister) {
            log.info("Remove AutoRegister retry system check, no longer needed.");
            return false;
        }
        RemotePeer cpc = app.getPeer().connectCPC(true, 2000);
        if (cpc != null) {
            log.info("AutoRegister retry...");
            app.getPeer().autoRegister();
        } else {
            log.info("  AutoRegister FAILED, cpc not connected. Retry again in a minute.");
        }
        // Returns true whether or not the connect worked, so a failed attempt is retried on the
        // next run instead of ending the check.
        return true;
    }
}
