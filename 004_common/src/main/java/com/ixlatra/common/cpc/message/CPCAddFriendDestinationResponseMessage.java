/*
 * Response to an add-friend-destination request, with no fields beyond its parent's; its remote id
 * is its serialVersionUID.
 */
package com.ixlatra.common.cpc.message;

public class CPCAddFriendDestinationResponseMessage extends CPCResponseMessage {

    private static final long serialVersionUID = -3695431927512615540L;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
