/*
 * Watches a directory tree and logs each batch of file changes that a ScheduledFileQueue delivers.
 * The constructor loads ignore patterns from a properties file and picks a watcher driver: Win32
 * on Windows, Spotlight on Mac, or the cache driver otherwise or when building the platform driver
 * fails. It then wraps that driver in the queue together with the scheduled delay. startWatching
 * must be called after construction, and it registers the path before it starts the schedule.
 * ChangeListener prints the size of each batch and logs every action with its path.
 */
package com.renrilin.backup.util;

import com.renrilin.io.FileUtility;
import com.renrilin.io.filewatcher.IFileWatcherDriver;
import com.renrilin.io.filewatcher.IScheduledFileQueueListener;
import com.renrilin.io.filewatcher.ScheduledFileAction;
import com.renrilin.io.filewatcher.ScheduledFileQueue;
import com.renrilin.io.filewatcher.drivers.CacheFileWatcherDriver;
import com.renrilin.logging.Format42;
import com.renrilin.os.mac.spotlight.SpotlightFileWatcherDriver;
import com.renrilin.os.win.io.Win32FileWatcherDriver;
import com.renrilin.utils.Os;
import com.renrilin.utils.PatternList;
import com.renrilin.utils.SystemProperties;
import com.jniwrapper.DefaultLibraryLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileActivityLogger {
    private static final Logger log = Logger.getLogger(FileActivityLogger.class.getName());
    /**
     * Created once in the constructor; startWatching and stop both act on this queue.
     */
    private final ScheduledFileQueue fileChangeManager;

    /**
     * Every value in the properties file becomes an ignore pattern, and keys are not used. The
     * input stream is closed after loading.
     */
    public FileActivityLogger(IScheduledFileQueueListener listener, long scheduledDelay, String ignorePatternFile) throws FileNotFoundException,
            IOException {
        Properties ignoreProps = new Properties();
        FileInputStream ignoreIn = new FileInputStream(ignorePatternFile);
        try {
            ignoreProps.load(ignoreIn);
        } finally {
            ignoreIn.close();
        }
        log.info("Ignore pattern properties=" + ignoreProps);
        PatternList ignoreList = new PatternList();
        for (Object element : ignoreProps.values()) {
            // Each value is cast to String, so a non-String value would throw ClassCastException
            // here.
            String pattern = (String) element;
            ignoreList.addPattern(pattern);
        }
        // Stays true for Mac and for the cache-driver fallback; only a successfully built Win32
        // driver sets it to false.
        boolean delayCheck = true;
        IFileWatcherDriver driver = null;
        try {
            if (SystemProperties.isOs(Os.Windows)) {
                driver = new Win32FileWatcherDriver();
                delayCheck = false;
            } else if (SystemProperties.isOs(Os.Macintosh)) {
                driver = new SpotlightFileWatcherDriver();
                delayCheck = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.fileChangeManager = new ScheduledFileQueue(listener, driver != null ? driver : new CacheFileWatcherDriver(), delayCheck);
        this.fileChangeManager.setIgnoreList(ignoreList);
        this.fileChangeManager.setScheduledDelay(scheduledDelay);
    }

    public void startWatching(String path) throws Exception {
        log.info("Start watching path=" + path);
        // The path is registered before startSchedule, so the schedule starts with something to
        // watch.
        this.fileChangeManager.startWatching(new File(path));
        this.fileChangeManager.startSchedule();
    }

    public void stop() {
        this.fileChangeManager.stop();
    }

    public static void main(String[] args) throws Exception {
        // Priority 1 is Thread.MIN_PRIORITY.
        Thread.currentThread().setPriority(1);
        // showUsage exits with status 1, so the argument parsing below never runs with the wrong
        // count.
        if (args.length != 3) {
            showUsage();
        }
        // Delay in milliseconds; a non-numeric value throws NumberFormatException and ends main.
        long scheduledDelay = Long.parseLong(args[0]);
        String path = args[1];
        String ignorePatternFile = args[2];
        // Adds a native library search path, relative to the working directory, before the
        // platform drivers are created.
        DefaultLibraryLoader.getInstance().addPath("build/ant/libs/main");
        Format42.start(Level.FINER);
        log.info("Starting FileActivityLogger - scheduledDelay=" + scheduledDelay + ", path=" + path + ", ignorePatternFile="
                + ignorePatternFile);
        FileActivityLogger fal = new FileActivityLogger(new ChangeListener(), scheduledDelay, ignorePatternFile);
        fal.startWatching(path);
        Thread.currentThread().join(); // the watcher's threads are daemons: watch until the program is stopped
    }

    private static void showUsage() {
        System.out.println("Usage: " + FileActivityLogger.class + " <scheduledDelay(ms)> <path> <ignorePatternsFile>");
        System.exit(1);
    }

    private static class ChangeListener implements IScheduledFileQueueListener {
        /**
         * Called with one batch of actions; the count goes to standard output and each action is
         * logged as "action,path".
         */
        public void handleScheduledFileActions(Collection<ScheduledFileAction> fileActions) {
            System.out.println("fileActions.size()=" + fileActions.size());
            for (ScheduledFileAction fileAction : fileActions) {
                FileActivityLogger.log.info(fileAction.getAction() + "," + FileUtility.getSafePath(fileAction.getFile()));
            }
        }

        public void handleQueueChange(ScheduledFileQueue.ScheduledFileStats stats) {
            FileActivityLogger.log.info("stats=" + stats);
        }
    }
}
