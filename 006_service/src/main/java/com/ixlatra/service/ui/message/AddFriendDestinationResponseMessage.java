package com.ixlatra.service.ui.message;

/**
 * Answer to an AddFriendDestinationRequestMessage; carries only its errors.
 */
public class AddFriendDestinationResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 3544136900326996921L;

    public long getRemoteId() {
        return serialVersionUID;
    }
}
