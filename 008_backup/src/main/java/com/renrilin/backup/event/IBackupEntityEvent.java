package com.renrilin.backup.event;

import com.renrilin.backup.BackupEntity;

/**
 * A backup event about one backup entity.
 */
public interface IBackupEntityEvent extends IBackupEvent {

	BackupEntity getBackupEntity();
}
