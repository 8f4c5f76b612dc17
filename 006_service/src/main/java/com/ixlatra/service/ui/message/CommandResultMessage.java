package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.StringMessage;

/**
 * The service's answer to a CommandMessage: what the commands logged, or the usage for an unknown
 * command.
 */
public class CommandResultMessage extends StringMessage implements IServiceMessage {
    private static final long serialVersionUID = 4371257431375131704L;

    public CommandResultMessage() {}

    public CommandResultMessage(String result) {
        super(result);
    }

    public String getResult() {
        return getValue();
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
