/*
 * Reports the archive's space state in a message of the IBackupTargetMessage kind: a non-null
 * OutOfSpaceStats means out of space, and null means space is available again.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.message.IBackupTargetMessage;
import com.renrilin.messaging.message.Message;

/**
 * The archive ran out of space (null: it has space again).
 */
public class OutOfSpaceMessage extends Message implements IBackupTargetMessage {
	private static final long serialVersionUID = 1825854989652391525L;

	private OutOfSpaceStats outOfSpaceStats;

	/**
	 * Leaves outOfSpaceStats null, which by this message's rule means the archive has space again.
	 */
	public OutOfSpaceMessage() {
	}

	public OutOfSpaceMessage(OutOfSpaceStats outOfSpaceStats) {
		this.outOfSpaceStats = outOfSpaceStats;
	}

	public OutOfSpaceStats getOutOfSpaceStats() {
		return outOfSpaceStats;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + "outOfSpaceStats=" + outOfSpaceStats + "]";
	}
}
