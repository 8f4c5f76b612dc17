package com.renrilin.backup.restore;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;

/**
 * What a restore does where a file already exists at the output path.
 */
public enum ExistingFilesRestoreStrategy {
	/** Replace the existing file. */
	OVERWRITE,
	/** Restore, keeping the existing file under an "originalN." name. */
	RENAME_ORIGINAL,
	/** Leave an existing file that was changed after the version being restored. */
	SKIP_IF_NEWER;

	/**
	 * Whether the version (last modified at versionLastModified) is to be restored over what is at
	 * the output path. Nothing there (not even a dangling link) always restores.
	 */
	public boolean isRestoreWanted(File existing, long versionLastModified) {
		if (!Files.exists(existing.toPath(), LinkOption.NOFOLLOW_LINKS)) {
			return true;
		}
		if (this == SKIP_IF_NEWER) {
			return existing.isDirectory() || existing.lastModified() <= versionLastModified;
		}
		return true;
	}

	/**
	 * Whether a replaced file is kept under another name.
	 */
	public boolean isKeepOriginal() {
		return this == RENAME_ORIGINAL;
	}
}
