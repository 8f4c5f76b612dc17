/*
 * Empty reply to a save-computer request; its outcome lies only in the inherited error set.
 */
package com.ixlatra.common.cpc.message;

public class CPCSaveComputerResponseMessage extends CPCResponseMessage {
    private static final long serialVersionUID = 3598832245478921968L;

    public CPCSaveComputerResponseMessage() {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
