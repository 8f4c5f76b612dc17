package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.Message;

/**
 * Broadcast when the service has finished handling a request of the given message type.
 */
public class ActionCompletedMessage extends Message implements IServiceMessage {

    private static final long serialVersionUID = -7499450004327285488L;

    private Class actionType;

    public ActionCompletedMessage() {
    }

    public ActionCompletedMessage(Class actionType) {
        this.actionType = actionType;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ actionType=" + (actionType == null ? null : actionType.getSimpleName()) + " ]";
    }
}
