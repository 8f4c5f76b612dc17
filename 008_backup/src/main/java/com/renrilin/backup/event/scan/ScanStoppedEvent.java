/*
 * Ends a scan, saying whether it completed and carrying its final figures, which are also handed
 * to the base class as the event's source.
 */
package com.renrilin.backup.event.scan;

import com.renrilin.backup.event.ABackupEvent;
import com.renrilin.backup.path.ScanStats;

/**
 * A scan of the backup paths ended, completed or interrupted.
 */
public class ScanStoppedEvent extends ABackupEvent {
	private static final long serialVersionUID = -1684785050812627706L;

	private final boolean completed;
	private final ScanStats scanStats;

	public ScanStoppedEvent(boolean completed, ScanStats scanStats) {
		super(scanStats);
		this.completed = completed;
		this.scanStats = scanStats;
	}

	public boolean isCompleted() {
		return completed;
	}

	public ScanStats getScanStats() {
		return scanStats;
	}
}
