/*
 * Result event for a backup query that delivers a FileVersionSet; the base class keeps the source
 * and the BackupQueryData, and this class adds only the version set.
 */
package com.ixlatra.desktop.events.service;

import com.renrilin.backup.manifest.FileVersionSet;
import com.renrilin.backup.restore.BackupQueryData;

public class FileVersionsResultEvent extends ABackupQueryResultEvent {

    private final FileVersionSet fileVersionSet;

    public FileVersionsResultEvent(Object source, BackupQueryData backupQueryData, FileVersionSet fileVersionSet) {
        super(source, backupQueryData);
        this.fileVersionSet = fileVersionSet;
    }

    public FileVersionSet getFileVersionSet() {
        return fileVersionSet;
    }

}
