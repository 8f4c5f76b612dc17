package com.renrilin.os.win.vss;

import java.io.File;

/**
 * A file under its original path whose contents are read from its shadow copy.
 */
public class VolumeShadowFile extends File
{
	private static final long serialVersionUID = -2749360117003573413L;

	private final File vssFile;

	public VolumeShadowFile(String originalPath, File vssFile)
	{
		super(originalPath);
		this.vssFile = vssFile;
	}

	/**
	 * @return the file inside the shadow copy
	 */
	public File getVssFile()
	{
		return vssFile;
	}
}
