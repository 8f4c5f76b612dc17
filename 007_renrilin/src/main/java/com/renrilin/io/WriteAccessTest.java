package com.renrilin.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Proves a directory can really be written: a small file is created, written, synced and deleted.
 */
public class WriteAccessTest {
	private final String directory;

	public WriteAccessTest(String directory) {
		this.directory = directory;
	}

	/**
	 * @throws IOException when the directory cannot be written
	 */
	public void performTest() throws IOException {
		File dir = new File(directory);
		if (!dir.isDirectory()) {
			throw new IOException("Not a directory: " + directory);
		}
		File test = File.createTempFile(".writeTest", ".tmp", dir);
		try (FileOutputStream out = new FileOutputStream(test)) {
			out.write(new byte[] { 4, 2 });
			out.getFD().sync();
		} finally {
			if (!test.delete() && test.exists()) {
				throw new IOException("Unable to delete write test file " + test);
			}
		}
	}
}
