package com.ixlatra.service.ui.message;

/**
 * Answer to a RemoveFriendMessage; carries only its errors.
 */
public class RemoveFriendResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 4324830016289696751L;

    public long getRemoteId() {
        return serialVersionUID;
    }
}
