/*
 * Removes the /mnt system backup excludes on Linux. isAlreadyApplied reports false only when the
 * OS is Linux and either /mnt pattern is in the exclude list; run then drops both patterns and
 * saves the config. On any other OS the check reports true, so the upgrade manager skips run.
 */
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
public class UpgradeM18a implements IUpgrade {

    private static final Logger log = Logger.getLogger(UpgradeM18a.class.getName());

    private static final String REMOVED_SYS_EX = "/mnt/.*";
    private static final String REMOVED_SYS_EX2 = "/mnt/";

    public boolean isAlreadyApplied(LorbeTecService app) {
        ServiceConfig config = app.getConfig();
        PatternList list = config.serviceBackup.backup.backupPaths.systemExcludes.getValue();
        // At this point applied means the upgrade is still needed. For example, Linux with "/mnt/"
        // present gives true, which the next step inverts to false.
        boolean applied = SystemProperties.isOs(Os.Linux) && (list.contains(REMOVED_SYS_EX) || list.contains(REMOVED_SYS_EX2));
        // We flip it since the case to enter the upgrade is not-already-applied
        applied = !applied;
        log.info("UpgradeM18a.isAlreadyApplied - applied=" + applied);
        return applied;
    }

    /**
     * Remove the /mnt system excludes.
     */
    public void run(LorbeTecService app) {
        log.info("Applying UpgradeM18a");
        ServiceConfig config = app.getConfig();

        PatternList sysEx = config.serviceBackup.backup.backupPaths.systemExcludes.getValue();
        sysEx.removePattern(REMOVED_SYS_EX);
        sysEx.removePattern(REMOVED_SYS_EX2);

        // Sync up the config
        config.save();
        log.info("DONE Applying UpgradeM18a");
    }
}
