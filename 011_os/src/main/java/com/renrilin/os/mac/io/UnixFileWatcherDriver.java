/*
 * Adapts JNIWrapper's FileSystemWatcher to IFileWatcherDriver on the Mac. Each watched directory
 * gets one native watcher, kept in a map keyed by File. Every watcher reports to this object's
 * handle method, which turns the native action codes into fileCreated, fileDeleted and
 * fileModified calls on the FileWatcher. setFileWatcher must be called before any event arrives or
 * stop runs, because both use that field without a null check. The start and stop methods are
 * synchronized on the driver, but handle is not.
 */
package com.renrilin.os.mac.io;

import com.renrilin.event.Event;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.io.filewatcher.FileChangePublisher;
import com.renrilin.io.filewatcher.FileWatcher;
import com.renrilin.io.filewatcher.IFileWatcherDriver;
import com.renrilin.io.filewatcher.events.FileEvent;
import com.renrilin.logging.Format42;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.jniwrapper.DefaultLibraryLoader;
import com.jniwrapper.unix.system.io.FileSystemEvent;
import com.jniwrapper.unix.system.io.FileSystemEventListener;
import com.jniwrapper.unix.system.io.FileSystemWatcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UnixFileWatcherDriver implements IFileWatcherDriver, FileSystemEventListener {

    private static final Logger                 log = Logger.getLogger(UnixFileWatcherDriver.class.getName());

    private FileWatcher fileWatcher;
    private final HashMap<File, FileSystemWatcher> fileSystemWatchers = new HashMap<File,FileSystemWatcher>();

    public UnixFileWatcherDriver() {
        // The check applies only when assertions are enabled with -ea.
        assert SystemProperties.isOs(Os.Macintosh);
        try {
            // Building and discarding a watcher on the current directory makes a failure to create
            // one show up here, at construction, instead of at the first startWatching. Any
            // Throwable is wrapped in a RuntimeException.
            new FileSystemWatcher(".", false);  // throwaway watcher to check that one can be created
        } catch (Throwable t) {
            throw new RuntimeException("Exception constructing Unix file watcher driver - t=" + t, t);
        }
    }

    public void setFileWatcher(FileWatcher fileWatcher) {
        this.fileWatcher = fileWatcher;
    }

    public synchronized void startWatching(File[] paths, boolean watchSubDirs) throws Exception {
        for (File path : paths) {
            startWatching(path, watchSubDirs);
        }
    }

    public synchronized void startWatching(File path, boolean watchSubDirs) throws Exception {
        if (path.exists()) {
            if (path.isDirectory()) {
                // A path that is already watched is skipped, so repeated calls never create a
                // second watcher. Keys compare by File equality, so a relative and an absolute
                // spelling of the same directory count as different keys.
                if (!fileSystemWatchers.containsKey(path)) {
                    try {
                        final FileSystemWatcher fileSystemWatcher = new FileSystemWatcher(path.getAbsolutePath(), watchSubDirs);
                        fileSystemWatcher.addFileSystemListener(this);
                        FileSystemWatcher.WatcherOptions options = fileSystemWatcher.getOptions();
                        options.setNotifyDelete(true);
                        options.setNotifyRename(true);
                        options.setNotifyWrite(true);
                        // Options are set before start(). With attributes turned off, changes that
                        // touch only attributes are not reported.
                        options.setNotifyAttributes(false);
                        fileSystemWatcher.start();
                        // The entry is added only after start() succeeds, so a failed start leaves
                        // no map entry behind. Any Throwable is then rethrown as a checked
                        // Exception.
                        fileSystemWatchers.put(path, fileSystemWatcher);
                    } catch (Throwable t) {
                        throw new Exception("Exception starting watching path=" + path + ", " + t, t);
                    }
                }
            } else {
                // Paths that are not directories, and paths that do not exist, are logged at FINE
                // and skipped without any error.
                log.fine("Path is not a directory...not watching - path=" + path);
            }
        } else {
            log.fine("Path does not exist - path=" + path);
        }
    }

    public synchronized void stopWatching(File path) {
        // The entry is removed at once, so startWatching for the same path can create a new
        // watcher straight away. The native stop() runs on a daemon thread, and this method
        // returns without waiting for it.
        final FileSystemWatcher fileSystemWatcher = fileSystemWatchers.remove(path);
        if (fileSystemWatcher != null) {
            try {
                Thread t = new Thread(new Runnable(){
                    public void run() {
                        fileSystemWatcher.stop();
                    }
                    }, "UnixFileWatchStop-" + hashCode());
                    t.setDaemon(true);
                    t.start();
            } catch (Exception e1) {
                log.log(Level.WARNING, "", e1);
            }
        }
    }

    public synchronized void stop() {
        // Iterates over a copy of the keys because stopWatching removes entries, and removing from
        // the live keySet during iteration would throw ConcurrentModificationException. finished()
        // is called afterwards even if nothing was being watched.
        Collection<File> copy = new ArrayList<File>(fileSystemWatchers.keySet());
        for (File path : copy) {
            stopWatching(path);
        }
        fileWatcher.finished();
    }

    /**
     * @see com.jniwrapper.unix.system.io.FileSystemEventListener#handle(com.jniwrapper.unix.system.io.FileSystemEvent)
     */
    public void handle(FileSystemEvent event) {
        // Action codes 0 to 3 mean created, deleted, modified and renamed. Any other code is
        // dropped.
        final int action = event.getAction();
        final String newFilename = event.getFileName();
        final File file = new File(newFilename);

        if (!fileWatcher.ignore(file)) {
            switch (action) {
            case 0: // created
                fileWatcher.fileCreated(file);
                break;
            case 1: // deleted
                fileWatcher.fileDeleted(file);
                break;
            case 2: // modified
                fileWatcher.fileModified(file);
                break;
            case 3: // renamed
                // A rename becomes a deletion of the old name, unless that name is null or
                // ignored, followed by a creation of the new name. For example, renaming a.txt to
                // b.txt gives fileDeleted(a.txt) and then fileCreated(b.txt).
                final String oldFilename = event.getOldFileName();
                final File oldFile = (oldFilename != null) ? new File(oldFilename) : null;
                if (oldFile != null && !fileWatcher.ignore(oldFile))
                    fileWatcher.fileDeleted(oldFile);
                fileWatcher.fileCreated(file);
                break;
            default:
                break;
            }
        } else {
            // When the new name is ignored, a rename still reports the old name as deleted. For
            // example, with the ".*\.tmp" pattern, renaming x.doc to x.tmp yields only
            // fileDeleted(x.doc).
            final String oldName = (action == 3) ? event.getOldFileName() : null;
            if (oldName != null && !fileWatcher.ignore(new File(oldName)))
                fileWatcher.fileDeleted(new File(oldName));
            if (log.isLoggable(Level.FINEST))
                log.finest("Win32FileWatcher: Ignored " + file);
        }

    }

    /**
     * Manual test. It watches /Users without subdirectories, waits for Enter between steps, and
     * covers stopping a single path, stopping everything and restarting.
     */
    public static void main(String[] args) throws Exception {
        DefaultLibraryLoader.getInstance().addPath("build/ant/libs/main");
        Format42.start(Level.FINER);
        
        /*======================================================================
         * START test code
         *======================================================================
         */
        Logger log = Logger.getLogger(FileChangePublisher.class.getName());
        File rootPath = new File("/Users");
        

        FileChangePublisher fw = new FileChangePublisher(new UnixFileWatcherDriver());
        fw.addIgnorePattern(".*\\.tmp");
        IListener listener = new Listener(new DemoListener());
        fw.addListener(listener, Event.class);
        log.info("start watching " + rootPath);
        fw.startWatching(rootPath, false);

        waitForInput();
        log.info("stop watching " + rootPath);
        fw.stopWatching(rootPath);

        waitForInput();
        log.info("stop watching all");
        fw.stop();
        
        waitForInput();
        log.info("start watching " + rootPath);
        fw.startWatching(rootPath);

        waitForInput();
        log.info("stop watching all");
        fw.stop();

        waitForInput();
    }

    static private void waitForInput() throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        in.readLine();
    }

    /**
     * Adds to num the number of directories below file, at every depth. For example, with num 0
     * and subdirectories A (which holds A1) and B: A1 gives 0+1, so A gives 1+1=2, and B gives
     * 2+1=3. If listFiles returns null, for instance for a path that is not a directory, num comes
     * back unchanged.
     */
    static int countNumDirs(File file, int num) {
        File[] files = file.listFiles();
        if (files != null && files.length > 0) {
            for (File child : files) {
                if (child.isDirectory()) {
                    num = countNumDirs(child, num) + 1;
                }
            }
        }
        return num;
    }

    /* ----- testing code ----------- */


    static public class DemoListener {

        /**
         * Logs each file event it receives at INFO.
         */
        public void handleFileEvent(FileEvent fileEvent) {
            log.info("Heard fileEvent=" + fileEvent);
        }

        public void handleEvent(Event event) {
            log.info("Heard event="+event);
        }
    }

}
