/*
 * Parses a text of administrative commands and runs each one against the backup app passed to the
 * constructor, logging the results. runAll splits the text into commands and arguments and hands
 * each to run, which logs it and calls runCommand inside a catch-all so that a failing command
 * cannot stop the ones after it. runCommand compares the name case-insensitively against a fixed
 * set and dispatches to logger settings, clean, dump, peer connection calls, or backup entity
 * lookups. The lookup helpers read a target flag and two guids from the leading arguments and ask
 * app.getBackup() for the entity. clean and dump are protected, so subclasses can replace them.
 */
package com.ixlatra.common;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupSource;
import com.renrilin.backup.BackupTarget;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.exception.DebugException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.net.Network;
import com.renrilin.os.win.process.ProcessUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AppCommand {

    private static final Logger log = Logger.getLogger(AppCommand.class.getName());

    /**
     * Supplies the backup and peer subsystems that every command and lookup helper goes through.
     */
    private final IBackupApp app;

    /**
     * Names accepted as dump's first argument, compared ignoring case; "all" selects every section
     * except netstat and manifest.
     */
    public static interface DumpParams {
        static final String ALL = "all";
        static final String APP = "app";
        static final String BACKUP = "backup";
        static final String BACKUP_QUEUES = "backupQueues";
        static final String MANIFEST = "manifest";
        static final String MEMORY = "memory";
        static final String NETSTAT = "netstat";
        static final String IFCONFIG = "ifconfig";
        static final String PEER = "peer";
        static final String THREADS = "threads";
    }

    /**
     * Names for clean's first argument; the dev shortcut "\\\\" expands to "clean all".
     */
    public static interface CleanParams {
        static final String ALL = "all";
        static final String APP = "app";
        static final String BACKUP = "backup";
        static final String LOGS = "logs";
    }

    public AppCommand(IBackupApp app) {
        this.app = app;
    }

    /**
     * A null or empty text does nothing. Every failure, even an Error, is caught and logged, so
     * the method never throws to its caller.
     */
    public void runAll(String flat) {
        try {
            if (!LangUtils.hasValue(flat)) {
                return;
            }
            // Shortcuts exist only in a dev environment: a single backslash becomes "exit", a
            // double one becomes "clean all,exit".
            final boolean dev = SystemProperties.isDevEnvSpecified();
            if (dev) {
                if (LangUtils.equals(flat, "\\")) {
                    flat = "exit";
                } else if (LangUtils.equals(flat, "\\\\")) {
                    flat = "clean all,exit";
                }
            }
            // Commands are separated by commas and their tokens by spaces. For example "log
            // com.foo FINE,dump peer" gives run("log", ["com.foo", "FINE"]) and then run("dump",
            // ["peer"]). A single-token command is kept whole with no arguments, and run trims its
            // spaces.
            final String[] commands = LangUtils.split(flat, ',');
            for (String cmd : commands) {
                final String[] allArgs = LangUtils.split(cmd, ' ');
                String[] args = new String[0];
                if (allArgs.length > 1) {
                    cmd = allArgs[0];
                    args = new String[allArgs.length - 1];
                    for (int j = 0; j < args.length; j++) {
                        args[j] = allArgs[j + 1];
                    }
                }
                run(cmd, args);
            }
        } catch (Throwable e) {
            log.log(Level.SEVERE, "Exception running commands! flat=" + flat + ", " + e, e);
        }
    }

    /**
     * Trims the name, logs it with any arguments, and catches anything runCommand throws. A bad
     * argument therefore just logs a warning and the next command still runs; examples are a
     * non-numeric guid, an unknown level or enum name, or too few arguments.
     */
    private void run(String cmd, String[] args) {
        if (!LangUtils.hasValue(cmd)) {
            return;
        }

        if (args == null) {
            args = new String[0];
        }

        try {
            cmd = cmd.trim();
            log.info("RUN COMMAND: " + cmd + (args.length > 0 ? ", args=" + Arrays.toString(args) : ""));
            runCommand(cmd, args);
        } catch (Throwable e) { // catch all
            log.log(Level.WARNING, "Exception running command=" + cmd + ", " + e, e);
        }
    }

    /**
     * Each branch is tested in turn rather than with else-if. Because the names all differ, one
     * command runs at most one branch, and an unknown name does nothing. Numbers and enum names
     * are parsed without checks, and run catches the exceptions this throws.
     */
    protected void runCommand(String cmd, String[] args) throws Throwable {

        // With one argument, this sets the root logger to that level, e.g. "log fine". With two,
        // it sets the named logger, e.g. "log com.foo WARNING". Level.parse rejects names it does
        // not know.
        if (cmd.equalsIgnoreCase("log") && args.length >= 1) {
            Level l = Level.OFF;
            Logger logger = Logger.getLogger("");
            if (args.length == 1) {
                l = Level.parse(args[0].trim().toUpperCase());
            } else if (args.length >= 2) {
                logger = Logger.getLogger(args[0].trim());
                l = Level.parse(args[1].trim().toUpperCase());
            }
            if (logger != null) {
                // The level is set and the change recorded as a config message only when the
                // requested level differs from the current one.
                if (logger.getLevel() == null || !logger.getLevel().equals(l)) {
                    logger.setLevel(l);
                    Logger.getLogger("").config("log." + logger.getName() + ".level=" + l.toString());
                }
            }
        }

        // Turns on stats logging for both the backup and the scan stats classes. It uses FINER
        // unless one argument names another level.
        if (cmd.equalsIgnoreCase("show.stats")) {
            Level l = Level.FINER;
            if (args.length == 1) {
                l = Level.parse(args[0].trim().toUpperCase());
            }
            Logger logger = Logger.getLogger(BackupStats.class.getName());
            logger.setLevel(l);
            Logger.getLogger("").config("log." + logger.getName() + ".level=" + l.toString());
            logger = Logger.getLogger(ScanStats.class.getName());
            logger.setLevel(l);
            Logger.getLogger("").config("log." + logger.getName() + ".level=" + l.toString());
        }

        // Passes only the first argument on, or null when there is none.
        if (cmd.equalsIgnoreCase("clean")) {
            if (args.length > 0) {
                clean(args[0]);
            } else {
                clean(null);
            }
        }

        if (cmd.equalsIgnoreCase("dump")) {
            dump(args);
        }

        if (cmd.equalsIgnoreCase("dump.all")) {
            dump(DumpParams.ALL);
        }

        // The first three arguments identify the entity. The optional fourth and fifth turn on
        // checksum verification and CSV output. Boolean.parseBoolean treats anything other than
        // "true", in any case, as false.
        if (cmd.equalsIgnoreCase("backup.diagnoseBlockManifest")) {
            BackupEntity be = getBackupEntity(cmd, args);
            if (be != null) {
                boolean verifyChecksums = false;
                boolean dumpToCSV = false;
                if (args.length > 3) {
                    verifyChecksums = Boolean.parseBoolean(args[3]);
                    if (args.length > 4) {
                        dumpToCSV = Boolean.parseBoolean(args[4]);
                    }
                }
                log.info("Diagnose BMF command: verifyChecksums=" + verifyChecksums + ", dumpToCSV=" + dumpToCSV + ", " + be);
                be.diagnoseBlockManifest(verifyChecksums, dumpToCSV);
            }
        }

        if (cmd.equalsIgnoreCase("backup.disconnect")) {
            // Reads three arguments: the target flag, the source guid and the target guid. With
            // fewer, the array access throws and run logs the failure.
            boolean target = Boolean.parseBoolean(args[0]);
            long sourceGuid = Long.parseLong(args[1]);
            long targetGuid = Long.parseLong(args[2]);
            boolean disconnected = app.getBackup().disconnect(target, sourceGuid, targetGuid);
            log.info("backup.disconnect: disconnected=" + disconnected + ", target=" + target + ", sourceGuid=" + sourceGuid + ", targetGuid=" + targetGuid);
        }

        if (cmd.equalsIgnoreCase("backup.verifyBlockManifest")) {
            BackupEntity be = getBackupEntity(cmd, args);
            if (be != null) {
                boolean deep = false;
                if (args.length > 3) {
                    deep = Boolean.parseBoolean(args[3]);
                }
                be.verifyBlockManifest(deep);
            }
        }

        if (cmd.equalsIgnoreCase("backup.repairFileManifest")) {
            BackupEntity be = getBackupEntity(cmd, args);
            if (be != null) {
                be.repairFileManifest();
            }
        }

        if (cmd.equalsIgnoreCase("backup.clearFileManifest")) {
            BackupEntity be = getBackupEntity(cmd, args);
            if (be != null) {
                // The manifest is closed in the finally block, so it is released even when
                // clearing throws; only an IOException is handled here.
                Manifest manifest = be.getManifestMgr().openManifest();
                if (manifest != null) {
                    try {
                        manifest.getFileManifest().clear();
                    } catch (IOException e) {
                        log.log(Level.WARNING, "Exception clearing file manifest " + e + ", " + be, e);
                    } finally {
                        be.getManifestMgr().closeManifest(manifest);
                    }
                } else {
                    log.info("Failed to open Manifest during FMF clear...skipping");
                }
            }
        }

        if (cmd.equalsIgnoreCase("backup.resetProps")) {
            BackupEntity be = getBackupEntity(cmd, args);
            if (be != null) {
                // The two timestamps are read before reset and written back after it, so they
                // survive while everything else returns to defaults. store persists the
                // properties, and initStats then rebuilds the stats from them.
                BackupArchiveProperties props = be.getManifestMgr().getProperties();
                long lastBackupTimestamp = props.getLastBackupTimestamp();
                long lastCompletedCheckTimestamp = props.getLastCompletedBackupTimestamp();
                props.reset();
                props.setLastBackupTimestamp(lastBackupTimestamp);
                props.setLastCompletedBackupTimestamp(lastCompletedCheckTimestamp);
                props.store();
                be.getManifestMgr().initStats();
            }
        }

        // Requires exactly two arguments, the source and target guids. Any other count is ignored
        // silently.
        if (cmd.equalsIgnoreCase("backup.pruneFileHistories") && args.length == 2) {
            long sourceGuid = Long.parseLong(args[0]);
            long targetGuid = Long.parseLong(args[1]);
            BackupSource bs = getBackupSource(sourceGuid, targetGuid);
            if (bs != null) {
                bs.pruneFileHistories();
            } else {
                log.info("BackupSource NOT FOUND running pruneFileHistories service command! sourceGuid=" + sourceGuid + ", targetGuid=" + targetGuid);
            }
        }

        if (cmd.equalsIgnoreCase("backup.entityCheck")) {
            app.getBackup().performBackupEntityCheck();
        }

        // Needs exactly three arguments: source guid, target guid and a BackupNotReadyCode
        // constant name. The command name selects whether backupReady or backupNotReady is called
        // with that code.
        if ((cmd.equalsIgnoreCase("backup.ready") || cmd.equalsIgnoreCase("backup.notReady")) && args.length == 3) {
            final boolean ready = cmd.equalsIgnoreCase("backup.ready");
            long sourceGuid = Long.parseLong(args[0]);
            long targetGuid = Long.parseLong(args[1]);
            BackupNotReadyCode code = BackupNotReadyCode.valueOf(args[2]);
            BackupSource backupSource = getBackupSource(sourceGuid, targetGuid);
            if (backupSource != null) {
                if (ready) {
                    backupSource.backupReady(code);
                } else {
                    backupSource.backupNotReady(code);
                }
            } else {
                log.info("BackupSource NOT FOUND running backup.ready/notRead service command! sourceGuid=" + sourceGuid + ", targetGuid=" + targetGuid);
            }
        }

        if (cmd.equalsIgnoreCase("backup.maint.start")) {
            app.getBackup().getMaintenanceManager().start();
        }

        if (cmd.equalsIgnoreCase("backup.maint.stop")) {
            app.getBackup().getMaintenanceManager().stop();
        }

        // For a target, archive maintenance runs directly, but only while the target is connected.
        // For a source, optional fourth to sixth arguments adjust the job before it is queued.
        if (cmd.equalsIgnoreCase("backup.maint")) {
            BackupEntity be = getBackupEntity(cmd, args);
            if (be != null) {
                if (be.isBackupTarget()) {
                    BackupTarget target = (BackupTarget) be;
                    if (target.isConnected()) {
                        target.maintainArchive(false);
                    } else {
                        log.warning("BackupTarget NOT CONNECTED running backup.maint," + be);
                    }
                } else {
                    BackupSource source = (BackupSource) be;
                    boolean required = false;
                    try {
                        if (args.length >= 4) {
                            // When the fourth argument is true, verifySourceLength is switched on
                            // and stored in the archive properties before the job is queued.
                            boolean verifySourceLength = Boolean.parseBoolean(args[3]);
                            if (verifySourceLength) {
                                log.info("backup.maint Setting verifySourceLength to true. " + be);
                                BackupArchiveProperties props = source.getManifestMgr().getProperties();
                                props.setVerifySourceLength(true).store();
                            }

                            if (args.length >= 5) {
                                required = Boolean.parseBoolean(args[4]);
                                if (required) {
                                    log.info("backup.maint Required is true. " + be);
                                }
                                // The sixth argument is read only when there are exactly six. If
                                // true, the maintenance manager is stopped and given one second
                                // before the reduce state is stored as OFF.
                                if (args.length == 6) {
                                    boolean resetReduceState = Boolean.parseBoolean(args[5]);
                                    if (resetReduceState) {
                                        app.getBackup().getMaintenanceManager().stop();
                                        Thread.sleep(1000);
                                        log.info("backup.maint Resetting reduce state. " + be);
                                        BackupArchiveProperties props = source.getManifestMgr().getProperties();
                                        props.setReduceState(BackupArchiveProperties.ReduceState.OFF).store();
                                    }
                                }
                            }
                        }
                        // Queues the job for this entity's source and target ids. The final flag
                        // is false unless the fifth argument was "true".
                        app.getBackup().getMaintenanceManager().addMaintJob(be.getSourceId(), be.getTargetId(), true, true, required);
                    } catch (Exception e) {
                        DebugException d = new DebugException("Exception running maint " + e + ", " + source, e);
                        log.log(Level.WARNING, d.getMessage(), d);
                    }
                }
            }
        }

        if (cmd.equalsIgnoreCase("backup.clearManifest")) {
            BackupEntity be = getBackupEntity(cmd, args);
            if (be != null) {
                be.clearManifest();
            }
        }

        // With only two guids, null is passed to setOutOfSpace. A third argument must name an
        // OutOfSpaceReason constant and produces stats carrying that reason.
        if (cmd.equalsIgnoreCase("backup.outOfSpace") && args.length >= 2) {
            long sourceGuid = Long.parseLong(args[0]);
            long targetGuid = Long.parseLong(args[1]);
            BackupSource backupSource = getBackupSource(sourceGuid, targetGuid);
            if (backupSource != null) {
                OutOfSpaceStats oos = null;
                if (args.length >= 3) {
                    String reason = args[2];
                    oos = new OutOfSpaceStats(OutOfSpaceStats.OutOfSpaceReason.valueOf(reason));
                    oos.setAllotted(10);
                }
                backupSource.setOutOfSpace(oos);
            } else {
                log.info("BackupSource NOT FOUND running backup.outOfSpace service command! sourceGuid=" + sourceGuid + ", targetGuid=" + targetGuid);
            }
        }

        if (cmd.equalsIgnoreCase("backup.resetWorkQueues")) {
            app.getBackup().resetWorkQueues();
        }

        if (cmd.equalsIgnoreCase("disconnect") && args.length == 1) {
            long guid = Long.parseLong(args[0]);
            app.getPeer().disconnect(guid);
        }

        // Disconnects the peer and waits 500 ms before connecting again.
        if (cmd.equalsIgnoreCase("reconnect") && args.length == 1) {
            long guid = Long.parseLong(args[0]);
            app.getPeer().disconnect(guid);
            ThreadUtils.delay(500);
            app.getPeer().connect(guid);
        }

        if (cmd.equalsIgnoreCase("gc")) {
            SystemProperties.gc("ServiceCommand", Level.INFO);
        }

    }

    /**
     * The body is empty, so clean has no effect unless a subclass overrides it.
     */
    protected void clean(String param) {
    }

    /**
     * With no arguments the section defaults to "all". Sections are logged in this order: peer,
     * backup, queues, memory, ifconfig, threads. Netstat and manifest appear only when asked for
     * by name.
     */
    protected void dump(String... args) {
        final String param = args.length > 0 ? args[0] : DumpParams.ALL;
        final boolean all = DumpParams.ALL.equalsIgnoreCase(param);

        if (param.equalsIgnoreCase(DumpParams.PEER) || all) {
            app.getPeer().log();
        }
        if (param.equalsIgnoreCase(DumpParams.BACKUP) || all) {
            app.getBackup().log();
        }
        if (param.equalsIgnoreCase(DumpParams.BACKUP_QUEUES) || all) {
            app.getBackup().logWorkQueues();
        }
        if (param.equalsIgnoreCase(DumpParams.MEMORY) || all) {
            SystemProperties.logMemory("ServiceCommand", Level.INFO);
        }
        if (param.equalsIgnoreCase(DumpParams.NETSTAT)) {
            String netstat = Network.netstat();
            final long pid = ProcessUtil.getProcessID();
            final boolean win = SystemProperties.isOs(Os.Windows);
            log.info("== NETSTAT " + (win ? ("(PID=" + pid + ")") : "") + "==\n" + netstat);
        }
        if (param.equalsIgnoreCase(DumpParams.IFCONFIG) || all) {
            String ifconfig = Network.ifconfig();
            log.info("== IFCONFIG ==\n" + ifconfig);
        }
        // Needs the target flag, source guid and target guid at positions 1 to 3, shifted one
        // place from getBackupEntity's layout. An optional fifth argument adds file histories, and
        // the current time is passed to the dump.
        if (param.equalsIgnoreCase(DumpParams.MANIFEST) && args.length >= 4) {
            boolean target = Boolean.parseBoolean(args[1]);
            long sourceGuid = Long.parseLong(args[2]);
            long targetGuid = Long.parseLong(args[3]);
            boolean includeFileHistories = false;
            if (args.length > 4) {
                includeFileHistories = Boolean.parseBoolean(args[4]);
            }
            BackupEntity be = getBackupEntity(target, sourceGuid, targetGuid);
            if (be != null) {
                be.dumpManifest(System.currentTimeMillis(), includeFileHistories);
            } else {
                log.info("BackupEntity NOT FOUND running dump.manifestDetails service command! target=" + target + ", sourceGuid=" + sourceGuid + ", targetGuid=" + targetGuid);
            }
        }
        if (param.equalsIgnoreCase(DumpParams.THREADS) || all) {
            ThreadUtils.logThreadsAndStackTraces();
        }
    }

    /**
     * Reads the target flag, source guid and target guid from the first three arguments. It
     * returns null and logs the reason when there are fewer than three or no entity matches. A
     * malformed guid throws NumberFormatException to the caller.
     */
    protected final BackupEntity getBackupEntity(String cmd, String[] args) {
        if (args.length >= 3) {
            boolean target = Boolean.parseBoolean(args[0]);
            long sourceGuid = Long.parseLong(args[1]);
            long targetGuid = Long.parseLong(args[2]);
            BackupEntity be = getBackupEntity(target, sourceGuid, targetGuid);
            if (be != null) {
                return be;
            } else {
                log.info("BackupEntity NOT FOUND running " + cmd + "! target=" + target + ", sourceGuid=" + sourceGuid + ", targetGuid=" + targetGuid);
            }
        } else {
            log.info("BackupEntity NOT FOUND. Invalid args=" + Arrays.toString(args));
        }
        return null;
    }

    /**
     * Overridable lookup; the default asks the backup subsystem for the entity matching the flag
     * and guids.
     */
    protected BackupEntity getBackupEntity(boolean target, long sourceGuid, long targetGuid) {
        return app.getBackup().getBackupEntity(target, sourceGuid, targetGuid);
    }

    protected BackupSource getBackupSource(long sourceGuid, long targetGuid) {
        return app.getBackup().getBackupSource(sourceGuid, targetGuid);
    }

}
