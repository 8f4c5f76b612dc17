package com.ixlatra.service.ui.message;

/**
 * A backup between a source and a target has started.
 */
public class BackupStartedMessage extends BackupMessage {

    private static final long serialVersionUID = 9175208533868818555L;

    public BackupStartedMessage() {
    }

    public BackupStartedMessage(long sourceId, long targetId, boolean isTarget) {
        super(sourceId, targetId, isTarget);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
