package com.ixlatra.service.ui.message;

/**
 * Answer to a SaveFriendMessage or a friend removal; carries only its errors.
 */
public class SaveFriendResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 8510712784196935426L;

    public long getRemoteId() {
        return serialVersionUID;
    }
}
