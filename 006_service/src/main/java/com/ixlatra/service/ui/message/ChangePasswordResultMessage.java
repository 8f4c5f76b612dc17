package com.ixlatra.service.ui.message;

/**
 * Answer to a ChangePasswordMessage; carries only its errors.
 */
public class ChangePasswordResultMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 5586882417977865054L;

    public long getRemoteId() {
        return serialVersionUID;
    }
}
