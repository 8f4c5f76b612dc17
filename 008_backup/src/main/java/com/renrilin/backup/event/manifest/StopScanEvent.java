package com.renrilin.backup.event.manifest;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

/**
 * Scanning for the entity's files is to stop.
 */
public class StopScanEvent extends ABackupEntityEvent {
	private static final long serialVersionUID = 6264138914612001855L;

	public StopScanEvent(BackupEntity source) {
		super(source);
	}
}
