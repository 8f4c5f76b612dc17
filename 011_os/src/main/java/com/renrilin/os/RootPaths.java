/*
 * Keeps the filesystem roots as Path objects and answers whether a path lies under one of them. An
 * instance is filled either once from a static scan or by acting as a VolumeWatcher handler, where
 * initialVolumes replaces the list and each event adds or removes one Path. The static
 * getRootFiles builds the sorted Volume list, from FileManager on Mac, or else from File.listRoots
 * filtered by isValidRoot; getFixedRootFiles further drops Windows drives that are not fixed.
 */
package com.renrilin.os;

import com.renrilin.io.path.Path;
import com.renrilin.logging.Format42;
import com.renrilin.os.mac.io.FileManager;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.jniwrapper.util.EnumItem;
import com.jniwrapper.win32.io.FileSystem;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides a containing class for the roots so we can watch for changes through the VolumeWatcher. Also initializes the
 * roots with the correct root File objects.
 * 
 */

public class RootPaths implements VolumeWatcher.IVolumeHandler
{

	private static final Logger log = Logger.getLogger(RootPaths.class.getName());

	/**
	 * Guarded by its own monitor; getPaths hands out copies so callers can iterate without holding
	 * the lock.
	 */
	private final List<Path> roots = new ArrayList<Path>();

	public RootPaths()
	{ //default
	}

	public RootPaths(Collection<Volume> rootFiles)
	{
		init(rootFiles);
	}

	private void init(Collection<Volume> rootFiles)
	{
		synchronized (roots)
		{
			// Clearing first means a repeated initialVolumes replaces the list rather than
			// appending to it.
			roots.clear();
			for (final Volume v : rootFiles)
			{
				roots.add(newPath(v));
			}
		}
	}

	public boolean hasRoot(Path child)
	{
		synchronized (roots)
		{
			for (final Path root : roots)
			{
				if (SystemProperties.isOs(Os.Macintosh))
				{
					// On Mac the root "/" contains every mounted volume, so it is skipped for any
					// child whose compare path has "/Volumes/" anywhere in it; such a child then
					// matches only its own volume's root.
					if (root.getComparePath().equals("/") && child.getComparePath().indexOf("/Volumes/") > -1)
					{
						continue; //don't count "/" as matching "/Volumes/foo"
					}
				}
				if (root.contains(child))
					return true;
			}

		}
		return false;
	}

	public List<Path> getPaths()
	{
		synchronized (roots)
		{
			return new ArrayList<Path>(roots);
		}
	}

	public void initialVolumes(Collection<Volume> volumes)
	{
		init(volumes);
		log.fine("Volumes initialized: roots=" + getPaths());
	}

	public void volumeAdded(Volume volume)
	{
		synchronized (roots)
		{
			final Path path = newPath(volume);
			roots.add(path);
		}
		log.fine("Volume added: volume=" + volume + ", roots=" + getPaths());
	}

	public void volumeRemoved(Volume volume)
	{
		synchronized (roots)
		{
			// Removal builds a fresh Path from the volume and relies on Path equality to find the
			// stored entry; if none is equal, the list is left unchanged.
			final Path path = newPath(volume);
			roots.remove(path);
		}
		log.fine("Volume removed: volume=" + volume + ", roots=" + getPaths());
	}

	private final static Path newPath(Volume volume)
	{
		return new Path(volume.getRootDir().getAbsolutePath(), true);
	}

	public static RootPaths getRootPaths()
	{
		return new RootPaths(getRootFiles());
	}

	public static RootPaths getFixedRootPaths()
	{
		return new RootPaths(getFixedRootFiles());
	}

	public static List<Volume> getFixedRootFiles()
	{
		List<Volume> rootFiles = getRootFiles();
		Iterator<Volume> iterator = rootFiles.iterator();
		while (iterator.hasNext())
		{
			Volume root = iterator.next();
			// On non-Windows platforms nothing is removed, so the result is the same as
			// getRootFiles.
			if (SystemProperties.isOs(Os.Windows))
			{
				FileSystem.DriveType type = FileSystem.getDriveType(root.getRootDir().getAbsoluteFile());
				if (!type.equals(FileSystem.DriveType.FIXED))
				{
					iterator.remove();
				}
			}
		}
		return rootFiles;
	}

	public static List<Volume> getRootFiles()
	{
		// listRoots is used only as the fallback when the Mac FileManager returns no volumes, or
		// on any other platform.
		final File[] fileRoots = File.listRoots();
		List<Volume> roots;
		if (SystemProperties.isOs(Os.Macintosh))
		{
			roots = FileManager.getInstance().getVolumes();
		}
		else
		{
			roots = new ArrayList<Volume>();
		}
		if (roots.isEmpty())
		{
			for (int i = 0; i < fileRoots.length; i++)
			{
				File f = fileRoots[i];
				if (isValidRoot(f))
				{
					roots.add(new Volume(f.getName(), f));
				}
			}
		}
		// Sorting uses Volume's natural ordering, so Volume must be Comparable.
		Collections.sort(roots);
		return roots;
	}

	private static boolean isValidRoot(File file)
	{
		if (!SystemProperties.isOs(Os.Windows))
		{
			return true;
		}
		FileSystem.DriveType type = FileSystem.getDriveType(file.getAbsoluteFile());
		// On Windows, fixed, RAM disk and remote drives are accepted as they are. A removable
		// drive is accepted only when its path does not start with A or B, so drives A: and B: are
		// left out. Any other drive type is rejected.
		if (type.isOneOf(new EnumItem[] { FileSystem.DriveType.FIXED, FileSystem.DriveType.RAMDISK,
				FileSystem.DriveType.REMOTE }))
		{
			return true;
		}
		String name = file.getPath().toUpperCase();
		if (type.equals(FileSystem.DriveType.REMOVABLE) && !name.startsWith("A") && !name.startsWith("B"))
		{
			return true;
		}
		return false;
	}

	public String toString()
	{
		final StringBuilder b = new StringBuilder();
		b.append("RootPaths[");
		b.append("roots = ").append(getPaths());
		b.append("]");
		return b.toString();
	}

	// ========================================================================
	// Testing...

	public static void main(String[] args)
	{
		try
		{
			Format42.start(Level.FINE);
			// Wires a RootPaths to a VolumeWatcher so that the FINE log lines show the roots
			// changing; pressing Enter restarts the watcher once, and pressing it again stops it.
			final RootPaths roots = new RootPaths();
			final VolumeWatcher watcher = new VolumeWatcher();
			watcher.addHandler(roots);
			watcher.start();
			waitForInput();
			log.info("Restarting watcher!");
			watcher.stop();
			watcher.start();
			waitForInput();
			log.info("Stopping watcher");
			watcher.stop();
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
	}

	private static void waitForInput() throws IOException
	{
		final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		in.readLine();
	}
}
