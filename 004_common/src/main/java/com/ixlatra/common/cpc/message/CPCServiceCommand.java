/*
 * Response-typed message carrying a single command string. It also declares IMessage, and
 * fromObject copies the inherited error set before the command.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.IMessage;

/**
 * Message carrying a command for the service.
 */
public class CPCServiceCommand extends CPCResponseMessage implements IMessage {
    private static final long serialVersionUID = -7383340118682156470L;

    private String command;

    /**
     * Constructor for JMS/serializable requisite.
     */
    public CPCServiceCommand() {
    }

    public CPCServiceCommand(String command) {
        this.command = command;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    public String getCommand() {
        return this.command;
    }

    @Override
    public void fromObject(Object obj) {
        super.fromObject(obj);
        CPCServiceCommand msg = (CPCServiceCommand) obj;
        this.command = msg.command;
    }

    /**
     * Shows only the command, which prints as null when the message was built with the no-argument
     * constructor; the errors are left out.
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.getClass().getSimpleName()).append("@").append(this.hashCode());
        buffer.append("[ ");
        buffer.append("command=").append(this.command);
        buffer.append(" ]");
        return buffer.toString();
    }
}
