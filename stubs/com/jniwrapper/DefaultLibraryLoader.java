/*
 * Stand-in for JNIWrapper (com.jniwrapper, a commercial Java/native bridge no Maven registry serves):
 * only the members this project calls. It loads no native code; a native call fails with
 * FunctionExecutionException.
 */
package com.jniwrapper;

import java.util.ArrayList;
import java.util.List;

/** Keeps the folders native libraries are looked up in. */
public class DefaultLibraryLoader
{
	private static final DefaultLibraryLoader instance = new DefaultLibraryLoader();

	private final List<String> paths = new ArrayList<String>();

	public static DefaultLibraryLoader getInstance()
	{
		return instance;
	}

	public synchronized void addPath(String path)
	{
		paths.add(path);
	}

	public synchronized List<String> getPaths()
	{
		return new ArrayList<String>(paths);
	}
}
