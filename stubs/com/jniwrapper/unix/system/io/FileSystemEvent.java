/*
 * Stand-in for JNIWrapper (com.jniwrapper, a commercial Java/native bridge no Maven registry serves):
 * only the members this project calls. It loads no native code; creating a watcher fails with
 * FunctionExecutionException.
 */
package com.jniwrapper.unix.system.io;

/** A change in a watched folder: 0 created, 1 deleted, 2 modified, 3 renamed. */
public class FileSystemEvent
{
	private final int action;
	private final String fileName;
	private final String oldFileName;

	public FileSystemEvent(int action, String fileName, String oldFileName)
	{
		this.action = action;
		this.fileName = fileName;
		this.oldFileName = oldFileName;
	}

	public int getAction()
	{
		return action;
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getOldFileName()
	{
		return oldFileName;
	}
}
