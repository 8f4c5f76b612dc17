package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.EmptyMessage;

/**
 * Asks the service for its history log; answered by a GetHistoryLogResponseMessage.
 */
public class GetHistoryLogMessage extends EmptyMessage implements IServiceMessage {

    private static final long serialVersionUID = -4325264879599179298L;

    public long getRemoteId() {
        return serialVersionUID;
    }
}
