/*
 * Announces that a restore began on an entity and hands listeners the job itself, the same kind of
 * object the stop event carries, so start and stop can be paired.
 */
package com.renrilin.backup.event.restore;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.restore.RestoreJob;

/**
 * A restore job started on the entity.
 */
public class RestoreStartedEvent extends ABackupEntityEvent {
	private static final long serialVersionUID = -1130734405549766451L;

	private final RestoreJob restoreJob;

	public RestoreStartedEvent(BackupEntity source, RestoreJob restoreJob) {
		super(source);
		this.restoreJob = restoreJob;
	}

	public RestoreJob getRestoreJob() {
		return restoreJob;
	}
}
