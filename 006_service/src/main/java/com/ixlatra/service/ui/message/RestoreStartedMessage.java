package com.ixlatra.service.ui.message;

/**
 * A restore between a source and a target has started.
 */
public class RestoreStartedMessage extends BackupMessage {

    private static final long serialVersionUID = 1549431695788754765L;

    public RestoreStartedMessage() {
    }

    public RestoreStartedMessage(long sourceId, long targetId, boolean isTarget) {
        super(sourceId, targetId, isTarget);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
