package com.ixlatra.service.upgrade;

import com.ixlatra.service.LorbeTecService;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The UpgradeManager registers and executes service provider configuration upgrades.
 * 
 * The criteria for creating an upgrade is that it makes a programmatic change to the
 * wired structure of a configuration that changes the <b>meaning</b> of properties or
 * <b>interferes</b> with expected configuration behavior. This is important to remember
 * when adding system defaults so that they aren't confused with upgrades.
 * 
 * It is okay to change an existing configuration when it does not interfere with expected
 * usage or things get too complicated. In these cases the upgrade should be done via the
 * UI in a controlled manner where users are prompted as to whether they want such a change
 * implemented.
 * 
 * Upgrades should be run early in the service startup cycle in advance of many services
 * because they should push configurations up to the expected structure required for
 * operation.
 */
public class UpgradeManager {

    private static final Logger log = Logger.getLogger(UpgradeManager.class.getName());

    /**
     * This list is shared and static. Each call to run registers every upgrade again, so run is
     * meant to be called once per process.
     */
    private static List<IUpgrade> upgrades = new ArrayList<IUpgrade>();

    /**
     * Register all known upgrades in order.
     */
    private static void register() {
        upgrades.add(new UpgradeM17());
        upgrades.add(new UpgradeM18());
        upgrades.add(new UpgradeM18a()); // after M18
        upgrades.add(new UpgradeM18b()); // after M18a
        upgrades.add(new UpgradeM19());
        upgrades.add(new UpgradeM19a()); // after M19
        upgrades.add(new UpgradeM20());
    }

    /**
     * Run all registered upgrades, if they need to be run, in order.
     */
    public static void run(LorbeTecService app) {
        if (log.isLoggable(Level.FINE)) {
            log.fine("Running UpgradeManager...");
        }
        register();

        for (IUpgrade u : upgrades) {
            // Checked just before each upgrade, so it sees changes made by earlier ones. Success
            // is recorded only in the config itself, so a failed upgrade is tried again on the
            // next start.
            if (u.isAlreadyApplied(app)) {
                continue; // skip it
            }
            // A failing upgrade is logged and the rest still run. Exceptions from isAlreadyApplied
            // are not caught here and stop the loop.
            try {
                u.run(app);
            } catch (Throwable e) {
                // The "" + turns a null message into the text "null".
                log.log(Level.WARNING, "" + e.getMessage(), e);
            }
        }
    }

}
