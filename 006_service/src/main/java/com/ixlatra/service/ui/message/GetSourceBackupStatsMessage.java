package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.LongMessage;

/**
 * Asks for the backup stats of one source, or of every source when the id is 0.
 */
public class GetSourceBackupStatsMessage extends LongMessage implements IServiceMessage {

    private static final long serialVersionUID = 222392764718375549L;

    public GetSourceBackupStatsMessage() {
    }

    public GetSourceBackupStatsMessage(long sourceId) {
        super(sourceId);
    }

    public long getSourceId() {
        return getValue();
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
