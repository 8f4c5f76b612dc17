package com.ixlatra.common.cpc.message;

/**
 * Answer to a CPCEstablishNetworkRequestMessage; success or failure is read from the inherited
 * error set.
 */
public class CPCEstablishNetworkResponseMessage extends CPCResponseMessage {
    private static final long serialVersionUID = 6915962307512364880L;

    public CPCEstablishNetworkResponseMessage() {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
