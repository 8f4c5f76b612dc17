package com.renrilin.backup.event.scan;

import com.renrilin.backup.event.ABackupEvent;

/**
 * A scan of the backup paths started.
 */
public class ScanStartedEvent extends ABackupEvent {
	private static final long serialVersionUID = -7003532453913437006L;

	public ScanStartedEvent() {
		this(null);
	}

	public ScanStartedEvent(Object source) {
		super(source);
	}
}
