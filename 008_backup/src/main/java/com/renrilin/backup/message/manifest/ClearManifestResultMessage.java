/*
 * Replies to a request to clear the archive manifest with one flag telling whether clearing
 * succeeded, as a message of the IBackupTargetMessage kind.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.IBackupTargetMessage;
import com.renrilin.messaging.message.Message;

/**
 * Whether the source side cleared its archive manifest.
 */
public class ClearManifestResultMessage extends Message implements IBackupTargetMessage {
	private static final long serialVersionUID = 1011457200039536999L;

	private boolean ok;

	/**
	 * Leaves ok false, so a message built this way reads as a failed clear.
	 */
	public ClearManifestResultMessage() {
	}

	public ClearManifestResultMessage(boolean ok) {
		this.ok = ok;
	}

	public boolean isOk() {
		return ok;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + "ok=" + ok + "]";
	}
}
