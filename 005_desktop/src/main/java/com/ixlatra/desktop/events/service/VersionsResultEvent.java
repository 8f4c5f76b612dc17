/*
 * Result event for a backup query that delivers a VersionSet, added to the source and
 * BackupQueryData held by the base class.
 */
package com.ixlatra.desktop.events.service;

import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.restore.BackupQueryData;

public class VersionsResultEvent extends ABackupQueryResultEvent {

    private final VersionSet versionSet;

    public VersionsResultEvent(Object source, BackupQueryData backupQueryData, VersionSet versionSet) {
        super(source, backupQueryData);
        this.versionSet = versionSet;
    }

    public VersionSet getVersionSet() {
        return versionSet;
    }

}
