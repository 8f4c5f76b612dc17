package com.renrilin.backup.message;

import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.messaging.message.Message;

/**
 * The target asks its source to confirm readiness; the code is what the target believes (null: ready).
 */
public class BackupReadyCheckMessage extends Message implements IBackupSourceMessage {
	private static final long serialVersionUID = 4207407045769771993L;

	private BackupNotReadyCode notReadyCode;

	public BackupReadyCheckMessage() {
	}

	public BackupReadyCheckMessage(BackupNotReadyCode notReadyCode) {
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
