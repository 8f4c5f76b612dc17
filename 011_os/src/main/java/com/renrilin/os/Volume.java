/*
 * Holds a volume's display name and root directory. Ordering, equality and hashing use only the
 * root directory, so two volumes with different names but the same root are equal.
 */
package com.renrilin.os;

import java.io.File;

/**
 * A mounted volume: its display name and its root directory. Volumes sort by root directory.
 */
public class Volume implements Comparable<Volume>
{

	private final String name;
	private final File rootDir;

	public Volume(String name, File rootDir)
	{
		this.name = name;
		this.rootDir = rootDir;
	}

	public String getName()
	{
		return name;
	}

	public File getRootDir()
	{
		return rootDir;
	}

	public int compareTo(Volume other)
	{
		// The order is that of File.compareTo, whose case sensitivity depends on the platform.
		return rootDir.compareTo(other.rootDir);
	}

	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (!(obj instanceof Volume))
			return false;
		return rootDir.equals(((Volume) obj).rootDir);
	}

	public int hashCode()
	{
		return rootDir.hashCode();
	}

	public String toString()
	{
		return "Volume[name = " + name + ", rootDir = " + rootDir + "]";
	}
}
