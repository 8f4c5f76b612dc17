package com.renrilin.os.metadata;

import java.io.File;

/**
 * A file that holds data belonging to another file, its actual file: a Mac resource fork or a
 * Windows named stream. The path of this File is the platform path of that data.
 */
public abstract class ResourceFile extends File
{

	private static final long serialVersionUID = -3517392520307458806L;

	private final File actualFile;

	protected ResourceFile(String path, File actualFile)
	{
		super(path);
		this.actualFile = actualFile;
	}

	/**
	 * @return the file this data belongs to
	 */
	public File getActualFile()
	{
		return actualFile;
	}

	/**
	 * @return a plain file beside the actual file that can hold this data on a system that has no
	 *         native place for it
	 */
	public abstract File getSafeOutputFile();
}
