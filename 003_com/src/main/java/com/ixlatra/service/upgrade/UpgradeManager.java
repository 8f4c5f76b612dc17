/*
 * Applies a fixed, ordered series of configuration upgrades, saves the configuration if any of
 * them changed it, and restarts the service when an upgrade asks for it. run snapshots the config
 * date and version, registers the upgrades, runs each one not already applied, then compares the
 * result against the snapshot. Each upgrade's check and run catch Throwable, so an error in one
 * upgrade is logged and the loop still goes on to the rest.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.List;

public class UpgradeManager {
    private static final Logger log = LoggerFactory.getLogger(UpgradeManager.class.getName());

    private static List<IUpgrade> upgrades = new ArrayList<IUpgrade>();

    /**
     * Set by run(IUpgrade, CPService) when any upgrade returns true, and read only after every
     * upgrade has had its turn.
     */
    private static boolean restart = false;

    private static final long RESTART_TIMEOUT = 120000;

    /**
     * Upgrades run in the order they are added here.
     */
    private static void register() {
        upgrades.add(new UpgradeM29CloudExcludes());
        upgrades.add(new Upgrade361NewRetentionPolicy());
        upgrades.add(new UpgradeMemoryMaxHeap());
        upgrades.add(new UpgradeRetainMemoryMaxHeap());
        upgrades.add(new Upgrade42Hashes());
        upgrades.add(new UpgradeRemoveIPv4Property());
    }

    public static void run(final CPService app) {
        if (log.isDebugEnabled()) {
            log.debug("Running UpgradeManager...");
        }
        final ServiceConfig conf = app.getConfig();

        // snapshot these configurations for later comparison
        final Long origConfigDateMs = conf.configDateMs.getValue();
        final long origConfigVersion = conf.getVersion();

        // let's go
        register();
        for (final IUpgrade upgrade : upgrades) {
            if (!isAlreadyApplied(upgrade, app)) {
                run(upgrade, app);
            }
        }

        // compare configuration and see if it needs to be saved
        final Long newConfigDateMs = conf.configDateMs.getValue();
        // Saves only if the config date or the version moved; for example, version 5 before and 6
        // after triggers a save even when the date is unchanged.
        if (!LangUtils.equals(origConfigDateMs, newConfigDateMs) || (origConfigVersion != conf.getVersion())) {
            conf.save(true);
        }

        // some upgrades require a restart
        if (restart) {
            app.restart();
            // if we get here, after a timeout, we've taken too long and its time
            // to stop what we're doing and ask the user to get support
            try {
                // If this sleep is interrupted, the error log and the exit are both skipped.
                Thread.sleep(RESTART_TIMEOUT);
                log.error("Unable to restart while upgrading. Please contact support@company.example");
                CPService.exit(true);
            } catch (final InterruptedException ie) {
            }
        }
    }

    private static boolean isAlreadyApplied(final IUpgrade upgrade, final CPService app) {
        try {
            return upgrade.isAlreadyApplied(app);
        } catch (final Throwable t) {
            log.warn(t.getMessage(), t);
            // A check that throws counts as applied, so that upgrade is skipped rather than run.
            return true;
        }
    }

    private static void run(final IUpgrade upgrade, final CPService app) {
        try {
            if (upgrade.run(app)) {
                restart = true;
            }
        } catch (final Throwable t) {
            // An upgrade that throws does not set restart, and the loop moves on to the next
            // upgrade.
            log.warn(t.getMessage(), t);
        }
    }
}
