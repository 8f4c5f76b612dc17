package com.ixlatra.service.ui.message;

/**
 * Answer to a SaveDestinationMessage; carries only its errors.
 */
public class SaveDestinationResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 4563368703230481293L;

    public long getRemoteId() {
        return serialVersionUID;
    }
}
