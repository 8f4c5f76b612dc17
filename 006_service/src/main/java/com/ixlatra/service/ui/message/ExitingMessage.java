package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.EmptyMessage;

/**
 * Sent by a UI client that exits normally, just before it disconnects.
 */
public class ExitingMessage extends EmptyMessage implements IServiceMessage {

    private static final long serialVersionUID = -1898777988232819252L;

    public long getRemoteId() {
        return serialVersionUID;
    }
}
