/*
 * Sends the service's peer computers, flagged as the full set or an update of some; it also serves
 * as an event with itself as source.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.Computer;
import com.renrilin.event.IEvent;
import com.renrilin.messaging.message.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The computers of the user's peer network, as the service knows them.
 */
public class ComputersMessage extends Message implements IServiceMessage, IEvent {

    private static final long serialVersionUID = 4920532701828580283L;

    private List<Computer> computers = new ArrayList<Computer>();

    /** True when the list holds every computer, not an update of some. */
    private boolean complete;

    public ComputersMessage() {
    }

    /**
     * Copies the given elements into the message's own list, so later changes to the caller's
     * collection do not reach it; a null collection makes addAll throw NullPointerException.
     */
    public ComputersMessage(Collection<Computer> computers, boolean complete) {
        this.computers.addAll(computers);
        this.complete = complete;
    }

    public List<Computer> getComputers() {
        return computers;
    }

    public Object getSource() {
        return this;
    }

    public String getName() {
        return getClass().getSimpleName();
    }

    /**
     * Unlike the constructor, this takes over the other message's list object itself, so both
     * messages share one list.
     */
    @Override
    public void fromObject(Object o) {
        ComputersMessage msg = (ComputersMessage) o;
        this.computers = msg.computers;
        this.complete = msg.complete;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ complete=" + complete + ", computers=" + computers + " ]";
    }
}
