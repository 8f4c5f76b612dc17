/*
 * Request message to save a destination Computer and its ComputerConfig under a long guid; the
 * three values are set in the constructor, copied by fromObject, and toString shows the
 * destination and config but not the guid.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.Computer;
import com.ixlatra.common.config.ComputerConfig;
import com.renrilin.messaging.message.RequestMessage;

public class SaveDestinationMessage extends RequestMessage implements IServiceMessage {
    private static final long serialVersionUID = 2390050964582808030L;

    /**
     * Zero when built by the no-argument constructor.
     */
    private long guid;

    private Computer destination;

    private ComputerConfig config;

    public SaveDestinationMessage() {
    }

    public SaveDestinationMessage(final long lGuid, final Computer destination, final ComputerConfig config) {
        guid = lGuid;
        this.destination = destination;
        this.config = config;
    }

    /**
     * @return Returns the guid.
     */
    public long getGuid() {
        return this.guid;
    }

    /**
     * @return Returns the destination.
     */
    public Computer getDestination() {
        return this.destination;
    }

    /**
     * @return Returns the config.
     */
    public ComputerConfig getConfig() {
        return this.config;
    }

    @Override
    public void fromObject(final Object obj) {
        // The cast throws ClassCastException for any other type; the destination and config
        // references are shared with the source message.
        final SaveDestinationMessage msg = (SaveDestinationMessage) obj;
        this.guid = msg.guid;
        this.destination = msg.destination;
        this.config = msg.config;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer(super.toString());
        buffer.append("[ ");
        // Relies on the destination's own toString; a null destination prints as null.
        buffer.append(this.destination);
        buffer.append(", config=").append(this.config);
        buffer.append(" ]");
        return buffer.toString();
    }
}
