package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

/**
 * The entity's backup stats changed (selection, validation, queue state).
 */
public class BackupStatsChangedEvent extends ABackupEntityEvent {
	private static final long serialVersionUID = 7893321180542404312L;

	public BackupStatsChangedEvent(BackupEntity source) {
		super(source);
	}
}
