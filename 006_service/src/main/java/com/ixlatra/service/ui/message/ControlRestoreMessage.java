/*
 * Priority request telling the service to remove, start or stop the restore with a given id.
 * fromObject copies both fields, and toString appends them to the superclass text.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.message.RequestMessage;

public class ControlRestoreMessage extends RequestMessage implements IServiceMessage, IPriorityMessage {

    private static final long serialVersionUID = 1596079664710852142L;

    public static enum Action {
        REMOVE, START, STOP
    }

    private long restoreId;
    private Action action;

    /**
     * Leaves restoreId at 0 and action null until fromObject fills them.
     */
    public ControlRestoreMessage() {
    }

    public ControlRestoreMessage(long restoreId, Action action) {
        this.restoreId = restoreId;
        this.action = action;
    }

    public long getRestoreId() {
        return this.restoreId;
    }

    public Action getAction() {
        return this.action;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    public void fromObject(Object o) {
        ControlRestoreMessage msg = (ControlRestoreMessage) o;
        this.restoreId = msg.restoreId;
        this.action = msg.action;
    }

    @Override
    public String toString() {
        // No separator comes before restoreId, so the superclass text runs straight into
        // restoreId=42, action=START.
        return super.toString() + "restoreId=" + restoreId + ", action=" + action;
    }

}
