/*
 * Event type for a failed file restore; it carries the BackupEntity source and the affected
 * FileVersion but holds no error details.
 */
package com.renrilin.backup.event.restore;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.AFileVersionEvent;
import com.renrilin.backup.manifest.FileVersion;

public class FileRestoreFailedEvent extends AFileVersionEvent {
	private static final long serialVersionUID = 5882256857482659976L;

	public FileRestoreFailedEvent(BackupEntity source, FileVersion fileVersion) {
		super(source, fileVersion);
	}

}
