package com.renrilin.backup.save.task;

import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.save.FileTodo;

/**
 * A task that records a file version in the archive (a save or a delete).
 */
public abstract class FileVersionTask extends Task {
	private final FileVersion fileVersion;

	protected FileVersionTask(FileTodo fileTodo, FileVersion fileVersion) {
		super(fileTodo);
		this.fileVersion = fileVersion;
	}

	public FileVersion getFileVersion() {
		return fileVersion;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + fileVersion + "]";
	}
}
