/*
 * Result message for a file version search: the constructor hands the base the set's toBytes()
 * form, and getFileVersionSet rebuilds a set from slot 1.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.manifest.FileVersionSet;
import com.renrilin.backup.restore.BackupQueryData;

public class SearchFileVersionsResultMessage extends ABackupQueryMessage {
    private static final long serialVersionUID = -6923408905415575220L;

    private static final int FILE_SET_INDEX = 1;

    public SearchFileVersionsResultMessage() {}

    public SearchFileVersionsResultMessage(BackupQueryData backupQueryData, FileVersionSet set) {
        super(backupQueryData, set.toBytes());
    }

    public FileVersionSet getFileVersionSet() {
        // Expects slot 1 to hold an Object[]; each call builds a new FileVersionSet from it.
        return new FileVersionSet((Object[]) super.get(FILE_SET_INDEX));
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
