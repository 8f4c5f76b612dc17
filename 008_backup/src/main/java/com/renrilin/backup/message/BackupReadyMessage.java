package com.renrilin.backup.message;

import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.messaging.message.Message;

/**
 * The backup source tells its target it is ready for backup; the code is the last reason it was not.
 */
public class BackupReadyMessage extends Message implements IBackupTargetMessage {
	private static final long serialVersionUID = 1549102205919265591L;

	private BackupNotReadyCode notReadyCode;

	public BackupReadyMessage() {
	}

	public BackupReadyMessage(BackupNotReadyCode notReadyCode) {
		this.notReadyCode = notReadyCode;
	}

	public BackupNotReadyCode getNotReadyCode() {
		return notReadyCode;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + "notReadyCode=" + notReadyCode + "]";
	}
}
