/*
 * Turns JNotify directory events into calls on a FileWatcher. startWatching registers one JNotify
 * watch per existing directory and keeps its id by path. JNotify then calls the four file*
 * methods, and each passes the file on unless the FileWatcher says to ignore it. setFileWatcher
 * has to be called before any watch starts, because the callbacks and stop use fileWatcher
 * directly. The watch bookkeeping methods are synchronized on the driver; the callbacks are not,
 * and they only read fileWatcher.
 */
package com.renrilin.os.win.io;

import com.renrilin.io.filewatcher.FileWatcher;
import com.renrilin.io.filewatcher.IFileWatcherDriver;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.contentobjects.jnotify.JNotify;
import net.contentobjects.jnotify.JNotifyListener;

/**
 * Windows file watcher driver (ReadDirectoryChangesW) backed by JNotify.
 */
public class Win32FileWatcherDriver implements IFileWatcherDriver, JNotifyListener
{
	private static final Logger log = Logger.getLogger(Win32FileWatcherDriver.class.getName());

	/**
	 * Each watch reports creates, deletes, modifications and renames.
	 */
	private static final int MASK = JNotify.FILE_CREATED | JNotify.FILE_DELETED | JNotify.FILE_MODIFIED
			| JNotify.FILE_RENAMED;

	/** Watched path to JNotify watch id. */
	private final HashMap<File, Integer> watchers = new HashMap<File, Integer>();
	private FileWatcher fileWatcher;

	public Win32FileWatcherDriver()
	{
		// Adds and at once removes a throwaway watch on the working directory. If JNotify can't
		// watch, construction fails with a RuntimeException instead of the first real watch
		// failing.
		assert SystemProperties.isOs(Os.Windows);
		try
		{
			// a watch must be possible, else the driver can't be used
			int watchID = JNotify.addWatch(".", JNotify.FILE_CREATED, false, this);
			JNotify.removeWatch(watchID);
		}
		catch (Throwable t)
		{
			throw new RuntimeException("Exception constructing Win32 file watcher driver - t=" + t, t);
		}
	}

	public void setFileWatcher(FileWatcher fileWatcher)
	{
		this.fileWatcher = fileWatcher;
	}

	public synchronized void startWatching(File[] paths, boolean watchSubDirs) throws Exception
	{
		// Paths are handled in order. An exception on one path stops the rest, and the paths
		// before it stay watched.
		for (File path : paths)
			startWatching(path, watchSubDirs);
	}

	public synchronized void startWatching(File path, boolean watchSubDirs) throws Exception
	{
		// Missing paths and plain files are only logged. A path that is already watched is left as
		// it is, so a second call with another watchSubDirs value changes nothing.
		if (!path.exists())
		{
			log.fine("Path does not exist - path=" + path);
		}
		else if (!path.isDirectory())
		{
			log.fine("Path is not a directory...not watching - path=" + path);
		}
		else if (!watchers.containsKey(path))
		{
			try
			{
				// JNotify gets the absolute path, but the map key is the File as passed, so
				// stopWatching needs an equal File to find the watch.
				int watchID = JNotify.addWatch(path.getAbsolutePath(), MASK, watchSubDirs, this);
				watchers.put(path, watchID);
			}
			catch (Throwable t)
			{
				throw new Exception("Exception starting watching path=" + path + ", " + t, t);
			}
		}
	}

	public synchronized void stopWatching(File path)
	{
		// The path is removed from the map before the native removal, so it is forgotten even when
		// JNotify fails to remove the watch.
		Integer watchID = watchers.remove(path);
		if (watchID != null)
		{
			try
			{
				if (!JNotify.removeWatch(watchID))
					log.warning("Failed to stop watching path=" + path);
			}
			catch (Throwable t)
			{
				log.log(Level.WARNING, "Exception stopping watch for path=" + path + ", " + t, t);
			}
		}
	}

	public synchronized void stop()
	{
		// Works on a copy of the keys because stopWatching removes entries from the map during the
		// loop. fileWatcher.finished() is called only after every watch has been removed.
		Collection<File> copy = new ArrayList<File>(watchers.keySet());
		for (File path : copy)
			stopWatching(path);
		fileWatcher.finished();
	}

	public void fileCreated(int wd, String rootPath, String name)
	{
		// The file is built from the watched root and the name JNotify reports for it.
		File file = new File(rootPath, name);
		if (!ignored(file))
			fileWatcher.fileCreated(file);
	}

	public void fileDeleted(int wd, String rootPath, String name)
	{
		File file = new File(rootPath, name);
		if (!ignored(file))
			fileWatcher.fileDeleted(file);
	}

	public void fileModified(int wd, String rootPath, String name)
	{
		File file = new File(rootPath, name);
		if (!ignored(file))
			fileWatcher.fileModified(file);
	}

	/**
	 * A rename is a delete of the old name and a create of the new one.
	 */
	public void fileRenamed(int wd, String rootPath, String oldName, String newName)
	{
		// Each side of the rename is filtered on its own. Renaming an ignored name to a watched
		// one therefore shows up only as a create.
		File file = new File(rootPath, newName);
		File oldFile = new File(rootPath, oldName);
		if (!ignored(oldFile))
			fileWatcher.fileDeleted(oldFile);
		if (!ignored(file))
			fileWatcher.fileCreated(file);
	}

	private boolean ignored(File file)
	{
		// Whether to ignore a file is decided by the FileWatcher; this driver only logs it, and
		// only at FINEST.
		boolean ignore = fileWatcher.ignore(file);
		if (ignore && log.isLoggable(Level.FINEST))
			log.finest("Win32FileWatcher: Ignored " + file);
		return ignore;
	}
}
