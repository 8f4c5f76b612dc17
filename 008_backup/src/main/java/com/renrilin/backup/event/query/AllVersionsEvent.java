/*
 * Answers a version query on an entity, pairing the original query data with the set of versions
 * found, so listeners can match each reply to its request.
 */
package com.renrilin.backup.event.query;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.restore.BackupQueryData;

/**
 * Every version of the queried file.
 */
public class AllVersionsEvent extends ABackupQueryEvent {
	private static final long serialVersionUID = -4978040617453096862L;

	private final VersionSet versionSet;

	public AllVersionsEvent(BackupEntity source, BackupQueryData backupQueryData, VersionSet versionSet) {
		super(source, backupQueryData);
		this.versionSet = versionSet;
	}

	public VersionSet getVersionSet() {
		return versionSet;
	}
}
