/*
 * Request that carries one computer guid. The no-arg constructor leaves it at 0 until fromObject
 * copies it from another message.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * Asks the service to connect to the computer with the given guid.
 */
public class ComputerConnectRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 5271139255674437275L;

    private long guid;

    public ComputerConnectRequestMessage() {
    }

    public ComputerConnectRequestMessage(long guid) {
        this.guid = guid;
    }

    public long getGuid() {
        return guid;
    }

    public void fromObject(Object o) {
        ComputerConnectRequestMessage msg = (ComputerConnectRequestMessage) o;
        this.guid = msg.guid;
    }

    /**
     * The remote id is the serialVersionUID, so changing one changes the other.
     */
    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
