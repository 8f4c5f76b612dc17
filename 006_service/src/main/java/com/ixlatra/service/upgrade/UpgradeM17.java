package com.ixlatra.service.upgrade;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.LorbeTecService;
import com.renrilin.io.FileUtility;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.PatternList;

import java.io.File;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * This must be executed once in M17: the service's own cache and manifest folders become system
 * excludes, so a backup never takes in its own archives. Done once per model, recorded as an
 * upgrade flag.
 */
public class UpgradeM17 implements IUpgrade {

    private static final Logger log = Logger.getLogger(UpgradeM17.class.getName());
    private static final String NAME = UpgradeM17.class.getSimpleName();

    public boolean isAlreadyApplied(LorbeTecService app) {
        boolean applied = app.getModel().isUpgradeFlag(NAME);
        log.info(NAME + ".isAlreadyApplied - applied=" + applied);
        return applied;
    }

    public void run(LorbeTecService app) {
        log.info("Applying " + NAME);
        ServiceConfig config = app.getConfig();

        PatternList sysEx = config.serviceBackup.backup.backupPaths.systemExcludes.getValue();
        addFolderExclude(sysEx, config.serviceBackup.backup.cachePath.getValue());
        addFolderExclude(sysEx, config.serviceBackup.backup.manifestPath.getValue());

        // Sync up the config, then remember that this ran
        config.save();
        app.getModel().addUpgradeFlag(NAME);
        app.getModel().save();
        log.info("DONE Applying " + NAME);
    }

    private static void addFolderExclude(PatternList sysEx, String folder) {
        if (!LangUtils.hasValue(folder)) {
            return;
        }
        String path = FileUtility.getSafePath(new File(folder));
        if (!path.endsWith("/")) {
            path += "/";
        }
        String regex = Pattern.quote(path) + ".*";
        if (!sysEx.contains(regex)) {
            sysEx.addPattern(regex);
        }
    }
}
