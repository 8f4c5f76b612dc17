/*
 * Event type for a finished file restore; it carries the BackupEntity source and the restored
 * FileVersion and nothing else.
 */
package com.renrilin.backup.event.restore;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.AFileVersionEvent;
import com.renrilin.backup.manifest.FileVersion;

public class FileRestoreDoneEvent extends AFileVersionEvent {
	private static final long serialVersionUID = 3484769823195452891L;

	public FileRestoreDoneEvent(BackupEntity source, FileVersion fileVersion) {
		super(source, fileVersion);
	}

}
