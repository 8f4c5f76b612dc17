package com.renrilin.os;

import com.renrilin.io.FileUtility;

/**
 * The client's per-platform folders, as an injectable object over CommonFolders.
 */
public class ClientCommonFolders
{
	/**
	 * @see CommonFolders#getUserLibrary(String)
	 */
	public String getLibrary(String appName)
	{
		return CommonFolders.getUserLibrary(appName);
	}

	/**
	 * @see CommonFolders#getCommonData(String)
	 */
	public String getCommonData(String appName)
	{
		return CommonFolders.getCommonData(appName);
	}

	/**
	 * The cache folder inside the common data folder.
	 */
	public String getCacheFolder(String appName)
	{
		return FileUtility.fixSeparators(getCommonData(appName) + "/cache");
	}

	/**
	 * The folder of the version 3 backup metadata inside the common data folder.
	 */
	public String getV3MetadataFolder(String appName)
	{
		return FileUtility.fixSeparators(getCommonData(appName) + "/metadata");
	}
}
