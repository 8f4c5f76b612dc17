package com.ixlatra.common.cpc.message;

/**
 * Asks the CPC for a new backup code for this user; the answer is a CPCResponseMessage whose error
 * set tells whether it worked.
 */
public class CPCResetBackupCodeRequestMessage extends CPCRequestMessage {
    private static final long serialVersionUID = -6140372903606585766L;

    public CPCResetBackupCodeRequestMessage() {
    }

    /**
     * Carries no fields, so there is nothing to copy.
     */
    @Override
    public void fromObject(Object obj) {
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
