package com.renrilin.os.win.usersession;

import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

/**
 * The interactive Windows user session the process runs in.
 */
public final class WindowsUserSession
{
	private WindowsUserSession()
	{
	}

	/**
	 * @return true on Windows when the process runs in a user's logon session (console or remote
	 *         desktop) rather than as a service in session 0, which has no SESSIONNAME
	 */
	public static boolean isEnv()
	{
		return SystemProperties.isOs(Os.Windows) && System.getenv("SESSIONNAME") != null;
	}
}
