package com.renrilin.io.filewatcher.drivers;

import com.renrilin.io.filewatcher.FileWatcher;
import com.renrilin.io.filewatcher.IFileWatcherDriver;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <b>An implementation of a IFileWatcherDriver. This is a cache based file watcher. 
 * It maintains a cache of information about all the files watch and checks for changes
 * at a specified interval.</b>
 */
public class CacheFileWatcherDriver implements IFileWatcherDriver, Runnable
{
    private static final Logger log = Logger.getLogger(CacheFileWatcherDriver.class.getName());
    private static final long CHECK_INTERVAL = 2000;
    private static final int MIN_CHANGE_COUNTS_BEFORE_FINISH = 5;
    
    private FileWatcher fileWatcher;
    /**
     * The thread is started by the first successful startWatching. A Thread can be started only
     * once.
     */
    private final transient Thread watcherThread;
    private boolean stop = false;
    private HashMap<File, CacheEntry> fileCache = new HashMap<File, CacheEntry>();
    
    public CacheFileWatcherDriver() {
        watcherThread = new Thread(this);
        watcherThread.setDaemon(true);
        watcherThread.setName("FileWatcher");
        watcherThread.setPriority(Thread.MIN_PRIORITY);
    }
    
    /**
     * Used to restart the CacheFileWatcherDriver with a previouly saved fileCache.
     * @param fileCache - fileCache from a previous driver
     */
    public CacheFileWatcherDriver(HashMap<File, CacheEntry> fileCache) {
    	this();
    	
    	if( null != fileCache )
    		this.fileCache = fileCache;
    }
    
    public void setFileCache(HashMap<File, CacheEntry> fileCache) {
        this.fileCache = fileCache;
    }
    
    /**
     * @return the current file cache.
     */
    public HashMap<File, CacheEntry> getFileCache() {
        return fileCache;
    }
    
    public void setFileWatcher( FileWatcher fileWatcher ) {
        this.fileWatcher = fileWatcher;
    }
    
    public synchronized void startWatching(final File[] paths, final boolean watchSubDirs) throws Exception {
        for (File path : paths) {
            startWatching(path, watchSubDirs);
        }
    }

    /**
     * A missing path is only logged, never cached. A path that is already cached keeps its
     * original watchSubDirs.
     */
    public synchronized void startWatching(final File path, final boolean watchSubDirs) {
        if (path.exists()) {
            if (!fileCache.containsKey(path)) {
                // A root has no parentFolder. Its modified stays 0, so the first check treats it
                // as changed: a file reports fileModified, and a directory reports each child as
                // created.
                final CacheEntry entry = new CacheEntry(null, path, watchSubDirs);
                fileCache.put(path, entry);
            }
            if (!watcherThread.isAlive()) {
                watcherThread.start();
            }
        } else {
            log.fine("Path does not exist - path=" + path);
        }
    }
    
    /**
     * This recursively removes a subdirectory-watching directory's children. The parent's fileList
     * still lists f, so a later change in the parent does not add it back.
     */
    public synchronized void stopWatching(final File f) {
        final CacheEntry entry = fileCache.remove(f);
        /*
         * now clean up any entries from the cache of files that were under this path/dir
         * e.g. c:\f\folder\*
         * note this means that we must be careful about what paths we stop tracking when dealing
         * with things such as restarting nested sub-folder tracking!!
         */
        if (entry != null && entry.isDirectory && entry.watchSubDirs) {
            final HashSet<File> fileList = new HashSet<File>(entry.fileList);
            for (final File file : fileList) {
                stopWatching(file);
            }
        }
    }
    
    /**
     * fileWatcher must be set before this is called. notify wakes the loop out of wait so it exits
     * without waiting a full interval.
     */
    public synchronized void stop() {
        stop = true;
        fileWatcher.finished();
        notify();
    }
    
