package com.ixlatra.service.upgrade;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.PatchListBuilder;
import com.ixlatra.common.SystemUpgrade;
import com.ixlatra.common.alert.ApplyingPatchAlert;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.LorbeTecService;
import com.ixlatra.service.history.HistoryLogger;
import com.ixlatra.service.model.AlertModel;
import com.renrilin.io.FileUtility;

import java.io.File;
import java.io.FileFilter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Applies a downloaded patch: a "<version>.jar" in the upgrade folder that is newer than the
 * running version. The patch with the lowest such version is the next one; SystemUpgrade unpacks
 * it and starts its command, which restarts the service.
 */
public class PatchManager {

    private static final Logger log = Logger.getLogger(PatchManager.class.getName());
    private static final String NAME = PatchManager.class.getSimpleName();

    /**
     * @param startup true while the service starts, when no client waits for the applying patch
     *            alert; later the alert is shown for the configured upgrade delay first
     * @return true when a patch is being applied and the service must stop
     */
    public static boolean run(LorbeTecService app, boolean startup) {
        final ServiceConfig config = app.getConfig();
        final File patch = findNextPatch(new File(config.servicePeer.upgradePath.getValue()));
        if (patch == null) {
            return false;
        }
        final long version = PatchListBuilder.getVersionNumber(patch.getName());
        log.info("Applying patch " + patch + ", version=" + version + ", currentVersion=" + CPVersion.getVersion());

        final AlertModel alerts = app.getModel().getAlerts();
        alerts.addReplace(new ApplyingPatchAlert());
        app.getModel().save();
        alerts.notifyObservers();
        if (!startup && app.getUI() != null) {
            app.getUI().sendUpgradingMessage(version);
            try {
                Thread.sleep(config.servicePeer.upgradeDelay.getValue());
            } catch (InterruptedException e) {
                // apply now
            }
        }

        // Recorded first: a version still set at the next start means this patch did not take.
        config.servicePeer.upgradeVersion.setValue(version);
        config.servicePeer.upgradeBuildNumber.setValue(Long.parseLong(CPVersion.getVersionAsString(version, "yyyyMMdd")));
        config.save();
        try {
            HistoryLogger.info(NAME + ".applying", CPVersion.asString(version));
            SystemUpgrade.upgrade(patch);
            return true;
        } catch (Throwable e) {
            log.log(Level.WARNING, "Unable to apply patch " + patch + ", " + e, e);
            HistoryLogger.warning(NAME + ".failed", CPVersion.asString(version));
            // A patch that can't be applied is dropped, so it is not tried on every start.
            FileUtility.deleteAll(patch);
            config.servicePeer.upgradeVersion.setValue(null);
            config.servicePeer.upgradeBuildNumber.setValue(null);
            config.save();
            alerts.remove(ApplyingPatchAlert.GUID);
            app.getModel().save();
            alerts.notifyObservers();
            return false;
        }
    }

    /**
     * The injected form: apply the next downloaded patch (the one just downloaded, patchName) of the running service.
     * @return true when a patch is being applied and the service must stop
     */
    public boolean run(String patchName, com.google.common.base.Stopwatch validated) {
        log.info("Patch " + patchName + " verified " + validated + " ago");
        return run((LorbeTecService) com.ixlatra.service.DependencyInjectionBridge.getDependency(com.ixlatra.service.CPService.class), false);
    }

    /**
     * @return the patch file with the lowest version above the running one, or null
     */
    static File findNextPatch(File upgradeDir) {
        final long current = CPVersion.getVersion();
        final File[] files = upgradeDir.listFiles(new FileFilter() {
            public boolean accept(File file) {
                return file.isFile() && file.getName().toLowerCase().endsWith(".jar")
                        && PatchListBuilder.getVersionNumber(file.getName()) > current;
            }
        });
        File next = null;
        if (files != null) {
            for (File file : files) {
                if (next == null || PatchListBuilder.getVersionNumber(file.getName()) < PatchListBuilder.getVersionNumber(next.getName())) {
                    next = file;
                }
            }
        }
        return next;
    }
}
