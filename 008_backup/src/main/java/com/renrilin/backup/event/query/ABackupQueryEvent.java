package com.renrilin.backup.event.query;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.restore.BackupQueryData;

/**
 * The answer to a query about the archive; carries the query it answers.
 */
public abstract class ABackupQueryEvent extends ABackupEntityEvent {
	private static final long serialVersionUID = -8316404372357786466L;

	private final BackupQueryData backupQueryData;

	public ABackupQueryEvent(BackupEntity source, BackupQueryData backupQueryData) {
		super(source);
		this.backupQueryData = backupQueryData;
	}

	public BackupQueryData getBackupQueryData() {
		return backupQueryData;
	}
}
