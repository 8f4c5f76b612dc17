/*
 * A signal with no body, sent when the source cannot run the restore now. It has no fields, so its
 * string form is only the class name.
 */
package com.renrilin.backup.message.restore;

import com.renrilin.backup.message.IBackupTargetMessage;
import com.renrilin.messaging.message.Message;

/**
 * The source cannot run the restore now.
 */
public class RestoreNotReadyMessage extends Message implements IBackupTargetMessage {
	private static final long serialVersionUID = 2693784336487319854L;

	public RestoreNotReadyMessage() {
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
