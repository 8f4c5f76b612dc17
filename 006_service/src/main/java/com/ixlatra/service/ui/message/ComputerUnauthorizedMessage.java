/*
 * Carries only the guid of the refused computer, which the constructor passes to the token message
 * base class.
 */
package com.ixlatra.service.ui.message;

/**
 * The peer network refused a computer as unauthorized.
 */
public class ComputerUnauthorizedMessage extends ComputerTokenMessage {

    private static final long serialVersionUID = -3369977690316626031L;

    public ComputerUnauthorizedMessage() {
    }

    public ComputerUnauthorizedMessage(long guid) {
        super(guid);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
