package com.renrilin.os.posix;

import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import jtux.UProcess;

/**
 * POSIX process calls (Linux, Mac, Solaris) for the running process.
 */
public class PosixProcessCommands
{
	private PosixProcessCommands()
	{
	}

	public static long getuid()
	{
		return LibC.INSTANCE.getuid() & 0xFFFFFFFFL;
	}

	public static long getgid()
	{
		return LibC.INSTANCE.getgid() & 0xFFFFFFFFL;
	}

	public static long getpid()
	{
		return ProcessHandle.current().pid();
	}

	/**
	 * @return the current and maximum number of files the process may have open; -1 each when they
	 *         can't be read
	 */
	public static UProcess.s_rlimit getOpenFilesLimit()
	{
		// RLIMIT_NOFILE differs by system
		final int resource;
		if (SystemProperties.isOs(Os.Linux))
			resource = 7;
		else if (SystemProperties.isOs(Os.Solaris))
			resource = 5;
		else
			resource = 8;
		final UProcess.s_rlimit limit = new UProcess.s_rlimit();
		final LibC.RLimit rlim = new LibC.RLimit();
		if (LibC.INSTANCE.getrlimit(resource, rlim) == 0)
		{
			limit.rlim_cur = rlim.rlim_cur;
			limit.rlim_max = rlim.rlim_max;
		}
		else
		{
			limit.rlim_cur = -1;
			limit.rlim_max = -1;
		}
		return limit;
	}
}
