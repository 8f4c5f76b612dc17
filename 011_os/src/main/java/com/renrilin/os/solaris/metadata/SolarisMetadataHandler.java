package com.renrilin.os.solaris.metadata;

import com.renrilin.os.linux.metadata.LinuxMetadataHandler;
import com.renrilin.os.metadata.AMetadata;
import com.renrilin.os.posix.PosixFileCommands;

import java.io.File;

import jtux.UFile;

/**
 * Solaris keeps the same POSIX metadata as Linux; only the stored kind differs.
 */
public class SolarisMetadataHandler extends LinuxMetadataHandler
{
	@Override
	public AMetadata getMetadata(File file) throws Exception
	{
		UFile.s_stat stat = PosixFileCommands.lstat(file);
		if (stat == null)
		{
			return null;
		}
		SolarisMetadataV1 meta = new SolarisMetadataV1();
		meta.setUid(stat.st_uid);
		meta.setGid(stat.st_gid);
		meta.setMode(stat.st_mode);
		return meta;
	}
}
