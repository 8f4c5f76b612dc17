/*
 * Prepares the ./upgrade/UpgradeUI/ directory for the upgrade UI. copyDependencies empties it,
 * copies jars, JNI wrapper files, property files and .sh/.bat scripts into it, then calls chmod to
 * make the directory and its shell scripts executable on non-Windows systems. All paths are
 * relative to the process working directory. The file set depends on whether a dev environment is
 * specified: dev copies from sibling project directories, release copies from ./lib and the
 * current directory.
 */
package com.ixlatra.service.upgrade;

import com.renrilin.io.FileUtility;
import com.renrilin.io.PatternFileFilter;
import com.renrilin.os.posix.PosixFileCommands;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpgradeSupport {

    private static final Logger log = Logger.getLogger(UpgradeSupport.class.getName());

    /**
     * Copy the upgrade ui files into ./upgrade/UpgradeUI/.
     * 
     * @return true success, false otherwise
     */
    public static boolean copyDependencies() {
        try {
            // Setup the UpgradeUI directory
            log.info("Copying upgrade ui files...");
            File upgradeUiDir = new File("./upgrade/UpgradeUI/");
            // Only the entries directly inside the directory are deleted, and failed deletes are
            // ignored; File.delete does not remove a non-empty subdirectory.
            if (upgradeUiDir.exists()) {
                File[] oldFiles = upgradeUiDir.listFiles();
                if (null != oldFiles && oldFiles.length > 0) {
                    File oldFile;
                    for (int i = 0; i < oldFiles.length; i++) {
                        oldFile = oldFiles[i];
                        oldFile.delete();
                    }
                }
            }

            if (SystemProperties.isDevEnvSpecified()) { // dev code
                // In dev mode only files whose names match org.eclipse.*.jar are taken from ./lib,
                // whereas the release branch copies every entry of ./lib.
                FileUtility.copyFiles(upgradeUiDir, new File("./lib").listFiles(new PatternFileFilter("org\\.eclipse\\..*\\.jar").nameOnly().filesOnly()));
                FileUtility.copyFile(new File("../org.eclipse.swt/swt.jar"), upgradeUiDir);
                FileUtility.copyFile(new File("../com.ixlatra.desktop/com.ixlatra.desktop.jar"), upgradeUiDir);
                FileUtility.copyFile(new File("../com.ixlatra.common/com.ixlatra.common.jar"), upgradeUiDir);
                FileUtility.copyFile(new File("../com.renrilin.backup/com.renrilin.backup.jar"), upgradeUiDir);
                FileUtility.copyFile(new File("../com.renrilin.swt/com.renrilin.swt.jar"), upgradeUiDir);
                FileUtility.copyFile(new File("../com.renrilin.utils/com.renrilin.utils.jar"), upgradeUiDir);
                FileUtility.copyFile(new File("../com.ixlatra.service/com.ixlatra.service.jar"), upgradeUiDir);
                FileUtility.copyFile(new File("../com.renrilin.messaging/com.renrilin.messaging.jar"), upgradeUiDir);
                FileUtility.copyFile(new File("../com.renrilin.os/com.renrilin.os.jar"), upgradeUiDir);

                // Files with jniwrap in their name are collected from both the project directory
                // and its bin subdirectory.
                FileUtility.copyFiles(upgradeUiDir, new File("../com.jniwrapper.jniwrap/").listFiles(new PatternFileFilter(".*jniwrap.*").nameOnly().filesOnly()));
                FileUtility.copyFiles(upgradeUiDir, new File("../com.jniwrapper.jniwrap/bin").listFiles(new PatternFileFilter(".*jniwrap.*").nameOnly().filesOnly()));

                FileUtility.copyFile(new File("../com.ixlatra.desktop/lang/txt.properties"), upgradeUiDir);
            } else { // release code
                // Library jars
                FileUtility.copyFiles(upgradeUiDir, new File("./lib/").listFiles());
                // JNI wrapper
                FileUtility.copyFiles(upgradeUiDir, new File("./").listFiles(new PatternFileFilter(".*jniwrap.*").nameOnly().filesOnly()));
                // General property file
                FileUtility.copyFile(new File("./lang/txt.properties"), upgradeUiDir);
            }
            // UpgradeUI.properties
            FileUtility.copyFile(new File("./conf/upgradeui.properties"), upgradeUiDir);
            // UpgradeUI log settings
            FileUtility.copyFile(new File("./conf/upgradeui.log.properties"), upgradeUiDir);

            // Other binaries: Scripts
            FileUtility.copyFiles(upgradeUiDir, new File("./upgrade").listFiles(new PatternFileFilter(".*\\.sh").nameOnly().filesOnly()));
            FileUtility.copyFiles(upgradeUiDir, new File("./upgrade").listFiles(new PatternFileFilter(".*\\.bat").nameOnly().filesOnly()));

            // Permissions are set after all copies, so the copied .sh scripts exist when chmod
            // lists them.
            chmod(upgradeUiDir);
            return true;
        } catch (Exception e) {
            log.log(Level.WARNING, "UpgradeUI was not able to setup dependencies correctly.", e);
            return false;
        }
    }

    private static void chmod(File upgradeUiDir) {
        if (!SystemProperties.isOs(Os.Windows)) {
            log.info("Setting permissions for UpgradeUI directory...");
            // 0755 is octal: owner read, write and execute, and group and others read and execute.
            // The directory itself is changed here, and each .sh file inside it below.
            PosixFileCommands.chmod(upgradeUiDir, 0755);

            log.info("Setting execute permissions for upgrade scripts...");
            File[] scripts = upgradeUiDir.listFiles(new PatternFileFilter(".*\\.sh").nameOnly().filesOnly());
            // listFiles returns null when the directory is missing or unreadable, so this guard
            // skips the loop in that case.
            if (null != scripts && scripts.length > 0) {
                File script;
                for (int i = 0; i < scripts.length; i++) {
                    script = scripts[i];
                    log.info("Script: " + script);
                    PosixFileCommands.chmod(script, 0755);
                }
            }
        }
    }

    /**
     * Logs whether the working directory exists, then applies only the permission step to
     * ./upgrade/UpgradeUI/ without copying anything.
     */
    public static void main(String[] args) {
        File upgradeUiDir = new File(".");
        log.info("exists=" + upgradeUiDir.exists());
        chmod(new File("./upgrade/UpgradeUI/"));
    }
}
