package com.renrilin.backup.event.manifest;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;

/**
 * The state of the archive maintenance of the entity changed; null stats mean none.
 */
public class ArchiveMaintenanceEvent extends ABackupEntityEvent {
	private static final long serialVersionUID = 5020469787403573937L;

	private final ArchiveMaintenanceStats stats;

	public ArchiveMaintenanceEvent(BackupEntity source, ArchiveMaintenanceStats stats) {
		super(source);
		this.stats = stats;
	}

	public ArchiveMaintenanceStats getStats() {
		return stats;
	}
}
