package com.renrilin.backup.message.manifest.sync;

import com.renrilin.messaging.message.ObjectArrayMessage;

/**
 * A manifest sync message. Element 0 of its values is the timestamp of the sync it belongs to, so
 * a handler can drop messages of an older sync.
 */
public abstract class ABackupSyncMessage extends ObjectArrayMessage {
	private static final long serialVersionUID = -2283512883516392264L;

	private static final int SYNC_TIMESTAMP_INDEX = 0;

	public ABackupSyncMessage() {
		super();
	}

	/**
	 * The first element must be the sync timestamp as a Long.
	 */
	protected ABackupSyncMessage(Object[] values) {
		super(values);
	}

	public long getSyncTimestamp() {
		return ((Long) super.get(SYNC_TIMESTAMP_INDEX)).longValue();
	}
}
