/*
 * Sends the query back with the FileContents it produced; both are stored by the query message
 * base class.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.restore.BackupQueryData;

/**
 * The contents of the file version that the query named.
 */
public class GetFileContentsResultMessage extends ABackupQueryMessage {

    private static final long serialVersionUID = 3709683374620812141L;

    private static final int RESULT_INDEX = 1;

    public GetFileContentsResultMessage() {
    }

    public GetFileContentsResultMessage(BackupQueryData backupQueryData, FileContents result) {
        super(backupQueryData, result);
    }

    /**
     * Casts the value at RESULT_INDEX to FileContents; any other type stored there would throw
     * ClassCastException.
     */
    public FileContents getFileContents() {
        return (FileContents) get(RESULT_INDEX);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
