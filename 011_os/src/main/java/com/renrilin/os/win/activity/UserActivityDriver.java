package com.renrilin.os.win.activity;

import com.renrilin.activity.IUserActivityDriver;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Structure;

/**
 * Windows user activity: the time of the last input of the session (GetLastInputInfo).
 */
public class UserActivityDriver implements IUserActivityDriver
{
	interface User32 extends Library
	{
		boolean GetLastInputInfo(LastInputInfo info);
	}

	interface Kernel32 extends Library
	{
		int GetTickCount();
	}

	/** LASTINPUTINFO */
	@Structure.FieldOrder({ "cbSize", "dwTime" })
	public static class LastInputInfo extends Structure
	{
		public int cbSize = 8;
		public int dwTime;
	}

	private final User32 user32;
	private final Kernel32 kernel32;

	public UserActivityDriver()
	{
		user32 = Native.load("user32", User32.class);
		kernel32 = Native.load("kernel32", Kernel32.class);
	}

	/**
	 * Both tick counts are 32 bit millis since boot that wrap after 49.7 days; their difference is
	 * taken unsigned so a wrap in between doesn't matter.
	 */
	public long getLastActivityTimeInMs()
	{
		LastInputInfo info = new LastInputInfo();
		if (!user32.GetLastInputInfo(info))
		{
			// nothing known: count the user as active now
			return System.currentTimeMillis();
		}
		long idleMs = (kernel32.GetTickCount() - info.dwTime) & 0xFFFFFFFFL;
		return System.currentTimeMillis() - idleMs;
	}
}
