/*
 * A boolean message sent when a restore stops, whose single value tells whether the restore
 * completed; its remote id is its serialVersionUID.
 */
package com.renrilin.backup.message.restore;

import com.renrilin.backup.message.IBackupTargetMessage;
import com.renrilin.messaging.message.BooleanMessage;

public final class RestoreStoppedMessage extends BooleanMessage implements IBackupTargetMessage {
	private static final long serialVersionUID = 6761991763772067555L;

	public RestoreStoppedMessage() {}

	public RestoreStoppedMessage(boolean completed) {
		super(completed);
	}

	public boolean isCompleted() {
		return getValue();
	}

	public long getRemoteId() {
		return serialVersionUID;
	}
}
