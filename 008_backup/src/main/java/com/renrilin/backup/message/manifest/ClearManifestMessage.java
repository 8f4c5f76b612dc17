package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.messaging.message.Message;

/**
 * Asks the source side to clear its archive manifest.
 */
public class ClearManifestMessage extends Message implements IBackupSourceMessage {
	private static final long serialVersionUID = 2039854835885973181L;

	public ClearManifestMessage() {
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
