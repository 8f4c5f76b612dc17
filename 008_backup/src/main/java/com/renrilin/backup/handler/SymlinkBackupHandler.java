package com.renrilin.backup.handler;

import com.renrilin.backup.handler.context.RestoreReceiveContext;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.restore.RestoreJob;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;

/**
 * Saves a symbolic link as the text of its target (one block) and restores it as a link again,
 * instead of as a file holding that text.
 */
public class SymlinkBackupHandler extends BackupHandler {
	public static final short HANDLER_ID = 6;

	@Override
	public short getHandlerId() {
		return HANDLER_ID;
	}

	@Override
	protected void setRestoreReceiveContext(FileVersion fileVersion, File outputFile, RestoreJob job) {
		context = new SymlinkRestoreContext(fileVersion, outputFile, job);
	}

	/**
	 * Receives the link text into the temp file like any file, then makes the link from it.
	 */
	private class SymlinkRestoreContext extends RestoreReceiveContext {

		SymlinkRestoreContext(FileVersion fileVersion, File outputFile, RestoreJob job) {
			super(control, SymlinkBackupHandler.this, fileVersion, outputFile, job);
		}

		/** A dangling link still counts as existing. */
		@Override
		protected boolean outputFileExists(File outputFile) {
			return Files.exists(outputFile.toPath(), LinkOption.NOFOLLOW_LINKS);
		}

		@Override
		protected void replace(File tmpFile, File outputFile) throws IOException {
			String target = new String(Files.readAllBytes(tmpFile.toPath()), StandardCharsets.UTF_8);
			if (Files.exists(outputFile.toPath(), LinkOption.NOFOLLOW_LINKS)) {
				throw new IOException("Restore output exists: " + outputFile);
			}
			Files.createSymbolicLink(outputFile.toPath(), Paths.get(target));
			tmpFile.delete();
		}
	}
}
