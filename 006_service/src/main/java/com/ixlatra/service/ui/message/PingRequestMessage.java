/*
 * Request message carrying a text payload to ping the service; the text is set in the constructor
 * and copied by fromObject.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

import java.util.logging.Logger;

/**
 * Ping request message to the service.
 */
public class PingRequestMessage extends RequestMessage
        implements IServiceMessage {

    private static final Logger log = Logger.getLogger(PingRequestMessage.class.getName());

    private static final long serialVersionUID = -7210137290833988695L;

    private String message;

    public PingRequestMessage() {
    }

    /**
     * The text is stored as given and may be null.
     */
    public PingRequestMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return this.message;
    }

    @Override
    public void fromObject(Object obj) {
        // The cast throws ClassCastException for any other type; only the text is copied.
        PingRequestMessage msg = (PingRequestMessage) obj;
        this.message = msg.message;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

}
