package com.renrilin.os.file;

import com.renrilin.io.FileUtility;
import com.renrilin.os.metadata.ResourceFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * What the backup needs to know of a file at one moment: whether it exists, its backup file type,
 * length and modification time. A symbolic link is described itself, not the file it points to.
 * <p>
 * The file type is stored with every backed up file, one byte: 0 file, 1 directory, 2 resource file
 * (a Mac resource fork or Windows named stream), 3 resource file kept in an AppleDouble file, 4
 * symbolic link.
 */
public class FileStat
{

	public static final byte TYPE_FILE = 0;
	public static final byte TYPE_DIRECTORY = 1;
	public static final byte TYPE_RESOURCE_FILE = 2;
	public static final byte TYPE_APPLE_DOUBLE = 3;
	public static final byte TYPE_SYMLINK = 4;

	private final File file;
	private final byte fileType;
	private final boolean exists;
	private final boolean special;
	private final long length;
	private final long lastModified;

	private FileStat(File file, byte fileType, boolean exists, boolean special, long length, long lastModified)
	{
		this.file = file;
		this.fileType = fileType;
		this.exists = exists;
		this.special = special;
		this.length = length;
		this.lastModified = lastModified;
	}

	public static FileStat getFileStat(String safePath)
	{
		return getFileStat(new File(safePath));
	}

	/**
	 * The type is taken from the file: a resource file, a symbolic link, a directory or else a file.
	 */
	public static FileStat getFileStat(File file)
	{
		return stat(file, (byte) -1);
	}

	/**
	 * The type is the given one (e.g. for a shadow copy standing in for the original file).
	 */
	public static FileStat getFileStat(File file, byte fileType)
	{
		return stat(file, fileType);
	}

	private static FileStat stat(File file, byte fileType)
	{
		if (file instanceof ResourceFile)
		{
			// forks and streams are no files of their own to the file system API
			byte type = fileType >= 0 ? fileType : TYPE_RESOURCE_FILE;
			return new FileStat(file, type, file.exists(), false, file.length(), file.lastModified());
		}
		BasicFileAttributes attrs;
		try
		{
			attrs = Files.readAttributes(file.toPath(), BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
		}
		catch (NoSuchFileException e)
		{
			return new FileStat(file, fileType >= 0 ? fileType : TYPE_FILE, false, false, 0L, 0L);
		}
		catch (IOException | RuntimeException e)
		{
			// no attributes to be had (e.g. no permission to the parent): what File tells
			boolean dir = file.isDirectory();
			byte type = fileType >= 0 ? fileType : (dir ? TYPE_DIRECTORY : TYPE_FILE);
			return new FileStat(file, type, file.exists(), false, file.length(), file.lastModified());
		}
		byte type = fileType;
		if (type < 0)
		{
			if (attrs.isSymbolicLink())
				type = TYPE_SYMLINK;
			else if (attrs.isDirectory())
				type = TYPE_DIRECTORY;
			else
				type = TYPE_FILE;
		}
		return new FileStat(file, type, true, attrs.isOther(), attrs.size(), attrs.lastModifiedTime().toMillis());
	}

	public File getFile()
	{
		return file;
	}

	public String getSafePath()
	{
		return FileUtility.getSafePath(file);
	}

	public byte getFileType()
	{
		return fileType;
	}

	public boolean exists()
	{
		return exists;
	}

	public boolean isFile()
	{
		return isFile(fileType);
	}

	public boolean isDirectory()
	{
		return isDirectory(fileType);
	}

	public boolean isSymlink()
	{
		return isSymlink(fileType);
	}

	public boolean isResourceFile()
	{
		return isResourceFile(fileType);
	}

	/**
	 * @return true for a device, pipe or socket, which is not backed up
	 */
	public boolean isSpecialFile()
	{
		return special;
	}

	public long length()
	{
		return length;
	}

	public long lastModified()
	{
		return lastModified;
	}

	public static boolean isFile(byte fileType)
	{
		return fileType == TYPE_FILE;
	}

	public static boolean isDirectory(byte fileType)
	{
		return fileType == TYPE_DIRECTORY;
	}

	public static boolean isSymlink(byte fileType)
	{
		return fileType == TYPE_SYMLINK;
	}

	public static boolean isResourceFile(byte fileType)
	{
		return fileType == TYPE_RESOURCE_FILE || fileType == TYPE_APPLE_DOUBLE;
	}

	public static boolean isValidType(byte fileType)
	{
		return fileType >= TYPE_FILE && fileType <= TYPE_SYMLINK;
	}

	public String toString()
	{
		return "FileStat[file = " + file + ", type = " + fileType + ", exists = " + exists + ", length = " + length
				+ ", lastModified = " + lastModified + "]";
	}
}
