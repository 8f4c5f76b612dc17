package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.BackupQueryData;

/**
 * Asks for every version of the file that the query names.
 */
public class GetAllVersionsMessage extends ABackupQueryMessage {

    private static final long serialVersionUID = 7755312880218167871L;

    public GetAllVersionsMessage() {
    }

    public GetAllVersionsMessage(BackupQueryData backupQueryData) {
        super(backupQueryData);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
