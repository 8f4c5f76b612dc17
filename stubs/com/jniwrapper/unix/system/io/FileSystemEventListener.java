/*
 * Stand-in for JNIWrapper (com.jniwrapper, a commercial Java/native bridge no Maven registry serves):
 * only the members this project calls. It loads no native code; creating a watcher fails with
 * FunctionExecutionException.
 */
package com.jniwrapper.unix.system.io;

/** Receives the changes of a watched folder. */
public interface FileSystemEventListener
{
	public void handle(FileSystemEvent event);
}
