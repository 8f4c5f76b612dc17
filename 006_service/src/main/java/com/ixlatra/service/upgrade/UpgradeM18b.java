package com.ixlatra.service.upgrade;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.LorbeTecService;
import com.renrilin.utils.Os;
import com.renrilin.utils.PatternList;
import com.renrilin.utils.SystemProperties;

import java.util.logging.Logger;

/**
 * This must be executed once in M18.
 * 
 */
public class UpgradeM18b implements IUpgrade {

    private static final Logger log = Logger.getLogger(UpgradeM18b.class.getName());

    private static final String REMOVED_SYS_EX = ".*\\.sys";
    private static final String ADDED_SYS_EX = ".*/pagefile.sys";

    /**
     * Reports not applied only on Windows while the broad .sys exclude is still listed. Elsewhere,
     * or once that pattern is gone, it reports applied.
     */
    public boolean isAlreadyApplied(LorbeTecService app) {
        ServiceConfig config = app.getConfig();
        PatternList list = config.serviceBackup.backup.backupPaths.systemExcludes.getValue();
        boolean applied = SystemProperties.isOs(Os.Windows) && list.contains(REMOVED_SYS_EX);
        // We flip it since the case to enter the upgrade is not-already-applied
        applied = !applied;
        log.info("UpgradeM18b.isAlreadyApplied - applied=" + applied);
        return applied;
    }

    /**
     * Remove the broad *.sys exclude and add one for the page file.
     */
    public void run(LorbeTecService app) {
        log.info("Applying UpgradeM18b");
        ServiceConfig config = app.getConfig();

        PatternList sysEx = config.serviceBackup.backup.backupPaths.systemExcludes.getValue();
        // Dropping the broad pattern lets other .sys files be backed up again. The page file gets
        // an exclude of its own.
        sysEx.removePattern(REMOVED_SYS_EX); // *.sys
        sysEx.addPattern(ADDED_SYS_EX); // */pagefile.sys

        // Sync up the config
        config.save();
        log.info("DONE Applying UpgradeM18b");
    }
}
