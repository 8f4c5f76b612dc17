package com.renrilin.backup.restore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;

import java.util.List;

import org.junit.Test;

/**
 * A restore job run where only file ids are known: deselected folders drop out, and a file that a
 * later group selects is restored by that group.
 */
public class SecureRestoreJobTest {

	@Test
	public void laterGroupWinsAndDeselectedFoldersDropOut() {
		PathSet first = new PathSet();
		first.addPath(new Path("/a/", true));
		first.addPath(new Path("/a/b/", true).setSelected(false));
		PathSet second = new PathSet();
		second.addPath(new Path("/a/c.txt", false));

		RestoreJob job = new RestoreJob(7, 1L, 2L);
		job.addRestoreGroup(first, 100L);
		job.addRestoreGroup(second, 200L);
		job.setRestorePath("/restore");
		SecureRestoreJob secure = new SecureRestoreJob(job);

		assertEquals(job.getRestoreId(), secure.getRestoreId());
		assertEquals("/restore", secure.getRestorePath());
		List<SecureRestoreJob.SecureRestoreGroup> groups = secure.getSecureRestoreGroups();
		assertEquals(2, groups.size());
		FileId a = new Path("/a/", true).getFileId();
		FileId b = new Path("/a/b/", true).getFileId();
		FileId c = new Path("/a/c.txt", false).getFileId();
		assertEquals(100L, groups.get(0).getTimestamp());
		assertTrue(groups.get(0).isTopLevel(a));
		assertTrue(groups.get(0).isNotSelected(b));
		assertFalse(groups.get(0).isNotSelected(c));

		groups.get(0).setInProgress();
		assertTrue(secure.isSelectedInAnotherGroup(c));
		assertFalse(secure.isSelectedInAnotherGroup(a));
		groups.get(1).setInProgress();
		assertFalse(secure.isSelectedInAnotherGroup(c));
		// the plain groups stay for a local restore's output paths
		assertEquals(2, secure.getAllTopLevelPaths().size());
	}
}
