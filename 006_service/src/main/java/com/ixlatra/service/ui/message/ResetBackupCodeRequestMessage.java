/*
 * Parameterless request to reset the backup code; with no fields, fromObject copies nothing and
 * only the remote id is defined.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

public class ResetBackupCodeRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 330740089269893545L;

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(final Object obj) {
        // Nothing to set -- no parameters.
    }

}
