/*
 * Adds system backup excludes: one pattern for every OS, plus OS-specific ones for Linux, Windows
 * or Mac. It then marks the backup paths modified, copies a positive verify interval into the
 * maintenance interval and saves. The applied check looks only at the shared pattern, so all of
 * these steps happen together in a single run.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.LorbeTecService;
import com.renrilin.backup.BackupConfig;
import com.renrilin.utils.Os;
import com.renrilin.utils.PatternList;
import com.renrilin.utils.SystemProperties;

import java.util.logging.Logger;

public class UpgradeM19 implements IUpgrade {

    private static final Logger log = Logger.getLogger(UpgradeM19.class.getName());

    /**
     * Matches a path segment that is exactly 42 or eight or more digits, followed by a segment
     * starting with cp or ~. For example, "/a/12345678/cpx" matches but "/a/1234567/cpx" does not.
     */
    private static final String ALL_ADDED_SYS_EX = ".*/(?:42|\\d{8,})/(?:cp|~).*";

    private static final String LINUX_ADDED_SYS_EX = "/sys/.*";

    /**
     * On Windows, UpgradeM20 later removes this pattern and adds a case-insensitive one that needs
     * a slash before the name.
     */
    private static final String WIN_ADDED_SYS_EX = ".*ntuser.dat.*";

    private static final String MAC_ADDED_SYS_EX1 = "/private/var/tmp/.*";
    private static final String MAC_ADDED_SYS_EX2 = "/private/var/folders/.*";

    public boolean isAlreadyApplied(LorbeTecService app) {
        ServiceConfig config = app.getConfig();
        PatternList list = config.serviceBackup.backup.backupPaths.systemExcludes.getValue();
        boolean applied = list.contains(ALL_ADDED_SYS_EX);
        log.info("UpgradeM19.isAlreadyApplied - applied=" + applied);
        return applied;
    }

    /**
     * Add a new system exclude that captures normal 42 files with "cp" or "~" in them.
     */
    public void run(LorbeTecService app) {
        log.info("Applying UpgradeM19");
        ServiceConfig config = app.getConfig();

        PatternList sysEx = config.serviceBackup.backup.backupPaths.systemExcludes.getValue();
        sysEx.addPattern(ALL_ADDED_SYS_EX);

        if (SystemProperties.isOs(Os.Linux)) {
            sysEx.addPattern(LINUX_ADDED_SYS_EX);
        } else if (SystemProperties.isOs(Os.Windows)) {
            sysEx.addPattern(WIN_ADDED_SYS_EX);
        } else if (SystemProperties.isOs(Os.Macintosh)) {
            sysEx.addPattern(MAC_ADDED_SYS_EX1);
            sysEx.addPattern(MAC_ADDED_SYS_EX2);
        }

        // Mark the backup sets as modified now
        BackupConfig backupConfig = config.serviceBackup.backup;
        backupConfig.backupPaths.setLastModifiedToNow();

        // Carry the verify interval over to the maintenance interval
        Long verify = backupConfig.verifyInterval.getValue();
        // A null, zero or negative verify interval leaves the maintenance interval unchanged.
        if (null != verify && verify > 0) {
            backupConfig.maintenanceInterval.setValue(verify.longValue());
        }

        // Sync up the config
        config.save();
        log.info("DONE Applying UpgradeM19");
    }
}
