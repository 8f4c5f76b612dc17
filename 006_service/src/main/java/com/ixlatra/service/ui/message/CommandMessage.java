/*
 * Priority message that wraps one command string in a StringMessage. getCommand returns the stored
 * value, and the remote id reuses serialVersionUID.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.message.StringMessage;

import java.io.Serializable;

public class CommandMessage extends StringMessage implements IServiceMessage, IPriorityMessage, Serializable {
    private static final long serialVersionUID = 1111319148376718281L;

    public CommandMessage() {}

    public CommandMessage(String command) {
        super(command);
    }

    public String getCommand() {
        return getValue();
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
