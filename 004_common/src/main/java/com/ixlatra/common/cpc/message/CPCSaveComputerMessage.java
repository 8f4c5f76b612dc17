/*
 * Request carrying one Computer to save; fromObject shares the source's Computer object rather
 * than copying it.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.Computer;

public class CPCSaveComputerMessage extends CPCRequestMessage {
    private static final long serialVersionUID = -1072792469042344586L;

    private Computer computer;

    public CPCSaveComputerMessage() {
    }

    public CPCSaveComputerMessage(Computer computer) {
        this.computer = computer;
    }

    public Computer getComputer() {
        return this.computer;
    }

    @Override
    public void fromObject(Object obj) {
        CPCSaveComputerMessage msg = (CPCSaveComputerMessage) obj;
        this.computer = msg.computer;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    /**
     * Appends the computer through its own toString; a message built with the no-argument
     * constructor prints null there.
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode());
        buffer.append("[ ");
        buffer.append(computer);
        buffer.append(" ]");
        return buffer.toString();
    }
}
