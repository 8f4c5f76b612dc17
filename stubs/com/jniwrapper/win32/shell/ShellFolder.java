/*
 * Stand-in for JNIWrapper (com.jniwrapper, a commercial Java/native bridge no Maven registry serves):
 * only the members this project calls. It loads no native code; a Windows call fails with
 * FunctionExecutionException (COM calls with ComException).
 */
package com.jniwrapper.win32.shell;

import com.jniwrapper.FunctionExecutionException;

/** A Windows special folder (SHGetFolderPath). */
public class ShellFolder
{
	public static final ShellFolder APPDATA = new ShellFolder(0x1a);
	public static final ShellFolder COMMON_APPDATA = new ShellFolder(0x23);

	private final int csidl;

	private ShellFolder(int csidl)
	{
		this.csidl = csidl;
	}

	public String getAbsolutePath()
	{
		throw new FunctionExecutionException("SHGetFolderPath(" + csidl + ") is not available");
	}
}
