/*
 * Requests archive maintenance in a message of the IBackupSourceMessage kind, with one flag
 * telling a required run from a requested one.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.messaging.message.Message;

/**
 * Asks the source side to maintain the archive (user requested or required).
 */
public class MaintainArchiveMessage extends Message implements IBackupSourceMessage {
	private static final long serialVersionUID = 4544231749380992375L;

	private boolean required;

	/**
	 * Leaves required false, so this form marks the maintenance as not required.
	 */
	public MaintainArchiveMessage() {
	}

	public MaintainArchiveMessage(boolean required) {
		this.required = required;
	}

	public boolean isRequired() {
		return required;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + "required=" + required + "]";
	}
}
