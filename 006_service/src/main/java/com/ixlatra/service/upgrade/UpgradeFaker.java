package com.ixlatra.service.upgrade;

import com.ixlatra.common.alert.ApplyingPatchAlert;
import com.ixlatra.common.alert.DownloadingPatchAlert;
import com.ixlatra.common.alert.IAlert;
import com.ixlatra.service.LorbeTecService;
import com.ixlatra.service.model.AlertModel;

import java.util.logging.Logger;

/**
 * The "fake.upgrade" service command: walks the clients through an upgrade's alerts (downloading,
 * then applying) without downloading or applying anything.
 */
public class UpgradeFaker implements Runnable {

    private static final Logger log = Logger.getLogger(UpgradeFaker.class.getName());

    /** How long each alert stays up. */
    static final long STEP_MILLIS = 5000L;

    private final LorbeTecService app;

    public UpgradeFaker(LorbeTecService app) {
        this.app = app;
    }

    /**
     * Starts the fake upgrade on its own daemon thread and returns at once.
     */
    public void run() {
        Thread t = new Thread("UpgradeFaker") {
            @Override
            public void run() {
                fake();
            }
        };
        t.setDaemon(true);
        t.start();
    }

    private void fake() {
        log.info("FAKE UPGRADE started");
        AlertModel alerts = app.getModel().getAlerts();
        try {
            show(alerts, new DownloadingPatchAlert());
            Thread.sleep(STEP_MILLIS);
            alerts.remove(DownloadingPatchAlert.GUID);
            show(alerts, new ApplyingPatchAlert());
            Thread.sleep(STEP_MILLIS);
        } catch (InterruptedException e) {
            // end the fake upgrade now
        } finally {
            alerts.remove(DownloadingPatchAlert.GUID);
            alerts.remove(ApplyingPatchAlert.GUID);
            alerts.notifyObservers();
            log.info("FAKE UPGRADE done");
        }
    }

    private static void show(AlertModel alerts, IAlert alert) {
        alerts.addReplace(alert);
        alerts.notifyObservers();
    }
}
