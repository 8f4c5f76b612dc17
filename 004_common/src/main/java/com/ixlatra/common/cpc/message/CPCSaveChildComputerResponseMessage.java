package com.ixlatra.common.cpc.message;

/**
 * Answer to a CPCSaveChildComputerMessage; success or failure is read from the inherited error
 * set.
 */
public class CPCSaveChildComputerResponseMessage extends CPCResponseMessage {
    private static final long serialVersionUID = -1895418066127036744L;

    public CPCSaveChildComputerResponseMessage() {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
