/*
 * Result event for a backup query that delivers FileContents; ABackupQueryResultEvent keeps the
 * source and the query data, so only the contents are stored here.
 */
package com.ixlatra.desktop.events.service;

import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.restore.BackupQueryData;

public class FileContentsResultEvent extends ABackupQueryResultEvent {

    private final FileContents fileContents;

    public FileContentsResultEvent(Object source, BackupQueryData backupQueryData, FileContents fileContents) {
        super(source, backupQueryData);
        this.fileContents = fileContents;
    }

    public FileContents getFileContents() {
        return fileContents;
    }
}
