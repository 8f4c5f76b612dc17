/*
 * On Windows, adds an exclude for Local Settings/Temp paths and a case-insensitive ntuser.dat
 * exclude, removes the older case-sensitive ntuser.dat pattern that UpgradeM19 added, and saves
 * the config.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.LorbeTecService;
import com.renrilin.utils.Os;
import com.renrilin.utils.PatternList;
import com.renrilin.utils.SystemProperties;

import java.util.logging.Logger;

public class UpgradeM20 implements IUpgrade {

    private static final Logger log = Logger.getLogger(UpgradeM20.class.getName());
    private static final String NAME = UpgradeM20.class.getSimpleName();

    private static final String WIN_ADDED_SYS_EX = ".*/Local Settings/Temp.*";
    /**
     * (?i) makes this match NTUSER.DAT as well as ntuser.dat, but unlike the removed pattern it
     * requires a slash directly before the name.
     */
    private static final String WIN_ADDED_SYS_EX2 = "(?i).*/ntuser.dat.*";

    private static final String WIN_REMOVED_SYS_EX = ".*ntuser.dat.*";

    public boolean isAlreadyApplied(LorbeTecService app) {
        ServiceConfig config = app.getConfig();
        PatternList list = config.serviceBackup.backup.backupPaths.systemExcludes.getValue();
        // Any non-Windows OS counts as applied, so the manager never calls run there. On Windows,
        // both new patterns must be present.
        boolean applied = !SystemProperties.isOs(Os.Windows) || (list.contains(WIN_ADDED_SYS_EX) && list.contains(WIN_ADDED_SYS_EX2));
        log.info(NAME + ".isAlreadyApplied - applied=" + applied);
        return applied;
    }

    /**
     * On Windows, add the temp and case-insensitive ntuser.dat excludes and drop the old ntuser.dat one.
     */
    public void run(LorbeTecService app) {
        log.info("Applying " + NAME);
        ServiceConfig config = app.getConfig();

        PatternList sysEx = config.serviceBackup.backup.backupPaths.systemExcludes.getValue();

        if (SystemProperties.isOs(Os.Windows)) {
            sysEx.addPattern(WIN_ADDED_SYS_EX);
            sysEx.addPattern(WIN_ADDED_SYS_EX2);
            sysEx.removePattern(WIN_REMOVED_SYS_EX);
        }

        // Sync up the config
        config.save();
        log.info("DONE Applying " + NAME);
    }
}
