/*
 * Handles text commands for the backup service once the shared AppCommand handling has run.
 * runCommand compares the command name, ignoring case, against a series of independent if blocks,
 * and each block calls into the LorbeTecService instance: its backup controller, config, model
 * alerts, peer or identity setup. dump and clean extend the base versions with service-specific
 * state logging and file deletion. Both deleteFile overloads report each result to the log and to
 * standard output. The "guid" command relies on clean("all") to remove identity, key, model and
 * log files before a new identity is created, and "send.log" re-enters runCommand to dump state
 * before the copy is sent.
 */
package com.ixlatra.service;

import com.ixlatra.common.AppCommand;
import com.ixlatra.common.CPVersion;
import com.ixlatra.common.IBackupApp;
import com.ixlatra.common.alert.CustomAlert;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.service.command.ServiceCommandCmd;
import com.ixlatra.service.upgrade.UpgradeFaker;
import com.renrilin.backup.BackupTarget;
import com.renrilin.core.CommandException;
import com.renrilin.io.FileUtility;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.FilenameFilter;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceCommand extends AppCommand {
    private static final Logger log = Logger.getLogger(ServiceCommand.class.getName());

    /**
     * Holds the same object given to the constructor, cast to LorbeTecService so service-only
     * methods can be called; passing any other IBackupApp fails with ClassCastException at
     * construction.
     */
    private final LorbeTecService app;

    public ServiceCommand(IBackupApp app) {
        super(app);
        this.app = (LorbeTecService) app;
    }

    @Override
    protected void runCommand(String cmd, String[] args) throws Throwable {
        // Every command reaches AppCommand first. The blocks below are separate if statements, not
        // an else-if chain, so each one tests the name on its own and only a single name, or the
        // two aliases of pause and resume, matches a given block.
        super.runCommand(cmd, args);

        // AppCommand first...
        // local only commands follow...

        // Commands of the client runtime run through it; it checks authorization.
        if (cmd.equalsIgnoreCase("upgrade")) {
            // When the runtime has not started, the command is only logged and is not kept for
            // later.
            if (app.getRuntime() == null) {
                log.warning(cmd + ": the client runtime is not started yet");
            }
            else {
                try {
                    // The command and its arguments are wrapped in a ServiceCommandCmd, and
                    // whatever the runtime returns is logged at info level.
                    log.info(cmd + ": " + app.getRuntime().run(new ServiceCommandCmd(cmd, args)));
                }
                catch (CommandException e) {
                    log.warning(cmd + " refused: " + e.getMessage());
                }
            }
        }

        // Only exactly one argument is accepted; "sleep" with zero or two arguments does nothing
        // here.
        if (cmd.equalsIgnoreCase("sleep") && args.length == 1) {
            if (args[0].equalsIgnoreCase("reset")) {
                app.getBackupController().getSystemSleepCheck().reset();
            }
            else {
                try {
                    int min = Integer.parseInt(args[0]);
                    // For example "sleep 20" sets 20 minutes, while "sleep 0" or "sleep -5" reset
                    // the check just like "sleep reset"; a non-numeric value is only logged.
                    if (min > 0) {
                        app.getBackupController().getSystemSleepCheck().setSleepMinutes(min);
                    }
                    else {
                        app.getBackupController().getSystemSleepCheck().reset();
                    }
                }
                catch (NumberFormatException e) {
                    log.log(Level.WARNING, "Unable to set sleep minutes, " + e.getMessage(), e);
                }
            }
        }

        if (cmd.equalsIgnoreCase("backup.scan")) {
            // With no arguments the rescan runs without checking for deletes and scans
            // immediately.
            boolean checkForDeletes = false;
            boolean scanNow = true;
            if (args.length >= 1) {
                // Boolean.valueOf gives true only for "true" in any case, so "yes" or "1" count as
                // false.
                checkForDeletes = Boolean.valueOf(args[0]);
                if (args.length >= 2) {
                    scanNow = Boolean.valueOf(args[1]);
                }
            }
            app.getBackupController().getBackupPathsManager().rescan(checkForDeletes, scanNow);
        }

        if (cmd.equalsIgnoreCase("backup.flushPending")) {
            app.getBackupController().getBackupPathsManager().flushScheduledFiles(0L);
        }

        if (cmd.equalsIgnoreCase("backup.validate") && args.length == 1) {
            // A non-numeric guid throws NumberFormatException out of runCommand; when no target is
            // found for the guid, nothing happens.
            long targetGuid = Long.parseLong(args[0]);
            BackupTarget target = app.getBackupController().getBackupTarget(targetGuid);
            if (target != null) {
                target.validateManifest();
            }
        }

        // START replace
        if (cmd.equalsIgnoreCase("backup.replace") && args.length >= 1) {
            // Only the first argument is read, and any extra arguments are ignored.
            long targetGuid = Long.parseLong(args[0]);
            BackupTarget target = app.getBackupController().getBackupTarget(targetGuid);
            if (target != null) {
                target.replaceManifest();
            }
        }
        // END replace

        if (cmd.equalsIgnoreCase("backup.status")) {
            // START CPRule
            if (args.length > 0) {
                // Uppercased so the argument matches the enum constant names whatever case was
                // typed; an unknown name throws IllegalArgumentException, which is caught below.
                String newStatusValue = args[0].toUpperCase();
                try {
                    CPRule.BackupStatus newStatus = CPRule.BackupStatus.valueOf(newStatusValue);
                    app.getConfig().serviceBackup.backupStatus.set(newStatus);
                    // Force a reset to this backup status
                    app.getConfig().serviceBackup.backupStatusSent.setValue(false);
                }
                catch (IllegalArgumentException e) {
                    log.log(Level.WARNING, "Unknown BackupStatus: " + newStatusValue);
                }
            }
            // END CPRule
            app.getBackupController().resetBackupStatusCheck();
        }

        if (cmd.equalsIgnoreCase("force.idle")) {
            app.getBackupController().forceIdle();
        }

        if (cmd.equalsIgnoreCase("auto.idle")) {
            app.getBackupController().autoIdle();
        }

        if (cmd.equalsIgnoreCase("send.log")) {
            String logName = "service.log.0"; // current log by default
            if (args.length == 1) {
                logName = args[0];
            }
            else { // need to update the service log...
                // No block in this method matches "dump", so that call is handled only by the base
                // runCommand.
                runCommand("dump", new String[] { "all" });
            }
            app.sendLogCopy(logName);
        }

        // ALERTS
        if (cmd.equalsIgnoreCase("alert.add")) {
            // properties
            String guid = "" + System.currentTimeMillis();
            // Arguments map by count: three or more give guid, title and message (extras ignored);
            // two give title and message; one gives only the message; none keep the
            // millisecond-based guid, "Alert" and an empty message.
            String title = "Alert";
            String message = "";

            // grab some properties if they were supplied
            if (args.length > 0) {
                if (args.length > 2) {
                    guid = args[0];
                    title = args[1];
                    message = args[2];
                }
                else if (args.length == 2) {
                    title = args[0];
                    message = args[1];
                }
                else {
                    message = args[0];
                }
            }
            // Long.MAX_VALUE as the expiry keeps the alert from expiring.
            CustomAlert ca = new CustomAlert(guid, title, message, Long.MAX_VALUE); // Alert never expires
            // The alert is added and the model saved before observers are notified, so observers
            // are told only after the change is stored.
            app.getModel().getAlerts().add(ca);
            app.getModel().save();
            app.getModel().getAlerts().notifyObservers();
        }
        if (cmd.equalsIgnoreCase("alert.remove")) {
            if (args.length > 0) {
                if ("all".equalsIgnoreCase(args[0])) {
                    app.getModel().getAlerts().clear();
                    app.getModel().save();
                }
                else {
                    // The removal key is the CustomAlert class name, a bar, then the argument, so
                    // "alert.remove 123" removes "com.ixlatra.common.alert.CustomAlert|123".
                    String guid = CustomAlert.class.getName() + "|" + args[0];
                    app.getModel().getAlerts().remove(guid);
                    app.getModel().save();
                }
            }
            else {
                // No argument behaves the same as "all" and clears every alert.
                app.getModel().getAlerts().clear();
                app.getModel().save();
            }
            app.getModel().getAlerts().notifyObservers();
        }

        if (cmd.equalsIgnoreCase("pause.system") || cmd.equalsIgnoreCase("pause")) {
            // Default pause is 3,600,000 ms; it is kept when there are two or more arguments or
            // the single argument is not a number.
            long durationInMillis = 3600 * 1000; // hour in millis
            if (args.length > 0) {
                if (args.length == 1) {
                    try {
                        int minutes = Integer.parseInt(args[0]);
                        // For example "pause 30" gives 30 * 60 * 1000 = 1,800,000 ms.
                        durationInMillis = minutes * 60 * 1000L;
                    }
                    catch (NumberFormatException e) {
                        log.log(Level.WARNING, "Unable to pause system via command. " + e.getMessage(), e);
                    }
                }
            }
            app.getBackupController().pause(durationInMillis);
        }

        if (cmd.equalsIgnoreCase("resume.system") || cmd.equalsIgnoreCase("resume")) {
            app.getBackupController().resume();
        }

        if (cmd.equalsIgnoreCase("reauthorize")) {
            app.getPeer().sendAuthorize();
        }

        if (cmd.equalsIgnoreCase("fake.upgrade")) {
            new UpgradeFaker(app).run();
        }

        // START Backup Select
        if (cmd.equalsIgnoreCase("backup.select")) {
            // Raises the selector logger to FINER before waking the controller so the selection it
            // triggers is logged in detail; the level stays raised after the command.
            Logger.getLogger("com.renrilin.backup.BackupSelector").setLevel(Level.FINER);
            app.getBackupController().wakeup();
        }
        // END Backup Select

        // START deauthorize
        if (cmd.equalsIgnoreCase("deauthorize")) {
            app.deauthorize();
        }
        // END deauthorize

        // START Duplicate GUID
        if (cmd.equalsIgnoreCase("guid")) {
            // Deauthorizing and cleaning everything comes first, so the old identity file,
            // security key, model and logs are gone before the new identity is set up.
            app.deauthorize();
            clean("all");

            long oldGuid = app.getMyComputer().getGuid();
            // Stays null when no argument is given or it fails to parse, and setupNewIdentity is
            // then called with null.
            Long newGuid = null;
            if (args.length > 0) {
                try {
                    newGuid = Long.parseLong(args[0]);
                }
                catch (NumberFormatException e) {
                    log.log(Level.WARNING, "Unable to parse guid param, must be a long. guid=" + args[0] + ", e="
                            + e.getMessage(), e);
                }
            }
            app.setupNewIdentity(newGuid);
            // Read back from the computer record so the log shows the guid actually in use after
            // setup.
            newGuid = app.getMyComputer().getGuid();
            log.info("Duplicate GUID. Get a new GUID and reattempt CPC login. oldGuid=" + oldGuid + ", newGuid="
                    + newGuid);
        }
        // END Duplicate GUID

        if (cmd.equalsIgnoreCase("restart")) {
            log.info("Restarting via service command");
            app.restart();
        }

        // START stop
        if (cmd.equalsIgnoreCase("stop") || cmd.equalsIgnoreCase("exit")) {
            log.info("Exiting via service command");
            LorbeTecService.stop();
        }
        // END stop
    }
    
    /**
     * @see AppCommand#dump(String...)
     */
    @Override
    protected void dump(String... args) {
        super.dump(args);

        // With no argument the dump covers everything, the same as "all".
        final String param = (args.length > 0 ? args[0] : "all");
        final boolean all = "all".equalsIgnoreCase(param);

        if (param.equalsIgnoreCase("app") || all) {
            SystemProperties.dumpProperties(log, Level.CONFIG);
            app.logIds();
            log.config("LorbeTecService.version=" + CPVersion.asString());
            app.getConfig().log();
            app.getModel().log();
        }
    }

    /**
     * @see AppCommand#clean(String)
     */
    @Override
    protected void clean(String param) {
        super.clean(param);

        final ServiceConfig config = app.getConfig();
        // An empty or missing parameter is treated as "app".
        if (!LangUtils.hasValue(param)) {
            param = "app";
        }

        // Scopes nest: "all" implies app, and app implies logs, while "backup" stands alone; for
        // example "backup" deletes only the manifest and cache, "logs" only the log files, and
        // "app" the model, file copier, config XML, start menu entry and logs.
        final boolean backup = "backup".equalsIgnoreCase(param);
        final boolean all = "all".equalsIgnoreCase(param);
        final boolean lApp = "app".equalsIgnoreCase(param) || all;
        final boolean logs = "logs".equalsIgnoreCase(param) || all || lApp;

        if (all) {
            // Get the file location from prefs
            String idFile = app.getConfig().servicePeer.identityFile.getValue();
            ComputerUniqueId.clean(idFile);
        }
        if (all) {
            deleteFile(config.getSecurityKeyLocation());
        }
        if (lApp) {
            deleteFile(config.getServiceModelLocation());
        }
        if (lApp) {
            deleteFile(config.getFileCopierLocation());
        }
        if (lApp) {
            deleteFile(config.getConfigXmlFile());
        }
        if (lApp) {
            // Called with false whenever app files are cleaned, including under "all".
            app.configureStartMenu(false);
        }
        if (logs) {
            final String filename = config.serviceLog.getPattern();
            // Lists the directory of the service log pattern and keeps any name containing ".log"
            // after its first character, which includes rotated and lock files but not a name that
            // starts with ".log".
            final File[] files = new File(filename).getParentFile().listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return (name.indexOf(".log") > 0);
                }
            });
            // the log directory may not exist
            if (files != null) {
                for (File file : files) {
                    deleteFile(file);
                }
            }
        }
        if (backup) {
            // Manifest and cache paths come from config and are skipped by deleteFile when empty.
            deleteFile(config.serviceBackup.backup.manifestPath.getValue());
        }
        if (backup) {
            deleteFile(config.serviceBackup.backup.cachePath.getValue());
        }
    }

    /**
     * A null or empty name is ignored without logging anything.
     */
    protected void deleteFile(String filename) {
        if (LangUtils.hasValue(filename)) {
            deleteFile(new File(filename));
        }
    }

    /**
     * FileUtility.deleteAll does the removal; an exception leaves deleted false, so it is reported
     * as a failure after the warning, and each outcome goes to both the log and standard output.
     */
    protected void deleteFile(File file) {
        boolean deleted = false;
        try {
            deleted = FileUtility.deleteAll(file);
        }
        catch (Exception e) {
            log.log(Level.WARNING, "" + e.getMessage(), e);
        }
        if (deleted) {
            log.info("DELETED file=" + file);
            System.out.println("DELETED file=" + file);
        }
        else {
            log.warning("FAILED to delete file=" + file);
            System.out.println("FAILED to delete file=" + file);
        }
    }

}
