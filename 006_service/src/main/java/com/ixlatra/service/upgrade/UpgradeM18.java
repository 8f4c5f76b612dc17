package com.ixlatra.service.upgrade;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.LorbeTecService;
import com.renrilin.utils.Os;
import com.renrilin.utils.PatternList;
import com.renrilin.utils.SystemProperties;

import java.util.logging.Logger;

/**
 * This must be executed once in M18.
 */
public class UpgradeM18 implements IUpgrade {

    private static final Logger log = Logger.getLogger(UpgradeM18.class.getName());

    /**
     * Matches any path that contains ".cprestoretmp" anywhere, not only at the end.
     */
    private static final String NEW_SYS_EX = ".*\\.cprestoretmp.*";
    /**
     * (?i) makes this case-insensitive, so "/lorbetec/log/x" matches as well as
     * "/LorbeTec/log/x". Any directory name that starts with LorbeTec qualifies.
     */
    private static final String NEW_SYS_EX2 = "(?i).*/CrashPlan.*/(?:cache|log|conf|manifest|upgrade)/.*";

    /**
     * Counts as applied only when both new excludes are present. If either one is missing, the
     * whole upgrade runs again.
     */
    public boolean isAlreadyApplied(LorbeTecService app) {
        ServiceConfig config = app.getConfig();
        PatternList list = config.serviceBackup.backup.backupPaths.systemExcludes.getValue();
        boolean applied = list.contains(NEW_SYS_EX) && list.contains(NEW_SYS_EX2);
        log.info("UpgradeM18.isAlreadyApplied - applied=" + applied);
        return applied;
    }

    public void run(LorbeTecService app) {
        log.info("Applying UpgradeM18");
        ServiceConfig config = app.getConfig();

        // Open up settings for Channel LorbeTecPartners
        Boolean b = config.channelPartner.getValue();
        // The null check keeps an unset value from being unboxed.
        if (null != b && b) {
            config.servicePeer.listenForBackup.setValue(true);
        }

        // Add new system excludes for restore temp files and LorbeTec's own directories
        PatternList sysEx = config.serviceBackup.backup.backupPaths.systemExcludes.getValue();
        sysEx.addPattern(NEW_SYS_EX);
        sysEx.addPattern(NEW_SYS_EX2);

        // Widen the standard excludes, but only those that apply to this OS
        if (SystemProperties.isOs(Os.Windows)) {
            // $RECYCLE.BIN
            fixSystemExclude(sysEx, ".*\\$RECYCLE\\.BIN/");
            // System Volume Information
            fixSystemExclude(sysEx, ".*/System Volume Information/");
            // RECYCLER
            fixSystemExclude(sysEx, ".*/RECYCLER/");
            // Temporary Internet Files
            fixSystemExclude(sysEx, ".*/Temporary Internet Files/");
        } else if (SystemProperties.isOs(Os.Macintosh)) {
            // dev
            fixSystemExclude(sysEx, "/dev/");
            // .vol
            fixSystemExclude(sysEx, "/\\.vol/");
            // Trash
            fixSystemExclude(sysEx, ".*/Trash/");
            // Network Trash Folder
            fixSystemExclude(sysEx, ".*/Network Trash Folder/");
            // Library/Caches
            fixSystemExclude(sysEx, ".*/Library/Caches/");
            // .Spotlight-*
            fixSystemExclude(sysEx, ".*\\.Spotlight-.*/");
            // Network
            fixSystemExclude(sysEx, "/Network/");
            // tmp
            fixSystemExclude(sysEx, "/tmp/");
            // cores
            fixSystemExclude(sysEx, "/cores/");
            // afs
            fixSystemExclude(sysEx, "/afs/");
            // automount
            fixSystemExclude(sysEx, "/automount/");
            // private
            fixSystemExclude(sysEx, "/private/tmp/");
            fixSystemExclude(sysEx, "/private/var/run/");
            fixSystemExclude(sysEx, "/private/var/spool/postfix/");
            fixSystemExclude(sysEx, "/private/var/vm/");
            // lost+found
            fixSystemExclude(sysEx, "/lost+found/");
        } else {
            // dev
            fixSystemExclude(sysEx, "/dev/");
            // mnt
            fixSystemExclude(sysEx, "/mnt/");
            // proc
            fixSystemExclude(sysEx, "/proc/");
            // lost+found
            fixSystemExclude(sysEx, "/lost+found/");
            // tmp
            fixSystemExclude(sysEx, "/tmp/");
            // proc
            fixSystemExclude(sysEx, "/proc/");
        }

        // Sync up the config
        config.save();
        log.info("DONE Applying UpgradeM18");
    }

    /**
     * Turns a directory exclude into a prefix exclude by appending ".*". For example, "/tmp/"
     * becomes "/tmp/.*", so everything under the directory matches. Any failure is logged and
     * swallowed, so the remaining patterns and the save still happen. If the removal throws, the
     * widened pattern is not added.
     */
    private static void fixSystemExclude(PatternList list, String oldPattern) {
        String newPattern = oldPattern + ".*";
        try {
            list.removePattern(oldPattern);
            list.addPattern(newPattern);
        } catch (Throwable e) {
            log.warning("Exception adding new pattern " + newPattern + ", e=" + e);
        }

    }
}
