/*
 * Carries no fields. The target sends it once its backup run has completed, and
 * BackupSourceMessageReceiver hands it to source.backupCompleted().
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.messaging.message.Message;

/**
 * The target completed its backup run.
 */
public class BackupCompletedMessage extends Message implements IBackupSourceMessage {
	private static final long serialVersionUID = 3604548305404567488L;

	public BackupCompletedMessage() {
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
