/*
 * Stand-in for JNIWrapper (com.jniwrapper, a commercial Java/native bridge no Maven registry serves):
 * only the members this project calls. It loads no native code; creating a watcher fails with
 * FunctionExecutionException.
 */
package com.jniwrapper.unix.system.io;

import com.jniwrapper.FunctionExecutionException;

import java.util.ArrayList;
import java.util.List;

/** Watches a folder (kqueue) and reports its changes to listeners. */
public class FileSystemWatcher
{
	/** Which changes are reported. */
	public static class WatcherOptions
	{
		private boolean notifyDelete;
		private boolean notifyRename;
		private boolean notifyWrite;
		private boolean notifyAttributes;

		public void setNotifyDelete(boolean notifyDelete)
		{
			this.notifyDelete = notifyDelete;
		}

		public void setNotifyRename(boolean notifyRename)
		{
			this.notifyRename = notifyRename;
		}

		public void setNotifyWrite(boolean notifyWrite)
		{
			this.notifyWrite = notifyWrite;
		}

		public void setNotifyAttributes(boolean notifyAttributes)
		{
			this.notifyAttributes = notifyAttributes;
		}
	}

	private final WatcherOptions options = new WatcherOptions();
	private final List<FileSystemEventListener> listeners = new ArrayList<FileSystemEventListener>();

	public FileSystemWatcher(String path, boolean watchSubtree)
	{
		throw new FunctionExecutionException("kqueue watching of " + path + " is not available");
	}

	public void addFileSystemListener(FileSystemEventListener listener)
	{
		listeners.add(listener);
	}

	public WatcherOptions getOptions()
	{
		return options;
	}

	public void start()
	{
	}

	public void stop()
	{
	}
}
