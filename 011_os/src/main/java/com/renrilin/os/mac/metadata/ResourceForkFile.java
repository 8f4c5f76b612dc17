package com.renrilin.os.mac.metadata;

import com.renrilin.os.metadata.ResourceFile;

import java.io.File;

/**
 * The resource fork of a Mac file, reached through the path "file/..namedfork/rsrc". Off the Mac
 * it is restored to "file.rsrc" beside the file.
 */
public class ResourceForkFile extends ResourceFile
{
	private static final long serialVersionUID = 6410296937104525466L;

	private static final String FORK_PATH = "/..namedfork/rsrc";
	private static final String SAFE_SUFFIX = ".rsrc";

	public ResourceForkFile(File actualFile)
	{
		super(actualFile.getPath() + FORK_PATH, actualFile);
	}

	public static ResourceForkFile getInstance(File actualFile)
	{
		return new ResourceForkFile(actualFile);
	}

	public File getSafeOutputFile()
	{
		return new File(getActualFile().getPath() + SAFE_SUFFIX);
	}

	/**
	 * @return the file whose resource fork was restored to the given safe output file, or null
	 *         when it is no such file
	 */
	public static File getActualFileFromSafeOutputFile(File safeOutputFile)
	{
		String path = safeOutputFile.getPath();
		if (!path.endsWith(SAFE_SUFFIX) || path.length() == SAFE_SUFFIX.length())
			return null;
		return new File(path.substring(0, path.length() - SAFE_SUFFIX.length()));
	}
}
