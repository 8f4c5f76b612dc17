/*
 * Tray event that reports a connected computer guid, using ComputerTokenMessage's single-token
 * layout with its own remote id.
 */
package com.ixlatra.service.ui.message;

public class ComputerConnectedMessage extends ComputerTokenMessage implements ITrayMessage {
    private static final long serialVersionUID = 5172919974670564647L;

    public ComputerConnectedMessage() {
    }

    public ComputerConnectedMessage(long guid) {
        super(guid);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
