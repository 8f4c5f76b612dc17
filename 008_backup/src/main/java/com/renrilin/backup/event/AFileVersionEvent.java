/*
 * Base for events about one file version: it holds the BackupEntity as source and the FileVersion
 * the event concerns, both fixed at construction.
 */
package com.renrilin.backup.event;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.manifest.FileVersion;

public abstract class AFileVersionEvent extends ABackupEntityEvent {
	private final FileVersion fileVersion;

	public AFileVersionEvent(BackupEntity source, FileVersion fileVersion) {
		super(source);
		this.fileVersion = fileVersion;
	}

	public FileVersion getFileVersion() {
		return fileVersion;
	}

}
