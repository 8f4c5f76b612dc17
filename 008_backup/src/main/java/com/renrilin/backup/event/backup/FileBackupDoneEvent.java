/*
 * Event type for a finished file backup; it carries the BackupEntity source and the FileVersion
 * and has no fields of its own.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.AFileVersionEvent;
import com.renrilin.backup.manifest.FileVersion;

public class FileBackupDoneEvent extends AFileVersionEvent {
	private static final long serialVersionUID = -6441871185415572197L;

	public FileBackupDoneEvent(BackupEntity source, FileVersion fileVersion) {
		super(source, fileVersion);
	}

}
