package com.renrilin.os.file;

import com.renrilin.io.path.Path;

import java.io.File;
import java.nio.file.Files;

/**
 * A path of the service's machine as it is shown to a (possibly remote) client: besides the path it
 * carries whether the file exists there and whether it is an alias (a symbolic link), which the
 * client shows as a leaf.
 */
public class RemotePath extends Path
{

	private static final long serialVersionUID = 2879377146435614612L;

	private boolean exists;
	private boolean alias;

	public RemotePath(String safePath, boolean directory)
	{
		super(safePath, directory);
	}

	public RemotePath(File file)
	{
		super(file);
		this.alias = isSymbolicLink(file);
	}

	private static boolean isSymbolicLink(File file)
	{
		try
		{
			return Files.isSymbolicLink(file.toPath());
		}
		catch (RuntimeException e)
		{
			// a name the platform can't form into a path is no link
			return false;
		}
	}

	public boolean exists()
	{
		return exists;
	}

	public void setExists(boolean exists)
	{
		this.exists = exists;
	}

	public boolean isAlias()
	{
		return alias;
	}

	public void setAlias(boolean alias)
	{
		this.alias = alias;
	}

	public String toString()
	{
		return "RemotePath[" + getComparePath() + ", exists=" + exists + ", alias=" + alias + "]";
	}
}
