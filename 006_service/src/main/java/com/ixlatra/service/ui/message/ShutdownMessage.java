package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.EmptyMessage;

/**
 * Broadcast by the service when it stops.
 */
public class ShutdownMessage extends EmptyMessage implements IServiceMessage {

    private static final long serialVersionUID = -7966050286458050639L;

    public long getRemoteId() {
        return serialVersionUID;
    }
}
