package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.backup.save.BackupData;
import com.renrilin.messaging.message.Message;

/**
 * One stored block (compressed and encrypted data with its source checksums) to save in the archive.
 */
public class SaveBackupDataMessage extends Message implements IBackupSourceMessage {
	private static final long serialVersionUID = 3314979905646963966L;

	private BackupData backupData;

	public SaveBackupDataMessage() {
	}

	public SaveBackupDataMessage(BackupData backupData) {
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
