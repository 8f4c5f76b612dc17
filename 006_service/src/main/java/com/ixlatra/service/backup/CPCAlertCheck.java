/*
 * Every ten minutes, while the peer is logged in to CPC, takes all queued CPC alerts from the
 * model, saves the model with the queue emptied, then sends each alert; when the peer is not
 * logged in, the alerts stay queued for a later run.
 */
package com.ixlatra.service.backup;

import com.ixlatra.common.alert.IAlert;
import com.ixlatra.service.LorbeTecService;
import com.renrilin.watcher.ISystemCheck;

import java.util.Collection;
import java.util.logging.Logger;

/**
 * This will periodically check for CPC alerts to send.
 */
public class CPCAlertCheck implements ISystemCheck {

    private static final Logger log = Logger.getLogger(CPCAlertCheck.class.getName());

    private final LorbeTecService app;

    public CPCAlertCheck(LorbeTecService app) {
        this.app = app;
    }

    @Override
    public synchronized long getDelay() {
        long delay = 600000L; // 10min
        return delay;
    }

    @Override
    public boolean performCheck() {
        if (app.getPeer().isCPCLoggedIn()) {
            // Alerts are read and cleared in one call, and the model is saved before sending, so
            // each queued alert is passed to sendCPCAlert once.
            Collection<IAlert> cpcAlerts = app.getModel().getAndClearCPCAlerts();
            if (cpcAlerts.size() > 0) {
                app.getModel().save();
                for (IAlert alert : cpcAlerts) {
                    log.info("CPCAlertCheck SENDING alert to CPC - " + alert);
                    app.getPeer().sendCPCAlert(alert);
                }
            }
        }
        return true;
    }

}
