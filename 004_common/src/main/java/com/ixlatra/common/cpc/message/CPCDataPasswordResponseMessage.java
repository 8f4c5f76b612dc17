/*
 * Response to a data password request, with no fields of its own; its remote id is its
 * serialVersionUID.
 */
package com.ixlatra.common.cpc.message;

public class CPCDataPasswordResponseMessage extends CPCResponseMessage {

    private static final long serialVersionUID = -33998416032276325L;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
