/*
 * Answers a contents query on an entity, returning the original query data alongside the file
 * contents found, so listeners can match each reply to its request.
 */
package com.renrilin.backup.event.query;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.restore.BackupQueryData;

/**
 * The contents of the queried file.
 */
public class FileContentsEvent extends ABackupQueryEvent {
	private static final long serialVersionUID = 2264004655446960190L;

	private final FileContents fileContents;

	public FileContentsEvent(BackupEntity source, BackupQueryData backupQueryData, FileContents fileContents) {
		super(source, backupQueryData);
		this.fileContents = fileContents;
	}

	public FileContents getFileContents() {
		return fileContents;
	}
}
