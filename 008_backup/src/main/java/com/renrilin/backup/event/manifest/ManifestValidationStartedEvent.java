package com.renrilin.backup.event.manifest;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

/**
 * The entity started validating its manifest against the remote side.
 */
public class ManifestValidationStartedEvent extends ABackupEntityEvent {
	private static final long serialVersionUID = 3318764720926471101L;

	public ManifestValidationStartedEvent(BackupEntity source) {
		super(source);
	}
}
