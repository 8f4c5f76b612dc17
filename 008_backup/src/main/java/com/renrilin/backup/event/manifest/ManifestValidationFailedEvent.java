package com.renrilin.backup.event.manifest;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

/**
 * The entity's manifest could not be brought in line with the remote side.
 */
public class ManifestValidationFailedEvent extends ABackupEntityEvent {
	private static final long serialVersionUID = 8521776503442190322L;

	public ManifestValidationFailedEvent(BackupEntity source) {
		super(source);
	}
}
