package com.renrilin.backup.message;

import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.messaging.message.Message;

/**
 * The backup source tells its target it is not ready for backup, and why.
 */
public class BackupNotReadyMessage extends Message implements IBackupTargetMessage {
	private static final long serialVersionUID = 1924999288152068428L;

	private BackupNotReadyCode notReadyCode;

	public BackupNotReadyMessage() {
	}

	public BackupNotReadyMessage(BackupNotReadyCode notReadyCode) {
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
