/*
 * Request message passing backup query data and a data password to the ABackupQueryMessage base,
 * which stores them by position; the password is read back from slot 1.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.BackupQueryData;

public class GetChildrenFileVersionsMessage extends ABackupQueryMessage {
    private static final long serialVersionUID = -5829856253965384337L;

    private static final int DATA_PASSWORD = 1;

    public GetChildrenFileVersionsMessage() {
        super();
    }

    public GetChildrenFileVersionsMessage(BackupQueryData backupQueryData, String dataPassword) {
        super(backupQueryData, dataPassword);
    }

    public String getDataPassword() {
        return (String) super.get(DATA_PASSWORD);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

}
