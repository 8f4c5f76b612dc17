/*
 * Compares RootPaths with File.listRoots. It also checks that a volume added to a RootPaths covers
 * the files under it until an equal volume is removed.
 */
package com.renrilin.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.renrilin.io.path.Path;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RootPathsTest
{
	@Test
	public void rootsAreThisMachinesRoots()
	{
		// The root directories must match File.listRoots in the same order.
		List<File> expected = new ArrayList<File>(Arrays.asList(File.listRoots()));
		List<File> roots = new ArrayList<File>();
		for (Volume v : RootPaths.getRootFiles())
			roots.add(v.getRootDir());
		assertEquals(expected, roots);

		// The rest runs only where the separator is '/', and otherwise the test ends as skipped.
		assumeTrue(File.separatorChar == '/');
		RootPaths rootPaths = RootPaths.getRootPaths();
		assertEquals(Arrays.asList(new Path("/", true)), rootPaths.getPaths());
		assertTrue(rootPaths.hasRoot(new Path(System.getProperty("java.io.tmpdir") + "/x", false)));
	}

	@Test
	public void removedVolumeNoLongerHoldsItsFiles()
	{
		// Starts with no volumes, so no path has a root.
		RootPaths rootPaths = new RootPaths(new ArrayList<Volume>());
		Volume usb = new Volume("USB", new File("/media/usb"));
		Path inside = new Path("/media/usb/a.txt", false);
		assertFalse(rootPaths.hasRoot(inside));

		rootPaths.volumeAdded(usb);
		assertTrue(rootPaths.hasRoot(inside));

		// A separate Volume with the same name and directory removes the added one, so removal
		// does not depend on passing the same instance.
		rootPaths.volumeRemoved(new Volume("USB", new File("/media/usb")));
		assertFalse(rootPaths.hasRoot(inside));
		assertTrue(rootPaths.getPaths().isEmpty());
	}
}
