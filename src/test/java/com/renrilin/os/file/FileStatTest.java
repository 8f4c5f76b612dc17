/*
 * Checks FileStat for a regular file, a directory, a dangling symbolic link and a missing path,
 * and checks that an explicitly given type overrides the file's own. It also checks which stored
 * type bytes are valid and which count as resource files.
 */
package com.renrilin.os.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileStatTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void typeComesFromTheFileItself() throws Exception
	{
		File file = tmp.newFile("a.txt");
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		File dir = tmp.newFolder("d");
		File link = new File(tmp.getRoot(), "link");
		// The link points at a file that is never created, so it dangles.
		Files.createSymbolicLink(link.toPath(), new File(tmp.getRoot(), "nowhere").toPath());

		FileStat f = FileStat.getFileStat(file);
		assertTrue(f.exists() && f.isFile());
		assertEquals(3, f.length());
		assertEquals(file.lastModified(), f.lastModified());
		assertTrue(FileStat.getFileStat(dir.getPath()).isDirectory());

		// a dangling link is there and is described itself
		FileStat l = FileStat.getFileStat(link);
		// Even with its target missing, the link exists, and it is described as a symlink rather
		// than by its target.
		assertTrue(l.exists() && l.isSymlink());
		assertFalse(l.isDirectory());

		FileStat missing = FileStat.getFileStat(new File(tmp.getRoot(), "missing"));
		assertFalse(missing.exists());
		// A missing path must not count as a special file.
		assertFalse(missing.isSpecialFile());

		// a given type wins over the file's
		assertTrue(FileStat.getFileStat(file, FileStat.TYPE_SYMLINK).isSymlink());
	}

	@Test
	public void storedTypeBytes()
	{
		// Bytes 0 through 4 are valid types, while 5 and -1 are not.
		assertTrue(FileStat.isValidType((byte) 0));
		assertTrue(FileStat.isValidType((byte) 4));
		assertFalse(FileStat.isValidType((byte) 5));
		assertFalse(FileStat.isValidType((byte) -1));
		// Types 2 and 3 are resource files and type 1 is not.
		assertTrue(FileStat.isResourceFile((byte) 2) && FileStat.isResourceFile((byte) 3));
		assertFalse(FileStat.isResourceFile((byte) 1));
	}
}
