/*
 * Writes one line for each backed-up or retried file to a dedicated java.util.logging logger named
 * "BackupFilesLog" that logs only through its own FileHandler. init must run before anything is
 * recorded; until it succeeds, or after it fails, backupFilesLog is null and every write method
 * returns without logging. Each line starts with the destination or target id, followed by the
 * message or the file's source path.
 */
package com.ixlatra.service.backup;

import com.renrilin.backup.event.backup.FileBackupDoneEvent;
import com.renrilin.backup.event.backup.FileBackupRetryEvent;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.FileHandlerParams;
import com.renrilin.logging.SimpleFormatter;
import com.renrilin.utils.LangUtils;

import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BackupFilesLogger {
    private static final Logger log = Logger.getLogger(BackupFilesLogger.class.getName());
    /**
     * Shared static logger; null means disabled.
     */
    private static Logger backupFilesLog;

    public static void init(FileHandlerParams logFileParams) {
        try {
            backupFilesLog = Logger.getLogger("BackupFilesLog");
            // Keeps file records out of the parent handlers and the main log.
            backupFilesLog.setUseParentHandlers(false); // don't forward to parent handlers
            // first make sure any existing Handlers are removed
            final Handler[] handlers = backupFilesLog.getHandlers();
            // Removing and closing old handlers lets init run again without two FileHandlers
            // writing to the same files.
            for (Handler element : handlers) {
                backupFilesLog.removeHandler(element);
                element.close();
            }
            // then create and add the Handler
            final FileHandler handler = new FileHandler(logFileParams.getPattern(), logFileParams.getLimit(),
                logFileParams.getCount(), logFileParams.isAppend());
            // Writes the file as UTF-8, the only encoding set here.
            handler.setEncoding("UTF8");
            handler.setLevel(logFileParams.getLevel());
            handler.setFormatter(new SimpleFormatter());
            backupFilesLog.addHandler(handler);
        }
        catch (Throwable e) {
            final DebugException de = new DebugException("Unable to initialize BackupFilesLogger, " + e.toString(), e);
            log.log(Level.WARNING, de.toString(), de);
            // Clearing the field turns every write into a no-op instead of a failure.
            backupFilesLog = null;
        }
    }

    public static void info(long destinationGuid, String msg) {
        // Empty messages are dropped.
        if ((backupFilesLog != null) && LangUtils.hasValue(msg)) {
            backupFilesLog.info("" + destinationGuid + " " + msg);
        }
    }

    public static void info(FileBackupDoneEvent event) {
        if ((backupFilesLog != null) && (event != null)) {
            // The line is the target id, a space and the source path of the file backed up.
            final String msg = "" + event.getBackupEntity().getTargetId() + " "
                + event.getFileVersion().getBackupFile().getSourcePath();
            backupFilesLog.info(msg);
        }
    }

    public static void warning(long destinationGuid, String msg) {
        if ((backupFilesLog != null) && LangUtils.hasValue(msg)) {
            backupFilesLog.warning("" + destinationGuid + " " + msg);
        }
    }

    public static void warning(FileBackupRetryEvent event) {
        if ((backupFilesLog != null) && (event != null)) {
            final String msg = "" + event.getBackupEntity().getTargetId() + " "
                + event.getBackupFile().getSourcePath();
            backupFilesLog.warning(msg);
        }
    }

}
