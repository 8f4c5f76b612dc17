package com.ixlatra.service.ui.message;

/**
 * A backup between a source and a target has stopped before it completed.
 */
public class BackupStoppedMessage extends BackupMessage {

    private static final long serialVersionUID = 1712089419340736084L;

    public BackupStoppedMessage() {
    }

    public BackupStoppedMessage(long sourceId, long targetId, boolean isTarget) {
        super(sourceId, targetId, isTarget);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
