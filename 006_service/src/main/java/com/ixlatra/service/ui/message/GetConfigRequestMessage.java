package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * Asks the service for its config; answered by a GetConfigResponseMessage.
 */
public class GetConfigRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = -8541865699194409900L;

    public long getRemoteId() {
        return serialVersionUID;
    }
}
