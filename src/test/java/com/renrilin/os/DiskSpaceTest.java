/*
 * Checks DiskSpace against java.io.File for the temporary folder's file system, and checks that a
 * missing path gives -1 for every figure.
 */
package com.renrilin.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiskSpaceTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void givesSpaceOfTheFileSystem()
	{
		File dir = tmp.getRoot();
		DiskSpace ds = DiskSpace.getDiskSpace(dir);
		assertEquals(dir.getTotalSpace(), ds.getTotalSpace());
		// Free space must lie between 0 and the total, used space must be positive, and used plus
		// free may fall short of the total but never exceed it.
		assertTrue(ds.toString(), ds.getFreeSpace() >= 0 && ds.getFreeSpace() <= ds.getTotalSpace());
		assertTrue(ds.toString(), ds.getUsedSpace() > 0 && ds.getUsedSpace() + ds.getFreeSpace() <= ds.getTotalSpace());
		double ratio = ds.getCapacityRatio();
		assertTrue(ds.toString(), ratio > 0 && ratio <= 1);
		assertTrue(DiskSpace.getFreeSpace(dir) >= 0);
	}

	@Test
	public void unknownWhenThePathIsMissing()
	{
		// Neither "gone" nor "deeper" exists, so every value, the capacity ratio included, must be
		// -1.
		File missing = new File(tmp.getRoot(), "gone/deeper");
		DiskSpace ds = DiskSpace.getDiskSpace(missing);
		assertEquals(-1, ds.getTotalSpace());
		assertEquals(-1, ds.getFreeSpace());
		assertEquals(-1, ds.getUsedSpace());
		assertEquals(-1, ds.getCapacityRatio(), 0);
		assertEquals(-1, DiskSpace.getFreeSpace(missing));
	}
}
