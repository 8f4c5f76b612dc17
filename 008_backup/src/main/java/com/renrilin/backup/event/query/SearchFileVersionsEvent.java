/*
 * Search query event: the BackupEntity source and BackupQueryData go to ABackupQueryEvent, and a
 * FileVersionSet is stored once and returned unchanged by getFileVersionSet.
 */
package com.renrilin.backup.event.query;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.manifest.FileVersionSet;
import com.renrilin.backup.restore.BackupQueryData;

public class SearchFileVersionsEvent extends ABackupQueryEvent {
	private static final long serialVersionUID = -8703730228530665884L;

	private final FileVersionSet fileVersionSet;

	public SearchFileVersionsEvent(BackupEntity source, BackupQueryData backupQueryData,
			FileVersionSet fileVersionSet) {
		super(source, backupQueryData);
		this.fileVersionSet = fileVersionSet;
	}

	public FileVersionSet getFileVersionSet() {
		return fileVersionSet;
	}
}
