package com.renrilin.backup.message.restore;

import com.renrilin.backup.message.IBackupTargetMessage;
import com.renrilin.backup.save.BackupData;
import com.renrilin.messaging.message.Message;

/**
 * One block of the file version being restored.
 */
public class RestoreBackupDataMessage extends Message implements IBackupTargetMessage {
	private static final long serialVersionUID = 1238096203201142658L;

	private BackupData backupData;

	public RestoreBackupDataMessage() {
	}

	public RestoreBackupDataMessage(BackupData backupData) {
		this.backupData = backupData;
	}

	public BackupData getBackupData() {
		return backupData;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + "backupData=" + backupData + "]";
	}
}
