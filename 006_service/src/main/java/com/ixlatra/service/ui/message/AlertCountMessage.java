package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.LongMessage;

/**
 * The number of new alerts for the desktop to show.
 */
public class AlertCountMessage extends LongMessage implements IServiceMessage, ITrayMessage {

    private static final long serialVersionUID = -9088923834433339848L;

    public AlertCountMessage() {
    }

    public AlertCountMessage(int count) {
        super(count);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
