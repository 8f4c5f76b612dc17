package com.ixlatra.service.ui.message;

/**
 * A backup between a source and a target has completed.
 */
public class BackupCompletedMessage extends BackupMessage {

    private static final long serialVersionUID = 2250782573121983372L;

    public BackupCompletedMessage() {
    }

    public BackupCompletedMessage(long sourceId, long targetId, boolean isTarget) {
        super(sourceId, targetId, isTarget);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
