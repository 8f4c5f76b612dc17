package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.StringMessage;

/**
 * Removes the alert with the given id from the service's alert list.
 */
public class AlertRemoveMessage extends StringMessage implements IServiceMessage {

    private static final long serialVersionUID = -2379395491225169209L;

    public AlertRemoveMessage() {
    }

    public AlertRemoveMessage(String alertId) {
        super(alertId);
    }

    public String getId() {
        return getValue();
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
