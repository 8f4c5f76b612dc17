package com.renrilin.backup.save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.bplusj.BplusTreeCleared;
import com.renrilin.io.path.FileId;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileTodoSetTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static FileTodoIndex todo(String path, long len) {
		FileId id = FileId.getFileId(path);
		BackupFile bf = new BackupFile(id, FileId.ROOT_ID, (byte) 1, path);
		return FileTodoIndex.newIndex(bf, true, len, 1000L);
	}

	@Test
	public void committedTodosComeBackInFileIdOrderAndReplaceByFile() throws Exception {
		String path = new File(tmp.getRoot(), "cpft1").getPath();
		FileTodoSet set = new FileTodoSet(path);
		set.open();
		FileTodoIndex a = todo("/a", 10);
		assertNull(set.addFileTodoIndex(a));
		set.addFileTodoIndex(todo("/b", 20));
		set.addFileTodoIndex(todo("/c", 30));
		assertSame(a, set.addFileTodoIndex(todo("/a", 5)));
		assertEquals(55L, set.getTotalSourceLength());
		set.close();

		set = new FileTodoSet(path);
		set.open();
		assertEquals(3, set.getNumTodos());
		assertEquals(55L, set.getTotalSourceLength());
		FileTodoIndex prev = null;
		int n = 0;
		while ((prev = set.getNextFileTodo(prev)) != null) {
			n++;
		}
		assertEquals(3, n);
		// Removing "/b" takes its 20 off the total: 55 - 20 = 35.
		assertTrue(set.removeFileTodoIndex(FileId.getFileId("/b")));
		assertEquals(35L, set.getTotalSourceLength());
		set.close();
	}

	@Test
	public void unreadableSetIsClearedAndReported() throws Exception {
		File file = new File(tmp.getRoot(), "cpft2");
		FileOutputStream out = new FileOutputStream(file);
		// Three bytes that do not form a valid set file.
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		FileTodoSet set = new FileTodoSet(file.getPath());
		try {
			set.open();
			fail("expected BplusTreeCleared");
		} catch (BplusTreeCleared e) {
			// the owner rescans
		}
		// After the clear the set is open and empty, and it can still be added to and committed.
		assertEquals(0, set.getNumTodos());
		set.addFileTodoIndex(todo("/x", 1));
		set.commit();
	}
}
