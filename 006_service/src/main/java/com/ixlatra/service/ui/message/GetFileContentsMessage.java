package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.BackupQueryData;

/**
 * Asks for the contents (blocks) of the file version that the query names.
 */
public class GetFileContentsMessage extends ABackupQueryMessage {

    private static final long serialVersionUID = -33953200412673906L;

    public GetFileContentsMessage() {
    }

    public GetFileContentsMessage(BackupQueryData backupQueryData) {
        super(backupQueryData);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
