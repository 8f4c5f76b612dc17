package com.ixlatra.common.cpc.message;

/**
 * Sent by the CPC when this computer is no longer authorized; the service then signs out.
 */
public class CPCDeauthorizeComputerMessage extends CPCResponseMessage {
    private static final long serialVersionUID = 2605262880717226913L;

    public CPCDeauthorizeComputerMessage() {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + hashCode();
    }
}
