/*
 * Sends the query back together with its VersionSet result, both handed to the query message base
 * class.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.restore.BackupQueryData;

/**
 * Every version of the file that the query named.
 */
public class GetAllVersionsResultMessage extends ABackupQueryMessage {

    private static final long serialVersionUID = 1008266209153227345L;

    /**
     * Position the result is read from; the constructor passes the result to the base class after
     * the query data.
     */
    private static final int RESULT_INDEX = 1;

    public GetAllVersionsResultMessage() {
    }

    public GetAllVersionsResultMessage(BackupQueryData backupQueryData, VersionSet result) {
        super(backupQueryData, result);
    }

    public VersionSet getVersionSet() {
        return (VersionSet) get(RESULT_INDEX);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
