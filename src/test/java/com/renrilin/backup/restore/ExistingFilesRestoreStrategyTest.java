/*
 * Checks the decisions of ExistingFilesRestoreStrategy on real files: SKIP_IF_NEWER wants a
 * restore unless the file on disk was modified after the version's timestamp, and also for a
 * missing file. OVERWRITE wants it even over a newer file, and RENAME_ORIGINAL keeps the original
 * while OVERWRITE does not.
 */
package com.renrilin.backup.restore;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExistingFilesRestoreStrategyTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void skipIfNewerLeavesOnlyFilesChangedAfterTheVersion() throws Exception {
		File existing = tmp.newFile("a.txt");
		// With the file at 2000000000000 ms, a version 10000000000 ms older is skipped and one
		// with the same time is restored, so equal times do not count as newer.
		existing.setLastModified(2000000000000L);
		assertFalse(ExistingFilesRestoreStrategy.SKIP_IF_NEWER.isRestoreWanted(existing, 1990000000000L));
		assertTrue(ExistingFilesRestoreStrategy.SKIP_IF_NEWER.isRestoreWanted(existing, 2000000000000L));
		assertTrue(ExistingFilesRestoreStrategy.OVERWRITE.isRestoreWanted(existing, 1990000000000L));
		assertTrue(ExistingFilesRestoreStrategy.SKIP_IF_NEWER.isRestoreWanted(new File(tmp.getRoot(), "gone"), 1L));
	}

	@Test
	public void aDanglingLinkCountsAsExisting() throws Exception {
		File link = new File(tmp.getRoot(), "link");
		// Needs a file system that allows symbolic links; the link's target is never created.
		Files.createSymbolicLink(link.toPath(), new File(tmp.getRoot(), "nowhere").toPath());
		// lastModified of a dangling link reads 0, which is older than any version
		assertTrue(ExistingFilesRestoreStrategy.SKIP_IF_NEWER.isRestoreWanted(link, 5L));
		assertTrue(ExistingFilesRestoreStrategy.RENAME_ORIGINAL.isKeepOriginal());
		assertFalse(ExistingFilesRestoreStrategy.OVERWRITE.isKeepOriginal());
	}
}
