package com.renrilin.backup.event.manifest;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

/**
 * The entity's manifest validation (and any sync it needed) finished.
 */
public class ManifestValidationDoneEvent extends ABackupEntityEvent {
	private static final long serialVersionUID = -1460933360213770245L;

	public ManifestValidationDoneEvent(BackupEntity source) {
		super(source);
	}
}
