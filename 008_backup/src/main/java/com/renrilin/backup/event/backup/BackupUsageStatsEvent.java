/*
 * Passes a backup entity's new usage figures to listeners, with a flag that tells whether they
 * should also be forwarded to the authority.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.save.BackupUsageStats;

/**
 * New usage figures for the entity; sendToAuthority says whether they go on to the authority.
 */
public class BackupUsageStatsEvent extends ABackupEntityEvent {
	private static final long serialVersionUID = -3066920851497716522L;

	private final BackupUsageStats backupUsageStats;
	private final boolean sendToAuthority;

	/**
	 * The two-argument form sets sendToAuthority to false, so forwarding happens only when a
	 * sender passes true through the three-argument form.
	 */
	public BackupUsageStatsEvent(BackupEntity source, BackupUsageStats backupUsageStats) {
		this(source, backupUsageStats, false);
	}

	public BackupUsageStatsEvent(BackupEntity source, BackupUsageStats backupUsageStats, boolean sendToAuthority) {
		super(source);
		this.backupUsageStats = backupUsageStats;
		this.sendToAuthority = sendToAuthority;
	}

	public BackupUsageStats getBackupUsageStats() {
		return backupUsageStats;
	}

	public boolean isSendToAuthority() {
		return sendToAuthority;
	}
}
