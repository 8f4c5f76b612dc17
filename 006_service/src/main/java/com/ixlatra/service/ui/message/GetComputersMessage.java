package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.BooleanMessage;

/**
 * Asks the service for its users, computers and archive usages.
 */
public class GetComputersMessage extends BooleanMessage implements IServiceMessage {

    private static final long serialVersionUID = -2206529307255529614L;

    public GetComputersMessage() {
    }

    public GetComputersMessage(boolean includeEvents) {
        super(includeEvents);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
