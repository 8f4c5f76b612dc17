package com.renrilin.os.solaris.metadata;

import com.renrilin.os.linux.metadata.LinuxMetadataV1;
import com.renrilin.utils.Os;

/**
 * POSIX ownership and permission bits of a file read on Solaris; applied like Linux metadata.
 */
public class SolarisMetadataV1 extends LinuxMetadataV1
{
	private static final long serialVersionUID = -1874012284093522675L;

	public SolarisMetadataV1()
	{
	}

	@Override
	public short getMetadataId()
	{
		return 29874;
	}

	@Override
	public Os getOsCode()
	{
		return Os.Solaris;
	}
}
