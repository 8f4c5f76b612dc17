/*
 * Publishes a running scan's latest figures; the stats object is also given to the base class as
 * the event source.
 */
package com.renrilin.backup.event.scan;

import com.renrilin.backup.event.ABackupEvent;
import com.renrilin.backup.path.ScanStats;

/**
 * The running scan's figures changed.
 */
public class ScanStatsChangedEvent extends ABackupEvent {
	private static final long serialVersionUID = 3580418566993424962L;

	private final ScanStats scanStats;

	public ScanStatsChangedEvent(ScanStats scanStats) {
		super(scanStats);
		this.scanStats = scanStats;
	}

	public ScanStats getScanStats() {
		return scanStats;
	}
}
