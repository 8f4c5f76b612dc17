package com.ixlatra.service.ui.message;

/**
 * Answer to a UseDataPasswordRequestMessage; carries only its errors.
 */
public class UseDataPasswordResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -8057955927459882286L;

    public long getRemoteId() {
        return serialVersionUID;
    }
}
