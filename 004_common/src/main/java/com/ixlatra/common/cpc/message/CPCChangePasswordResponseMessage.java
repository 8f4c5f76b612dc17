package com.ixlatra.common.cpc.message;

/**
 * Answer to a CPCChangePasswordMessage; success or failure is read from the inherited error set.
 */
public class CPCChangePasswordResponseMessage extends CPCResponseMessage {
    private static final long serialVersionUID = -3354963424874104931L;

    public CPCChangePasswordResponseMessage() {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
