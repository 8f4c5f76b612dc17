package com.renrilin.backup.event;

import com.renrilin.backup.BackupEntity;

/**
 * The entity became ready for backup.
 */
public class BackupReadyEvent extends ABackupEntityEvent {
	private static final long serialVersionUID = -3630566394384453406L;

	public BackupReadyEvent(BackupEntity source) {
		super(source);
	}
}
