/*
 * Bridges JNotify's native file notifications to a FileWatcher. startWatching registers one
 * JNotify watch per existing directory and records it in the watchers map. JNotify then calls the
 * four file* callbacks, which all go through handle. handle applies the FileWatcher's ignore
 * filter and turns each event into fileCreated, fileModified or fileDeleted calls. setFileWatcher
 * must be called before events arrive or stop runs, because both dereference fileWatcher. The
 * watch-managing methods synchronize on the instance, but the callbacks do not. main is a manual
 * test that drives the driver through FileChangePublisher and pauses on console input.
 */
package com.renrilin.os.linux.io;

import com.renrilin.event.Event;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.io.filewatcher.FileChangePublisher;
import com.renrilin.io.filewatcher.FileWatcher;
import com.renrilin.io.filewatcher.IFileWatcherDriver;
import com.renrilin.io.filewatcher.events.FileEvent;
import com.renrilin.lang.LibPathHacker;
import com.renrilin.logging.Format42;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.contentobjects.jnotify.JNotify;
import net.contentobjects.jnotify.JNotifyListener;

/**
 * Linux file watcher driver backed by JNotify.
 */
public class LinuxFileWatcherDriver implements IFileWatcherDriver, JNotifyListener
{
    private static final Logger log = Logger.getLogger(LinuxFileWatcherDriver.class.getName());
    /**
     * Keyed by the File exactly as the caller passed it, and File equality compares path strings,
     * so a relative and an absolute form of one directory are separate keys and get separate
     * watches.
     */
    private final HashMap<File,Watcher> watchers;
    // JNotify mask for create, delete, modify and rename events
    private static final int MASK = 15;
    /**
     * Null until setFileWatcher is called; handle and stop both need it.
     */
    private FileWatcher fileWatcher;

    /**
     * Pairs a watched path with the ID JNotify returned for it, so stopWatching can remove that
     * native watch; watchID is filled in after construction.
     */
    private class Watcher {
        int watchID;
        File path;
        boolean watchSubtree;
        public Watcher(File path, boolean watchSubtree) {
            this.path = path;
            this.watchSubtree = watchSubtree;
        }
        public String toString() {
            StringBuilder b = new StringBuilder();
            b.append("Watcher[");
            b.append("watchID = ").append(watchID);
            b.append(", path = ").append(path);
            b.append(", watchSubtree = ").append(watchSubtree);
            b.append("]");
            return b.toString();
        }
    }

    /**
     * Probes the native layer by adding and then removing a watch on the current directory. Any
     * Throwable, including a failure to load the native library, becomes a RuntimeException, so no
     * instance is built without a working JNI binding.
     */
    public LinuxFileWatcherDriver() {
        // Only checked when assertions are enabled; otherwise construction continues on any OS
        // until the JNI probe fails.
        assert SystemProperties.isOs( Os.Linux );
        this.watchers = new HashMap<File,Watcher>();
        try {
            // test jni for watching a file. if it fails then the file watcher can't be used.
            int watchID = JNotify.addWatch(".", 2, false, this);
            JNotify.removeWatch(watchID);
        } catch (Throwable t) {
            throw new RuntimeException("Exception constructing Linux file watcher driver - t=" + t, t.getCause());
        }
    }

    public void setFileWatcher(FileWatcher fileWatcher) {
        this.fileWatcher = fileWatcher;
    }

    public synchronized void startWatching(File[] paths, boolean watchSubDirs) throws Exception {
        // Paths are handled in order, and an exception on one stops the loop, so paths earlier in
        // the array stay watched.
        for (File path: paths) startWatching(path, watchSubDirs);
    }

    /**
     * A path that is missing or is not a directory is only logged at fine level. A path already in
     * the map is silently skipped, so a second call with a different watchSubDirs keeps the first
     * setting.
     */
    public synchronized void startWatching(File path, boolean watchSubDirs) throws Exception {
        if (!path.exists()) {
            log.fine("Path does not exist - path=" + path);
        } else if (!path.isDirectory()) {
            log.fine("Path is not a directory...not watching - path=" + path);
        } else if (!watchers.containsKey(path)) {
            try {
                Watcher w = new Watcher(path, watchSubDirs);
                w.watchID = JNotify.addWatch(path.getAbsolutePath(), MASK, watchSubDirs, this);
                // The map entry is added only after addWatch succeeds, so a failed registration
                // leaves nothing behind to stop later.
                watchers.put(path, w);
            } catch (Throwable t) {
                throw new Exception("Exception starting watching path=" + path + ", " + t, t.getCause());
            }
        }
    }

    public synchronized void stopWatching(File path) {
        // The entry is removed before the native call, so the path is forgotten, and can be
        // watched again, even if removeWatch returns false or throws. An unknown path is a no-op.
        Watcher w = watchers.remove(path);
        if (w != null) {
            try {
                boolean res = JNotify.removeWatch(w.watchID);
                if (!res) log.warning("Failed to stop watcher=" + w);
            } catch (Throwable t) {
                log.log(Level.WARNING, "Exception stopping watch for path=" + path + ", " + t, t.getCause());
            }
        }
    }

