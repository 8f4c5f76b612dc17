package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.IBackupTargetMessage;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.messaging.message.Message;

/**
 * The source's view of the backup (manifest size, sync state) sent back to the target.
 */
public class BackupTargetStatsMessage extends Message implements IBackupTargetMessage {
	private static final long serialVersionUID = 3258024091785535270L;

	private BackupStats backupStats;

	public BackupTargetStatsMessage() {
	}

	public BackupTargetStatsMessage(BackupStats backupStats) {
		this.backupStats = backupStats;
	}

	public BackupStats getBackupStats() {
		return backupStats;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + "backupStats=" + backupStats + "]";
	}
}