    /**
     * The values are copied under the lock because processChange adds and removes cache entries
     * while the loop runs. Entries removed during a pass are still visited from the array.
     */
    private boolean check() {
        CacheEntry[] entries;
        synchronized (this) {
            entries = fileCache.values().toArray(new CacheEntry[0]);
        }
        
        boolean fileChanged = false;
        //double-check lastModified for all files in our cache
        for (CacheEntry entry : entries) {
            // File.lastModified returns 0 for a missing file. A deleted file therefore differs
            // once and is then removed by processChange.
            if (entry.file.lastModified() != entry.modified) {
                entry.modified = entry.file.lastModified();
                if (processChange(entry)) {
                    fileChanged = true;
                }
            }
        }
        return fileChanged;
    }
    
    /**
     * Returns true if any event was sent. For a directory, only newly appearing children are
     * detected here; children that disappear are found through their own entries. A directory
     * without watchSubDirs sends nothing.
     */
    private boolean processChange(final CacheEntry entry) {
        boolean fileChanged = false;
        
        if (entry.file.exists()) {
            log.finer("Change noticed=" + entry);

            if (entry.isDirectory) {
                if (entry.watchSubDirs) {
                    final File[] files = entry.file.listFiles();
                    final HashSet<File> fileList = new HashSet<File>(entry.fileList);

                    for (int i = 0; files != null && i < files.length; i++) {
                        if (!fileList.contains(files[i])) {
                        	// Ignored files are not cached, so they are tested again on every
                        	// change to their directory.
                        	if( !fileWatcher.ignore( files[i] ) ) {
	                            final CacheEntry ce = new CacheEntry(entry.file, files[i], entry.watchSubDirs);
	                            // Recording the time now keeps the next check from also reporting
	                            // a new file as modified.
	                            ce.modified = files[i].lastModified();
	                            synchronized (this) {
	                                entry.fileList.add(files[i]);
	                                fileCache.put(files[i], ce);
	                            }
	    
	                            log.finer("File added: " + files[i]);
	                            fileWatcher.fileCreated(files[i]);
	                            
	                            if (ce.isDirectory) {
	                                // The recursion reports the contents of a new subdirectory at
	                                // once.
	                                processChange(ce);
	                            }
	                            fileChanged = true;
                        	}
                        }
                    }
                }
            } else {
            	if( !fileWatcher.ignore( entry.file ) ) {
            		fileWatcher.fileModified(entry.file);
            		fileChanged = true;
            	}
            }
        } else {
            log.finer("File removed: " + entry.file);
            synchronized (this) {
                fileCache.remove(entry.file);
                
                //Remove the file from its parent directory file list
                if( null != entry.parentFolder) {
                	CacheEntry ce = fileCache.get(entry.parentFolder);
                	if( null != ce )
                		ce.fileList.remove(entry.file);
                }
            }
            
            // Children of a deleted directory stay cached, and each is reported when check reaches
            // it.
            fileWatcher.fileDeleted(entry.file);
            fileChanged = true;
        }
        
        if (fileChanged) {
            log.finer("Cache size=" + fileCache.size());
        }
        return fileChanged;
    }
    
    public void run() {
        log.fine("Monitoring thread started");

        boolean hasChanged = true;
        int noChangeCount = 0;
        try {
            while (!stop) {
                final boolean fileChanged = check();
                if (fileChanged) {
                    hasChanged = true;
                    noChangeCount = 0;
                } else {
                    noChangeCount++;
                }
                //Threshold is met, waiting for a while before finishing so we
                // do not finish too
                //quick in case we have something else in the works.
                if (hasChanged && noChangeCount > MIN_CHANGE_COUNTS_BEFORE_FINISH) {
                    fileWatcher.finished();
                    hasChanged = false;
                }
                synchronized (this) {
                    // wait releases the monitor, so startWatching and stopWatching can run between
                    // checks.
                    wait(CHECK_INTERVAL);
                }
            }

            log.finest("Monitoring thread stopped");
            
        } catch (final Exception e) {
            log.log(Level.SEVERE, "error during run", e);
        }
    }
}
