package com.ixlatra.service.history;

import com.renrilin.logging.FileHandlerParams;
import com.renrilin.logging.Format42;
import com.renrilin.logging.SimpleFormatter;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.io.IOException;
import java.text.ChoiceFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * Show the main history messages in a text file you can give to the user.
 */
public class HistoryLogger {
    private static final Logger log = Logger.getLogger(HistoryLogger.class.getName());

    public static final String DATE_FORMAT = "MM/dd/yy hh:mma";
    private static final String BUNDLE_NAME = "txt";
    private static ResourceBundle RESOURCE_BUNDLE;
    private static final String PREFIX = "HISTORY:: ";

    public static final String QUOTE = "!";
    public static final String EMPTY = "";

    private static Logger historyLog;

    /**
     * Loads the bundle and binds the "HistoryEventLog" logger to exactly one file handler. Calling
     * it again replaces the handler rather than adding a second one. Parent handlers are turned
     * off so history lines go only to this file. If the FileHandler cannot be opened, the old
     * handlers are already gone, so history text then reaches only the main log.
     */
    public static void init(final FileHandlerParams logFileParams) throws IOException {
        HistoryLogger.RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
        HistoryLogger.historyLog = Logger.getLogger("HistoryEventLog");
        historyLog.setUseParentHandlers(false);

        // Remove all existing handlers
        final Handler[] handlers = historyLog.getHandlers();
        // Each old handler is closed before it is removed, so its file is released before the new
        // handler opens the same pattern.
        for (final Handler element : handlers) {
            element.close();
            historyLog.removeHandler(element);
        }

        // Create new file handler. The format is always SimpleFormatter.
        final FileHandler handler = new FileHandler(logFileParams.getPattern(), logFileParams.getLimit(),
                logFileParams.getCount(), logFileParams.isAppend());
        // UTF-8 lets localized history text be written the same way whatever the platform default
        // encoding is.
        handler.setEncoding("UTF8");
        handler.setLevel(logFileParams.getLevel());
        handler.setFormatter(new SimpleFormatter());
        historyLog.addHandler(handler);
    }

    /**
     * Reloads the resource bundle.
     */
    public static void reinitBundle() {
        RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
    }

    /**
     * If the plain name does not exist, this assumes a rotating handler wrote generation ".0".
     * That File is returned even when it does not exist either.
     */
    public static File getFile(String fullHistoryFilename) {
        File historyFile = new File(fullHistoryFilename);
        if (!historyFile.exists()) {
            // We are a rotating log file...
            historyFile = new File(fullHistoryFilename + ".0");
        }
        return historyFile;
    }

    /**
     * Nothing is logged when the key resolves to null or empty text, for example a missing key or
     * no bundle yet. Before init the line still goes to the main log with PREFIX, but never to the
     * history file.
     */
    public static void info(final String name, final Object... objects) {
        final String msg = getString(name, objects);
        if (LangUtils.hasValue(msg)) {
            if (historyLog != null) {
                historyLog.info(msg);
            }
            log.info(PREFIX + msg);
        }
    }

    public static void warning(final String name, final Object... objects) {
        final String msg = getString(name, objects);
        if (LangUtils.hasValue(msg)) {
            if (historyLog != null) {
                historyLog.warning(msg);
            }
            log.warning(PREFIX + msg);
        }
    }

    // //////// Utility methods

    /**
     * Looks up the key in the resource bundle and fills in the parameters with MessageFormat. A key starting with ! is
     * returned as literal text without the leading !. Returns null if the bundle is not loaded, the key is empty or
     * missing.
     * 
     * @param key A key into the resource bundle
     * @param objects Values to use in the replacement.
     */
    public static String getString(final String key, final Object... objects) {
        // A null bundle means neither init nor reinitBundle has run. Even "!" literals return null
        // until then.
        if (RESOURCE_BUNDLE == null || !LangUtils.hasValue(key)) {
            return null;
        }
        try {
            // start by prefixing with !
            if (key.startsWith(QUOTE)) {
                // Literal keys ignore the objects, so "!Test 1" gives "Test 1".
                return key.substring(1);
            }
            String format = RESOURCE_BUNDLE.getString(key);
            // With no arguments the bundle text is returned untouched. With arguments
            // MessageFormat applies its quoting, so a single quote in the text must be doubled.
            if (objects.length < 1) {
                return format;
            }

            final String message = MessageFormat.format(format, objects);
            return message;
        } catch (final MissingResourceException e) {
            return null;
        }
    }

    /**
     * Uses the values from "key".none, "key".one and "key".many to return a plural-aware message for the given count.
     * 
     * @param key A key into the resource bundle
     * @param files The count that selects the plural form
     * 
     */
    public static String getPluralString(final String key, final long files) {
        // ChoiceFormat picks the last limit not above the count: 0 gives none, 1 gives one, 2 or
        // more gives many. Negative counts fall below the first limit and also use none.
        final double[] limits = { 0, 1, 2 };
        final String[] fileStrings = { getString(key + ".none"), getString(key + ".one"), getString(key + ".many") };
        final ChoiceFormat fileChoice = new ChoiceFormat(limits, fileStrings);
        // When the chosen text contains "{", MessageFormat formats it again with the same
        // argument. So ".many" = "{0} files" with 3 yields "3 files".
        final MessageFormat messageFormat = new MessageFormat("{0}");
        messageFormat.setFormats(new Format[] { fileChoice });
        return messageFormat.format(new Object[] { new Long(files) });
    }

    public static void main(final String[] args) {
        try {
            Format42.start(Level.FINE);

            // Manual check: history.log, 1048576-byte limit, a single file, appended to.
            HistoryLogger.init(new FileHandlerParams("history.log", 1048576, // limit
                    1, // count
                    true)); // append

            HistoryLogger.info(HistoryLogger.QUOTE + "Test 1");
            HistoryLogger.warning(HistoryLogger.QUOTE + "Test 2");
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }
}
