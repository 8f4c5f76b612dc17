package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.LongMessage;

/**
 * Asks for the backup stats of one target, or of every target when the id is 0.
 */
public class GetBackupStatsMessage extends LongMessage implements IServiceMessage {

    private static final long serialVersionUID = 7385704899730033396L;

    public GetBackupStatsMessage() {
    }

    public GetBackupStatsMessage(long targetId) {
        super(targetId);
    }

    public long getTargetId() {
        return getValue();
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
