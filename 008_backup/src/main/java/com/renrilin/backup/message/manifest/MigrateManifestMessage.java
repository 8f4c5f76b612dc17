package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.messaging.message.Message;

/**
 * Asks the source side to migrate its manifest to the current version.
 */
public class MigrateManifestMessage extends Message implements IBackupSourceMessage {
	private static final long serialVersionUID = 3138703111188641808L;

	public MigrateManifestMessage() {
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
