/*
 * Keeps a separate named logger that writes restore events to its own rotating file rather than
 * through the parent handlers. init must run first; it replaces any earlier handlers with one
 * FileHandler built from the given parameters. If that fails, the logger is set to null and every
 * info and warning call does nothing. Each message starts with a destination or target id and a
 * space, followed by the text or the restored file's source path.
 */
package com.ixlatra.service.backup;

import com.renrilin.backup.event.AFileVersionEvent;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.FileHandlerParams;
import com.renrilin.logging.SimpleFormatter;
import com.renrilin.utils.LangUtils;

import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RestoreFilesLogger {

    private static final Logger log = Logger.getLogger(RestoreFilesLogger.class.getName());

    private static Logger restoreFilesLog;

    /**
     * Initialize the Restore Files log (creates a separate log for recording restore file events).
     * 
     * @param logFileParams
     */
    public static void init(FileHandlerParams logFileParams) {

        // getLogger returns the same named logger on each call, so a second init reuses it; its
        // old handlers are removed and closed below to release their files.
        restoreFilesLog = Logger.getLogger("RestoreFilesLog");
        // Keeps records from also reaching the parent loggers' handlers.
        restoreFilesLog.setUseParentHandlers(false);

        // first remove handlers (in case old handler is still around)
        Handler[] handlers = restoreFilesLog.getHandlers();
        for (Handler element : handlers) {
            restoreFilesLog.removeHandler(element);
            element.close();
        }
        try {
            FileHandler handler =
                new FileHandler(logFileParams.getPattern(), logFileParams.getLimit(), logFileParams.getCount(),
                    logFileParams.isAppend());
            handler.setEncoding("UTF8");
            handler.setLevel(logFileParams.getLevel());
            handler.setFormatter(new SimpleFormatter());

            restoreFilesLog.addHandler(handler);
        } catch (Throwable e) {
            DebugException de =
                new DebugException("Unable to initialize RestoreFilesLogger, " + e.toString(), e);
            log.log(Level.WARNING, de.toString(), de);
            restoreFilesLog = null;
        }
    }

    public static void info(long destinationGuid, String msg) {
        if (LangUtils.hasValue(msg) && restoreFilesLog != null) {
            // Empty messages are dropped, as are all messages logged before init or after a failed
            // init.
            restoreFilesLog.info("" + destinationGuid + " " + msg);
        }
    }

    public static void info(AFileVersionEvent event) {
        if (event != null && restoreFilesLog != null) {
            // Written as target id, a space, then the source path of the file version's backup
            // file.
            String msg = ""
                + event.getBackupEntity().getTargetId()
                + " " + event.getFileVersion().getBackupFile().getSourcePath();
            restoreFilesLog.info(msg);
        }
    }

    public static void warning(long destinationGuid, String msg) {
        if (LangUtils.hasValue(msg) && restoreFilesLog != null) {
            restoreFilesLog.warning("" + destinationGuid + " " + msg);
        }
    }

    public static void warning(AFileVersionEvent event) {
        if (event == null || restoreFilesLog == null) {
            return;
        }
        String msg = ""
            + event.getBackupEntity().getTargetId()
            + " " + event.getFileVersion().getBackupFile().getSourcePath();
        restoreFilesLog.warning(msg);
    }
}
