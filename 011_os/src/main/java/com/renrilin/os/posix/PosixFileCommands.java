package com.renrilin.os.posix;

import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.sun.jna.Native;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import jtux.UFile;

/**
 * POSIX file calls (Linux, Mac, Solaris). Failures are logged and reported by the return value.
 */
public class PosixFileCommands
{
	private static final Logger log = Logger.getLogger(PosixFileCommands.class.getName());

	private PosixFileCommands()
	{
	}

	/**
	 * Sets the permission bits (incl. setuid, setgid and sticky) of the file, following links.
	 * 
	 * @return true when set
	 */
	public static boolean chmod(File file, int mode)
	{
		if (LibC.INSTANCE.chmod(file.getAbsolutePath(), mode) != 0)
		{
			log.fine("chmod " + Integer.toOctalString(mode) + " failed for " + file + ", errno=" + Native.getLastError());
			return false;
		}
		return true;
	}

	/**
	 * Changes owner and group of the file; a symbolic link itself is changed, not its target.
	 * 
	 * @return true when changed
	 */
	public static boolean lchown(File file, long uid, long gid)
	{
		if (LibC.INSTANCE.lchown(file.getAbsolutePath(), (int) uid, (int) gid) != 0)
		{
			log.fine("lchown " + uid + "/" + gid + " failed for " + file + ", errno=" + Native.getLastError());
			return false;
		}
		return true;
	}

	/**
	 * @return the stat of the file itself (a link is not followed), or null when it can't be read
	 */
	public static UFile.s_stat lstat(File file)
	{
		try
		{
			Map<String, Object> attrs = Files.readAttributes(file.toPath(), "unix:mode,uid,gid,size",
					LinkOption.NOFOLLOW_LINKS);
			UFile.s_stat stat = new UFile.s_stat();
			stat.st_mode = ((Number) attrs.get("mode")).intValue();
			stat.st_uid = ((Number) attrs.get("uid")).longValue();
			stat.st_gid = ((Number) attrs.get("gid")).longValue();
			stat.st_size = ((Number) attrs.get("size")).longValue();
			return stat;
		}
		catch (IOException | RuntimeException e)
		{
			log.fine("lstat failed for " + file + ", " + e);
			return null;
		}
	}

	/**
	 * @return the contents of the symbolic link, or null when the file is no link or can't be read
	 */
	public static String readlink(File file)
	{
		try
		{
			Path path = file.toPath();
			if (!Files.isSymbolicLink(path))
				return null;
			return Files.readSymbolicLink(path).toString();
		}
		catch (IOException | RuntimeException e)
		{
			log.fine("readlink failed for " + file + ", " + e);
			return null;
		}
	}

	/**
	 * @return the space figures of the file system holding the file, or null when they can't be read
	 */
	public static UFile.s_statvfs statvfs(File file)
	{
		try
		{
			FileStore store = Files.getFileStore(file.toPath());
			long blockSize = store.getBlockSize();
			if (blockSize <= 0)
				blockSize = 1;
			UFile.s_statvfs statvfs = new UFile.s_statvfs();
			statvfs.f_bsize = blockSize;
			statvfs.f_frsize = blockSize;
			statvfs.f_blocks = store.getTotalSpace() / blockSize;
			statvfs.f_bfree = store.getUnallocatedSpace() / blockSize;
			statvfs.f_bavail = store.getUsableSpace() / blockSize;
			return statvfs;
		}
		catch (IOException | RuntimeException e)
		{
			if (!SystemProperties.isOs(Os.Windows))
				log.log(Level.FINE, "statvfs failed for " + file + ", " + e);
			return null;
		}
	}
}
