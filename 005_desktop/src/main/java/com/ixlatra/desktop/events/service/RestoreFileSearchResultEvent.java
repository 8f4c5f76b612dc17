/*
 * Result event for a restore file search: it adds the FileVersionSet that was found to the source
 * and BackupQueryData kept by ABackupQueryResultEvent.
 */
package com.ixlatra.desktop.events.service;

import com.renrilin.backup.manifest.FileVersionSet;
import com.renrilin.backup.restore.BackupQueryData;

public class RestoreFileSearchResultEvent extends ABackupQueryResultEvent {

    private final FileVersionSet fileVersionSet;

    public RestoreFileSearchResultEvent(Object source, BackupQueryData backupQueryData, FileVersionSet fileVersionSet) {
        super(source, backupQueryData);
        this.fileVersionSet = fileVersionSet;
    }

    public FileVersionSet getFileVersionSet() {
        return fileVersionSet;
    }


}
