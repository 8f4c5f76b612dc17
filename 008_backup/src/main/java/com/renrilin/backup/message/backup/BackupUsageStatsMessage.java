/*
 * Wraps one BackupUsageStats object in a message of the IBackupSourceMessage kind; the value is
 * set once by the constructor, read through the getter and shown by toString.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.backup.save.BackupUsageStats;
import com.renrilin.messaging.message.Message;

/**
 * The target's scan and progress figures for the source to keep.
 */
public class BackupUsageStatsMessage extends Message implements IBackupSourceMessage {
	private static final long serialVersionUID = 352310238720491883L;

	private BackupUsageStats backupUsageStats;

	/**
	 * With this constructor backupUsageStats stays null, which getBackupUsageStats returns as is
	 * and toString prints as null.
	 */
	public BackupUsageStatsMessage() {
	}

	public BackupUsageStatsMessage(BackupUsageStats backupUsageStats) {
		this.backupUsageStats = backupUsageStats;
	}

	public BackupUsageStats getBackupUsageStats() {
		return backupUsageStats;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + "backupUsageStats=" + backupUsageStats + "]";
	}
}
