/*
 * Carries the code for why a backup run stopped early, as a message of the IBackupSourceMessage
 * kind; it holds one value, set by the constructor and exposed read-only.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.messaging.message.Message;

/**
 * The target stopped its backup run before completing it.
 */
public class BackupStoppedMessage extends Message implements IBackupSourceMessage {
	private static final long serialVersionUID = 632320166435203194L;

	private BackupStopCode stopReasonCode;

	/**
	 * Leaves stopReasonCode null, so getStopReasonCode and toString then report null.
	 */
	public BackupStoppedMessage() {
	}

	public BackupStoppedMessage(BackupStopCode stopReasonCode) {
		this.stopReasonCode = stopReasonCode;
	}

	public BackupStopCode getStopReasonCode() {
		return stopReasonCode;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + "stopReasonCode=" + stopReasonCode + "]";
	}
}
