package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.manifest.BackupFile;

/**
 * A file could not be backed up now and is to be tried again later.
 */
public class FileBackupRetryEvent extends ABackupEntityEvent {
	private static final long serialVersionUID = 1466023402458133712L;

	private final BackupFile backupFile;

	public FileBackupRetryEvent(BackupEntity source, BackupFile backupFile) {
		super(source);
		this.backupFile = backupFile;
	}

	public BackupFile getBackupFile() {
		return backupFile;
	}
}
