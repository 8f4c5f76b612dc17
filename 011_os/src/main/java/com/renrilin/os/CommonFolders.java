package com.renrilin.os;

import com.renrilin.io.FileUtility;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.jniwrapper.win32.shell.ShellFolder;

/**
 * Static helpers that build per-platform folder paths. Each result passes through
 * FileUtility.fixSeparators before it is returned.
 */
public abstract class CommonFolders
{

	/**
	 * User's home dir:
	 *
	 * Mac: "/Users/<user>"
	 * Windows: "C:\Documents and Settings\<user>\"
	 * Linux: "/home/<user>/"
	 */
	public static String getUserHome()
	{
		String path = SystemProperties.getUserHome();
		path = FileUtility.fixSeparators(path);
		return path;
	}

	/**
	 * User's application library dir:
	 *
	 * Mac: /Users/<user>/Library/Application Support/appName
	 * Win: C:/Documents and Settings/<user>/Application Data/appName
	 * Linux: /home/<user>/.appName
	 */
	public static String getUserLibrary(final String appName)
	{
		String path;
		// Only the Linux/other branch lowercases appName and adds a leading dot. For example,
		// "MyApp" becomes "<home>/.myapp", while Windows and Mac keep "MyApp".
		if (SystemProperties.isOs(Os.Windows))
		{
			// C:/Documents and Settings/<user>/Application Data
			final String roaming = ShellFolder.APPDATA.getAbsolutePath();
			path = roaming + "/" + appName;
		}
		else if (SystemProperties.isOs(Os.Macintosh))
		{
			// /Users/<user>/Library/Application Support/appName/
			path = SystemProperties.getUserHome() + "/Library/Application Support/" + appName;
		}
		else
		{ // Linux or other
			// /home/<user>/.appName/
			path = SystemProperties.getUserHome() + "/." + appName.toLowerCase();
		}
		path = FileUtility.fixSeparators(path);
		return path;
	}

	public static String getCommonData(String appName)
	{
		// a folder set in the system properties takes precedence over the platform default
		String path = SystemProperties.getOptional("c42.app.commonDataFolder");
		// An unset or valueless property falls back to the platform default.
		if (!LangUtils.hasValue(path))
		{
			if (SystemProperties.isOs(Os.Windows))
			{
				// C:/Documents and Settings/All Users/Application Data
				final String commonData = ShellFolder.COMMON_APPDATA.getAbsolutePath();
				path = commonData + "/" + appName;
			}
			else if (SystemProperties.isOs(Os.Macintosh))
			{
				// /Library/Application Support/appName/
				path = "/Library/Application Support/" + appName;
			}
			else
			// Linux
			{
				// This fallback ignores appName, so every app gets the same fixed folder.
				path = "/repository";
			}
		}
		// A path taken from the property is also normalized here.
		path = FileUtility.fixSeparators(path);
		return path;
	}
}
