/*
 * Reports one disconnected peer computer by guid, with a code for the reason and the next retry
 * time. It is both a message and an event: getSource returns the message itself and getName its
 * simple class name, so the message itself serves as the event and its source.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.IComputer;
import com.renrilin.event.IEvent;
import com.renrilin.messaging.message.Message;

/**
 * A computer of the peer network has disconnected; carries why and when the next try is.
 */
public class ComputerDisconnectedMessage extends Message implements IServiceMessage, IEvent {

    private static final long serialVersionUID = -90442865945425610L;

    private long guid;
    private IComputer.DisconnectedCode disconnectedCode;
    private long nextRetryTime;

    public ComputerDisconnectedMessage() {
    }

    public ComputerDisconnectedMessage(long guid, IComputer.DisconnectedCode disconnectedCode, long nextRetryTime) {
        this.guid = guid;
        this.disconnectedCode = disconnectedCode;
        this.nextRetryTime = nextRetryTime;
    }

    public long getGuid() {
        return guid;
    }

    public IComputer.DisconnectedCode getDisconnectedCode() {
        return disconnectedCode;
    }

    public long getNextRetryTime() {
        return nextRetryTime;
    }

    public Object getSource() {
        return this;
    }

    /**
     * For this class the name is always "ComputerDisconnectedMessage"; a subclass would report its
     * own simple name.
     */
    public String getName() {
        return getClass().getSimpleName();
    }

    /**
     * Copies all three fields from another instance; the cast throws ClassCastException for any
     * other type.
     */
    @Override
    public void fromObject(Object o) {
        ComputerDisconnectedMessage msg = (ComputerDisconnectedMessage) o;
        this.guid = msg.guid;
        this.disconnectedCode = msg.disconnectedCode;
        this.nextRetryTime = msg.nextRetryTime;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ guid=" + guid + ", code=" + disconnectedCode + ", nextRetryTime=" + nextRetryTime + " ]";
    }
}
