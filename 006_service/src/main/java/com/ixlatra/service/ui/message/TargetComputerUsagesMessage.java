/*
 * Sends a list of usage entries as a service message and an event whose source is the message
 * itself; the constructor copies the given collection into a fresh list, while fromObject takes
 * over the other message's list object itself.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.TargetComputerUsage;
import com.renrilin.event.IEvent;
import com.renrilin.messaging.message.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * How much of this computer's archive space each source computer uses.
 */
public class TargetComputerUsagesMessage extends Message implements IServiceMessage, IEvent {

    private static final long serialVersionUID = -5861274327938349158L;

    private List<TargetComputerUsage> usages = new ArrayList<TargetComputerUsage>();

    public TargetComputerUsagesMessage() {
    }

    public TargetComputerUsagesMessage(Collection<TargetComputerUsage> usages) {
        // A null collection throws NullPointerException; an empty one leaves the list empty.
        this.usages.addAll(usages);
    }

    public Collection<TargetComputerUsage> getTargetComputerUsages() {
        // Returns the live list, so a caller that changes it changes the message.
        return usages;
    }

    public Object getSource() {
        return this;
    }

    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public void fromObject(Object o) {
        this.usages = ((TargetComputerUsagesMessage) o).usages;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ usages=" + usages + " ]";
    }
}
