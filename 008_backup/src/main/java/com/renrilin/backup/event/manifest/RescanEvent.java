/*
 * Rescan event type in the manifest package; it carries only its BackupEntity source and no other
 * data.
 */
package com.renrilin.backup.event.manifest;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

public class RescanEvent extends ABackupEntityEvent {
	private static final long serialVersionUID = 4844915251193799174L;

	public RescanEvent(BackupEntity source) {
		super(source);
	}
}
