package com.renrilin.os.linux.metadata;

import com.renrilin.os.metadata.AMetadata;
import com.renrilin.utils.Os;

/**
 * POSIX ownership and permission bits of a file as read by lstat.
 */
public class LinuxMetadataV1 extends AMetadata
{
	private static final long serialVersionUID = 4616870011425312650L;

	private long uid;
	private long gid;
	private int mode;

	public LinuxMetadataV1()
	{
	}

	@Override
	public short getMetadataId()
	{
		return 29873;
	}

	@Override
	public Os getOsCode()
	{
		return Os.Linux;
	}

	public long getUid()
	{
		return uid;
	}

	public void setUid(long uid)
	{
		this.uid = uid;
	}

	public long getGid()
	{
		return gid;
	}

	public void setGid(long gid)
	{
		this.gid = gid;
	}

	/**
	 * @return st_mode: file type and permission bits
	 */
	public int getMode()
	{
		return mode;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[uid = " + uid + ", gid = " + gid + ", mode = " + Integer.toOctalString(mode)
				+ "]";
	}
}
