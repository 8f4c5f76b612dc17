/*
 * Reports total, free and used bytes for the volume that holds a given file. On Windows the
 * factory and the static getters read the native FileSystem calls directly; on every other
 * platform they go through getMacLinuxDiskSpace, which turns statvfs block counts into bytes. Each
 * figure starts at -1 to mean unknown, and getCapacityRatio and toString treat -1 as absent.
 */
package com.renrilin.os;

import com.renrilin.lang.LibPathHacker;
import com.renrilin.os.posix.PosixFileCommands;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.jniwrapper.win32.io.FileSystem;

import java.io.File;
import java.text.DecimalFormat;

import jtux.UFile;

public class DiskSpace
{

	private final File file;
	/**
	 * -1 means not filled in: the Windows branch never sets usedSpace, and all three stay -1 when
	 * statvfs returns null.
	 */
	private long totalSpace = -1;
	private long freeSpace = -1;
	private long usedSpace = -1;

	private DiskSpace(File file)
	{
		this.file = file;
	}

	public long getFreeSpace()
	{
		return freeSpace;
	}

	public long getTotalSpace()
	{
		return totalSpace;
	}

	public long getUsedSpace()
	{
		return usedSpace;
	}

	public double getCapacityRatio()
	{
		// Computes used over total: with total 1000 and free 250, MathUtils.getRatio gets 750 and
		// 1000; if either figure is unknown the result is -1.
		if (totalSpace > -1 && freeSpace > -1)
			return MathUtils.getRatio(totalSpace - freeSpace, totalSpace);
		return -1;
	}

	public static DiskSpace getDiskSpace(File file)
	{
		if (SystemProperties.isOs(Os.Windows))
		{
			final DiskSpace ds = new DiskSpace(file);
			ds.freeSpace = FileSystem.getDiskFreeSpace(file);
			ds.totalSpace = FileSystem.getDiskTotalSize(file);
			return ds;
		}
		else
		{
			return getMacLinuxDiskSpace(file);
		}
	}

	/**
	 * On Windows this avoids building an object, while elsewhere a full statvfs runs and only the
	 * free figure is kept.
	 */
	public static long getFreeSpace(File file)
	{
		if (SystemProperties.isOs(Os.Windows))
		{
			return FileSystem.getDiskFreeSpace(file);
		}
		else
		{
			return getMacLinuxDiskSpace(file).freeSpace;
		}
	}

	public static long getTotalSpace(File file)
	{
		if (SystemProperties.isOs(Os.Windows))
		{
			return FileSystem.getDiskTotalSize(file);
		}
		else
		{
			return getMacLinuxDiskSpace(file).totalSpace;
		}
	}

	private static DiskSpace getMacLinuxDiskSpace(File file)
	{
		final DiskSpace ds = new DiskSpace(file);
		final UFile.s_statvfs statfs = PosixFileCommands.statvfs(file);
		if (statfs != null)
		{
			// Block counts from statvfs are in units of f_frsize. Free uses f_bavail while used
			// uses f_blocks minus f_bfree, so free plus used can fall short of total: frsize 4096,
			// blocks 1000, bfree 300, bavail 250 gives total 4,096,000, free 1,024,000, used
			// 2,867,200.
			final long fBlock = statfs.f_frsize;
			final long totalBlocks = statfs.f_blocks;
			final long availBlocks = statfs.f_bavail;
			ds.totalSpace = fBlock * totalBlocks;
			ds.freeSpace = fBlock * availBlocks;
			ds.usedSpace = (statfs.f_blocks - statfs.f_bfree) * fBlock;
		}
		return ds;
	}

	public static void main(String[] args)
	{
		try
		{
			// The relative jtux bin directory is added through LibPathHacker before the three
			// mount paths are probed.
			LibPathHacker.addDir("../jtux/bin/");
			test("/Volumes");
			test("/Volumes/NO NAME");
			test("/Volumes/BLAH");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private static void test(String path)
	{
		final File test = new File(path);
		System.out.println("====== " + test);
		final long freeSpace = getFreeSpace(test);
		System.out.println("freeSpace=" + freeSpace);
		final DiskSpace ds = getDiskSpace(test);
		System.out.println("diskSpace=" + ds);

	}

	public String toString()
	{
		final StringBuffer buffer = new StringBuffer();
		buffer.append("DiskSpace[");
		buffer.append("file = ").append(file);
		buffer.append(", totalSpace = ").append(totalSpace);
		buffer.append(", freeSpace = ").append(freeSpace);
		buffer.append(", usedSpace = ").append(usedSpace);
		final double capacity = getCapacityRatio();
		// The percentage appears only when both total and free are known.
		if (capacity > -1)
			buffer.append(", capacity = ").append(new DecimalFormat("0.00%").format(capacity));
		buffer.append("]");
		return buffer.toString();
	}

}
