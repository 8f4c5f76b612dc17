/*
 * Runs a self-upgrade. upgrade() unzips a supplied archive into a timestamp-named directory under
 * the c42.upgrade.path property and reads command, fromVersion and toVersion from the archive's
 * upgrade.properties. It checks fromVersion against CPVersion.getVersion(), records toVersion in
 * an upgrade.properties at the base path, then runs the command and schedules the JVM to exit. A
 * static flag rejects further calls once an upgrade has started. getDesiredVersion reads back the
 * recorded toVersion, and cleanOldUpgrades deletes the oldest numeric directories beyond a
 * configured count.
 */
package com.ixlatra.common;

import com.ixlatra.common.util.SystemUtil;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.IOUtil;
import com.renrilin.os.posix.PosixFileCommands;
import com.renrilin.utils.Os;
import com.renrilin.utils.PropertiesUtil;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SystemUpgrade {
    private static final Logger log = Logger.getLogger(SystemUpgrade.class.getName());

    private static final String UPGRADE_FILE = "upgrade.properties";

    /**
     * Static state read by isUpgrading(). It becomes true at the start of upgrade() and stays true
     * only if the command was started; otherwise the finally block resets it.
     */
    private static boolean inProgress = false;

    // ===================================================================================================================
    // Public API

    public static boolean isUpgrading() {
        return inProgress;
    }

    /**
     * Upgrade this program.
     */
    public static void upgrade(File file) throws AlreadyInProgressException, InvalidVersionException, InvalidUpgradeFileException {
        if (inProgress) {
            throw new AlreadyInProgressException();
        }
        boolean complete = false; // set to true once the upgrade command has started; the flag then stays in
        // progress while the system shuts down.

        try {
            inProgress = true;

            log.info("UPGRADING SYSTEM - " + file.getName());

            // This millisecond value names the extraction directory, so directory names rise with
            // time; cleanOldUpgrades relies on this when it parses names as numbers.
            long timestamp = Time.getNowInMillis();
            String baseUpgradePath = SystemProperties.getRequired("c42.upgrade.path");

            // extract all files to directory as specified by the timestamp under the base upgrade path
            File dir = extractFile(baseUpgradePath, file, timestamp);

            // read properties from the extracted upgrade
            PropertiesUtil props = readProperties(dir);
            String command = props.getRequired("command");
            long fromVersion = props.getRequiredLong("fromVersion");
            long toVersion = props.getRequiredLong("toVersion");

            // Example: an archive with fromVersion 5 applied while the running version is 6 throws
            // InvalidVersionException before anything is recorded or run. The extracted directory
            // is left in place.
            if (fromVersion != CPVersion.getVersion()) {
                // bail, we can only upgrade from the configured version
                throw new InvalidVersionException();
            }

            // count this as an upgrade now before we actually start executing the command because we cannot know if it
            // succeeds yet.
            recordUpgrade(baseUpgradePath, toVersion);

            executeCommand(command, dir);

            // upgrade ran and complete w/o exception
            complete = true;
        } finally {
            // On success complete is true, so the flag stays set while ExitThread shuts down and
            // any further call throws AlreadyInProgressException. Any exception leaves complete
            // false and clears the flag, so a later call can try again.
            inProgress = complete;
        }
    }

    private static void recordUpgrade(String baseUpgradePath, long toVersion) {
        // record the versions of this upgrade attempt
        Properties finishProps = new Properties();
        finishProps.setProperty("fromVersion", new Long(CPVersion.getVersion()).toString());
        finishProps.setProperty("toVersion", new Long(toVersion).toString());

        // now create the file
        OutputStream out = null;
        try {
            // Written at the base upgrade path, not inside the extracted directory, so this is the
            // file getDesiredVersion reads. It shares its name with the properties file inside the
            // archive.
            String filename = baseUpgradePath + "/" + UPGRADE_FILE;
            File file = new File(filename);
            out = new FileOutputStream(file);
            finishProps.store(out, "Record of the last upgrade attempt.");
            out.close();
        } catch (IOException e) {
            log.log(Level.WARNING, "Unable to save properties " + e.getMessage(), e);
        } finally {
            IOUtil.close(out);
        }
    }

    public static void executeCommand(String command, File directory) {
        log.info("  Upgrade running command, cmd=" + command);
        // On non-Windows systems the extracted script is given execute permission before launch.
        // 0755 is an octal literal: owner read/write/execute, group and others read/execute.
        if (!SystemProperties.isOs(Os.Windows)) {
            File cmdFile = new File(directory + "/" + command);
            log.fine("  Upgrade making script executable, " + cmdFile);
            PosixFileCommands.chmod(cmdFile, 0755);
        }
        long startTime = System.currentTimeMillis();
        boolean success = SystemUtil.executeCommand(command, directory, true);
        if (success) {
            log.info("  Upgrade process has been started successfully, cmd='" + command + "' milliseconds: "
                    + (System.currentTimeMillis() - startTime));
            // A successful start schedules System.exit(0) after 1000 ms on a separate thread, so
            // this method returns to its caller before the JVM exits.
            new ExitThread(1000).start();
        } else {
            // Thrown unchecked, so upgrade() passes it on to its caller and its finally block
            // clears the in-progress flag.
            DebugRuntimeException e = new DebugRuntimeException("Unable to run upgrade command, cmd=" + command, "command=" + command, directory);
            log.log(Level.WARNING, e.toString(), e);
            throw e;
        }
    }

    /**
     * Remove the oldest upgrade paths beyond the number to keep.
     */
    public static void cleanOldUpgrades() {
        // get args
        String upgradePath = SystemProperties.getRequired("c42.upgrade.path");
        // When the property is unset, one directory is kept.
        int keep = SystemProperties.getOptionalInt("c42.upgrade.numOldUpgradesToKeep", 1 /* default */);
        if (log.isLoggable(Level.FINE)) {
            log.fine("  Upgrade cleanup, upgradePath=" + upgradePath + ", keep=" + keep);
        }
        File upgradePathFile = new File(upgradePath);
        if (!upgradePathFile.exists() || !upgradePathFile.isDirectory() || !upgradePathFile.canRead()) {
            return;
        }
        File[] upgradeFiles = upgradePathFile.listFiles();
        Set<Long> versions = new TreeSet<Long>();
        if (upgradeFiles != null) {
            for (File current : upgradeFiles) {
                String name = current.getName();
                try {
                    // Only entries whose names parse as longs are counted, so files such as
                    // upgrade.properties are skipped. The TreeSet keeps the values in ascending,
                    // oldest-first order.
                    long v = Long.parseLong(name);
                    versions.add(v);
                } catch (NumberFormatException e) {
                    // carry on
                }
            }
        }
        // Example: directories 100, 200 and 300 with keep 1 give deleteCount 2, so 100 and 200 are
        // removed and 300 remains. With keep 3 or more the count is below 1 and nothing is
        // removed.
        int deleteCount = versions.size() - keep;
        if (deleteCount < 1) {
            return;
        }
        Iterator<Long> iter = versions.iterator();
        while (iter.hasNext() && deleteCount >= 1) {
            Long v = iter.next();
            // Each version leaves the set as it is visited, whether or not its delete succeeds. A
            // failed delete leaves deleteCount unchanged, so the loop moves on to the next newer
            // version.
            iter.remove();
            // The File is found again by name because the set holds only parsed numbers. A name
            // such as "0100" parses to 100 but does not equal "100", so that entry is never
            // deleted.
            for (File current : upgradeFiles) {
                String name = current.getName();
                if (!name.equals(v.toString())) {
                    continue;
                }
                boolean success = FileUtility.deleteAll(current);
                if (success) {
                    if (log.isLoggable(Level.FINER)) {
                        log.finer("  Deleted " + current.getName());
                    }
                    --deleteCount;
                    break;
                } else {
                    log.log(Level.WARNING, "Unable to cleanup file '" + current.getName() + "'. ");
                    break;
                }
            }
        }

    }

    // ===================================================================================================================
    // Private methods

    /**
     * Read properties file in the upgrade zip.
     */
    private static PropertiesUtil readProperties(File dir) throws InvalidUpgradeFileException {
        Properties upgradeProps = new Properties();
        // The archive must hold this file at its top level. Any failure opening or parsing it,
        // including a missing file, becomes InvalidUpgradeFileException.
        File upgradePropsFile = new File(dir, "upgrade.properties");
        log.info("  Upgrade reading " + upgradePropsFile);
        InputStream in = null;
        try {
            in = new FileInputStream(upgradePropsFile);
            upgradeProps.load(in);
            return new PropertiesUtil(upgradeProps);
        } catch (Throwable e) {
            InvalidUpgradeFileException fe = new InvalidUpgradeFileException("Unable to read properties, file="
                    + upgradePropsFile.getAbsolutePath(), e);
            log.log(Level.WARNING, fe.toString(), fe);
            throw fe;
        } finally {
            IOUtil.close(in);
        }
    }

    /**
     * Extract the zipped archive to the unique directory based on the time.
     */
    private static File extractFile(String baseUpgradePath, File file, long time)
            throws InvalidUpgradeFileException {
        try {
            // Each upgrade extracts into a new directory named by the timestamp. An IOException
            // from mkdirs or unzip is wrapped as InvalidUpgradeFileException.
            File upgradeDirFile = new File(baseUpgradePath + "/" + time);
            FileUtility.mkdirs(upgradeDirFile);
            log.info("  Upgrade extracting into " + upgradeDirFile.getAbsolutePath());
            FileUtility.unzip(file, upgradeDirFile);
            return upgradeDirFile;
        } catch (IOException e) {
            InvalidUpgradeFileException fe = new InvalidUpgradeFileException("Unable to extract upgrade file, file="
                    + file.getAbsolutePath(), e);
            log.log(Level.WARNING, fe.toString(), fe);
            throw fe;
        }
    }

    /**
     * Read the upgrade.properties file to find out what to upgrade to, if anything
     * needs to be upgraded
     *
     * @return long version to take to, 0 if nothing to upgrade yet.
     */
    public static long getDesiredVersion() {
        String baseUpgradePath = SystemProperties.getRequired("c42.upgrade.path");
        String filename = baseUpgradePath + "/" + UPGRADE_FILE;
        PropertiesUtil props = new PropertiesUtil(new Properties());
        props.load(filename, false /* required */);

        // Returns 0 when toVersion is absent from the loaded properties.
        long toVersion = props.getOptionalLong("toVersion", 0);
        return toVersion;
    }

    // ===================================================================================================================
    // Inner Classes

    public static class AlreadyInProgressException extends Exception {
        private static final long serialVersionUID = -3894231360666101998L;
    }

    public static class InvalidVersionException extends Exception {
        private static final long serialVersionUID = 611212931734970661L;
    }

    /**
     * Signals an archive that cannot be extracted, or whose upgrade.properties cannot be read.
     */
    public static class InvalidUpgradeFileException extends Exception {
        private static final long serialVersionUID = 5868898866473051503L;

        public InvalidUpgradeFileException() {
        }

        public InvalidUpgradeFileException(String message, Throwable cause) {
            super(message, cause);
        }

        public InvalidUpgradeFileException(String message) {
            super(message);
        }

        public InvalidUpgradeFileException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Thread that sleeps for the given delay, then ends the JVM with status 0. An interrupt during
     * the sleep skips the exit.
     */
    public static class ExitThread extends Thread {
        private final long delay;

        public ExitThread(long delay) {
            super("ExitThread");
            this.delay = delay;
        }

        @Override
        public void run() {
            try {
                log.info("SHUTDOWN in " + this.delay + "ms.");
                Thread.sleep(this.delay);
                System.exit(0);
            } catch (InterruptedException e) {
                // bail
            }
        }
    }
}
