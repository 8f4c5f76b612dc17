/*
 * Result message returning a FileVersionSet for a backup query: the constructor hands the base the
 * set's toBytes() form, and getFileVersionSet rebuilds a set from slot 1.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.manifest.FileVersionSet;
import com.renrilin.backup.restore.BackupQueryData;

public class GetChildrenFileVersionsResultMessage extends ABackupQueryMessage {
    private static final long serialVersionUID = 2804040250059475752L;

    private static final int FILE_SET_INDEX = 1;

    public GetChildrenFileVersionsResultMessage() {}

    public GetChildrenFileVersionsResultMessage(BackupQueryData backupQueryData, FileVersionSet set) {
        super(backupQueryData, set.toBytes());
    }

    /**
     * Expects slot 1 to hold an Object[]; every call wraps it in a new FileVersionSet, so callers
     * get separate instances.
     */
    public FileVersionSet getFileVersionSet() {
        return new FileVersionSet((Object[]) super.get(FILE_SET_INDEX));
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
