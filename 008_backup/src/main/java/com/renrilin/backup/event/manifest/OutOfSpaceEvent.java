package com.renrilin.backup.event.manifest;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.manifest.OutOfSpaceStats;

/**
 * The entity ran out of space, or (null stats) has space again.
 */
public class OutOfSpaceEvent extends ABackupEntityEvent {
	private static final long serialVersionUID = -5330214425151796457L;

	private final OutOfSpaceStats outOfSpaceStats;

	public OutOfSpaceEvent(BackupEntity source, OutOfSpaceStats outOfSpaceStats) {
		super(source);
		this.outOfSpaceStats = outOfSpaceStats;
	}

	public OutOfSpaceStats getOutOfSpaceStats() {
		return outOfSpaceStats;
	}
}
