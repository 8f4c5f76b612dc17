/*
 * Query event that adds a FileVersionSet to the BackupEntity source and BackupQueryData passed to
 * ABackupQueryEvent. The set is fixed at construction and returned by getFileVersionSet; nothing
 * else is added.
 */
package com.renrilin.backup.event.query;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.manifest.FileVersionSet;
import com.renrilin.backup.restore.BackupQueryData;

public class ChildrenFileVersionsEvent extends ABackupQueryEvent {
	private static final long serialVersionUID = 5112857848204950956L;

	private final FileVersionSet fileVersionSet;

	public ChildrenFileVersionsEvent(BackupEntity source, BackupQueryData backupQueryData,
			FileVersionSet fileVersionSet) {
		super(source, backupQueryData);
		this.fileVersionSet = fileVersionSet;
	}

	public FileVersionSet getFileVersionSet() {
		return fileVersionSet;
	}
}
