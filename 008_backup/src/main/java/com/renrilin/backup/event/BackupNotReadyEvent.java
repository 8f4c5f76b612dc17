package com.renrilin.backup.event;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupNotReadyCode;

/**
 * The entity is not ready for backup, for the reason it carries.
 */
public class BackupNotReadyEvent extends ABackupEntityEvent {
	private static final long serialVersionUID = 4611437009434733962L;

	private final BackupNotReadyCode notReadyCode;

	public BackupNotReadyEvent(BackupEntity source, BackupNotReadyCode notReadyCode) {
		super(source);
		this.notReadyCode = notReadyCode;
	}

	public BackupNotReadyCode getNotReadyCode() {
		return notReadyCode;
	}
}
