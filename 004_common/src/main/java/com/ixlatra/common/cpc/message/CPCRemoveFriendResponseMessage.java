/*
 * Empty reply to a remove-friend request; its outcome lies only in the inherited error set.
 */
package com.ixlatra.common.cpc.message;

public class CPCRemoveFriendResponseMessage extends CPCResponseMessage {
    private static final long serialVersionUID = -766997343036848694L;

    public CPCRemoveFriendResponseMessage() {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
