/*
 * A signal with no body that asks the source to stop sending the restore. It has no fields, so its
 * string form is only the class name.
 */
package com.renrilin.backup.message.restore;

import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.messaging.message.Message;

/**
 * Asks the source to stop sending the restore.
 */
public class StopRestoreMessage extends Message implements IBackupSourceMessage {
	private static final long serialVersionUID = 1050784560935515765L;

	public StopRestoreMessage() {
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
