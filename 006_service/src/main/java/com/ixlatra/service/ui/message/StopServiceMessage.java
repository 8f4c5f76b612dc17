/*
 * Payload-free like the resume message; getRemoteId reuses the serialization constant, so changing
 * one changes the other.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.EmptyMessage;

/**
 * Asks the service to stop.
 */
public class StopServiceMessage extends EmptyMessage implements IServiceMessage {

    private static final long serialVersionUID = -4364740437603391400L;

    public long getRemoteId() {
        return serialVersionUID;
    }
}
