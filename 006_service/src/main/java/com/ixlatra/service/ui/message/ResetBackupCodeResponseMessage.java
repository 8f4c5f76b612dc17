package com.ixlatra.service.ui.message;

/**
 * Answer to a ResetBackupCodeRequestMessage; carries only its errors.
 */
public class ResetBackupCodeResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 5039477825820882710L;

    public long getRemoteId() {
        return serialVersionUID;
    }
}
