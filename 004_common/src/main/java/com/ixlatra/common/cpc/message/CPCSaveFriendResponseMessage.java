/*
 * Empty reply to a save-friend request; its outcome lies only in the inherited error set.
 */
package com.ixlatra.common.cpc.message;

public class CPCSaveFriendResponseMessage extends CPCResponseMessage {
    private static final long serialVersionUID = 4346531597249359352L;

    public CPCSaveFriendResponseMessage() {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
