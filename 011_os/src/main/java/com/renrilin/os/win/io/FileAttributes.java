package com.renrilin.os.win.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.DosFileAttributeView;
import java.nio.file.attribute.DosFileAttributes;

/**
 * The DOS attributes of a Windows file (read-only, hidden, system, archive) as the bits of
 * FILE_ATTRIBUTE_*.
 */
public final class FileAttributes
{
	public static final int READONLY = 0x01;
	public static final int HIDDEN = 0x02;
	public static final int SYSTEM = 0x04;
	public static final int ARCHIVE = 0x20;

	private FileAttributes()
	{
	}

	private static DosFileAttributeView view(File file) throws IOException
	{
		DosFileAttributeView view = Files.getFileAttributeView(file.toPath(), DosFileAttributeView.class,
				LinkOption.NOFOLLOW_LINKS);
		if (view == null)
			throw new IOException("No DOS attributes on this system for " + file);
		return view;
	}

	/**
	 * @return the attribute bits of the file
	 */
	public static int getAttributes(File file) throws IOException
	{
		DosFileAttributes a = view(file).readAttributes();
		return (a.isReadOnly() ? READONLY : 0) | (a.isHidden() ? HIDDEN : 0) | (a.isSystem() ? SYSTEM : 0)
				| (a.isArchive() ? ARCHIVE : 0);
	}

	/**
	 * Sets the read-only, hidden, system and archive bits of the file as given.
	 */
	public static void setAttributes(File file, int attributes) throws IOException
	{
		DosFileAttributeView view = view(file);
		view.setReadOnly((attributes & READONLY) != 0);
		view.setHidden((attributes & HIDDEN) != 0);
		view.setSystem((attributes & SYSTEM) != 0);
		view.setArchive((attributes & ARCHIVE) != 0);
	}

	/**
	 * Sets or clears the read-only attribute.
	 * 
	 * @return whether the file was read-only before; false when its attributes can't be changed
	 */
	public static boolean setReadOnly(File file, boolean readOnly)
	{
		try
		{
			DosFileAttributeView view = view(file);
			boolean was = view.readAttributes().isReadOnly();
			if (was != readOnly)
				view.setReadOnly(readOnly);
			return was;
		}
		catch (IOException | RuntimeException e)
		{
			return false;
		}
	}
}
