/*
 * Base for messages whose single long value is a computer guid, which getGuid returns.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.LongMessage;

public abstract class ComputerMessage extends LongMessage implements IServiceMessage {
    public ComputerMessage() {
        super();
    }

    public ComputerMessage(long uid) {
        super(uid);
    }

    public long getGuid() {
        return getValue();
    }
}