    public synchronized void stop() {
        // Iterates a copy because stopWatching removes keys from watchers, and doing that while
        // iterating keySet directly would throw ConcurrentModificationException.
        Collection<File> copy = new ArrayList<File>(watchers.keySet());
        for (File path: copy) stopWatching(path);
        // Called only after every watch has been removed.
        fileWatcher.finished();
    }

    public void fileRenamed(int wd, String rootPath, String oldName, String newName) {
        // The new name goes in handle's name slot and the old name in oldName, so the ignore check
        // and the create use the rename's target.
        handle(Action.FILE_RENAMED, rootPath, newName, oldName);
    }

    public void fileModified(int wd, String rootPath, String name) {
        handle(Action.FILE_MODIFIED, rootPath, name, null);
    }

    public void fileDeleted(int wd, String rootPath, String name) {
        handle(Action.FILE_REMOVED, rootPath, name, null);
    }

    public void fileCreated(int wd, String rootPath, String name) {
        handle(Action.FILE_ADDED, rootPath, name, null);
    }

    private void handle(int action, String rootPath, String name, String oldName) {
        // Joins the watch root and the relative name with "/", for example rootPath "/data" and
        // name "a/b.txt" give "/data/a/b.txt".
        File file = new File(rootPath + "/" +name);

        if (!fileWatcher.ignore(file)) {

            // translate to IFileWatcher actions ...
            switch (action) {
            case Action.FILE_ADDED:
                fileWatcher.fileCreated(file);
                break;
            case Action.FILE_MODIFIED:
                fileWatcher.fileModified(file);
                break;
            case Action.FILE_REMOVED:
                fileWatcher.fileDeleted(file);
                break;
            case Action.FILE_RENAMED:
                // A rename becomes a delete of the old path plus a create of the new one. An
                // ignored old path skips only the delete. An ignored new path skips only the
                // create (see below).
                File oldFile = (oldName != null) ? new File(rootPath + "/" + oldName) : null;
                if (oldFile != null && !fileWatcher.ignore(oldFile)) {
                    fileWatcher.fileDeleted(oldFile); // old file was deleted
                }
                fileWatcher.fileCreated(file); // new file was created
                break;
            }

        } else {
            // When the new name is ignored, only the delete of the old path can still be reported.
            // With main's ".*\.tmp" pattern, renaming "x.doc" to "x.tmp" yields just fileDeleted
            // for x.doc.
            if (action == Action.FILE_RENAMED && oldName != null) {
                File oldFile = new File(rootPath + "/" + oldName);
                if (!fileWatcher.ignore(oldFile)) {
                    fileWatcher.fileDeleted(oldFile); // renamed to an ignored name
                }
            }
            if (log.isLoggable(Level.FINEST)) log.finest("LinuxFileWatcher: Ignored " + file);
        }
    }

    /**
     * Actions constants.
     */
    private interface Action
    {
        int FILE_ADDED = 0;
        int FILE_MODIFIED = 1;
        int FILE_REMOVED = 2;
        int FILE_RENAMED = 3;
    }

    //-----------------------------------------------------------------
    // test instrumentation

    public static void main(String[] args) throws Exception {
        LibPathHacker.addDir("../net.contentobjects.jnotify/bin/");
        Format42.start( Level.FINER );
        Logger log = Logger.getLogger(FileChangePublisher.class.getName());
        File rootPath = new File("/home/lorbetec/temp");

        FileChangePublisher fw = new FileChangePublisher(new LinuxFileWatcherDriver());
        // Makes .tmp files ignored, which exercises handle's ignored-name branch, including the
        // delete-only outcome for renames into .tmp.
        fw.addIgnorePattern(".*\\.tmp");
        IListener listener = new Listener( new DemoListener() );
        fw.addListener( listener, Event.class );

        log.info("start watching " + rootPath);
        fw.startWatching( rootPath );
        waitForInput();

        log.info("stop watching " + rootPath);
        fw.stopWatching( rootPath );
        waitForInput();

        log.info("stop watching all");
        fw.stop();
        waitForInput();

        log.info("start watching " + rootPath);
        fw.startWatching( rootPath );
        waitForInput();

        log.info("stop watching all");
        fw.stop();
        waitForInput();
    }

    private static void waitForInput() throws IOException {
        // A new reader each call; blocks until a line or end of input arrives on stdin.
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
	    in.readLine();
    }

    public static class DemoListener {
        public void handleFileEvent( FileEvent fileEvent ) {
        	log.info("Heard fileEvent=" + fileEvent);
    	}
        public void handleEvent( Event event ) {
            log.info("Heard event=" + event);
        }
    }
}
