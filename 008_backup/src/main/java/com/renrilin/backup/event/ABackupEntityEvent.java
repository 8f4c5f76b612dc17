/*
 * Base for backup events whose source is a BackupEntity; getBackupEntity casts the source given to
 * the constructor back to that type.
 */
package com.renrilin.backup.event;

import com.renrilin.backup.BackupEntity;

/**
 * Partial IBackupEntityEvent implementation.
 */
public abstract class ABackupEntityEvent extends ABackupEvent implements IBackupEntityEvent {
	public ABackupEntityEvent(BackupEntity source) {
		super(source);
	}

	@Override
	public BackupEntity getBackupEntity() {
		return (BackupEntity) super.getSource();
	}
}
