/*
 * A signal with no body, sent once the source begins sending the restore. It has no fields, so its
 * string form is only the class name.
 */
package com.renrilin.backup.message.restore;

import com.renrilin.backup.message.IBackupTargetMessage;
import com.renrilin.messaging.message.Message;

/**
 * The source started sending the restore.
 */
public class RestoreStartedMessage extends Message implements IBackupTargetMessage {
	private static final long serialVersionUID = 2085400178214799142L;

	public RestoreStartedMessage() {
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
