package com.ixlatra.service.ui.message;

/**
 * Answer to an AddRestoreMessage; carries only its errors.
 */
public class AddRestoreResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -1908967129809859151L;

    public long getRemoteId() {
        return serialVersionUID;
    }
}
