/*
 * Backup-start event type that carries only its BackupEntity source, with no further fields or
 * behavior.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

public class BackupStartedEvent extends ABackupEntityEvent {
	private static final long serialVersionUID = 7432418704642325279L;

	public BackupStartedEvent(BackupEntity source) {
		super(source);
	}
}
