package com.renrilin.backup.event.manifest;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;

/**
 * The state of the maintenance of a target's local cache changed; null stats mean none.
 */
public class CacheMaintenanceEvent extends ABackupEntityEvent {
	private static final long serialVersionUID = -2223911106449283630L;

	private final ArchiveMaintenanceStats stats;

	public CacheMaintenanceEvent(BackupEntity source, ArchiveMaintenanceStats stats) {
		super(source);
		this.stats = stats;
	}

	public ArchiveMaintenanceStats getStats() {
		return stats;
	}
}
