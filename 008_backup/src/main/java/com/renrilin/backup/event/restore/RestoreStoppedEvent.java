/*
 * Closes a restore: it carries the job and the final stats, so listeners can pair it with the
 * start event by job and read how the restore went.
 */
package com.renrilin.backup.event.restore;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreStats;

/**
 * A restore job stopped, completed or not (see the job); carries the restore's stats.
 */
public class RestoreStoppedEvent extends ABackupEntityEvent {
	private static final long serialVersionUID = 6029553009815806651L;

	private final RestoreStats restoreStats;
	private final RestoreJob restoreJob;

	/**
	 * Stats come before the job in the arguments; both are stored as passed, without copying.
	 */
	public RestoreStoppedEvent(BackupEntity source, RestoreStats restoreStats, RestoreJob restoreJob) {
		super(source);
		this.restoreStats = restoreStats;
		this.restoreJob = restoreJob;
	}

	public RestoreStats getRestoreStats() {
		return restoreStats;
	}

	public RestoreJob getRestoreJob() {
		return restoreJob;
	}
}
