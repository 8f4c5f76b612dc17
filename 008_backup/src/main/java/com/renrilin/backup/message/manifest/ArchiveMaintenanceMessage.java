/*
 * Wraps one ArchiveMaintenanceStats value, the state of archive maintenance, in a message of the
 * IBackupTargetMessage kind; it is set once at construction and read back through getStats.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.message.IBackupTargetMessage;
import com.renrilin.messaging.message.Message;

/**
 * The state of the archive maintenance running on the source side.
 */
public class ArchiveMaintenanceMessage extends Message implements IBackupTargetMessage {
	private static final long serialVersionUID = 156209072151331891L;

	private ArchiveMaintenanceStats stats;

	/**
	 * Leaves stats null, which getStats and toString then pass on as null.
	 */
	public ArchiveMaintenanceMessage() {
	}

	public ArchiveMaintenanceMessage(ArchiveMaintenanceStats stats) {
		this.stats = stats;
	}

	public ArchiveMaintenanceStats getStats() {
		return stats;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + "stats=" + stats + "]";
	}
}
