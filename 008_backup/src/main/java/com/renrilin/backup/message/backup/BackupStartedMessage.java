package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.messaging.message.Message;

/**
 * The target started a backup run to the source.
 */
public class BackupStartedMessage extends Message implements IBackupSourceMessage {
	private static final long serialVersionUID = 4538405815008235663L;

	public BackupStartedMessage() {
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
