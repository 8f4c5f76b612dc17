/*
 * Tells listeners that an entity was switched into or out of use for backup; using is true when
 * use starts and false when it stops.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

/**
 * The entity started or stopped being used for backup.
 */
public class UsingForBackupEvent extends ABackupEntityEvent {
	private static final long serialVersionUID = -6808390346402434570L;

	private final boolean using;

	public UsingForBackupEvent(BackupEntity source, boolean using) {
		super(source);
		this.using = using;
	}

	public boolean isUsing() {
		return using;
	}
}
